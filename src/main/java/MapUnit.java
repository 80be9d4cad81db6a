/**
 * A fixed unit of a map: an NPC, a portal or a shop. kind picks its icon (0, 1, 2 and 4 have one
 * on the minimap and in the quest travel list); behavior 1 units get no dot on the minimap.
 */
public class MapUnit extends Actor {

	public int kind;
	public int behavior;

	public MapUnit() {
		// actorType 1 marks a map unit; characters (Settings) use 0 and missiles 2.
		actorType = 1;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * The opposite of isHidden; behavior is not checked here.
	 */
	public boolean showsOnMap() {
		return !hidden;
	}
}
