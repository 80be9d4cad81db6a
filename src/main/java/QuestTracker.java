/**
 * The details of one quest of the available list (QuestScreen state 10), from the server. The
 * low 16 bits of typeInfo are the quest type, the high bits 1 when it is a collect quest, whose
 * statusValue is shown. A reward of -1 shows as unknown, 0 is not shown.
 */
public class QuestTracker {

	public short questId;
	public byte npcIndex;
	public short mapId;
	public short posX;
	public short posY;
	/**
	 * Example: 0x10005 is quest type 5, and the high bits 1 make it a collect quest.
	 */
	public int typeInfo;
	public int statusValue;
	/**
	 * Empty, not null, until the server fills them.
	 */
	public String title = "";
	public String npcName = "";
	public String description = "";
	public int rewardPrimary;
	public int statAttack;
	public int statResist;
	public int statSpeed;
	public int rewardSecondary;
	public int statLuck;
	public int statHeal;
}
