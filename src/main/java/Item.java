/**
 * A row of the item menu (ItemMenuScreen): the id sent when it is picked, the category bits it is
 * listed under and its three column texts.
 */
final class Item {

	/**
	 * The id sent back with selectItem (40) when this row is picked.
	 */
	int id;
	int flags;
	String column1 = "";
	String column2 = "";
	String column3 = "";
}
