/**
 * A cell of the guild grid (MenuScreen.grid, ten per page): its name, its member count and its
 * filling current of max.
 */
public class Cell {

	public int id;
	/**
	 * Starts as an empty name rather than null.
	 */
	public String name = "";
	public int count;
	public int current;
	public int max;
}
