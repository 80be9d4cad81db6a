import java.util.Vector;

/**
 * Name lists read whole from text tables of pack "/1". The code reads tables 0, 1, 2, 4 and 6 by
 * id; the lists take the free tables 3 and 5 and the ones after 6. As in tables 4 and 6, whose
 * ids the code reads from 1 (LoadingScreen tips, MapScreen nodes), entry i of a list is id i + 1.
 */
public final class Strings {

	/** Regions (MenuState, Quest categories), table 3; region i is described by label 344 + i. */
	public static String[] names;
	/** Zones of the minimap title, table 5. */
	public static String[] zoneNames;
	/** Classes of the profile panel, table 7. */
	public static String[] classNames;
	/** The 37 equipment attributes, table 8. */
	public static String[] attrNames;
	/** The 15 equipment slots, shown in empty cells, table 9. */
	public static String[] slotLabels;
	/** The 5 guild ranks, table 10: rankNames by rank 1..5, rankTitles from index 0. */
	public static String[] rankNames;
	public static String[] rankTitles;

	/** Fills the lists; the hub calls it once the text tables are loaded. */
	public static void init() {
		names = table(3, 0);
		zoneNames = table(5, 0);
		classNames = table(7, 0);
		attrNames = table(8, 37);
		slotLabels = table(9, 15);
		rankTitles = table(10, 5);
		// Slot 0 is left empty so that rankNames[r] is the title of rank r; five titles give six
		// entries.
		rankNames = new String[rankTitles.length + 1];
		rankNames[0] = "";
		System.arraycopy(rankTitles, 0, rankNames, 1, rankTitles.length);
		// the 33 rows of the pet's stats window (GoodsGrid.paintStats), table 12
		ShopScreen.labels = table(12, 33);
		// the names of the currencies by screen kind 0..12, table 13
		UiRenderer.labels = table(13, 13);
	}

	/** count entries of a table, or with count 0 all of them up to the first id it lacks. */
	private static String[] table(int table, int count) {
		Vector list = new Vector();
		// With a count, empty texts stay in the list, so entry i keeps id i + 1; without one, the
		// first empty text ends the list.
		for (int id = 1; count == 0 || id <= count; id++) {
			String text = Game.getText(table, id);
			if (count == 0 && text.length() == 0) {
				break;
			}
			list.addElement(text);
		}
		String[] result = new String[list.size()];
		list.copyInto(result);
		return result;
	}

	/** Replaces every occurrence of what in text with by. */
	public static String replace(String text, String what, String by) {
		// An empty what would match at every position without advancing from, so the text comes
		// back unchanged; a null text comes back null.
		if (text == null || what.length() == 0) {
			return text;
		}
		StringBuffer out = new StringBuffer();
		int from = 0;
		int at;
		while ((at = text.indexOf(what, from)) >= 0) {
			out.append(text.substring(from, at)).append(by);
			// The search resumes after the match, so matches never overlap and a by that contains
			// what is not replaced again: replace("aaa", "aa", "b") gives "ba".
			from = at + what.length();
		}
		return out.append(text.substring(from)).toString();
	}
}
