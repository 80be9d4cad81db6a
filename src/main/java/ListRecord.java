/**
 * A row of the available quest list (Quest.listedQuests): typeInfo as in QuestTracker, an amount
 * and a detail text.
 */
public class ListRecord {

	public int id;
	public int amount;
	public String detail = "";
	/**
	 * Read last in each row of the quest list reply (110).
	 */
	public int typeInfo;
}
