/**
 * One requirement of a quest. type 0 counts kills or talks, type 1 items in the bag (by itemId),
 * type 2 other progress by name; count goes up to required.
 */
public class QuestRequirement {

	public byte type;
	public int itemId;
	public String name = "";
	/**
	 * Progress so far; the requirement is met when it reaches required.
	 */
	public int count;
	public int required;
	/** Whether the last progress should be announced. */
	public boolean notifyUser;

	public QuestRequirement(Quest owner, byte type) {
		this.type = type;
	}
}
