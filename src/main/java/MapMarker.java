/**
 * A coloured point on the minimap, in world coordinates.
 */
public class MapMarker {

	public int x;
	public int y;
	public int color;

	/**
	 * Takes the values as given; nothing is clamped to the map.
	 */
	public MapMarker(int x, int y, int color) {
		this.x = x;
		this.y = y;
		this.color = color;
	}
}
