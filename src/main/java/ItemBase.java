import java.util.Vector;

/**
 * A thing in the world with an id, a name and a place on a map. It is the base of every actor
 * (characters, map units, missiles, structures). The static lists hold what the current map
 * shows; the map and network code fill them.
 */
public class ItemBase {

	/** Map units of the current map (MapUnit): the minimap icons and the travel list. */
	public static Vector markers = new Vector();
	/** Characters and monsters on the current map (Settings). */
	public static Vector objects = new Vector();
	/** Missiles in flight (Missile). */
	public static Vector missiles = new Vector();
	/** Characters entered in this session (Settings); MenuState.enterGame adds the chosen one. */
	public static Vector instances = new Vector();
	/** Setting 4 of the settings screen, applied by MainMenu.applySettings. */
	public static boolean optionEnabled;

	/**
	 * The server's id. LoadCallback matches on it when it removes an object (507) and when it
	 * updates an arrival (506).
	 */
	public int id;
	public String name;
	public int mapId;
	public int posX;
	public int posY;
	public boolean hidden;
	/** Set from the server for monsters, enemy players and what they shoot. */
	public boolean hostile;

	/** Hostile things are drawn red on the minimap, the others yellow or green. */
	public static boolean isHostile(ItemBase thing) {
		// A null thing counts as not hostile.
		return thing != null && thing.hostile;
	}
}
