import java.util.Vector;

/**
 * A travel target: a quest reward place (Quest.load) or a map notice (Quest.addNotice). type is
 * the map id, amount the NPC index on that map and style the trace mode of the walk there.
 */
public class ItemEntry {

	/**
	 * Starts as an empty string, not null, and aliases starts as an empty Vector.
	 */
	public String name = "";
	public int type;
	public int posX;
	public int posY;
	public int amount;
	public int style;
	/** Other names under which a requirement points at this place. */
	public Vector aliases = new Vector();
}
