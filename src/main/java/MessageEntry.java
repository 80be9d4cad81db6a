/**
 * A row of EntryList: its column values and the detail text, null until the server sends it.
 */
public class MessageEntry {

	public int id;
	public String[] values;
	/**
	 * Stays null until the server sends it, so test for null rather than for an empty text.
	 */
	public String detail;
}
