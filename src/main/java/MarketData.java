/**
 * The market page shown by TradeMenu (modes 11-14): parallel arrays, one entry per row of the
 * page, filled from the server's reply, and the stored search a page request repeats.
 */
public final class MarketData {

	/**
	 * All arrays are parallel: index i of each one is the same row, so they are refilled together
	 * and at one length.
	 */
	public static int[] listingIds;
	/**
	 * The icon of each listing as ContactEntry.drawItemIcon draws it, with the upgrade level and
	 * the count shown on it.
	 */
	public static int[] iconIds;
	public static int[] iconLevels;
	public static int[] iconCounts;
	public static int[] qualities;
	public static String[] itemNames;
	public static String[] sellerNames;
	/** Seconds until the listing ends. */
	public static int[] remainingSeconds;
	public static int[] quantities;
	public static int[] prices;
	/** 0 when the listing has no buyout. */
	public static int[] buyoutPrices;

	/**
	 * The stored search. A page request repeats these values, so they hold the last search until a
	 * new one is made.
	 */
	public static int queryCategory;
	public static int queryGrade;
	public static int queryLevel;
	public static int queryKind;
	public static int queryMinPrice;
	public static int queryMaxPrice;
	/**
	 * Empty, not null, before any search is made.
	 */
	public static String queryKeyword = "";
	public static int querySort;
}
