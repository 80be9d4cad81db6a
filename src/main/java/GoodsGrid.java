/*
 * Keeps a sparse slot-to-item table (a Hashtable keyed by boxed slot index) in one of four
 * layouts: a scrolling BAG grid, a fifteen-position EQUIP panel, a ten-slot STORE frame and a
 * five-slot SHOP (pet) panel. It also holds static popup state for menus, count input, bulk input,
 * confirmations, trade, depot and stats screens. Screen handlers pass taps to handlePointer and
 * keys to handleInput on Game.activeGrid. Confirming an item picks currentMenu from optionSets;
 * runMenuItem opens a count or confirm popup, and executeAction sends the request over
 * Game.connection. updateFocus must follow every cursor change, because it recomputes focusItem,
 * summaryLine and descriptionLine.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one grid, but most state is static and shared, so only one menu, count dialog,
 * bulk dialog or confirm prompt exists at a time. Game.popup selects it: 1 menu, 2 detail, 3 count
 * input, 4 confirm, 6 bulk. Value 5 is restored when a menu opened from the filter grid is closed.
 */
public final class GoodsGrid {

	/**
	 * Values for the mode field. SHOP mode draws the five pet slots at MapData.petSlotPos and
	 * navigates with shopNav.
	 */
	final static int BAG = 0;
	final static int EQUIP = 1;
	final static int STORE = 2;
	final static int SHOP = 3;

	/**
	 * Compared with the static screenKind. isShopLayout also treats screenKind 2 as a shop layout
	 * when specialId is 888.
	 */
	final static int SHOP_COMMON = 0;
	final static int SHOP_EXCHANGE = 5;
	final static int SHOP_CLUB = 6;

	/**
	 * One of BAG, EQUIP, STORE or SHOP. It decides drawing, navigation table, slot mapping and
	 * pointer rectangles.
	 */
	public int mode;

	/**
	 * Picks which currency buildDetail and executeAction compare prices against: 0 uses
	 * Settings.gold, 5 and 6 use goldAmount, 2 uses Settings.coupons. It also offsets the currency
	 * icon frame (44 + screenKind) drawn next to prices.
	 */
	public static int screenKind = 2;
	/**
	 * Funds used for count input caps on plain shop buys. For example, limit = coinTotal / price,
	 * and menu action 200 refuses the buy outright when coinTotal is below one unit's price.
	 */
	public static int coinTotal;
	public static boolean skipConfirm = false;
	public static boolean isDeal = false;
	public static boolean hasSpecialItem = false;
	public static int specialCount = 0;
	public static int goldAmount = 0;
	public static Vector pendingList = new Vector();
	public static int specialId = 0;
	public static boolean ready = false;
	public static long lastTime;
	/**
	 * Sparse map from slot index to entry. An absent key is an empty slot, so size() counts filled
	 * slots, not slotCount.
	 */
	private Hashtable items = new Hashtable();
	/**
	 * When non-null, mappedItem treats the cursor as a visible position and looks up the real slot
	 * here. buildIndexMap fills it with matching items packed from position 0.
	 */
	public Hashtable indexMap = null;
	/**
	 * Per-instance kind. 1 and 4 are the kinds isShopGrid treats as shop grids and that draw
	 * counts specially. 5 and 6 make moveCursor leave the grid at the left or right column and
	 * hide the scroll bar.
	 */
	private int shopKind;
	/**
	 * Number of addressable slots. Every scan loops 0..slotCount-1. paintCells shows cells at or
	 * beyond it as locks (bag and depot, up to their maxima) or leaves them blank.
	 */
	public int slotCount;
	public int originX;
	public int originY;
	public int columns;
	public int rows;
	/**
	 * Index of the first visible row. paintCells starts drawing at slot scrollRow * columns.
	 */
	public int scrollRow = 0;
	/**
	 * In BAG mode a linear slot index, and in STORE and SHOP the slot index. In EQUIP mode it is a
	 * position: it indexes equipNav and slotPos, and getItem turns it into a storage key through
	 * slotOrder.
	 */
	public int cursor = 0;
	private boolean visible = true;
	/**
	 * Only for shopKind 1 and 4: true draws each stack's real count, false draws 1.
	 */
	public boolean showAllCounts = false;
	public boolean hasFrame;
	/**
	 * When true, cells and focus use count minus lockedCount, so units already moved into a work
	 * or trade grid look gone. placeInStore and placeMaterial set it; clearLocks clears it.
	 */
	public boolean dirty;
	public static boolean lockedFlag;
	/**
	 * Draws each item's name, and a price or count, beside its cell. It applies only to grids
	 * other than Game.mainGrid.
	 */
	public static boolean showLabels;
	/**
	 * Only its length is read. It is the starting value for the smallest enhance level shown on
	 * the equip panel.
	 */
	public static byte[] extraBytes;
	/**
	 * Parameters of expandCost for the bag (cost*) and depot (alt*). goodsMax and goodsMaxAlt are
	 * the highest slot counts that can be bought, so cells up to them show a lock.
	 */
	public static int costBase = 30;
	public static int goodsMax = 60;
	public static int costLinear = 50;
	public static int costQuad = 20;
	public static int altBase = 20;
	public static int goodsMaxAlt = 60;
	public static int altLinear = 20;
	public static int altQuad = 15;
	/**
	 * buildIndexMap matches with hasType when this is 0 and with hasSubType otherwise.
	 */
	public static byte filterMode;
	public static ShopScreen shopView;

	// neighbour slot for each equipment slot: up, down, left, right
	private static int[][] equipNav = {
		{0, 2, 0, 1},
		{1, 14, 0, 3},
		{0, 5, 2, 4},
		{3, 4, 1, 7},
		{3, 12, 2, 9},
		{2, -1, -1, 14},
		{9, -1, 12, 11},
		{7, 9, 3, 8},
		{8, 10, 7, 8},
		{7, 6, 4, 10},
		{8, 11, 9, 10},
		{10, -1, 6, -1},
		{4, -1, 14, 6},
		{0, 6, 4, 14},
		{1, -1, 5, 12},
	};

	/**
	 * Maps an EQUIP cursor position to its storage key. For example, position 0 reads key 7 and
	 * position 2 reads key 0. Position 13 maps to key 13, which paint, updateFocus and
	 * handlePointer all skip; position 14 maps to key 14, which is drawn with a sprite frame
	 * instead of a box.
	 */
	private static int[] slotOrder = new int[] {
		7, 3, 0, 1, 9, 2, 12, 4, 5, 10, 11, 8, 6, 13, 14
	};

	/**
	 * Neighbour table for the 5 SHOP slots, indexed the same way as equipNav. -1 means leaving the
	 * grid.
	 */
	private static int[][] shopNav = new int[][] {
		{2, 1, 0, 3},
		{0, -1, 1, 4},
		{2, 0, 0, 3},
		{2, 4, 0, 3},
		{3, -1, 1, 4},
	};

	/**
	 * The entry under the cursor of whichever grid last ran updateFocus. Menus, count input,
	 * confirms and executeAction all act on it.
	 */
	public static ContactEntry focusItem;
	/**
	 * Set by menu action 67 for item 30108 while the filter grid is shown. Action 66 later sends
	 * it with the chosen slot to sendCombine.
	 */
	private static ContactEntry pendingItem;
	public static Settings settings;
	public static String descriptionLine;
	public static String summaryLine;
	/**
	 * Returned by equippedFor when no equip or pet grid exists, or the matching slot is empty.
	 * Callers then still get a non-null entry to compare attributes against.
	 */
	private static ContactEntry emptyItem = new ContactEntry();
	/**
	 * Detail popup scrolling: total wrapped lines, lines shown (at most 8) and the first line
	 * shown.
	 */
	private static int rowTotal;
	private static int rowVisible;
	private static int rowScroll;
	private static boolean helpMode;
	/**
	 * Its scroll is reset each time openDetail runs.
	 */
	private static ScrollList scrollList = new ScrollList(0, 165, 140, 13, 19, 9, 2);
	public static byte selectedTab;
	/**
	 * Text ids of the three stats tabs. selectedTab cycles over their count.
	 */
	private static int[] tabLabelIds = new int[] {504, 1312, 1313};
	/**
	 * Parallel arrays built by loadStats: rowIds holds label text ids and rowValueStrings the
	 * formatted values for the same rows.
	 */
	private static int[] rowIds;
	private static String[] rowValueStrings;
	public static int rowTop = 0;
	private static int panelX = 0;
	private static int panelY = 0;
	private static int panelWidth = 0;
	private static int panelHeight = 0;
	/**
	 * Stats rows on screen: 6 when a side grid shares the screen, otherwise 10. loadStats sets it,
	 * and it also sets the page size for up/down paging.
	 */
	private static int visibleRows = 10;
	public static String[] tabNames;
	/**
	 * Trade progress. From 0 the star key sends the offer and moves to 1. From 2 it asks for final
	 * confirmation, which executeAction case 9 turns into 3. The peer grid accepts taps only from
	 * state 2 on.
	 */
	public static int subState;
	public static int offerMoney;
	public static int peerMoney;
	/**
	 * True while the money field, not a grid, has focus. activeGrid is then null and the cursor is
	 * parked off screen at -100,-100.
	 */
	public static boolean menuOpen;
	public static int depotMoney;
	/**
	 * Per-pane data of the shop screen, indexed by selectedPane. In entryFlags, bit 0 (with
	 * hasSpecialItem in shop 888) turns confirm into sendAction(4000). Bit 1 makes action 200 buy
	 * a single unit.
	 */
	public static String[] entryNames;
	public static int[] entryIds;
	public static int[] entryFlags;
	public static int selectedPane;
	public static int paneCount;
	public static int bonusId;
	public static boolean isConfirmed = false;
	/**
	 * Chooses what executeAction does once a count or confirm popup is accepted. 0 is a plain
	 * notice with no action.
	 */
	private static int actionKind;
	/**
	 * Upper bound for the count popup before any currency cap. See handleCountInput.
	 */
	private static int countMax;
	public static int quantity;
	private static String messageText;
	/**
	 * Digit-by-digit entry state: one byte per digit in digitBuf, digitCount digits, and subCursor
	 * as the edited digit.
	 */
	private static boolean isDigitInput;
	private static byte[] digitBuf;
	private static int digitCount;
	private static boolean showCount = false;
	/**
	 * Maximum counts for the bulk dialog's three units: bulkUnit 2 uses slotsOne, 1 uses slotsTwo,
	 * 0 uses slotsThree.
	 */
	public static int slotsOne = 0;
	public static int slotsTwo = 0;
	public static int slotsThree = 0;
	private static int bulkCount;
	private static int bulkMax;
	private static int bulkUnit = 0;
	public static int unitPrice;
	public static String unitSuffix;
	public static String promptText;
	public static String promptMessage;
	/**
	 * Item id read by executeAction case 21 through InventoryItem.find.
	 */
	private static int pendingItemId;
	public static String noGoldText;
	private static int[][] slotPos;
	/**
	 * Type or subtype ids that buildIndexMap keeps. An item matching any one id is kept.
	 */
	public static int[] filterIds;
	/**
	 * Per-slot data for the STORE frame. slotTypes holds the accepted type mask, with -1 for a
	 * closed slot. slotExcludedTypes holds a type that excludes an entry. slotCapacities holds the
	 * number of units a slot takes.
	 */
	public static int[] slotTypes = new int[10];
	public static int[] slotExcludedTypes = new int[10];
	public static short[] slotCapacities = new short[10];
	/**
	 * x,y offsets of each STORE slot (x at i<<1, y at (i<<1)+1), relative to the frame drawn at
	 * 70,29. Every STORE grid's constructor refills this one static array.
	 */
	public static int[] slotCoords = new int[20];
	/**
	 * When 1, adding or removing a work material closes the screen and sends sendWorkCommit right
	 * away.
	 */
	public static byte autoClose;
	/**
	 * Work grid slot marked as chosen, or -1. writeAll sends 1 in each position record of that
	 * slot. handleSoftKey resets it except for listKind 9, and menu action 226 toggles it.
	 */
	public static int chosenIndex = -1;
	public static String savedTitle;
	public static String titleLabel;
	/** The focus cursor is drawn on this grid; the shortcut editor hides it. */
	public boolean showCursor = true;
	/**
	 * While true, paintStore plays effectSprite over the first store slot and clears the flag when
	 * the sequence reaches its end.
	 */
	public static boolean refreshFlag;
	/**
	 * Kind of work list on screen 3. It picks menus, which items may be sent empty, and which
	 * removals clear the whole work grid.
	 */
	public static int listKind;
	public static int lootCount;
	public static String[] slotNames;
	/**
	 * Same up, down, left, right layout as equipNav, for the ten STORE slots. A -1 returns the
	 * cursor to 0 and leaves the grid.
	 */
	private static int[][] storeNav = new int[][] {
		{8, 3, 1, 5},
		{9, 2, -1, 0},
		{1, 3, 1, 4},
		{0, -1, 2, 4},
		{5, 3, 2, 5},
		{6, 4, 0, -1},
		{7, 5, 9, 5},
		{-1, 6, 8, 6},
		{-1, 9, 9, 7},
		{8, 1, 1, 6},
	};
	/**
	 * 18 means the menu came from the filter popup (Game.popup 5), so closing it returns to popup
	 * 5 instead of 0.
	 */
	private static int lastActionCode;
	private static int defaultCode = -1;
	/**
	 * Menus built by handleInput and handleDepot. Each number is both a text id for its label and
	 * a case in runMenuItem. Every non-empty set ends with 44, which closes the menu.
	 */
	private static int[][] optionSets = new int[][] {
		{225, 44},
		{265, 225, 44},
		{200, 225, 44},
		{65, 225, 44},
		{67, 225, 44},
		{67, 225, 63, 44},
		{62, 225, 291, 227, 63, 44},
		{67, 225, 227, 63, 44},
		{225, 227, 63, 44},
		{238, 239, 225, 44},
		{314, 225, 44},
		{193, 225, 44},
		{194, 225, 44},
		{195, 228, 225, 44},
		{198, 199, 44},
		{196, 225, 44},
		{197, 225, 44},
		{200, 203, 204, 225, 44},
		{66, 44},
		{438, 225, 44},
		{200, 225, 44},
		{294, 293, 44},
		{226, 225, 44},
		{225, 44},
		{225, 439, 63, 227, 44},
		{196, 225, 291, 44},
		{197, 225, 291, 44},
		new int[0],
		new int[0],
		{67, 225, 227, 63, 439, 44},
		{225, 227, 63, 439, 44},
	};
	/**
	 * The shown menu. It may be a fresh copy of an optionSets row with 474 or 473 inserted before
	 * the final 44.
	 */
	public static int[] currentMenu;
	/**
	 * Highlight index shared by the menu, count, bulk and confirm popups, and the edited digit in
	 * digit input. Each opener resets it to 0.
	 */
	public static int subCursor;
	/**
	 * Id of the item whose detail popup is drawn. Closing the popup resets it to 0.
	 */
	public static int activeSlotId;
	public static ContactEntry pickedItem;

	/**
	 * Touch rectangles {x, y, w, h}. buildRects creates them once for EQUIP, SHOP and STORE; BAG
	 * computes hits from originX, originY and cellMetrics.
	 */
	private int[][] equipRects = null;
	private int[][] shopRects = null;
	private int[][] storeRects = null;

	public GoodsGrid(int mode, int slotCount, int shopKind)
	{
		this(mode, slotCount, shopKind, null);
	}

	/**
	 * A STORE grid copies each slot's offset from frame 100 of the UI sprite into the shared
	 * slotCoords. An EQUIP grid takes MapData.equipSlotPos. Pointer rectangles still need
	 * setLayout or buildRects.
	 */
	public GoodsGrid(int mode, int slotCount, int shopKind, String title)
	{
		dirty = false;
		this.shopKind = shopKind;
		this.mode = mode;
		this.slotCount = slotCount;
		if (mode == STORE) {
			for (int i = 0; i < 10; i++) {
				int[] rect = new int[4];
				Game.uiSprites.getFrameRect(100, i, rect, 0);
				slotCoords[i << 1] = rect[0];
				slotCoords[(i << 1) + 1] = rect[1];
			}
		} else if (mode == EQUIP) {
			slotPos = MapData.equipSlotPos;
		}
	}

	/**
	 * BAG grids only need the numbers stored here. buildRects builds touch rectangles only for the
	 * fixed-layout modes.
	 */
	public final void setLayout(int rows, int columns, int originX, int originY)
	{
		this.columns = columns;
		this.rows = rows;
		this.originX = originX;
		this.originY = originY;
		buildRects();
	}

	/**
	 * Replaces whatever was at the slot and returns true. For the bag it then resyncs the equip
	 * screen's count and the quest total for that id (summed over all stacks), and rebuilds the
	 * filter grid. The filter grid's own putItem calls skip this, since that grid is not the bag.
	 */
	public final boolean putItem(ContactEntry entry, int slotIndex)
	{
		if (Game.isScreen(47)) {
			Game.repaintState = 3;
		}
		Integer key = new Integer(slotIndex);
		if (items.containsKey(key)) {
			items.remove(key);
		}
		items.put(key, entry);
		if (this == Game.bagGrid) {
			EquipScreen.syncCount(entry.id);
			Quest.updateItemCount(entry.id, Game.bagGrid.countById(entry.id));
			refreshFilter();
		}
		return true;
	}

	/**
	 * Only STORE slots can be closed, marked by slotTypes -1. clear() sets all ten to -1, so a
	 * cleared STORE grid refuses everything until slotTypes is refilled.
	 */
	private boolean isSlotOpen(int index)
	{
		if (mode == STORE && slotTypes[index] == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Counts open, empty slots. For example, a 24-slot bag holding 20 stacks returns 4.
	 */
	public final int countFree()
	{
		int count = 0;
		for (int i = 0; i < slotCount; i++) {
			if (isSlotOpen(i)) {
				if (getItem(i, false) == null) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Scans slots in order and returns the first open slot that either holds the same id with room
	 * below maxStack, or is empty. In STORE mode an empty slot must also accept the entry's type
	 * mask. Returns -1 when nothing fits.
	 */
	private int findSlotFor(ContactEntry entry)
	{
		for (int i = 0; i < slotCount; i++) {
			if (isSlotOpen(i)) {
				ContactEntry existing = getItem(i, false);
				if (existing != null) {
					if (entry.id == existing.id && existing.maxStack > existing.count) {
						return i;
					}
				} else {
					if (mode != STORE) {
						return i;
					}
					if (entry.hasType(slotTypes[i])) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Applies the value to every stack of the id, not just the first.
	 */
	public final void updateItems(int itemId, int value)
	{
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.id == itemId) {
				entry.setValue(value);
			}
		}
	}

	/**
	 * Two passes so the count byte comes before the records. Each locked stack is sent as id
	 * (int), slot (byte) and lockedCount (short).
	 */
	public final void writeLocked()
	{
		int count = 0;
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.lockedCount > 0) {
				count++;
			}
		}
		Game.connection.writeByte((byte) count);
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.lockedCount > 0) {
				Game.connection.writeInt(entry.id);
				Game.connection.writeByte(entry.slot);
				Game.connection.writeShort(entry.lockedCount);
			}
		}
	}

	/**
	 * Sends flag, then the number of non-empty slots, then each entry's id. If the entry has
	 * recorded source positions, a byte count follows, then four bytes per non-zero position: high
	 * byte, low byte, this slot index, and 1 if the slot is chosenIndex. An entry with no
	 * positions sends only its id.
	 */
	public final boolean writeAll(byte flag)
	{
		int count = 0;
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null) {
				count++;
			}
		}
		Game.connection.writeByte(flag);
		Game.connection.writeByte((byte) count);
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null) {
				Game.connection.writeInt(entry.id);
				int num;
				if ((num = entry.positionCount()) > 0) {
					Game.connection.writeByte((byte) num);
					for (int j = 0; j < entry.positions.length; j++) {
						if (entry.positions[j] != 0) {
							Game.connection.writeByte((byte) (entry.positions[j] >> 8));
							Game.connection.writeByte((byte) entry.positions[j]);
							Game.connection.writeByte((byte) i);
							Game.connection.writeByte((byte) (i == chosenIndex ? 1 : 0));
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Releases every lock. This also turns dirty off, so counts draw in full again.
	 */
	public final void clearLocks()
	{
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.lockedCount > 0) {
				entry.lockedCount = 0;
			}
		}
		dirty = false;
	}

	/**
	 * rawSlot false treats the slot as an EQUIP position and maps it through slotOrder. An empty
	 * slot is ignored and the method still returns true.
	 */
	public final boolean removeSlot(int slot, boolean rawSlot)
	{
		if (mode == EQUIP && !rawSlot) {
			slot = slotOrder[slot];
		}
		Integer key = new Integer(slot);
		if (items.containsKey(key)) {
			ContactEntry removed = (ContactEntry) items.get(key);
			items.remove(key);
			if (this == Game.bagGrid) {
				EquipScreen.syncCount(removed.id);
				Quest.updateItemCount(removed.id, Game.bagGrid.countById(removed.id));
				refreshFilter();
			}
		}
		return true;
	}

	/**
	 * Removes the whole stack when the request is at least the count: count 5, remove 7 empties
	 * the slot. Otherwise it subtracts: count 5, remove 2 leaves 3 and resyncs bag counts.
	 */
	public final boolean removeCount(int slot, int count, boolean flag)
	{
		ContactEntry entry = getItem(slot, false);
		if (entry != null) {
			if (entry.count <= count) {
				removeSlot(slot, true);
			} else {
				entry.count = (short) (entry.count - count);
				if (this == Game.bagGrid) {
					EquipScreen.syncCount(entry.id);
					Quest.updateItemCount(entry.id, Game.bagGrid.countById(entry.id));
				}
			}
			if (this == Game.bagGrid) {
				refreshFilter();
			}
		}
		return true;
	}

	/**
	 * Counts filled slots only. Compare countFree for open empty slots.
	 */
	public final int size()
	{
		return this.items.size();
	}

	/**
	 * In STORE mode this also closes all ten slots.
	 */
	public final void clear()
	{
		items.clear();
		if (mode == STORE) {
			for (int i = 0; i < 10; i++) {
				slotTypes[i] = -1;
			}
		}
	}

	/**
	 * Writes the text to every stack of the id. updateFocus stores "" first and sends one request,
	 * so this fills it when the reply arrives.
	 */
	public final void setDescription(int itemId, String description)
	{
		for (int i = 0; i < this.slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.id == itemId) {
				entry.description = description;
			}
		}
	}

	/**
	 * Acts only while the filter grid is the main grid. It refills it with bag items that carry
	 * flag 0x4000 or are pet items and still have units. They are packed into slots 0, 1, 2... in
	 * bag order, and the filter grid becomes main and active.
	 */
	public static void refreshFilter()
	{
		if (Game.mainGrid != null && Game.mainGrid == Game.filterGrid) {
			int slotCount = Game.bagGrid.slotCount;
			if (Game.filterGrid == null) {
				(Game.filterGrid = new GoodsGrid(BAG, slotCount, 2)).setLayout(3, 8, 34, 188);
			} else {
				Game.filterGrid.clear();
				Game.filterGrid.items.clear();
			}
			int slot = 0;
			for (int i = 0; i < slotCount; i++) {
				ContactEntry item = Game.bagGrid.getItem(i, false);
				if (item != null && ((item.typeFlags & 0x4000) == 16384 || item.isPetItem()) && item.count > 0) {
					Game.filterGrid.putItem(item, slot);
					slot++;
				}
			}
			GoodsGrid grid = Game.filterGrid;
			Game.mainGrid = grid;
			Game.activeGrid = grid;
			grid.updateFocus();
		}
	}

	/**
	 * Without indexMap the cursor is the slot. With it, for example map {0→4, 1→9}, position 1
	 * reads slot 9 and position 2 has no mapping and reads as empty.
	 */
	private ContactEntry mappedItem(int slot)
	{
		int s = -1;
		if (indexMap == null) {
			s = slot;
		} else if (indexMap.get(new Integer(slot)) != null) {
			s = ((Integer) indexMap.get(new Integer(slot))).intValue();
		}
		if (s == -1) {
			return null;
		}
		return getItem(s, false);
	}

	/**
	 * rawSlot false maps EQUIP positions through slotOrder. Other modes use the slot as the key.
	 */
	public final ContactEntry getItem(int slot, boolean rawSlot)
	{
		if (mode == EQUIP && !rawSlot) {
			slot = slotOrder[slot];
		}
		Integer key = new Integer(slot);
		if (items.containsKey(key)) {
			return (ContactEntry) items.get(key);
		}
		return null;
	}

	public final ContactEntry itemAt(int slot)
	{
		return getItem(slot, false);
	}

	/**
	 * Returns the first stack in slot order with that id, or null.
	 */
	public final ContactEntry findById(int itemId)
	{
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.id == itemId) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Sums all stacks of the id. Ids of 0 or below always give 0.
	 */
	public final int countById(int itemId)
	{
		int count = 0;
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.id == itemId && itemId > 0) {
				count += entry.count;
			}
		}
		return count;
	}

	/**
	 * paintCells feeds cooldownStart to EquipScreen.drawTimerBar, so every stack of the id shows
	 * the same cooldown.
	 */
	public final void setCooldown(int itemId, long timestamp)
	{
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.id == itemId && itemId > 0) {
				entry.cooldownStart = timestamp;
			}
		}
	}

	/**
	 * Sums units, not stacks, of every entry carrying the type.
	 */
	public final int countByType(int type)
	{
		int count = 0;
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.hasType(type)) {
				count += entry.count;
			}
		}
		return count;
	}

	/**
	 * Also sets Game.screen to 0.
	 */
	public final void resetCursor()
	{
		cursor = 0;
		scrollRow = 0;
		Game.screen = 0;
	}

	/**
	 * Rebuilds the focus texts and moves the on-screen cursor. focusItem is assigned even when
	 * every unit is locked; such an item gets no summary and the soft keys drop the left option.
	 */
	public final void updateFocus()
	{
		UiRenderer.marqueeOffset = 13;
		descriptionLine = "";
		summaryLine = "";
		// A missing description is set to "" before requesting it, so the request goes out only
		// once; setDescription fills it in later.
		if ((focusItem = mappedItem(cursor)) != null && focusItem.count - focusItem.lockedCount > 0) {
			if (focusItem.description == null) {
				focusItem.description = "";
				Game.connection.requestDescription(focusItem.id);
			}
			summaryLine = new StringBuffer().append(focusItem.prefix(true)).append("^").append(focusItem.quality).append(focusItem.name)
					.append("^").append(focusItem.quality).toString();
			buildDetail();
			// For this exact flag value, four values are appended as two pairs:
			// values[0]/values[1] and values[2]/values[3].
			if (focusItem.typeFlags == 536870912) {
				summaryLine = new StringBuffer().append(summaryLine).append(" ").append(focusItem.values[0]).append("/").append("^g")
						.append(focusItem.values[1]).append("^g").append(" ").append(focusItem.values[2]).append("/").append("^r")
						.append(focusItem.values[3]).append("^r").toString();
			}
			Game.setSoftKeys(4, 5);
		} else {
			Game.setSoftKeys(-1, 5);
		}
		// EQUIP places the cursor at slotPos except at position 13. STORE uses the slot offset
		// plus the frame origin 70,29, minus 1. SHOP uses the pet slot positions. The remaining
		// BAG case works from the scroll-relative row.
		if (mode == EQUIP) {
			if (cursor != 13) {
				Game.setCursor(slotPos[cursor][0], slotPos[cursor][1]);
				return;
			}
		} else {
			if (mode == STORE) {
				if (cursor < 0) {
					cursor = 0;
				}
				Game.setCursor(slotCoords[cursor << 1] + 70 - 1, slotCoords[(cursor << 1) + 1] + 29 - 1);
				return;
			}
			if (mode == SHOP) {
				if (cursor < 0) {
					cursor = 0;
				}
				Game.setCursor(MapData.petSlotPos[cursor][0], MapData.petSlotPos[cursor][1]);
				return;
			}
			int offset;
			// For example, columns 8, scrollRow 1, cursor 13: offset 5, row 0, col 5, so cx =
			// originX + 5 * 20 with the default 18px cell and 2px gap.
			int row = (offset = cursor - scrollRow * columns) / columns;
			int col = offset % columns;
			int[] cell = cellMetrics();
			int cx = originX + col * (cell[0] + cell[2]);
			int cy = originY + row * (cell[1] + cell[3]);
			// Shop cells are 85x34 with gaps 3 and 14 (see cellMetrics), and the cursor sits 10px
			// inside them.
			if (isShopLayout()) {
				cx += 10;
				cy += 10;
			}
			Game.setCursor(cx, cy);
		}
	}

	public final void setSlotCount(int slotCount)
	{
		this.slotCount = slotCount;
	}

	/**
	 * EQUIP draws the avatar and all positions except 13. It tracks whether every slot passing
	 * isEquipSlot is filled and the lowest enhance among them. For example, with extraBytes of
	 * length 10 and filled enhances 7 and 5, "(5)" is drawn beside position 14. With extraBytes
	 * null the minimum starts at 0 and nothing is drawn.
	 */
	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		if (mode == EQUIP) {
			int allFilled = 1;
			int minEnhance = 0;
			if (extraBytes != null) {
				minEnhance = extraBytes.length;
			}
			// Screen 1 shows other content behind the panel, so the avatar is skipped there.
			if (Game.screen != 1) {
				Game.player.drawAvatar(g, 75, 50, false);
			}
			SpriteCache.getSprite(23);
			for (int i = 0; i < slotCount; i++) {
				int slot;
				if ((slot = slotOrder[i]) != 13) {
					ContactEntry entry = getItem(i, false);
					int color = 5658709;
					if (entry != null) {
						if (slot == 14) {
							SpriteCache.getSprite(23).drawFrame(g, 89, slotPos[i][0], slotPos[i][1], 0);
						} else {
							entry.draw(g, slotPos[i][0] + 1, slotPos[i][1] + 1, false, false);
						}
						if (entry.quality > 0) {
							color = entry.qualityColor();
						}
						if (isEquipSlot(slot) && entry.enhance < minEnhance) {
							minEnhance = entry.enhance;
						}
					} else {
						if (isEquipSlot(slot)) {
							allFilled = 0;
						}
						if (slot == 14) {
							SpriteCache.getSprite(23).drawFrame(g, 89, slotPos[i][0], slotPos[i][1], 0);
						} else {
							TextDraw.setColors(g, 7820825, 0, -1);
							TextDraw.drawString(g, Strings.slotLabels[i], slotPos[i][0] + 9, slotPos[i][1] + 9, 3);
						}
					}
					if (slot != 14) {
						UiRenderer.drawStyledBox(g, slotPos[i][0], slotPos[i][1], 18, 18, -1, 262144, color, -1, -1, false, -1);
					}
				}
			}
			if (allFilled != 0 && minEnhance > 0) {
				TextDraw.setColors(g, -4426732, -13032703, -1);
				TextDraw.drawString(g, new StringBuffer().append("(").append(minEnhance).append(")").toString(), slotPos[14][0] + 9 + 4,
						slotPos[14][1] + 9, 6);
			}
			if (settings.state == 0) {
				UiRenderer.drawProfile(g, settings);
			}
			return;
		}
		if (mode == STORE) {
			paintStore(g);
			return;
		}
		if (mode == SHOP) {
			paintPet(g);
			return;
		}
		paintGrid(g);
	}

	/**
	 * Draws 13 rows of pet stats starting at rowTop. Row 0 shows a rank name, row 2 text id 1279 +
	 * value, rows 24 to 28 percentages, and row 32 petStats[33]/petStats[32]. Rows from 33 on draw
	 * nothing.
	 */
	public static void paintStats(Graphics g)
	{
		UiRenderer.drawPanel(g, 23, 35, 194, 239, false, null, false, false, null);
		TextDraw.setColors(g, 0, -13870883, -1);
		UiRenderer.drawSegmentBar(g, 25, 37, 180, 234, 13, new int[]{1, 1});
		int row = rowTop;
		for (int i = 0; i < 13; i++) {
			TextDraw.setColors(g, 16179625, -13032703, -1);
			if (row < 30) {
				TextDraw.drawText(g, ShopScreen.labels[row], 30, 41 + i * 18);
				if (row == 0) {
					TextDraw.drawText(g, ShopScreen.rankName((int) ShopScreen.petStats[row]), 120, 41 + i * 18, 4);
				} else if (row >= 24 && row < 29) {
					TextDraw.drawString(g,
							StringUtil.percent((int) ShopScreen.petStats[row]), 120,
							41 + i * 18, 4);
				} else if (row == 2) {
					TextDraw.drawText(g, Game.getText(1279 + (int) ShopScreen.petStats[row]), 120, 41 + i * 18, 4);
				} else {
					TextDraw.drawText(g, new StringBuffer().append("").append(ShopScreen.petStats[row]).toString(), 120, 41 + i * 18, 4);
				}
				row++;
			} else if (row >= 30 && row < 33) {
				if (row == 32) {
					TextDraw.drawText(g, ShopScreen.labels[row], 30, 41 + i * 18);
					TextDraw.drawString(g,
							new StringBuffer().append("").append(ShopScreen.petStats[row + 1]).append("/").append(ShopScreen.petStats[row]).toString(),
							120, 41 + i * 18, 4);
				} else {
					TextDraw.drawText(g, ShopScreen.labels[row], 30, 41 + i * 18);
					TextDraw.drawText(g, new StringBuffer().append("").append(ShopScreen.petStats[row]).toString(), 120, 41 + i * 18, 4);
				}
				row++;
			}
		}
		// The scroll range is labels.length - 13, the last rowTop that still fills all 13 rows.
		UiRenderer.drawScrollBar(g, 207, 39, 8, 234, rowTop, ShopScreen.labels.length - 13, ShopScreen.visible);
	}

	/**
	 * Draws the pet portrait, animates shopView, then the five pet slots. An item is drawn at its
	 * own slot field, not the loop index. Empty slot i shows text 587 + i. A stored item whose
	 * slot is outside 0..4 is neither drawn nor labelled.
	 */
	private void paintPet(Graphics g)
	{
		UiRenderer.drawButton(g, 40, 50, 48, 48, 220, true, 942557518);
		TextDraw.setFont(0);
		g.setColor(16179625);
		TextDraw.drawText(g, ShopScreen.shownPetName, 64, 103, 1);
		TextDraw.setFont(1);
		if (shopView != null && shopView.sprite != null) {
			shopView.draw(g, 64, 86);
			shopView.advanceFrame();
			// Restores the full 240x320 clip so the slot drawing below is not cut off.
			g.setClip(0, 0, 240, 320);
		}
		for (int i = 0; i < 5; i++) {
			ContactEntry item = getItem(i, false);
			if (item != null && item.slot >= 0 && item.slot < 5) {
				item.draw(g, MapData.petSlotPos[item.slot][0] + 3, MapData.petSlotPos[item.slot][1] + 1, false, false);
			} else if (item == null) {
				TextDraw.setColors(g, 7820825, 0, -1);
				TextDraw.drawString(g, Game.text(i + 587), MapData.petSlotPos[i][0] + 9, MapData.petSlotPos[i][1] + 9, 3);
			}
			UiRenderer.drawSlot(g, MapData.petSlotPos[i][0], MapData.petSlotPos[i][1]);
		}
	}

	/**
	 * Screen 2 with the common, exchange or club shop, or coupon shop 888, uses the large 85x34
	 * cell layout. The flag changes cell metrics, cursor offsets, scroll bars and the confirm path
	 * for pane flags.
	 */
	public static boolean isShopLayout()
	{
		if (Game.screen == 2
				&& (screenKind == SHOP_COMMON || screenKind == SHOP_EXCHANGE || screenKind == SHOP_CLUB
						|| (screenKind == 2 && specialId == 888))) {
			return true;
		}
		return false;
	}

	private static boolean isSpecialShop()
	{
		if (Game.screen == 2 && screenKind == 12) {
			return true;
		}
		return false;
	}

	/**
	 * Only these storage keys count towards the all-filled check and the minimum enhance in paint.
	 * 8, 10, 12, 13 and 14 do not.
	 */
	private static boolean isEquipSlot(int slot) {
		switch (slot) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 0:
			case 1:
			case 2:
			case 11:
				return true;
			case 8:
			case 10:
			default:
				return false;
		}
	}

	/**
	 * In a shop layout, draws the side grid with 70px and 30px gaps, which together with the 18px
	 * cell give the 88x48 pitch cellMetrics uses. The footer shows the bag's used/total, e.g.
	 * "20/24", or specialCount for shop 888.
	 */
	public static void paintShopInfo(Graphics graphics)
	{
		if (isShopLayout()) {
			UiRenderer.drawPanelNoAlpha(graphics, 20, 62, 202, 213, false, "", false);
			Game.sideGrid.paintCells(graphics, 36, 78, 70, 30, 2);
			TextDraw.setColors(graphics, 16179625, 16179625, -1);
			String text = new StringBuffer().append(Game.text(918)).append(":").toString();
			String valueText = new StringBuffer().append(Game.bagGrid.slotCount - Game.bagGrid.countFree()).append("/").append(Game.bagGrid.slotCount).toString();
			if (specialId == 888) {
				text = new StringBuffer().append(Game.text(1530)).append(":").toString();
				valueText = new StringBuffer().append(specialCount).append("").toString();
			}
			TextDraw.drawString(graphics, new StringBuffer().append(text).append(valueText).toString(), 240, 280, 24);
			return;
		}
		Game.sideGrid.paintGrid(graphics);
	}

	/**
	 * 2px gaps give the 20px pitch that cellMetrics and handlePointer assume outside shop layouts.
	 */
	private void paintGrid(Graphics g) {
		paintCells(g, originX, originY, 2, 2, 0);
	}

	/**
	 * The frame is 12px wider than columns*20 + 12 except on screens 59 and 51, which leaves room
	 * for the scroll bar.
	 */
	private void paintCells(Graphics g, int x, int y, int gapX, int gapY, int inset) {
		if (hasFrame) {
			if (Game.currentScreen() != 59 && Game.currentScreen() != 51) {
				UiRenderer.drawPanelNoAlpha(g, originX - 6, originY - 6, 20 * columns + 24, 20 * rows + 12, false, "", false);
			} else {
				UiRenderer.drawPanelNoAlpha(g, originX - 6, originY - 6, 20 * columns + 12, 20 * rows + 12, false, "", false);
			}
		}
		// The first slot drawn. Each later cell adds row * columns + col.
		int first = this.scrollRow * columns;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				int index = first + row * columns + col;
				int boxColor = 5658709;
				int cx = x + col * (gapX + 18) + inset;
				int cy = y + row * (gapY + 18) + inset;
				// For example, a 24-slot bag with goodsMax 60 shows locks at indices 24 to 59. Any
				// other index past slotCount is skipped entirely, box included.
				if (index >= this.slotCount) {
					// slots beyond the current size that can still be bought show a lock
					if ((this != Game.bagGrid || index >= goodsMax) && (this != Game.depotGrid || index >= goodsMaxAlt)) {
						continue;
					}
					cy--;
					TextDraw.setColors(g, -5041, -6924519, -1);
					TextDraw.drawString(g, "\u9501", cx + 9, cy + 9, 3);
				} else {
					ContactEntry entry;
					if ((entry = mappedItem(index)) != null) {
						// With dirty set, only unlocked units count towards the quality-coloured
						// border and the drawn number.
						int shown = dirty ? entry.count - entry.lockedCount : entry.count;
						if (entry.quality > 0 && shown > 0) {
							boxColor = entry.qualityColor();
						}
						if (shopKind != 1 && shopKind != 4) {
							if (dirty) {
								entry.drawCount(g, cx, cy, entry.count - entry.lockedCount, false, true);
							} else {
								entry.draw(g, cx, cy, false, true);
							}
						} else if (showAllCounts) {
							entry.drawCount(g, cx, cy, entry.count, false, entry.maxStack > 1);
						} else {
							entry.drawCount(g, cx, cy, 1, false, entry.maxStack > 1);
						}
						EquipScreen.drawTimerBar(g, cx, cy, System.currentTimeMillis(), entry.cooldownStart, entry.cooldown);
						int textX = cx + 18 + 2;
						TextDraw.setColors(g, -597591, -10663380, 4);
						String label = new StringBuffer().append("^").append(entry.quality).append(entry.name).append("^").append(entry.quality)
								.toString();
						// Names are clipped to the width of eight spaces. The focused item bounces
						// its full width instead.
						int labelWidth = TextDraw.charWidth(' ') << 3;
						int labelHeight = TextDraw.lineHeight(entry.name);
						if (showLabels && this != Game.mainGrid) {
							if (entry == focusItem) {
								UiRenderer.drawBouncingText(g, label, TextDraw.stringWidth(entry.name), textX, cy, labelWidth, labelHeight, true, 0);
							} else {
								UiRenderer.drawBouncingText(g, label, labelWidth, textX, cy, labelWidth, labelHeight, true, 0);
							}
							int textY = cy + labelHeight;
							// The trade screen (5) shows the count when above 1. Other screens
							// show the price after a currency icon chosen by screenKind.
							if (Game.screen == 5 && entry.count > 1) {
								TextDraw.drawString(g, new StringBuffer().append(Game.text(1102)).append(entry.count).toString(), textX, textY,
										0);
							} else if (Game.screen != 5) {
								int iconWidth = Game.uiSprites.frameWidth(44);
								Game.uiSprites.drawFrame(g, 44 + screenKind, textX, textY, 0);
								TextDraw.drawString(g, new StringBuffer().append("").append(entry.price).toString(), textX + iconWidth, textY,
										0);
							}
						}
					}
					if (isShopLayout()) {
						UiRenderer.drawSlotFrame(g, cx - (inset << 2), cy - (inset << 2), 85, 34);
					}
				}
				UiRenderer.drawStyledBox(g, cx, cy, 18, 18, -1, 7891016, boxColor, -1, -1, false, -1);
			}
		}
		// The scroll range counts all purchasable slots for bag and depot. For example, total 60
		// with 8 columns gives 60/8 = 7 plus 1 for the partial row, so 8 rows.
		if (shopKind != 5 && shopKind != 6) {
			int total = this.slotCount;
			if (this == Game.bagGrid) {
				total = goodsMax;
			} else if (this == Game.depotGrid) {
				total = goodsMaxAlt;
			}
			int cursorRow = cursor / columns;
			int rowCount = total / columns + (total % columns == 0 ? 0 : 1);
			int barHeight = 20 * rows;
			if (isShopLayout()) {
				int shopBarHeight = (gapY + 18) * rows;
				UiRenderer.drawScrollBar(g, x + 1 + columns * (gapX + 18) - (inset << 1), y - (inset << 1), 9, shopBarHeight, cursorRow, rowCount);
				return;
			}
			if (Game.currentScreen() != 59 && Game.currentScreen() != 51) {
				UiRenderer.drawScrollBar(g, x + 20 * columns + 2, y, 9, barHeight, cursorRow, rowCount);
				return;
			}
			UiRenderer.drawScrollBar(g, x + 20 * columns, y, 9, barHeight, cursorRow, rowCount);
		}
	}

	/**
	 * Returns 0 to stay, 1 when leaving past the top or left start, and 2 past the bottom or a nav
	 * -1. It returns 3 or 4 at the left or right edge for shopKind 5 or 6. Callers use the code to
	 * pick the next grid. The confirm key or a confirmed tap instead opens the menu for focusItem.
	 */
	int handleInput(boolean allowScroll)
	{
		if (!Game.isKeyPressed(196608) && !Game.isConfirmTapped() && !Game.tapConfirmed) {
			if (mode == EQUIP) {
				// With no main grid, a touch in these regions gives up focus and returns 2.
				if (Game.mainGrid == null && (Game.isAreaTouched(94, 130, 40, 40) || Game.isAreaTouched(94, 230, 40, 40) || Game.isAreaTouched(10, 60, 210, 200))) {
					return 2;
				}
				int direction;
				if ((direction = readDirection()) == -1) {
					return 0;
				}
				int next;
				// A -1 in the table leaves the grid without moving the cursor. STORE and SHOP
				// instead reset the cursor to 0 first.
				if ((next = equipNav[this.cursor][direction]) == -1) {
					return 2;
				}
				this.cursor = next;
				this.updateFocus();
				return 0;
			}
			if (mode == STORE) {
				int direction;
				if ((direction = readDirection()) == -1) {
					return 0;
				}
				int next;
				if ((next = storeNav[this.cursor][direction]) == -1) {
					this.cursor = 0;
					return 2;
				}
				this.cursor = next;
				this.updateFocus();
				return 0;
			}
			if (mode == SHOP) {
				if (Game.mainGrid == null && (Game.isAreaTouched(95, -3, 40, 40) || Game.isAreaTouched(95, 55, 40, 40) || Game.isAreaTouched(15, 145, 210, 145))) {
					return 2;
				}
				// Clamps a negative cursor before it indexes shopNav.
				if (this.cursor <= 0) {
					this.cursor = 0;
				}
				int direction;
				if ((direction = readDirection()) == -1) {
					return 0;
				}
				int next;
				if ((next = shopNav[this.cursor][direction]) == -1) {
					this.cursor = 0;
					return 2;
				}
				this.cursor = next;
				this.updateFocus();
				return 0;
			}
			if (mode == BAG) {
				return moveCursor();
			}
			return 0;
		}
		// Empty or fully locked stacks open nothing.
		if (focusItem != null) {
			if (focusItem.count <= 0) {
				return 0;
			}
			if (dirty && focusItem.count - focusItem.lockedCount <= 0) {
				return 0;
			}
			// The labelled block lets branches skip opening the menu while still requesting a
			// repaint.
			menu: {
				if (focusItem.kind == 3) {
					openDetail(false, true);
				} else if (isShopLayout() && specialId == 888 && hasSpecialItem && (entryFlags[selectedPane] & 1) == 1) {
					Game.connection.sendAction(4000);
				} else if (mappedItem(this.cursor) != null) {
					currentMenu = null;
					lastActionCode = defaultCode;
					switch (Game.screen) {
						case 0:
							if (this.mode == EQUIP) {
								currentMenu = optionSets[3];
							} else if (this.mode == BAG) {
								if (Game.popup != 5) {
									if (focusItem.kind == 1) {
										currentMenu = optionSets[6];
									} else if (focusItem.isKind((short) 1)) {
										if (!focusItem.hasType(67108864) && !focusItem.hasType(32768)) {
											currentMenu = optionSets[8];
										} else {
											currentMenu = optionSets[30];
										}
									} else if (!focusItem.hasType(67108864) && !focusItem.hasType(32768)) {
										currentMenu = optionSets[7];
									} else {
										currentMenu = optionSets[29];
									}
								} else {
									currentMenu = optionSets[18];
									// Marks that this menu came from the filter popup, so closing
									// it goes back to popup 5.
									lastActionCode = 18;
								}
							}
							// append the compose option, swapped in front of the last entry
							if (focusItem.hasType(2)) {
								if (currentMenu.length < 1) {
									break menu;
								}
								// For example, {67, 225, 44} becomes {67, 225, 474, 44}, keeping
								// 44 last. With flag 65536 as well, the next block makes it {67,
								// 225, 474, 473, 44}.
								int[] tempMenu = new int[currentMenu.length + 1];
								for (int i = 0; i < tempMenu.length; i++) {
									if (i < currentMenu.length) {
										tempMenu[i] = currentMenu[i];
									} else {
										tempMenu[i] = 474;
									}
								}
								int t = tempMenu[tempMenu.length - 1];
								tempMenu[tempMenu.length - 1] = tempMenu[tempMenu.length - 2];
								tempMenu[tempMenu.length - 2] = t;
								currentMenu = tempMenu;
							}
							// append the batch compose option, swapped in front of the last entry
							if (focusItem.hasType(65536)) {
								if (currentMenu.length < 1) {
									break menu;
								}
								int[] tempMenu = new int[currentMenu.length + 1];
								for (int i = 0; i < tempMenu.length; i++) {
									if (i < currentMenu.length) {
										tempMenu[i] = currentMenu[i];
									} else {
										tempMenu[i] = 473;
									}
								}
								int t = tempMenu[tempMenu.length - 1];
								tempMenu[tempMenu.length - 1] = tempMenu[tempMenu.length - 2];
								tempMenu[tempMenu.length - 2] = t;
								currentMenu = tempMenu;
							}
							break;
						case 1:
							if (this.mode == EQUIP) {
								currentMenu = optionSets[0];
							}
							break;
						case 2:
							// In the common-shop kind 0 grid, skipConfirm offers option 265. Deal
							// mode and pane-flagged 888 items only offer detail and close.
							// Otherwise buying options are used: set 17 adds 203 and 204 in the
							// common shop.
							if (this.shopKind == 0) {
								if (screenKind == SHOP_COMMON) {
									currentMenu = optionSets[0];
									break;
								}
								if (skipConfirm) {
									currentMenu = optionSets[1];
									break;
								}
								currentMenu = optionSets[0];
								break;
							}
							if (isDeal) {
								currentMenu = optionSets[0];
								break;
							}
							if (specialId == 888) {
								if (hasSpecialItem && (entryFlags[selectedPane] & 1) == 1) {
									currentMenu = optionSets[0];
									break;
								}
								currentMenu = optionSets[2];
								break;
							}
							if (screenKind == SHOP_COMMON) {
								currentMenu = optionSets[17];
								break;
							}
							currentMenu = optionSets[2];
							break;
						case 3:
							// On the work screen, bag items get add options (set 15, or set 25 for
							// flag 67108864 on the second check). Work grid items get remove
							// options, or set 23 when marked in list kinds 7, 8 and 9.
							if (Game.activeGrid == Game.bagGrid) {
								if (focusItem.hasType(67108864)) {
									if (listKind == 9) {
										currentMenu = optionSets[0];
										break;
									}
									currentMenu = optionSets[15];
									break;
								}
								if (focusItem.hasType(134217728)) {
									currentMenu = optionSets[0];
									break;
								}
								currentMenu = optionSets[15];
								break;
							}
							if (Game.activeGrid == Game.bagGrid) {
								if (focusItem.hasType(67108864)) {
									currentMenu = optionSets[25];
									break;
								}
								if (focusItem.hasType(134217728)) {
									currentMenu = optionSets[0];
									break;
								}
								currentMenu = optionSets[15];
								break;
							}
							if (listKind == 9) {
								if (getItem(this.cursor, false).isMarked()) {
									currentMenu = optionSets[23];
									break;
								}
								if (focusItem.hasType(67108864)) {
									currentMenu = optionSets[26];
									break;
								}
								currentMenu = optionSets[16];
								break;
							}
							if (listKind != 8 && listKind != 7) {
								if (focusItem.hasType(67108864)) {
									currentMenu = optionSets[26];
									break;
								}
								currentMenu = optionSets[16];
								break;
							}
							if (getItem(this.cursor, false).isMarked()) {
								currentMenu = optionSets[23];
								break;
							}
							if (focusItem.hasType(67108864)) {
								currentMenu = optionSets[26];
								break;
							}
							currentMenu = optionSets[16];
							break;
						case 4:
							// On screen 4, equipment gets the repair menu. Other items only get
							// notice 237 and no menu.
							if (focusItem.kind == 1) {
								currentMenu = optionSets[9];
								break;
							}
							openConfirm(Game.getLabel(237), 0, -1);
							break menu;
						case 5:
							// Before the offer is sent, bag items can be offered (set 10, or set
							// 11 for shopKind 5). After that only detail and close remain.
							if (subState == 0) {
								if (this.shopKind == 5) {
									currentMenu = optionSets[11];
									break;
								}
								currentMenu = optionSets[10];
								break;
							}
							currentMenu = optionSets[0];
							break;
						case 6:
							if (Game.activeGrid == Game.bagGrid) {
								currentMenu = optionSets[12];
								break;
							}
							currentMenu = optionSets[13];
							break;
						case 7:
							if (this.mode == SHOP) {
								currentMenu = optionSets[0];
							}
							break;
						case 8:
							if (this.mode == SHOP) {
								currentMenu = optionSets[3];
								break;
							}
							if (this.mode == BAG) {
								if (focusItem.kind == 1) {
									currentMenu = optionSets[6];
									break;
								}
								if (focusItem.isKind((short) 1)) {
									currentMenu = optionSets[8];
									break;
								}
								currentMenu = optionSets[7];
							}
							break;
						case 9:
							if (Game.activeGrid == Game.bagGrid) {
								currentMenu = optionSets[19];
							}
							break;
						default:
							break;
					}
					// The menu opens only when a set was chosen; screens with no match just
					// redraw.
					subCursor = 0;
					Game.setSoftKeys(4, 5);
					if (currentMenu != null) {
						Game.popup = 1;
					}
				}
			}
			Game.repaintState = 3;
		} else if (Game.activeGrid.mode == EQUIP) {
			if (this.cursor == 14) {
				Game.showMessage(Game.text(999));
			}
		} else if (this == Game.bagGrid && Game.bagGrid.slotCount < goodsMax) {
			openCountInput(Game.text(1275), 27, 1, goodsMax - Game.bagGrid.slotCount, false, true);
		} else if (this == Game.depotGrid && Game.depotGrid.slotCount < goodsMaxAlt) {
			openCountInput(Game.text(1276), 28, 1, goodsMaxAlt - Game.depotGrid.slotCount, false, true);
		}
		return 0;
	}

	/**
	 * Scrolls one row when the cursor row moves above the first visible row, never below 0.
	 */
	private void scrollUp()
	{
		if (this.cursor < 0) {
			this.cursor = 0;
			this.scrollRow = 0;
		}
		int row;
		if ((row = this.cursor / this.columns) < this.scrollRow) {
			Game.repaintState = 3;
			--this.scrollRow;
			if (this.scrollRow < 0) {
				this.scrollRow = 0;
			}
		}
		this.updateFocus();
	}

	/**
	 * A cursor past the end is pulled back to the last slot. For example, slotCount 24, columns 8,
	 * rows 3: cursor 25 becomes 23 and scrollRow (23/8) - 3 = -1 is clamped to 0. Afterwards it
	 * scrolls one row when the cursor row falls below the visible rows.
	 */
	private void scrollDown()
	{
		if (this.cursor >= this.slotCount) {
			this.cursor = this.slotCount - 1;
			this.scrollRow = (this.slotCount - 1) / this.columns - this.rows;
			if (this.scrollRow < 0) {
				this.scrollRow = 0;
			}
		}
		int row = this.cursor / this.columns;
		int rowCount = this.slotCount / this.columns + (this.slotCount % this.columns == 0 ? 0 : 1);
		if (row >= this.scrollRow + this.rows && row < rowCount) {
			Game.repaintState = 3;
			++this.scrollRow;
			if (this.scrollRow > this.slotCount / this.columns) {
				this.scrollRow = this.slotCount / this.columns;
			}
		}
		this.updateFocus();
	}

	/**
	 * Left from slot 0 or up from the first row returns 1. Down returns 2 only from the exact last
	 * slot; elsewhere it adds columns and scrollDown clamps. For example, cursor 20 in a 24-slot,
	 * 8-column grid moves to 28, clamped to 23.
	 */
	public final int moveCursor()
	{
		cellMetrics();
		if (Game.isKeyPressed(4112)) {
			if (this.cursor == 0) {
				return 1;
			}
			if (this.shopKind == 5 && this.cursor % this.columns == 0) {
				return 3;
			}
			--this.cursor;
			this.scrollUp();
		} else if (Game.isKeyPressed(8256)) {
			if (this.shopKind == 6 && this.cursor % this.columns == this.columns - 1) {
				return 4;
			}
			++this.cursor;
			this.scrollDown();
		} else if (Game.isKeyPressed(16388)) {
			if (this.cursor < this.columns) {
				return 1;
			}
			this.cursor -= this.columns;
			this.scrollUp();
			Game.repaintState = 3;
		} else if (Game.isKeyPressed(33024)) {
			if (this.cursor == this.slotCount - 1) {
				return 2;
			}
			this.cursor += this.columns;
			this.scrollDown();
			Game.repaintState = 3;
		}
		return 0;
	}

	/**
	 * Index order matches the nav tables: 0 up, 1 down, 2 left, 3 right. A left or right press
	 * wins over up or down in the same frame.
	 */
	private static int readDirection()
	{
		int direction = -1;
		if (Game.isKeyPressed(16388)) {
			direction = 0;
		} else if (Game.isKeyPressed(33024)) {
			direction = 1;
		}
		if (Game.isKeyPressed(4112)) {
			direction = 2;
		} else if (Game.isKeyPressed(8256)) {
			direction = 3;
		}
		return direction;
	}

	/**
	 * Types: 0 bag, 1 equip, 2 depot, 3 pet, 4 filter. rebuild false returns the existing grid;
	 * for the bag it builds one only if none exists. rebuild true clears the grid and sets the new
	 * slot count where the type uses one. The EQUIP grid always has 15 positions.
	 */
	public static GoodsGrid obtain(byte type, boolean rebuild, int slotCount)
	{
		if (type == 0) {
			if (!rebuild && Game.bagGrid != null) {
				return Game.bagGrid;
			}
			if (Game.bagGrid == null) {
				(Game.bagGrid = new GoodsGrid(BAG, slotCount, 0, Game.text(918))).setLayout(3, 8, 34, 188);
			} else {
				Game.bagGrid.clear();
				Game.bagGrid.slotCount = slotCount;
			}
			return Game.bagGrid;
		}
		if (type == 1) {
			if (!rebuild) {
				return Game.equipGrid;
			}
			if (Game.equipGrid == null) {
				(Game.equipGrid = new GoodsGrid(EQUIP, 15, 0)).buildRects();
			} else {
				Game.equipGrid.clear();
			}
			return Game.equipGrid;
		}
		if (type == 2) {
			if (!rebuild) {
				return Game.depotGrid;
			}
			if (Game.depotGrid == null) {
				Game.depotGrid = new GoodsGrid(BAG, slotCount, 7, Game.text(639));
			} else {
				Game.depotGrid.clear();
				Game.depotGrid.slotCount = slotCount;
			}
			return Game.depotGrid;
		}
		if (type == 3) {
			if (!rebuild) {
				return Game.petGrid;
			}
			if (Game.petGrid == null) {
				Game.petGrid = new GoodsGrid(SHOP, 3, 0);
			} else {
				Game.petGrid.clear();
			}
		} else if (type == 4) {
			if (!rebuild) {
				return Game.filterGrid;
			}
			if (Game.filterGrid == null) {
				(Game.filterGrid = new GoodsGrid(BAG, slotCount, 0)).setLayout(3, 8, 34, 188);
			} else {
				Game.filterGrid.clear();
				Game.filterGrid.slotCount = slotCount;
			}
			return Game.filterGrid;
		}
		return null;
	}

	/**
	 * Redraws and refreshes focus. If a wait is pending on screen 47, it ends the wait and closes
	 * the popup.
	 */
	public static void refreshActive()
	{
		Game.repaintState = 3;
		if (Game.activeGrid != null) {
			Game.activeGrid.updateFocus();
		}
		if (Game.hasTask() && Game.isScreen(47)) {
			Game.stopWaiting();
			Game.popup = 0;
		}
	}

	/**
	 * Kinds 1 and 4 make buildDetail append buy and sell prices.
	 */
	public static boolean isShopGrid()
	{
		boolean flag = false;
		if (Game.activeGrid != null
				&& (Game.activeGrid.shopKind == 1 || Game.activeGrid.shopKind == 4)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Fills descriptionLine and extends summaryLine. Non-equipment gets its description, level
	 * requirement and shop prices. Equipment (kind 1) rebuilds the summary with upgrade, enhance,
	 * grade, job and level, and adds attribute differences against the worn item. Requirements the
	 * player fails are wrapped in ^r markers.
	 */
	private static void buildDetail()
	{
		if (focusItem == null) {
			return;
		}
		if (focusItem.kind != 1) {
			// A kind 0 item with type 32 and exactly one value shows text 1001 followed by that
			// value instead of its description.
			if (focusItem.kind == 0 && focusItem.hasType(32) && focusItem.values.length == 1) {
				descriptionLine = new StringBuffer().append(Game.text(1001)).append(focusItem.values[0]).toString();
			} else {
				descriptionLine = focusItem.description;
			}
			if (focusItem.levelReq > 0) {
				String levelText = new StringBuffer().append(focusItem.levelReq).append(Game.text(321)).toString();
				if (focusItem.levelReq > Game.player.level) {
					summaryLine = new StringBuffer().append(summaryLine).append(" ^r").append(levelText).append("^r").toString();
				} else {
					summaryLine = new StringBuffer().append(summaryLine).append(" ").append(levelText).toString();
				}
			}
			if (isShopGrid()) {
				// The currency compared matches screenKind; a shortfall marks the price with ^r.
				if ((screenKind == SHOP_COMMON && Settings.gold < focusItem.price)
						|| (screenKind == SHOP_EXCHANGE && goldAmount < focusItem.price)
						|| (screenKind == SHOP_CLUB && goldAmount < focusItem.price)
						|| (screenKind == 2 && Settings.coupons < focusItem.price)) {
					summaryLine = new StringBuffer().append(summaryLine).append("^r").append(Game.text(1002)).append(focusItem.price).append("^r").toString();
				} else {
					summaryLine = new StringBuffer().append(summaryLine).append(Game.text(1002)).append(focusItem.price).toString();
				}
				if (focusItem.sellPrice > 0 && focusItem.typeFlags != 1073741824 && Game.activeGrid == Game.mainGrid) {
					summaryLine = new StringBuffer().append(summaryLine).append(Game.text(1003)).append(focusItem.sellPrice).toString();
				}
			}
			// In the screenKind 12 shop, the bag item's sell price is taken from the side grid's
			// entry with the same id before it is shown.
			if (isSpecialShop() && focusItem.typeFlags == 1073741824 && Game.activeGrid == Game.mainGrid) {
				ContactEntry shopItem;
				if ((shopItem = Game.sideGrid.findById(focusItem.id)) != null) {
					focusItem.sellPrice = shopItem.price;
				}
				if (focusItem.sellPrice > 0) {
					summaryLine = new StringBuffer().append(summaryLine).append(Game.text(1003)).append(focusItem.sellPrice).toString();
				}
			}
			return;
		}
		summaryLine = new StringBuffer().append(focusItem.prefix(true)).append("^").append(focusItem.quality).append(focusItem.name).append("^")
				.append(focusItem.quality).toString();
		if (focusItem.upgradeLevel > 0) {
			summaryLine = new StringBuffer().append(summaryLine).append("+").append(focusItem.upgradeLevel).toString();
		}
		if (focusItem.enhance > 0) {
			summaryLine = new StringBuffer().append(summaryLine).append(" ").append(Game.text(1161)).append("^r").append(focusItem.enhance).append("^r")
					.toString();
		}
		summaryLine = new StringBuffer().append(summaryLine).append(" ^b").append(focusItem.grade).append("^b").append(Game.text(1163)).toString();
		String jobText = Game.getText(0, Listener.jobTextIds[focusItem.jobReq]);
		String levelText = new StringBuffer().append(" ").append(focusItem.levelReq).append(Game.text(321)).toString();
		if (!focusItem.isPetItem()) {
			if (focusItem.jobReq != Game.player.job && focusItem.jobReq != ContactEntry.ANY_JOB) {
				summaryLine = new StringBuffer().append(summaryLine).append(" ^r").append(jobText).append("^r").toString();
			} else {
				summaryLine = new StringBuffer().append(summaryLine).append(" ").append(jobText).toString();
			}
		}
		if (focusItem.levelReq > Game.player.level && !focusItem.isPetItem()) {
			summaryLine = new StringBuffer().append(summaryLine).append("^r").append(levelText).append("^r").toString();
		} else {
			summaryLine = new StringBuffer().append(summaryLine).append("").append(levelText).toString();
		}
		// descriptionLine was reset to "" in updateFocus, so for equipment the description is only
		// the non-zero differences over attributes 0 to 36.
		ContactEntry worn;
		if ((worn = equippedFor(focusItem)) != null) {
			for (int i = 0; i < 37; i++) {
				descriptionLine = new StringBuffer().append(descriptionLine).append(compareAttr(worn, focusItem, i, true)).toString();
			}
		}
		if (isShopGrid()) {
			if ((screenKind == SHOP_COMMON && Settings.gold < focusItem.price)
					|| (screenKind == SHOP_EXCHANGE && goldAmount < focusItem.price)
					|| (screenKind == SHOP_CLUB && goldAmount < focusItem.price)
					|| (screenKind == 2 && Settings.coupons < focusItem.price)) {
				summaryLine = new StringBuffer().append(summaryLine).append("^r").append(Game.text(1002)).append(focusItem.price).append("^r").toString();
			} else {
				summaryLine = new StringBuffer().append(summaryLine).append(Game.text(1002)).append(focusItem.price).toString();
			}
			if (focusItem.sellPrice > 0 && focusItem.typeFlags != 1073741824 && Game.activeGrid == Game.mainGrid) {
				summaryLine = new StringBuffer().append(summaryLine).append(Game.text(1003)).append(focusItem.sellPrice).toString();
			}
		}
		if (isSpecialShop() && focusItem.typeFlags == 1073741824 && Game.activeGrid == Game.mainGrid) {
			ContactEntry shopItem;
			if ((shopItem = Game.sideGrid.findById(focusItem.id)) != null) {
				focusItem.sellPrice = shopItem.price;
			}
			if (focusItem.sellPrice > 0) {
				summaryLine = new StringBuffer().append(summaryLine).append(Game.text(1003)).append(focusItem.sellPrice).toString();
			}
		}
	}

	/**
	 * Returns "" when the values match, so unchanged attributes add nothing. A null entry counts
	 * as 0. For example, worn 10 and candidate 14 gives "^g" + name + ":" + up arrow + "4^g ", and
	 * a decrease uses ^r with a down arrow.
	 */
	static String compareAttr(ContactEntry equippedItem, ContactEntry inventoryItem, int attrIndex, boolean showAttrName)
	{
		int equippedValue = 0;
		int inventoryValue = 0;
		if (equippedItem != null) {
			equippedValue = equippedItem.attr(attrIndex);
		}
		if (inventoryItem != null) {
			inventoryValue = inventoryItem.attr(attrIndex);
		}
		int diff;
		if ((diff = inventoryValue - equippedValue) == 0) {
			return "";
		}
		// up or down arrow
		int arrowChar = diff > 0 ? 8593 : 8595;
		String attrName = "";
		if (showAttrName) {
			attrName = new StringBuffer().append(Strings.attrNames[attrIndex]).append(":").toString();
		}
		if (diff > 0) {
			return new StringBuffer().append("^g").append(attrName).append((char) arrowChar).append(Math.abs(diff)).append("^g ")
					.toString();
		}
		return new StringBuffer().append("^r").append(attrName).append((char) arrowChar).append(Math.abs(diff)).append("^r ").toString();
	}

	/**
	 * Only equipment is compared: pet items on screen 8 and other items on screen 0, otherwise
	 * null. The worn entry is read by raw equipSlot from the pet or equip grid, with emptyItem
	 * standing in for an empty slot.
	 */
	static ContactEntry equippedFor(ContactEntry item)
	{
		if (item != null && item.kind == 1) {
			if (focusItem.isPetItem() && Game.screen != 8 || !focusItem.isPetItem() && Game.screen != 0) {
				return null;
			}
			byte equipSlot = item.equipSlot;
			GoodsGrid grid = Game.equipGrid;
			if (item.isPetItem()) {
				grid = Game.petGrid;
			}
			if (grid == null) {
				return emptyItem;
			}
			ContactEntry worn;
			if ((worn = grid.getItem(equipSlot, true)) == null) {
				return emptyItem;
			}
			return worn;
		}
		return null;
	}

	/**
	 * The first stack at or below 10% durability sets warning 1 and stops; integer division makes
	 * 10/100 count. Players below level 30 also get a timed popup. With no such stack the warning
	 * is cleared. A maxDurability of 1 or less is ignored.
	 */
	public final void checkDurability()
	{
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null && entry.maxDurability > 1 && entry.durability * 100 / entry.maxDurability <= 10) {
				Game.setWarning(1);
				if (Game.player.level < 30) {
					PopupBox.show(215, 67, 180, 2, 5000, Game.getLabel(393));
				}
				return;
			}
		}
		Game.clearWarning(1);
	}

	/**
	 * Even with no filter ids, indexMap becomes an empty map rather than null, so every position
	 * reads as empty. Otherwise items matching any id get positions 0, 1, 2... in slot order.
	 */
	public final void buildIndexMap()
	{
		boolean found = false;
		indexMap = new Hashtable();
		int count = 0;
		if (filterIds == null) {
			return;
		}
		for (int i = 0; i < slotCount; i++) {
			ContactEntry entry = getItem(i, false);
			if (entry != null) {
				for (int k = 0; k < filterIds.length; k++) {
					if (filterMode == 0) {
						found = entry.hasType(filterIds[k]);
					} else {
						found = entry.hasSubType(filterIds[k]);
					}
					if (found) {
						break;
					}
				}
				if (found) {
					indexMap.put(new Integer(count++), new Integer(i));
				}
			}
		}
	}

	public static void showDetail(boolean state, ContactEntry pane, ContactEntry item)
	{
		openDetail(false, false);
	}

	/**
	 * Help mode counts wrapped lines of the help text at width 130; otherwise the count comes from
	 * focusItem.lineCount. At most 8 lines show at once, and scrolling restarts at the top.
	 */
	public static void openDetail(boolean help, boolean showPopup) {
		helpMode = help;
		rowScroll = 0;
		if (helpMode) {
			rowTotal = TextLayout.wrapLines(ContactEntry.helpText, 130)[0];
		} else {
			if (focusItem == null) {
				return;
			}
			rowTotal = focusItem.lineCount();
		}
		rowVisible = rowTotal > 8 ? 8 : rowTotal;
		if (showPopup) {
			Game.popup = 2;
			Game.setSoftKeys(4, 5);
		}
		scrollList.resetScroll();
		Game.repaintState = 3;
	}

	public static void paintDetail(Graphics graphics, int x, int y, int top, boolean animating) {
		// For example, 8 visible lines give height 13 * 9 + 39 = 156, and top -1 centres it at
		// (320 - 156) >> 1 = 82.
		int height = 13 * (rowVisible + 1) + 39;
		if (top == -1) {
			top = 320 - height >> 1;
		}
		if (helpMode) {
			UiRenderer.drawPanelNoAlpha(graphics, 50, top, 140, height, true, Game.getText(1018), true);
		} else {
			activeSlotId = focusItem.id;
			UiRenderer.drawPanelNoAlpha(graphics, 50, top, 140, height, true, "", true);
			focusItem.drawHeader(graphics, 50, top + 2, 140, 21);
		}
		int textTop = top + 21 + 6;
		TextDraw.setColors(graphics, 16179625, 0, -1);
		graphics.setClip(50, textTop, 140, height - 27);
		// Both modes draw ContactEntry.helpText wrapped at 128px, shifted up 13px per scrolled
		// line inside the clip.
		int[] dims = TextLayout.wrapLines(ContactEntry.helpText, 128);
		TextLayout.drawTextLines(graphics, ContactEntry.helpText, dims, 55, textTop + (0 - rowScroll) * 13, 0, 100, 4, false);
		graphics.setClip(0, 0, 240, 320);
		// The up arrow shows when scrolled, and the down arrow until the last line is visible.
		if (rowVisible < rowTotal) {
			Game.arrowSprite.advance();
			if (rowScroll != 0) {
				Game.arrowSprite.drawWithFlags(graphics, 120, top + 39 - 3, 2);
			}
			if (rowScroll != rowTotal - rowVisible) {
				Game.arrowSprite.drawWithFlags(graphics, 120, top + height - 13, 0);
			}
		}
	}

	/**
	 * Key mask 196608 (also treated as confirm in handleInput) or the right soft key closes. Only
	 * the soft key or back tap also clears popupHold.
	 */
	public static void handleDetail()
	{
		if (Game.isKeyPressed(196608)) {
			Game.popup = 0;
			activeSlotId = 0;
		} else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isBackTapped()) {
			Game.popup = 0;
			activeSlotId = 0;
			Game.popupHold = false;
		}
		scrollDetail(false);
	}

	/**
	 * Keeps rowScroll within 0..rowTotal-rowVisible. For example, 12 lines with 8 visible allow
	 * scrolling to 4. Side-key mode uses the pound and star keys and screen-dependent tap areas.
	 */
	public static void scrollDetail(boolean useSideKeys)
	{
		int x;
		int upY;
		int downY;
		if (Game.currentScreen() == 51) {
			x = 0;
			upY = 80;
			downY = 200;
		} else {
			x = 105;
			upY = 65;
			downY = 235;
		}
		boolean up;
		boolean down;
		if (useSideKeys) {
			up = Game.isKeyPressed(Game.MASK_POUND) || Game.isAreaTouched(x, upY, 50, 50);
		} else {
			up = Game.isKeyPressed(16388) || Game.isAreaTouched(100, 80, 50, 50);
		}
		if (useSideKeys) {
			down = Game.isKeyPressed(Game.MASK_STAR) || Game.isAreaTouched(x, downY, 50, 50);
		} else {
			down = Game.isKeyPressed(33024) || Game.isAreaTouched(100, 200, 50, 50);
		}
		if (up) {
			if (rowScroll > 0 && --rowScroll < 0) {
				rowScroll = 0;
				return;
			}
		} else if (down && rowVisible < rowTotal && ++rowScroll + rowVisible > rowTotal) {
			rowScroll = rowTotal - rowVisible;
		}
	}

	/**
	 * Tab 0 builds 16 profile rows with labels 1314 onward plus 1528 and 1529. Tab 1 builds 31
	 * attribute rows from 1328. Tab 2 builds 4 rows from 1359. The job row is added only for jobs
	 * 0 to 3. Title id 0 shows a fixed string, otherwise text 1535 + titleId - 1.
	 */
	public static void loadStats(Settings entry, byte tab)
	{
		settings = entry;
		int index = 0;
		switch (tab) {
			case 0:
				rowIds = new int[16];
				rowValueStrings = new String[16];
				for (int k = 0; k < rowIds.length - 2; k++) {
					rowIds[k] = k + 1314;
				}
				rowIds[14] = 1528;
				rowIds[15] = 1529;
				rowValueStrings[index++] = Strings.classNames[entry.classId];
				switch (entry.job) {
					case 0:
						rowValueStrings[index++] = Game.getText(0, 152);
						break;
					case 1:
						rowValueStrings[index++] = Game.getText(0, 153);
						break;
					case 2:
						rowValueStrings[index++] = Game.getText(0, 154);
						break;
					case 3:
						rowValueStrings[index++] = Game.getText(0, 155);
						break;
					default:
						break;
				}
				rowValueStrings[index++] = entry.name;
				rowValueStrings[index++] = new StringBuffer().append(entry.level).append("").toString();
				rowValueStrings[index++] = new StringBuffer().append(entry.rank).append("").toString();
				rowValueStrings[index++] = entry.guildName;
				rowValueStrings[index++] = new StringBuffer().append(entry.honor).append("").toString();
				rowValueStrings[index++] = new StringBuffer().append(entry.fame).append("").toString();
				rowValueStrings[index++] = new StringBuffer().append(entry.kills).append("").toString();
				rowValueStrings[index++] = new StringBuffer().append(entry.deaths).append("").toString();
				rowValueStrings[index++] = new StringBuffer().append(entry.pkPoints).append("").toString();
				rowValueStrings[index++] = new StringBuffer().append(entry.merit).append("").toString();
				rowValueStrings[index++] = new StringBuffer().append(entry.charm).append("").toString();
				rowValueStrings[index++] = new StringBuffer().append(entry.energy).append("").toString();
				rowValueStrings[index++] = new StringBuffer().append(entry.vipLevel).append("").toString();
				if (entry.titleId == 0) {
					rowValueStrings[index] = "\u65e0";
					break;
				}
				rowValueStrings[index] = new StringBuffer().append(Game.text(1535 + entry.titleId - 1)).append("").toString();
				break;
			case 1:
				rowIds = new int[31];
				rowValueStrings = new String[31];
				for (int k = 0; k < rowIds.length; k++) {
					rowIds[k] = k + 1328;
				}
				// Current HP and MP are capped at their maxima, stats[14] and stats[15], so a
				// stale value never exceeds its maximum.
				int hp = entry.hp > entry.stats[14] ? entry.stats[14] : entry.hp;
				int mp = entry.mp > entry.stats[15] ? entry.stats[15] : entry.mp;
				rowValueStrings[0] = new StringBuffer().append(hp).append("/").append(entry.stats[14]).toString();
				rowValueStrings[1] = new StringBuffer().append(mp).append("/").append(entry.stats[15]).toString();
				rowValueStrings[2] = new StringBuffer().append(entry.exp).append("/").append(entry.expMax).toString();
				rowValueStrings[3] = new StringBuffer().append("").append(entry.stats[30]).toString();
				rowValueStrings[4] = new StringBuffer().append("").append(entry.stats[31]).toString();
				rowValueStrings[5] = new StringBuffer().append("").append(entry.stats[26]).toString();
				rowValueStrings[6] = new StringBuffer().append("").append(entry.stats[27]).toString();
				rowValueStrings[7] = new StringBuffer().append("").append(entry.stats[28]).toString();
				rowValueStrings[8] = new StringBuffer().append("").append(entry.stats[29]).toString();
				rowValueStrings[9] = new StringBuffer().append("").append(entry.stats[0]).toString();
				rowValueStrings[10] = new StringBuffer().append("").append(entry.stats[1]).toString();
				rowValueStrings[11] = new StringBuffer().append("").append(entry.stats[2]).toString();
				rowValueStrings[12] = new StringBuffer().append("").append(entry.stats[3]).toString();
				rowValueStrings[13] = new StringBuffer().append("").append(entry.stats[4]).toString();
				rowValueStrings[14] = new StringBuffer().append("").append(entry.stats[5]).toString();
				rowValueStrings[15] = new StringBuffer().append("").append(entry.stats[6]).toString();
				rowValueStrings[16] = new StringBuffer().append("").append(entry.stats[7]).toString();
				rowValueStrings[17] = new StringBuffer().append("").append(entry.stats[8]).toString();
				rowValueStrings[18] = new StringBuffer().append("").append(entry.stats[9]).toString();
				rowValueStrings[19] = new StringBuffer().append("").append(entry.stats[10]).toString();
				rowValueStrings[20] = new StringBuffer().append("").append(entry.stats[11]).toString();
				rowValueStrings[21] = new StringBuffer().append("").append(entry.stats[12]).toString();
				rowValueStrings[22] = new StringBuffer().append("").append(entry.stats[13]).toString();
				rowValueStrings[23] = StringUtil.percent(entry.stats[20]);
				rowValueStrings[24] = StringUtil.percent(entry.stats[19]);
				rowValueStrings[25] = StringUtil.percent(entry.stats[21]);
				rowValueStrings[26] = StringUtil.percent(entry.stats[17]);
				rowValueStrings[27] = StringUtil.percent(entry.stats[18]);
				rowValueStrings[28] = StringUtil.percent(entry.stats[23]);
				rowValueStrings[29] = StringUtil.percent(entry.stats[24]);
				rowValueStrings[30] = StringUtil.percent(entry.stats[25]);
				break;
			case 2:
				rowIds = new int[4];
				rowValueStrings = new String[4];
				for (int k = 0; k < rowIds.length; k++) {
					rowIds[k] = k + 1359;
				}
				rowValueStrings[0] = new StringBuffer().append("").append(entry.stats[35]).toString();
				rowValueStrings[1] = new StringBuffer().append("").append(entry.stats[34]).toString();
				rowValueStrings[2] = new StringBuffer().append("").append(entry.stats[33]).toString();
				rowValueStrings[3] = new StringBuffer().append("").append(entry.stats[36]).toString();
				break;
			default:
				break;
		}
		// Must be set before setupScroll, which receives the row total and the visible rows.
		if (Game.sideGrid != null) {
			visibleRows = 6;
		} else {
			visibleRows = 10;
		}
		Game.setupScroll(rowIds.length, visibleRows, 760, 160, false);
		rowTop = 0;
	}

	public static void paintStatsPanel(Graphics g)
	{
		if (Game.sideGrid != null) {
			panelX = 17;
			panelY = 165;
			panelHeight = (visibleRows + 2) * 20;
			panelWidth = 195;
		} else {
			panelX = 12;
			panelY = 60;
			panelHeight = (visibleRows + 2) * 20;
			panelWidth = 205;
		}
		String[] labels = new String[tabLabelIds.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = Game.text(tabLabelIds[i]);
		}
		UiRenderer.drawTabs(g, 209, panelX - 5, panelY - 28, 18, 3, selectedTab, labels, 16);
		int h = Game.uiSprites.frameHeight(209);
		UiRenderer.drawPanelNoAlpha(g, panelX - 5, panelY - 28 + h, panelWidth + 20, panelHeight - h, false, "", false);
		int[] segments = {1, 1};
		UiRenderer.drawSegmentBar(g, panelX, panelY, panelWidth, 20 * visibleRows, visibleRows, segments);
		int row = rowTop;
		for (int i = 0; i < visibleRows; i++) {
			if (row < rowIds.length) {
				TextDraw.setColors(g, 16179625, -13870883, -1);
				TextDraw.drawText(g, Game.getText(2, rowIds[row]), panelX + 51, panelY + i * 20 + 4, 17);
				TextDraw.drawString(g, rowValueStrings[row], panelX + 205 - 51, panelY + i * 20 + 4, 17);
				row++;
			}
		}
		// The last rowTop that still fills the panel, used as the scroll bar range.
		int pageCount = rowIds.length - visibleRows;
		if (Game.activeGrid == null) {
			UiRenderer.drawScrollBar(g, panelX + panelWidth + 2, panelY, 9, visibleRows * 20, rowTop, pageCount);
		} else {
			UiRenderer.drawScrollBar(g, panelX + panelWidth + 2, panelY, 9, visibleRows * 20, rowTop, pageCount, true);
		}
		UiRenderer.drawRoundedFrame(g, panelX, panelY + Game.selectedRow * 20, panelWidth, 20);
	}

	/**
	 * Returns true only when up is pressed on the very first row, so the caller can move focus to
	 * the side grid. Up and down page by visibleRows. Left and right cycle tabs with wraparound
	 * and reload rows. Confirm shows an alert for the row: for example, tab 1, rowTop 10,
	 * selectedRow 2 gives text 1377 + 12 = 1389.
	 */
	private static boolean handleStatsPanel()
	{
		Game.tapConfirmed = false;
		int hit;
		if ((hit = Game.touchedRow(visibleRows, panelX, panelY, panelWidth, 20)) != -1) {
			if (Game.selectedRow == hit) {
				Game.tapConfirmed = true;
			} else {
				Game.selectedRow = hit;
			}
		}
		Game.dragScroll(10, 60, 210, 200, 10, true);
		int[][] tabs;
		if (Game.sideGrid != null) {
			tabs = Game.tabHitAreas(tabLabelIds.length, 28, 135, 50, 25, 19);
		} else {
			tabs = Game.tabHitAreas(tabLabelIds.length, 25, 30, 50, 25, 19);
		}
		for (byte tab = 0; tab < tabLabelIds.length; tab++) {
			if (Game.isTouched(tabs[tab])) {
				selectedTab = tab;
				loadStats(settings, selectedTab);
			}
		}
		if (Game.isKeyPressed(16388)) {
			// With 31 rows and 10 visible, paging down goes 0, 10, 20, then stops at 21.
			if ((rowTop -= visibleRows) < 0) {
				rowTop = 0;
			}
		} else if (Game.isKeyPressed(33024)) {
			int maxTop = rowIds.length - visibleRows;
			if (rowTop < maxTop && (rowTop += visibleRows) > maxTop) {
				rowTop = maxTop;
			}
		}
		int top;
		if ((top = rowTop) + Game.selectedRow == 0 && Game.isKeyPressed(16388)) {
			return true;
		}
		if (Game.isKeyPressed(196608)) {
			if (top + Game.selectedRow < rowIds.length) {
				if (selectedTab == 0) {
					Game.showAlert(Game.getText(top + 1363 + Game.selectedRow));
				} else if (selectedTab == 1) {
					Game.showAlert(Game.getText(top + 1377 + Game.selectedRow));
				} else if (selectedTab == 2) {
					Game.showAlert(Game.getText(top + 1408 + Game.selectedRow));
				}
			}
		} else if (Game.isKeyPressed(4112)) {
			rowTop = 0;
			if (--selectedTab < 0) {
				selectedTab = (byte) (tabLabelIds.length - 1);
			}
			loadStats(settings, selectedTab);
		} else if (Game.isKeyPressed(8256)) {
			rowTop = 0;
			if (++selectedTab > tabLabelIds.length - 1) {
				selectedTab = 0;
			}
			loadStats(settings, selectedTab);
		}
		return false;
	}

	/**
	 * On screen 2, handles pane tabs and pane cycling, requesting the new page each time. Then
	 * taps on the main and side grids pick the active grid, the active grid gets input, and its
	 * result code decides where focus goes. The right soft key or back tap closes the screen and
	 * the work list.
	 */
	public static void handleScreen() {
		if (2 == Game.screen) {
			int tabHeight = Game.uiSprites.frameHeight(209);
			int tabWidth = Game.uiSprites.frameWidth(209);
			int[][] rects = Game.tabHitAreas(paneCount, 32, 43, 49, 19, 7);
			// tap on a pane tab
			for (int i = 0; i < (3 > paneCount ? paneCount : 3); i++) {
				if (Game.isTouched(rects[i])) {
					if (selectedPane > 2) {
						i = i + selectedPane - 2;
					}
					if (selectedPane != i) {
						selectedPane = i;
						requestPane();
						Game.repaintState = 3;
					}
				}
			}
			// previous pane
			if (Game.isKeyPressed(Game.MASK_POUND) || Game.isAreaTouched(18, 43, tabHeight >> 1, tabHeight) || Game.isKeyPressed(Game.MASK_LEFT) && Game.activeGrid == null) {
				if (--selectedPane < 0) {
					selectedPane = paneCount - 1;
				}
				requestPane();
				Game.repaintState = 3;
			}
			// next pane
			if (Game.isKeyPressed(Game.MASK_STAR) || Game.isAreaTouched(25 + 3 * (tabWidth + 7), 43, tabHeight >> 1, tabHeight) || Game.isKeyPressed(Game.MASK_RIGHT) && Game.activeGrid == null) {
				if (++selectedPane >= paneCount) {
					selectedPane = 0;
				}
				requestPane();
				Game.repaintState = 3;
			}
			if (isShopLayout() && specialId == 888 && hasSpecialItem && (entryFlags[selectedPane] & 1) == 1) {
				Game.setSoftKeys(483, 5);
				if (Game.isKeyPressed(196608)) {
					Game.connection.sendAction(4000);
				}
			} else {
				Game.setSoftKeys(4, 5);
			}
			// Down with nothing active moves focus into the side grid.
			if (Game.isKeyPressed(Game.MASK_DOWN) && Game.activeGrid == null) {
				(Game.activeGrid = Game.sideGrid).updateFocus();
				return;
			}
		}
		if (!Game.isKeyPressed(Game.MASK_RIGHT_SOFT) && !Game.isBackTapped()) {
			if (Game.mainGrid != null && !lockedFlag && Game.screen != 1 && Game.mainGrid.handlePointer()) {
				Game.sideGrid.cursor = 0;
				Game.activeGrid = Game.mainGrid;
				Game.mainGrid.updateFocus();
			}
			if (Game.sideGrid != null && !Game.tapConfirmed && Game.sideGrid.handlePointer()) {
				if (Game.mainGrid != null) Game.mainGrid.cursor = 0;
				Game.activeGrid = Game.sideGrid;
				Game.sideGrid.updateFocus();
			}
			if (Game.activeGrid != null) {
				int result = Game.activeGrid.handleInput(true);
				if (isShopLayout() && specialId == 888 && hasSpecialItem && (entryFlags[selectedPane] & 1) == 1) {
					Game.setSoftKeys(483, 5);
				}
				// With both grids: 1 from the side grid drops focus, and 1 from the main grid
				// moves to the side grid. 2 from the side grid returns to the main grid unless
				// lockedFlag is set. Any other non-zero code swaps grids.
				if (result > 0) {
					if (Game.mainGrid != null && Game.sideGrid != null) {
						if (result == 1) {
							if (Game.activeGrid == Game.sideGrid) {
								Game.activeGrid = null;
								return;
							}
							(Game.activeGrid = Game.sideGrid).updateFocus();
							return;
						}
						if (result == 2) {
							if (Game.activeGrid == Game.sideGrid) {
								if (!lockedFlag) {
									(Game.activeGrid = Game.mainGrid).updateFocus();
									return;
								}
								Game.activeGrid = null;
							}
							return;
						}
						(Game.activeGrid = Game.activeGrid == Game.sideGrid ? Game.mainGrid : Game.sideGrid).updateFocus();
						return;
					}
					if (Game.screen == 1) {
						focusItem = null;
						Game.activeGrid = null;
					} else if (Game.screen == 7) {
						Game.setCursor(-100, -100);
						Game.activeGrid = null;
						ShopScreen.visible = false;
					}
				}
			} else if (Game.screen == 7) {
				// Screen 7 with no active grid scrolls the pet stats 13 rows per press, matching
				// the 13 rows paintStats draws.
				Game.dragScroll(10, 60, 210, 200, 10, true);
				if (Game.isKeyPressed(16388)) {
					if ((rowTop -= 13) < 0) {
						rowTop = 0;
					}
				} else if (Game.isKeyPressed(33024)) {
					int maxTop = ShopScreen.labels.length - 13;
					if (rowTop < maxTop && (rowTop += 13) > maxTop) {
						rowTop = maxTop;
					}
				}
			}
			if (Game.screen == 1) {
				if (Game.sideGrid == null) {
					handleStatsPanel();
					return;
				}
				if (handleStatsPanel()) {
					(Game.activeGrid = Game.sideGrid).updateFocus();
				}
			}
			return;
		}
		Game.menuLevel = 0;
		Game.closeScreen();
		Game.connection.closeWork(listKind);
	}

	/**
	 * On the trade screen the star key advances subState: 0 sends the offer, 2 asks for final
	 * confirmation. On the work screen, key 1 submits the work list, star shows savedTitle, and
	 * pound (list kind 1) sends the first item. Elsewhere key 1 opens the focused item's detail.
	 */
	public static void handleSoftKey() {
		if (Game.screen == 5) {
			if (Game.isKeyPressed(Game.MASK_STAR) || Game.isAreaTouched(55, 295, 130, 25)) {
				if (subState == 0) {
					subState = 1;
					Game.connection.sendOffer(offerMoney, Game.offerGrid);
					return;
				}
				if (subState != 1 && subState == 2) {
					openConfirm(Game.text(1054), 9, -1);
					return;
				}
			}
		} else if (Game.screen == 3) {
			ContactEntry first = Game.workGrid.getItem(0, false);
			if (Game.isKeyPressed(1)) {
				// List kinds 3, 4, 6 and 11 may be submitted with an empty first slot; others need
				// an item there.
				if (first == null && listKind != 4 && listKind != 6 && listKind != 3 && listKind != 11) {
					Game.showStatus(Game.getText(641));
					return;
				}
				if (Game.workGrid.items.size() > 0) {
					if (listKind != 9) {
						chosenIndex = -1;
					}
					// In list kind 9, a missing choice takes the work cursor, unless it is at slot
					// 0.
					if (listKind == 9 && chosenIndex < 0 && Game.workGrid.cursor > 0) {
						chosenIndex = Game.workGrid.cursor;
					}
					Game.connection.sendWork(listKind);
					Game.setWait(6);
					Game.effectSprite.setSequence(2);
					return;
				}
				Game.showStatus(Game.getText(642));
				return;
			}
			if (Game.isKeyPressed(Game.MASK_STAR) || Game.isAreaTouched(84, 130, 70, 25)) {
				openConfirm(savedTitle, 0, -1);
				return;
			}
			if (listKind == 1 && (Game.isKeyPressed(Game.MASK_POUND) || Game.isAreaTouched(126, 297, 65, 23))) {
				if (first == null && listKind != 4) {
					Game.showStatus(Game.getText(643));
					return;
				}
				Game.connection.sendWorkItem(listKind, first.id, first.workParam(), (short) first.workAmount());
				return;
			}
		} else if (Game.isKeyPressed(1) && focusItem != null && Game.activeGrid != null) {
			openDetail(false, true);
		}
	}

	/**
	 * The peer's goods sit at y 40 and the offer at y 100, both with 16px gaps. A box is drawn
	 * over the peer grid while subState is 0 or 1. The caption under the bar is
	 * tabNames[subState].
	 */
	public static void paintTrade(Graphics g) {
		if (menuOpen) {
			Game.setSoftKeys(4, 5);
		}
		UiRenderer.drawLabel(g, Game.peerName, 45, 45, 15794032, 0);
		UiRenderer.drawLabel(g, Game.text(1051), 45, 105, 15794032, 0);
		UiRenderer.drawAmount(g, peerMoney, 2, 80, 64, 100, true, false);
		UiRenderer.drawAmount(g, offerMoney, 2, 80, 124, 100, true, menuOpen);
		Game.peerGrid.paintCells(g, 80, 40, 16, 2, 0);
		Game.offerGrid.paintCells(g, 80, 100, 16, 2, 0);
		UiRenderer.drawButton(g, 10, 35, 220, 50, 200, false, -1);
		UiRenderer.drawButton(g, 10, 95, 220, 50, 200, false, -1);
		GameBase.setColor(Integer.MIN_VALUE);
		if (subState == 0 || subState == 1) {
			GameBase.drawBox(g, 78, 38, 130, 44);
		}
		TextDraw.setColors(g, -4426732, -13032703, 4);
		if (Game.popup == 0) {
			TextDraw.drawText(g, tabNames[subState], 120, 320 - Game.uiSprites.frameHeight(201) + 2 + 2, 1);
		}
	}

	/**
	 * Taps pick the bag, offer or peer grid, or focus the money field. A second tap on the focused
	 * field in state 0 dispatches action 22. Result codes route focus: offer 2 goes to money,
	 * offer 1 or 3 in state 2 goes to peer, peer 2 goes to bag, peer 4 goes to offer, bag 1 goes
	 * to money.
	 */
	public static void handleTrade() {
		if (Game.mainGrid != null && Game.mainGrid.handlePointer()) {
			Game.activeGrid = Game.mainGrid;
			menuOpen = false;
		}
		if (Game.offerGrid != null && !Game.tapConfirmed && Game.offerGrid.handlePointer()) {
			Game.activeGrid = Game.offerGrid;
			menuOpen = false;
		}
		if (!Game.tapConfirmed && Game.isAreaTouched(105, 120, 90, 25)) {
			if (menuOpen && subState == 0) {
				ActionDispatch.dispatch((byte) 22);
			} else {
				menuOpen = true;
				Game.activeGrid = null;
				Game.setCursor(-100, -100);
			}
		}
		if (subState != 0 && subState != 1 && Game.peerGrid != null && !Game.tapConfirmed && Game.peerGrid.handlePointer()) {
			Game.activeGrid = Game.peerGrid;
			menuOpen = false;
		}
		if (!Game.isKeyPressed(Game.MASK_RIGHT_SOFT) && !Game.isBackTapped()) {
			if (Game.activeGrid != null) {
				int result;
				if ((result = Game.activeGrid.handleInput(true)) > 0) {
					if (Game.activeGrid == Game.offerGrid) {
						if (result == 2) {
							menuOpen = true;
							Game.activeGrid = null;
							Game.setCursor(-100, -100);
						} else if ((result == 3 || result == 1) && subState == 2) {
							Game.activeGrid = Game.peerGrid;
						}
					} else if (Game.activeGrid == Game.peerGrid) {
						if (result == 2) {
							Game.activeGrid = Game.bagGrid;
						} else if (result == 4) {
							Game.activeGrid = Game.offerGrid;
						}
					} else if (Game.activeGrid == Game.bagGrid && result == 1) {
						menuOpen = true;
						Game.activeGrid = null;
						Game.setCursor(-100, -100);
					}
					if (Game.activeGrid != null) {
						Game.activeGrid.updateFocus();
						return;
					}
				}
			} else {
				if ((Game.isKeyPressed(196608) || Game.isConfirmTapped()) && subState == 0) {
					ActionDispatch.dispatch((byte) 22);
					return;
				}
				if (Game.isKeyPressed(16388)) {
					(Game.activeGrid = Game.offerGrid).updateFocus();
					menuOpen = false;
					return;
				}
				if (Game.isKeyPressed(33024)) {
					(Game.activeGrid = Game.bagGrid).updateFocus();
					menuOpen = false;
				}
			}
			return;
		}
		// Leaving asks first; accepting runs executeAction case 10, which sends the trade cancel.
		openConfirm(Game.text(1052), 10, -1);
	}

	/**
	 * Both values of keep empty both trade grids and reset both sums to 0.
	 */
	public static void closeTrade(boolean keep)
	{
		if (Game.offerGrid != null && Game.peerGrid != null) {
			if (!keep) {
				for (int i = 0; i < Game.offerGrid.slotCount; i++) {
					Game.offerGrid.getItem(i, false);
				}
				Game.offerGrid.clear();
				Game.peerGrid.clear();
				offerMoney = 0;
				peerMoney = 0;
				return;
			}
			Game.offerGrid.clear();
			Game.peerGrid.clear();
			offerMoney = 0;
			peerMoney = 0;
			return;
		}
	}

	public static void cancelTrade() {
		if (Game.isScreen(47) && Game.screen == 5) {
			Game.connection.sendTradeCancel(Game.player.tradeTarget);
			Game.goBack();
		}
	}

	public static void paintDepot(Graphics graphics)
	{
		if (Game.depotGrid != null) {
			Game.depotGrid.paintGrid(graphics);
		}
		UiRenderer.drawAmount(graphics, depotMoney, 2, 60, 120, 100, true, menuOpen);
	}

	/**
	 * Taps choose the depot, bag or money field. A second tap on the money field, or confirm while
	 * it has focus, opens option set 14, whose entries dispatch actions 11 and 12. The right soft
	 * key closes the screen before any grid input.
	 */
	public static void handleDepot() {
		if (Game.mainGrid != null && Game.mainGrid.handlePointer()) {
			Game.activeGrid = Game.mainGrid;
			menuOpen = false;
		} else if (Game.sideGrid != null && !Game.tapConfirmed && Game.sideGrid.handlePointer()) {
			Game.activeGrid = Game.sideGrid;
			menuOpen = false;
		} else if (!Game.tapConfirmed && Game.isAreaTouched(60, 120, 100, 26)) {
			if (menuOpen) {
				subCursor = 0;
				Game.setSoftKeys(4, 5);
				currentMenu = optionSets[14];
				Game.popup = 1;
			} else {
				menuOpen = true;
				Game.activeGrid = null;
				Game.setCursor(-100, -100);
			}
		}
		if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
			Game.closeScreen();
			return;
		}
		if (Game.activeGrid != null) {
			int result;
			if ((result = Game.activeGrid.handleInput(true)) > 0) {
				if (Game.activeGrid == Game.depotGrid) {
					if (result == 2) {
						menuOpen = true;
						Game.activeGrid = null;
						Game.setCursor(-100, -100);
					}
				} else if (Game.activeGrid == Game.bagGrid && result == 1) {
					menuOpen = true;
					Game.activeGrid = null;
					Game.setCursor(-100, -100);
				}
				if (Game.activeGrid != null) {
					Game.activeGrid.updateFocus();
					return;
				}
			}
		} else {
			if (Game.isKeyPressed(196608)) {
				subCursor = 0;
				Game.setSoftKeys(4, 5);
				currentMenu = optionSets[14];
				Game.popup = 1;
				return;
			}
			if (Game.isKeyPressed(16388)) {
				(Game.activeGrid = Game.depotGrid).updateFocus();
				menuOpen = false;
				return;
			}
			if (Game.isKeyPressed(33024)) {
				(Game.activeGrid = Game.bagGrid).updateFocus();
				menuOpen = false;
			}
		}
	}

	/**
	 * Reads raw storage keys 0 to 12, bypassing slotOrder. Other values return null.
	 */
	public static ContactEntry equipAt(GoodsGrid grid, int slot) {
		switch (slot) {
			case 0:
				return grid.getItem(0, true);
			case 1:
				return grid.getItem(1, true);
			case 2:
				return grid.getItem(2, true);
			case 3:
				return grid.getItem(3, true);
			case 4:
				return grid.getItem(4, true);
			case 5:
				return grid.getItem(5, true);
			case 6:
				return grid.getItem(6, true);
			case 7:
				return grid.getItem(7, true);
			case 8:
				return grid.getItem(8, true);
			case 9:
				return grid.getItem(9, true);
			case 10:
				return grid.getItem(10, true);
			case 11:
				return grid.getItem(11, true);
			case 12:
				return grid.getItem(12, true);
			default:
				return null;
		}
	}

	/**
	 * Each pane beyond six raises the tab row by one tab height. For example, 8 panes with tab
	 * height 20 give top = 70 - 20 - 6 - 40 = 4.
	 */
	public static void paintPanes(Graphics g) {
		int length = entryNames.length;
		int tabHeight = Game.uiSprites.frameHeight(210);
		int top = 70 - tabHeight - 6;
		if (length > 6) {
			top -= (length - 6) * tabHeight;
		}
		UiRenderer.drawTabs(g, 209, 25, top, 6, 3, selectedPane, entryNames, 16);
	}

	private static void requestPane() {
		if (Game.screen == 2) {
			Game.connection.requestShopPage(specialId, entryIds[selectedPane], false, screenKind == 9);
		}
	}

	/**
	 * kind becomes actionKind for executeAction. priced makes the dialog show price times
	 * quantity. The popup opens in step mode, not digit mode.
	 */
	public static void openCountInput(String title, int kind, int initial, int max, boolean unused, boolean priced) {
		isDigitInput = false;
		messageText = title;
		quantity = initial;
		countMax = max;
		showCount = priced;
		subCursor = 0;
		actionKind = kind;
		Game.popup = 3;
	}

	/**
	 * Digit mode centres digitCount digits 12px apart, with arrows over the edited one. Step mode
	 * shows the item with its total price (price, or sellPrice when not priced, times quantity).
	 * With no item it shows the slot expansion cost for action 27, 28 or 29.
	 */
	public static void paintCountInput(Graphics g) {
		if (isDigitInput) {
			UiRenderer.drawPanelNoAlpha(g, 57, 120, 126, 80, true, messageText, true);
			int left = 240 - digitCount * 12 >> 1;
			for (int i = 0; i < digitCount; i++) {
				TextDraw.setColors(g, 16179625, 0, -1);
				TextDraw.drawText(g, new StringBuffer().append("").append(digitBuf[i]).toString(), left + i * 12, 160);
			}
			Game.arrowSprite.advance();
			Game.arrowSprite.drawWithFlags(g, left + subCursor * 12, 174, 0);
			Game.arrowSprite.drawWithFlags(g, left + subCursor * 12, 154, 2);
			return;
		}
		UiRenderer.drawDialogResettingCounter(g, "", Game.confirmOptions, subCursor, 142, true, messageText, true);
		g.setColor(0);
		g.drawRect(71, 129, 17, 17);
		if (focusItem != null) {
			focusItem.draw(g, 72, 130, true, false);
			String name = focusItem.name;
			TextDraw.setColors(g, 16179625, 0, -1);
			UiRenderer.drawBouncingText(g, name, TextDraw.stringWidth(name), 100, 125, 70, 14, false);
			if (showCount) {
				TextDraw.drawText(g, new StringBuffer().append(Game.text(451)).append(":").append(focusItem.price * quantity).toString(), 100, 140);
			} else if (focusItem.sellPrice != 0) {
				TextDraw.drawText(g, new StringBuffer().append(Game.text(451)).append(":").append(focusItem.sellPrice * quantity).toString(), 100, 140);
			}
		} else {
			TextDraw.setColors(g, 16179625, 0, -1);
			if (actionKind == 27) {
				TextDraw.drawText(g, Game.text(1278), 100, 125);
				TextDraw.drawText(g, new StringBuffer().append(Game.text(495)).append(":").append(expandCost(Game.bagGrid, costBase, costLinear, costQuad, quantity)).toString(),
						100, 140);
			} else if (actionKind == 28) {
				TextDraw.drawText(g, Game.text(1278), 100, 125);
				TextDraw.drawText(g, new StringBuffer().append(Game.text(495)).append(":").append(expandCost(Game.depotGrid, altBase, altLinear, altQuad, quantity)).toString(),
						100, 140);
			} else if (actionKind == 29) {
				TextDraw.drawText(g, Game.text(1278), 100, 125);
				TextDraw.drawText(g, new StringBuffer().append(Game.getText(495)).append(":").append(ShopScreen.sumCost(quantity)).toString(), 100, 140);
			}
		}
		UiRenderer.drawStyledBox(g, 129, 157, 22, 13, 219, -1, 262144, 8351853, 262144, false, -1743778807);
		g.setColor(2066687);
		TextDraw.drawText(g, new StringBuffer().append(quantity).append("").toString(), 134, 156);
		TextDraw.setColors(g, 16179625, 0, -1);
		TextDraw.drawText(g, Game.getText(0, 69), 74, 155);
		Game.sideArrows.advance();
		Game.sideArrows.drawWithFlags(g, 120, 157, 0);
		Game.sideArrows.drawWithFlags(g, 161, 157, 1);
	}

	public static void handleCountInput() {
		if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
			Game.popup = 0;
			return;
		}
		// The limit is the lowest of: countMax, and on the side grid a currency-based cap. For
		// example, 100 coins at price 30 gives a cap of 3.
		int limit = 0;
		if (Game.activeGrid == Game.sideGrid && focusItem != null) {
			// Screen 5 caps by coupons, screen 6 and multi-unit work screens by countMax, and
			// other screens by coins over price. The cap never exceeds countMax and never drops
			// below 0.
			if (Game.screen == 5) {
				limit = Settings.coupons;
			} else if (Game.screen == 6) {
				limit = countMax;
			} else if (Game.screen == 3 && countMax > 1) {
				limit = countMax;
			} else if (focusItem.price > 0) {
				limit = coinTotal / focusItem.price;
			}
			if (limit <= countMax) {
				if (limit < 0) {
					limit = 0;
				}
			} else {
				limit = countMax;
			}
		} else {
			limit = countMax;
		}
		// Digit mode: up and down cycle the digit 0 to 9, held left and right move between digits,
		// and confirm builds the number most significant digit first.
		if (isDigitInput) {
			if (Game.isKeyPressed(16388)) {
				digitBuf[subCursor]++;
				if (digitBuf[subCursor] > 9) {
					digitBuf[subCursor] = 0;
					return;
				}
			} else if (Game.isKeyPressed(33024)) {
				digitBuf[subCursor]--;
				if (digitBuf[subCursor] < 0) {
					digitBuf[subCursor] = 9;
					return;
				}
			} else if (Game.isKeyHeld(8256)) {
				if (++subCursor >= digitCount) {
					subCursor = digitCount - 1;
					return;
				}
			} else if (Game.isKeyHeld(4112)) {
				if (--subCursor < 0) {
					subCursor = 0;
					return;
				}
			} else if (Game.isKeyPressed(196608)) {
				// For example, digits {0, 4, 2} give 0*100 + 4*10 + 2 = 42. Over the cap it shows
				// notice 1040 and executes nothing.
				byte[] digits = digitBuf;
				int value = 0;
				for (int i = 0; i < digits.length; i++) {
					int factor = 1;
					for (int j = 0; j < digits.length - i - 1; j++) {
						factor *= 10;
					}
					value += factor * digits[i];
				}
				quantity = value;
				if (value > limit) {
					openConfirm(Game.text(1040), 0, -1);
					return;
				}
				executeAction(actionKind);
				return;
			}
		} else {
			int optionCount;
			pointerMenu(optionCount = Game.confirmOptions.length, 0);
			pointerAdjust(limit);
			moveMenuCursor(optionCount);
			// Held left below 1 wraps to the cap. Held right past the cap wraps to 1 for bulk
			// items or when nothing is focused, otherwise it stays at the cap. With a cap of 0 the
			// quantity can reach 0.
			if (Game.isKeyHeld(4112)) {
				if (--quantity <= 0) {
					quantity = limit;
					return;
				}
			} else if (Game.isKeyHeld(8256)) {
				if (++quantity > limit) {
					if (focusItem != null) {
						if (focusItem.isBulk()) {
							quantity = 1;
							return;
						}
						quantity = limit;
						return;
					}
					quantity = 1;
					return;
				}
			} else if (Game.isKeyPressed(196608)) {
				// Only the first option executes; either option closes. Action 29 also switches
				// ShopScreen to mode 1.
				if (subCursor == 0) {
					executeAction(actionKind);
				}
				Game.popup = 0;
				if (actionKind == 29) {
					ShopScreen.setMode(1);
				}
			}
		}
	}

	/**
	 * Starts on unit 2 with slotsOne as the maximum. The popup opens only on screen 47.
	 */
	public static void openBulk() {
		bulkCount = 0;
		bulkUnit = 2;
		bulkMax = slotsOne;
		subCursor = 0;
		if (Game.currentScreen() == 47) {
			Game.popup = 6;
		}
	}

	/**
	 * The total line is bulkCount * unitPrice followed by unitSuffix. The unit label is text 480 +
	 * bulkUnit.
	 */
	public static void paintBulk(Graphics g) {
		String prompt = promptText;
		UiRenderer.drawDialogResettingCounter(g, "", Game.confirmOptions, subCursor, 142, true, Game.getText(0, 473), true);
		TextDraw.setColors(g, 16179625, -6924519, -1);
		TextDraw.drawText(g, Game.getText(0, 477), 55, 136, 20);
		TextDraw.drawText(g, Game.getText(0, 478), 55, 150, 20);
		TextDraw.drawText(g, Game.getText(0, 479), 55, 164, 20);
		TextDraw.stringWidth(prompt);
		TextDraw.drawString(g, prompt, 120, 122, 17);
		int labelWidth = TextDraw.stringWidth(Game.getText(0, 479));
		TextDraw.drawString(g, new StringBuffer().append(bulkCount * unitPrice).append(unitSuffix).toString(), labelWidth + 55, 164, 20);
		UiRenderer.drawStyledBox(g, 130, 136, 42, 16, 219, -1, 262144, 8351853, 262144, false, -1743778807);
		UiRenderer.drawStyledBox(g, 130, 150, 42, 16, 219, -1, 262144, 8351853, 262144, false, -1743778807);
		g.setColor(2066687);
		TextDraw.drawText(g, Game.getText(0, 480 + bulkUnit), 151, 137, 1);
		TextDraw.drawString(g, new StringBuffer().append(bulkCount).append("").toString(), 151, 151, 1);
		Game.sideArrows.advance();
		Game.sideArrows.drawWithFlags(g, 121, 137, 0);
		Game.sideArrows.drawWithFlags(g, 181, 137, 1);
		Game.sideArrows.drawWithFlags(g, 121, 151, 0);
		Game.sideArrows.drawWithFlags(g, 181, 151, 1);
	}

	/**
	 * The unit arrows cycle 0, 1, 2 with wraparound, reset the count and take the new maximum:
	 * unit 0 uses slotsThree, 1 slotsTwo, 2 slotsOne, and a negative value becomes 0. The count
	 * arrows wrap between 0 and that maximum. Confirm on the first option sends id, count and
	 * unit.
	 */
	public static void handleBulk() {
		if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
			Game.popup = 0;
			return;
		}
		int optionCount;
		pointerMenu(optionCount = Game.confirmOptions.length, 0);
		int[][] unitRects = Game.tabHitAreas(2, 100, 131, 30, 20, 42);
		for (int i = 0; i < 2; i++) {
			if (Game.isTouched(unitRects[i])) {
				if (0 == i) {
					if (--bulkUnit < 0) {
						bulkUnit = 2;
					}
				} else if (++bulkUnit > 2) {
					bulkUnit = 0;
				}
				if (bulkUnit == 0) {
					bulkMax = slotsThree;
				} else if (bulkUnit == 1) {
					bulkMax = slotsTwo;
				} else if (bulkUnit == 2) {
					bulkMax = slotsOne;
				}
				if (bulkMax < 0) {
					bulkMax = 0;
				}
				bulkCount = 0;
				break;
			}
		}
		int max = bulkMax;
		int[][] countRects = Game.tabHitAreas(2, 100, 151, 30, 20, 42);
		for (int i = 0; i < 2; i++) {
			if (Game.isTouched(countRects[i])) {
				if (0 == i) {
					if (--bulkCount < 0) {
						bulkCount = max;
					}
				} else if (++bulkCount > max) {
					bulkCount = 0;
				}
				break;
			}
		}
		moveMenuCursor(optionCount);
		if (Game.isKeyPressed(196608)) {
			if (subCursor == 0) {
				Game.connection.sendBulk(focusItem.id, bulkCount, bulkUnit);
			}
			Game.popup = 0;
		}
	}

	/**
	 * Resets quantity to 1 so actions confirmed without a count move one unit. Kind 0 is a plain
	 * notice.
	 */
	public static void openConfirm(String message, int kind, int itemId) {
		pendingItemId = itemId;
		actionKind = kind;
		quantity = 1;
		promptMessage = message;
		Game.popup = 4;
		Game.repaintState = 3;
		Game.setSoftKeys(4, 5);
		subCursor = 0;
	}

	public static void showConfirm(String message, int kind) {
		openConfirm(message, kind, -1);
	}

	public static void paintConfirm(Graphics g) {
		if (promptMessage == null) {
			return;
		}
		if (actionKind == 0) {
			Game.drawDialog(g, Game.getLabel(177), promptMessage);
			return;
		}
		UiRenderer.drawDialogResettingCounter(g, promptMessage, Game.confirmOptions, subCursor, 142, true, Game.getLabel(177), true);
	}

	/**
	 * A notice (kind 0) closes on confirm and executeAction(0) does nothing. Other kinds run only
	 * when the first option is highlighted. Clearing promptMessage marks the prompt closed, which
	 * also stops paintConfirm.
	 */
	public static void handleConfirm() {
		if (promptMessage == null) {
			return;
		}
		if (actionKind != 0) {
			int optionCount;
			pointerMenu(optionCount = Game.confirmOptions.length, 0);
			moveMenuCursor(optionCount);
		}
		if (Game.isKeyPressed(196608)) {
			if (actionKind == 0) {
				Game.popup = 0;
				Game.repaintState = 3;
				executeAction(actionKind);
				promptMessage = null;
				return;
			}
			if (subCursor == 0) {
				Game.popup = 0;
				executeAction(actionKind);
				promptMessage = null;
				return;
			}
			promptMessage = null;
			Game.popup = 0;
			Game.repaintState = 3;
			return;
		}
		if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isBackTapped()) {
			promptMessage = null;
			Game.popup = 0;
			Game.repaintState = 3;
		}
	}

	/**
	 * Sends the confirmed request for focusItem with quantity. Branches that break fall through to
	 * the tail, which waits for the reply (setWait(3)) and closes the popup. Branches that return
	 * (local moves, money entry, screen changes, expansions) skip it.
	 */
	private static void executeAction(int kind) {
		if (kind == 0) {
			return;
		}
		switch (kind) {
			case 1:
				// Each shop kind checks its own currency for one unit before sending. Quantity and
				// pane go out as single bytes.
				if (screenKind == SHOP_COMMON && Settings.gold < focusItem.price) {
					Game.showMessage(noGoldText);
					return;
				}
				if (screenKind == SHOP_EXCHANGE && goldAmount < focusItem.price) {
					Game.showMessage(Game.text(1043));
					return;
				}
				if (screenKind == SHOP_CLUB && goldAmount < focusItem.price) {
					Game.showMessage(Game.text(1044));
					return;
				}
				Game.connection.sendBuy(focusItem.id, (byte) quantity, (byte) selectedPane);
				break;
			case 2:
				Game.connection.sendSell(focusItem.id, (byte) quantity, focusItem.slot);
				break;
			case 3:
				Game.connection.sendDiscard(focusItem.id, (byte) quantity, focusItem.slot);
				break;
			case 4:
				offerMoney = quantity;
				Game.popup = 0;
				return;
			case 5:
				if (Game.activeGrid == Game.equipGrid) {
					Game.connection.sendRepairConfirm(focusItem, false, 1);
					break;
				}
				Game.connection.sendRepairConfirm(focusItem, false, 0);
				break;
			case 6:
				Game.connection.sendRepairConfirm(null, true, 0);
				break;
			case 7:
				// Actions 7 and 8 add to or take from the trade offer; 15 and 16 do the same for
				// the work grid.
				moveItem(true, Game.offerGrid, focusItem, quantity);
				return;
			case 8:
				moveItem(false, Game.offerGrid, focusItem, quantity);
				return;
			case 9:
				Game.connection.sendTradeConfirm(Game.player.tradeTarget);
				subState = 3;
				break;
			case 10:
				Game.connection.sendTradeCancel(Game.player.tradeTarget);
				Game.setWait(4);
				return;
			case 11:
				Game.connection.sendMove(1, focusItem.id, focusItem.slot, (byte) quantity);
				break;
			case 12:
				Game.connection.sendMove(0, focusItem.id, focusItem.slot, (byte) quantity);
				break;
			case 13:
				Game.connection.sendMoney(1, quantity);
				Game.popup = 0;
				return;
			case 14:
				Game.connection.sendMoney(0, quantity);
				Game.popup = 0;
				return;
			case 15:
				moveItem(true, Game.workGrid, focusItem, quantity);
				return;
			case 16:
				moveItem(false, Game.workGrid, focusItem, quantity);
				return;
			// Actions 18 and 19 switch TradeMenu's sub mode, request its first page and close this
			// screen. Only 18 checks gold.
			case 18:
				if (screenKind == SHOP_COMMON && Settings.gold < focusItem.price) {
					Game.showMessage(noGoldText);
					return;
				}
				TradeMenu.setSubMode(2);
				Game.clearInput();
				Game.connection.requestList(2, 0, TradeMenu.pageRows[0]);
				Game.closeScreen();
				return;
			case 19:
				TradeMenu.setSubMode(1);
				Game.clearInput();
				Game.connection.requestList(2, 0, TradeMenu.pageRows[0]);
				Game.closeScreen();
				return;
			case 20:
				Game.connection.sendWorkCommit(listKind, false, 1);
				return;
			case 21:
				InventoryItem use;
				if ((use = InventoryItem.find(pendingItemId)) != null) {
					if (!use.isExpired()) {
						Game.player.useItem(use);
					} else {
						Game.showStatus(Game.getText(214));
					}
					Game.goBack();
				}
				return;
			case 22:
				Game.connection.sendBonus(focusItem.id, focusItem.slot, bonusId);
				return;
			case 23:
				Game.connection.sendAccept();
				break;
			case 24:
				Game.connection.sendReject();
				break;
			case 27:
				Game.connection.sendExpand(0, quantity);
				return;
			case 28:
				Game.connection.sendExpand(2, quantity);
				return;
			case 29:
				Game.connection.sendPetExpand(quantity);
				return;
			default:
				break;
		}
		Game.setWait(3);
		Game.popup = 0;
		Game.repaintState = 3;
	}

	public static boolean moveItem(boolean adding, GoodsGrid grid, ContactEntry entry, int amount) {
		return transferItem(adding, grid, entry, amount, false, -1);
	}

	/**
	 * Adding locks the units on the source entry, then loops. Without a fixed slot it first tops
	 * up stacks of the same id, then fills slots from findSlotFor. With a fixed slot it fills only
	 * that empty, type-matching slot, so any excess stays unplaced. Units left over are unlocked,
	 * and a notice appears if nothing fit. Removing finds the stack through takeFrom and removes
	 * it.
	 */
	public static boolean transferItem(boolean adding, GoodsGrid grid, ContactEntry entry, int amount, boolean resetSlot, int slot) {
		boolean done = false;
		if (adding) {
			if (resetSlot) {
				entry.slot = -1;
			}
			entry.lockedCount += amount;
			if (Game.isScreen(47)) {
				Game.repaintState = 3;
			}
			int remaining = (byte) amount;
			int left;
			// fill existing stacks first, then free slots, until nothing remains or no room is left
			while (true) {
				int result;
				fill: {
					if (slot == -1) {
						for (int i = 0; i < grid.slotCount; i++) {
							ContactEntry stack;
							short max;
							if ((stack = grid.getItem(i, false)) != null && stack.id == entry.id && (max = stack.maxStack) > stack.count) {
								int total;
								if ((total = stack.count + remaining) > max) {
									stack.addPosition(entry.slot, max - stack.count);
									stack.count = max;
									result = total - stack.maxStack;
									break fill;
								}
								stack.addPosition(entry.slot, remaining);
								stack.count = (short) total;
								result = 0;
								break fill;
							}
						}
					}
					int target;
					if (slot == -1) {
						target = grid.findSlotFor(entry);
					} else {
						target = slot;
						if (grid.mode == STORE && !entry.hasType(slotTypes[slot])) {
							target = -1;
						}
					}
					if (target == -1) {
						result = -1;
					} else if (grid.getItem(target, false) != null) {
						result = -1;
					} else {
						short capacity;
						if (grid.mode == STORE) {
							// In a STORE grid the slot capacity comes from slotCapacities, not from
							// the item's stack limit.
							capacity = slotCapacities[target];
						} else {
							capacity = entry.maxStack;
						}
						// The placed stack is a copy with its own capacity, count and slot. The
						// source keeps its count and only its lockedCount grows. addPosition
						// records which source slot supplied how many units.
						ContactEntry copy;
						(copy = new ContactEntry()).copyFrom(entry);
						copy.maxStack = capacity;
						copy.reset();
						copy.slot = (byte) target;
						if (remaining <= capacity) {
							copy.count = (short) remaining;
							grid.putItem(copy, copy.slot);
							copy.addPosition(entry.slot, remaining);
							result = 0;
						} else {
							copy.count = capacity;
							grid.putItem(copy, copy.slot);
							copy.addPosition(entry.slot, capacity);
							result = remaining - capacity;
						}
					}
				}
				if (result == -1) {
					left = remaining;
					break;
				}
				if (result == 0) {
					left = 0;
					break;
				}
				remaining = result;
			}
			if (left == amount) {
				openConfirm(Game.text(1038), 0, -1);
			}
			if (left > 0) {
				entry.lockedCount -= left;
			}
			done = true;
		} else {
			int index;
			if ((index = entry.takeFrom(Game.bagGrid, amount)) >= 0) {
				grid.removeSlot(index, false);
				done = true;
			}
		}
		// Always closes the popup and refreshes focus, whether or not anything moved.
		Game.popup = 0;
		if (Game.activeGrid != null) {
			Game.activeGrid.updateFocus();
		}
		return done;
	}

	/**
	 * Draws the frame, caption and ten slots. Closed slots show frame 213; open ones show their
	 * name and item. With no popup it draws two bottom buttons for list kind 1 (the second showing
	 * the confirmed state) or one centred button otherwise. With a popup it draws frame 103 in
	 * palette 1. The frame is drawn again afterwards.
	 */
	private void paintStore(Graphics g)
	{
		Game.uiSprites.drawFrame(g, 100, 70, 29, 0);
		Game.uiSprites.drawFrame(g, 201, 240 - Game.uiSprites.frameWidth(201) >> 1, 131, 0);
		TextDraw.setColors(g, -4426732, -13032703, 4);
		TextDraw.drawString(g, Game.text(1013), 120, 135, 1);
		for (int i = 0; i < 10; i++) {
			int[] rect = new int[4];
			Game.uiSprites.getFrameRect(100, i, rect, 0);
			int sx = 70 + slotCoords[i << 1];
			int sy = 29 + slotCoords[(i << 1) + 1];
			if (slotTypes[i] == -1) {
				Game.uiSprites.drawFrame(g, 213, sx, sy, 0);
			} else {
				TextDraw.setColors(g, 7820825, 0, -1);
				TextDraw.drawString(g, slotNames[i], sx + (rect[2] >> 1), sy + (rect[3] >> 1), 3);
				ContactEntry entry;
				if ((entry = getItem(i, false)) != null) {
					entry.draw(g, sx, sy, false, true);
				}
			}
		}
		if (Game.popup == 0) {
			if (listKind == 1) {
				Game.uiSprites.drawFrame(g, 201, 53, 320 - Game.uiSprites.frameHeight(201) - 2, 0);
				Game.uiSprites.drawFrame(g, 201, 128, 320 - Game.uiSprites.frameHeight(201) - 2, 0);
			} else {
				Game.uiSprites.drawFrame(g, 201, 120 - (Game.uiSprites.frameWidth(201) >> 1), 320 - Game.uiSprites.frameHeight(201) - 2, 0);
			}
			TextDraw.setColors(g, -4426732, -13032703, 4);
			switch (listKind) {
				case 1:
					titleLabel = Game.text(1015);
					break;
				default:
					break;
			}
			if (listKind == 1) {
				TextDraw.drawText(g, titleLabel, 83, 320 - Game.uiSprites.frameHeight(201) + 2 + 2, 1);
				String label;
				if (isConfirmed) {
					label = Game.text(1016);
				} else {
					label = Game.text(277);
				}
				TextDraw.drawText(g, label, 158, 320 - Game.uiSprites.frameHeight(201) + 2 + 2, 1);
			} else {
				TextDraw.drawText(g, titleLabel, 120, 320 - Game.uiSprites.frameHeight(201) + 2 + 2, 1);
			}
		} else {
			Game.uiSprites.setPalette(1);
			Game.uiSprites.drawFrame(g, 103, 0, 0, 0);
			Game.uiSprites.setPalette(0);
		}
		Game.uiSprites.drawFrame(g, 100, 70, 29, 0);
		if (refreshFlag) {
			Game.effectSprite.advance();
			Game.effectSprite.drawWithFlags(g, 70 + slotCoords[0] + 9, 29 + slotCoords[1] + 9, 0);
			if (Game.effectSprite.isAtEnd()) {
				refreshFlag = false;
			}
		}
	}

	/**
	 * Discards any work grid placements and bag locks first. Then, only on screen 3 of screen 47,
	 * marks the bag dirty and adds the bag slot's item to the given work slot.
	 */
	public static void placeInStore(int bagSlot, int targetSlot, int amount)
	{
		ContactEntry entry = Game.bagGrid.getItem(bagSlot, false);
		Game.workGrid.items.clear();
		Game.bagGrid.clearLocks();
		if (Game.isScreen(47) && 3 == Game.screen) {
			Game.bagGrid.dirty = true;
			if (entry != null) {
				addMaterial(entry, targetSlot, amount);
			}
		}
	}

	/**
	 * Same as placeInStore, except that a non-zero resetFlag keeps earlier placements and locks.
	 */
	public static void placeMaterial(int bagSlot, int targetSlot, int amount, int resetFlag) {
		ContactEntry entry = Game.bagGrid.getItem(bagSlot, false);
		if (resetFlag == 0) {
			Game.workGrid.items.clear();
			Game.bagGrid.clearLocks();
		}
		if (Game.isScreen(47) && 3 == Game.screen) {
			Game.bagGrid.dirty = true;
			if (entry != null) {
				addMaterial(entry, targetSlot, amount);
			}
		}
	}

	public static void resetWork() {
		if (Game.isScreen(47) && 3 == Game.screen) {
			Game.workGrid.items.clear();
			Game.bagGrid.clearLocks();
			Game.closeScreen();
		}
	}

	/**
	 * Labels are numbered from 1 to match the number keys handleMenu accepts.
	 */
	public static void paintMenu(Graphics g) {
		if (currentMenu != null) {
			int length;
			String[] labels = new String[length = currentMenu.length];
			for (int i = 0; i < length; i++) {
				labels[i] = new StringBuffer().append(i + 1).append(".").append(Game.getText(0, currentMenu[i])).toString();
			}
			UiRenderer.drawOptionsDialog(g, labels, 135, subCursor, true, true);
		}
	}

	/**
	 * A number key 1..n runs that option at once. Otherwise taps and up/down move the highlight
	 * and confirm runs it. The right soft key closes, returning to popup 5 when the menu came from
	 * the filter grid.
	 */
	public static void handleMenu() {
		if (currentMenu == null) {
			return;
		}
		int length = currentMenu.length;
		int picked;
		if ((picked = Game.numberKey() - 1) >= 0 && picked < length) {
			subCursor = picked;
			runMenuItem();
			return;
		}
		pointerMenu(length, 0);
		moveMenuCursor(length);
		if (Game.isKeyPressed(196608)) {
			runMenuItem();
			Game.tapConfirmed = false;
			if (Game.screen == 6 && Game.activeGrid == null) {
				Game.popup = 0;
			}
			Game.repaintState = 3;
			return;
		}
		if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
			if (lastActionCode == 18) {
				Game.popup = 5;
			} else {
				Game.popup = 0;
			}
			Game.repaintState = 3;
		}
	}

	/**
	 * Wraps at both ends; with 3 options, up from 0 goes to 2 and down from 2 goes to 0.
	 */
	public static void moveMenuCursor(int count) {
		int last = count - 1;
		if (Game.isKeyPressed(Game.MASK_UP)) {
			subCursor = subCursor - 1 < 0 ? last : subCursor - 1;
			return;
		}
		if (Game.isKeyPressed(Game.MASK_DOWN)) {
			subCursor = subCursor + 1 > last ? 0 : subCursor + 1;
		}
	}

	/**
	 * Refreshes focus first so focusItem matches the cursor, then runs the chosen option id. Most
	 * ids open a follow-up popup, send a request, or both.
	 */
	private static void runMenuItem() {
		if (subCursor > currentMenu.length - 1) {
			return;
		}
		Game.repaintState = 3;
		if (Game.activeGrid != null) {
			Game.activeGrid.updateFocus();
		}
		switch (currentMenu[subCursor]) {
			case 44:
				if (lastActionCode == 18) {
					Game.popup = 5;
					return;
				}
				Game.popup = 0;
				return;
			case 62:
				// Outside screen 8, a non-pet item is used only if canEquip allows it and its
				// level requirement is met; otherwise a notice stays open. Guide step 4 also
				// reports progress. Pet items there open the pet panel instead. On screen 8 a pet
				// item is used on the selected pet slot.
				if (Game.screen != 8) {
					if (!focusItem.isPetItem()) {
						boolean allowed;
						if (!focusItem.canEquip()) {
							openConfirm(Game.text(968), 0, -1);
							allowed = false;
							// the notice stays: the popup is not closed as below
							return;
						} else if (focusItem.levelReq > Game.player.level) {
							openConfirm(Game.text(969), 0, -1);
							allowed = false;
							return;
						} else {
							allowed = true;
						}
						if (allowed) {
							if (Game.guideStep == 4 && !Game.guideDone) {
								Game.connection.sendGuide(4);
							}
							Game.connection.sendUse(focusItem.id, focusItem.slot);
							Game.setWait(3);
						}
					} else {
						Game.connection.sendPetPanel();
						ShopScreen.openPetMenu(2);
					}
					Game.popup = 0;
					Game.repaintState = 3;
					return;
				}
				if (focusItem.isPetItem()) {
					Game.connection.sendPetUse(ShopScreen.selectedSlot, focusItem.id, focusItem.slot);
				}
				Game.popup = 0;
				Game.repaintState = 3;
				return;
			case 63:
				// Multi-unit stacks ask how many to discard; a single unit asks for confirmation.
				// Both use action 3.
				if (focusItem.count > 1) {
					openCountInput(Game.text(1025), 3, 1, focusItem.count, false, false);
					return;
				}
				openConfirm(Game.text(1026), 3, -1);
				return;
			case 65:
				if (Game.screen != 8) {
					Game.connection.sendLearn(focusItem.id, focusItem.slot);
					Game.setWait(3);
					return;
				}
				Game.connection.sendPetLearn(ShopScreen.selectedSlot, focusItem.id, focusItem.slot);
				Game.popup = 0;
				return;
			case 66:
				if (pendingItem != null && focusItem != null) {
					Game.connection.sendCombine(pendingItem, focusItem.slot);
					if (Game.mainGrid == Game.filterGrid) {
						Game.activeGrid = Game.mainGrid = Game.bagGrid;
						Game.popup = 0;
					}
					Game.repaintState = 3;
					return;
				}
				break;
			case 67:
				if (focusItem == null) {
					return;
				}
				// Items with flag 0x4000 feed the selected pet on screen 8 (item 30029 dispatches
				// action 13 instead). Elsewhere they open the pet feeding menu.
				if ((focusItem.typeFlags & 0x4000) == 16384) {
					if (Game.screen == 8) {
						if (focusItem.id == 30029) {
							Game.popup = 0;
							ActionDispatch.dispatch((byte) 13);
							return;
						}
						Game.connection.sendPetFeed(focusItem, ShopScreen.selectedSlot);
						Game.popup = 0;
						return;
					}
					Game.connection.sendPetPanel();
					ShopScreen.openPetMenu(1);
					Game.popup = 0;
					return;
				}
				// Item 30108 switches to popup 5. It remembers the item and refills the filter
				// grid with bound, socketable bag items that still have units; option 66 then
				// combines them.
				if (focusItem.id == 30108) {
					Game.popup = 5;
					Game.mainGrid = Game.filterGrid;
					currentMenu = optionSets[18];
					lastActionCode = 18;
					pendingItem = focusItem;
					if (Game.mainGrid == Game.filterGrid) {
						int count = Game.bagGrid.slotCount;
						if (Game.filterGrid == null) {
							(Game.filterGrid = new GoodsGrid(BAG, count, 2)).setLayout(3, 8, 34, 188);
						} else {
							Game.filterGrid.clear();
							Game.filterGrid.items.clear();
						}
						int slot = 0;
						for (int i = 0; i < count; i++) {
							ContactEntry item;
							if ((item = Game.bagGrid.getItem(i, false)) != null && item.isSocketable() && item.bound == 1 && item.count > 0) {
								Game.filterGrid.putItem(item, slot);
								slot++;
							}
						}
						GoodsGrid grid = Game.filterGrid;
						Game.mainGrid = grid;
						Game.activeGrid = grid;
						grid.updateFocus();
					}
					return;
				}
				Game.connection.sendUseOn(focusItem, Game.useTarget);
				Game.popup = 0;
				return;
			case 193:
				if (focusItem.count > 1 && focusItem.bound == 0) {
					openCountInput(Game.text(1030), 8, 1, focusItem.count, false, false);
					return;
				}
				moveItem(false, Game.offerGrid, focusItem, 1);
				return;
			case 194:
				if (focusItem.count > 1) {
					openCountInput(Game.text(1031), 11, 1, focusItem.count, false, false);
					return;
				}
				Game.connection.sendMove(1, focusItem.id, focusItem.slot, 1);
				Game.popup = 0;
				Game.setWait(3);
				return;
			case 195:
				if (focusItem.count > 1) {
					openCountInput(Game.text(1032), 12, 1, focusItem.count, false, false);
					return;
				}
				Game.connection.sendMove(0, focusItem.id, focusItem.slot, 1);
				Game.popup = 0;
				Game.setWait(3);
				return;
			case 196:
				addMaterial(focusItem, -1, -1);
				return;
			case 197:
				removeMaterial(focusItem);
				return;
			case 198:
				ActionDispatch.dispatch((byte) 11);
				return;
			case 199:
				ActionDispatch.dispatch((byte) 12);
				return;
			case 200:
				// Pane flag bit 1 forces single-unit buying. Single units confirm the price
				// directly; stacks check the coin total and then ask for a count. Bulk items start
				// at the full count.
				if (isShopLayout() && hasSpecialItem && (entryFlags[selectedPane] & 2) == 2) {
					focusItem.maxStack = 1;
				}
				if (focusItem.maxStack <= 1) {
					String message = StringUtil.format(Game.getText(1019), String.valueOf(focusItem.price), focusItem.name);
					openConfirm(message, 1, -1);
					return;
				}
				if (coinTotal < focusItem.price) {
					Game.showMessage(new StringBuffer().append(Game.text(1505)).append(UiRenderer.labels[screenKind]).append(Game.text(1506)).toString());
					Game.popup = 0;
					return;
				}
				short initial = focusItem.isBulk() ? focusItem.count : 1;
				openCountInput(new StringBuffer().append(Game.text(1020)).append(focusItem.price).toString(), 1, initial, focusItem.count, false, true);
				return;
			case 201:
				Game.connection.sendReject();
				Game.closeScreen();
				Game.popup = 0;
				Game.repaintState = 3;
				return;
			case 202:
				Game.connection.sendAccept();
				Game.closeScreen();
				Game.popup = 0;
				Game.repaintState = 3;
				return;
			case 203:
				if (focusItem.kind == 1) {
					String message = StringUtil.format(Game.getText(1023), String.valueOf(focusItem.price), focusItem.name);
					openConfirm(message, 18, -1);
					return;
				}
				openCountInput(new StringBuffer().append(Game.text(1020)).append(focusItem.price).toString(), 18, 1, focusItem.count, false, true);
				return;
			case 204:
				if (focusItem.kind == 1) {
					String message = StringUtil.format(Game.getText(1024), String.valueOf(focusItem.price), focusItem.name);
					openConfirm(message, 19, -1);
					return;
				}
				openCountInput(new StringBuffer().append(Game.text(1020)).append(focusItem.price).toString(), 19, 1, focusItem.count, false, true);
				return;
			case 225:
				openDetail(false, true);
				return;
			case 226:
				// Toggles: choosing the already chosen slot clears chosenIndex back to -1.
				chosenIndex = chosenIndex == Game.workGrid.cursor ? -1 : Game.workGrid.cursor;
				Game.popup = 0;
				System.out.println(new StringBuffer().append("s_ItemBeChoose = ").append(chosenIndex).toString());
				return;
			case 227:
				Game.connection.sendItemCommand();
				Game.popup = 0;
				Game.repaintState = 3;
				return;
			case 228:
				Game.connection.sendItemRecall();
				Game.popup = 0;
				Game.repaintState = 3;
				return;
			case 238:
				if (Game.activeGrid == Game.equipGrid) {
					Game.connection.sendRepair(focusItem, false, 1);
					return;
				}
				Game.connection.sendRepair(focusItem, false, 0);
				return;
			case 239:
				Game.connection.sendRepair(null, true, 0);
				return;
			case 265:
				ContactEntry shopItem;
				// Screenkind 12 prices come from the side grid. Zero sellPrice shows text 1507
				// instead. Stacks ask for a count and single units confirm with price, currency
				// label and name. Both use action 2.
				if (isSpecialShop() && focusItem.typeFlags == 1073741824 && (shopItem = Game.sideGrid.findById(focusItem.id)) != null) {
					focusItem.sellPrice = shopItem.price;
				}
				if (focusItem.sellPrice == 0) {
					Game.showMessage(Game.text(1507));
					Game.popup = 0;
					return;
				}
				if (focusItem.count > 1) {
					openCountInput(new StringBuffer().append(Game.text(1021)).append(focusItem.sellPrice).toString(), 2, 1, focusItem.count, false, false);
					return;
				}
				String sellMessage = StringUtil.format(Game.getText(1022), String.valueOf(focusItem.sellPrice),
						UiRenderer.labels[focusItem.currencyType], focusItem.name);
				openConfirm(sellMessage, 2, -1);
				return;
			case 287:
				Game.connection.sendAction(2);
				pickedItem = focusItem;
				return;
			case 288:
				Game.connection.sendAction(1);
				pickedItem = focusItem;
				return;
			case 291:
				TradeMenu.selectedPlayer = Game.player;
				Game.connection.sendMenuCommand(291);
				Game.popup = 0;
				return;
			case 293:
				if (focusItem != null) {
					Game.connection.sendAction(4);
					pickedItem = focusItem;
					return;
				}
				break;
			case 294:
				if (focusItem != null) {
					Game.connection.sendAction(3);
					pickedItem = focusItem;
					return;
				}
				break;
			case 314:
				// Bound items cannot be offered. More than one free unit asks for a count (action
				// 7). A lone unit goes straight into the offer when the offer grid has room;
				// otherwise a notice appears.
				if (focusItem.bound == 1) {
					openConfirm(Game.text(1027), 0, -1);
					return;
				}
				int available;
				if ((available = focusItem.count - focusItem.lockedCount) > 1) {
					openCountInput(Game.text(1028), 7, 1, available, false, false);
					return;
				}
				if (Game.offerGrid.findSlotFor(focusItem) == -1) {
					openConfirm(Game.text(1029), 0, -1);
					return;
				}
				moveItem(true, Game.offerGrid, focusItem, 1);
				return;
			case 438:
				if (focusItem.bound == 1) {
					Game.showMessage(Game.text(802));
				} else {
					ActionDispatch.dispatch((byte) 53);
				}
				Game.popup = 0;
				return;
			case 439:
				// Binding picks mode 1 for flag 67108864 and mode 2 for flag 32768; other items do
				// nothing.
				if (focusItem.hasType(67108864)) {
					Game.connection.sendBind(1);
					return;
				}
				if (focusItem.hasType(32768)) {
					Game.connection.sendBind(2);
					return;
				}
				break;
			case 473:
				System.out.println(new StringBuffer().append("s_ItemBeChoose = ").append(Game.getText(0, 473))
						.append("   \u53d1\u9001\u6279\u91cf\u5408\u6210\u8bf7\u6c42").toString());
				Game.connection.sendBatchCompose(focusItem.id);
				return;
			case 474:
				Game.connection.sendCompose(focusItem);
				Game.popup = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Returns {cell width, cell height, gap x, gap y}. Default is 18x18 with 2px gaps, a 20px
	 * pitch. Shop layouts use 85x34 with gaps 3 and 14, matching paintShopInfo. Trade grids other
	 * than the main one use a 16px horizontal gap, matching paintTrade.
	 */
	public static int[] cellMetrics() {
		int[] metrics;
		(metrics = new int[4])[0] = 18;
		metrics[1] = metrics[0];
		metrics[2] = 2;
		metrics[3] = 2;
		if (isShopLayout()) {
			metrics[0] = 85;
			metrics[1] = 34;
			metrics[2] = 3;
			metrics[3] = 14;
		} else if (Game.screen == 5 && Game.activeGrid != Game.mainGrid) {
			metrics[2] = 16;
		}
		return metrics;
	}

	public static void addMaterial(ContactEntry entry, int targetSlot, int amount) {
		// Outside list kind 4, an item with flag 8192 replaces any 8192 material already in the
		// work grid while lootCount is positive, so at most one such material is placed.
		if (listKind != 4 && entry.hasType(8192) && lootCount > 0) {
			GoodsGrid work = Game.workGrid;
			int i = 0;
			ContactEntry found;
			while (true) {
				if (i >= work.slotCount) {
					found = null;
					break;
				}
				ContactEntry item;
				if ((item = work.getItem(i, false)) != null && item.hasType(8192)) {
					found = item;
					break;
				}
				i++;
			}
			if (found != null) {
				removeMaterial(found);
			}
		}
		GoodsGrid work = Game.workGrid;
		int[] totals;
		(totals = new int[2])[0] = 0;
		totals[1] = 0;
		if (entry != null) {
			// totals[0] counts units already in slots that accept the entry and totals[1] those
			// slots' capacity. No accepting slot gives notice 1035, and full slots give 1036.
			for (int i = 0; i < work.slotCount; i++) {
				if (slotTypes[i] >= 0 && entry.hasType(slotTypes[i]) && (slotExcludedTypes[i] == 0 || !entry.hasType(slotExcludedTypes[i]))) {
					ContactEntry item;
					if ((item = work.getItem(i, false)) != null) {
						totals[0] += item.count;
					}
					totals[1] += slotCapacities[i];
				}
			}
		}
		if (totals[1] == 0) {
			openConfirm(Game.text(1035), 0, -1);
			return;
		}
		if (totals[0] >= totals[1]) {
			openConfirm(Game.text(1036), 0, -1);
			return;
		}
		int typeFlags = entry.typeFlags;
		int slot = 0;
		int room;
		while (true) {
			if (slot >= work.slotCount) {
				room = 0;
				break;
			}
			// The room comes from the first open slot whose mask contains every flag of the entry.
			// No such slot leaves room 0.
			if (slotTypes[slot] < 0 || (slotTypes[slot] & typeFlags) != typeFlags) {
				slot++;
				continue;
			}
			short held = 0;
			ContactEntry item;
			if ((item = work.getItem(slot, false)) != null) {
				held = item.count;
			}
			room = slotCapacities[slot] - held;
			break;
		}
		// Caps the move at the unlocked units. For example, capacity 5 holding 2 and an entry of
		// 10 with 1 locked: room 3, free 9, so the count dialog offers 1 to 3.
		int movable = room;
		int free = entry.count - entry.lockedCount;
		if (movable > free) {
			movable = free;
		}
		if (movable > 1 && amount == -1) {
			openCountInput(Game.text(1037), 15, 1, movable, false, false);
			return;
		}
		int moveCount = amount == -1 ? 1 : amount;
		if (Game.workGrid.findSlotFor(entry) == -1) {
			openConfirm(Game.text(1038), 0, -1);
			return;
		}
		if (transferItem(true, Game.workGrid, entry, moveCount, false, targetSlot) && autoClose == 1) {
			Game.closeScreen();
			Game.connection.sendWorkCommit(listKind, false, 0);
		}
	}

	/**
	 * Stacks ask how many to remove. After a single-unit removal in list kinds 7, 8 and 9, a
	 * graded entry also empties every other work slot. autoClose commits at once.
	 */
	public static void removeMaterial(ContactEntry entry) {
		if (entry.count > 1) {
			openCountInput(Game.text(1039), 16, 1, entry.count, false, false);
			return;
		}
		if (moveItem(false, Game.workGrid, entry, 1)) {
			if ((listKind == 7 || listKind == 8 || listKind == 9) && entry.grade > 0) {
				for (int i = 0; i < Game.workGrid.slotCount; i++) {
					ContactEntry item;
					if ((item = Game.workGrid.getItem(i, false)) != null) {
						moveItem(false, Game.workGrid, item, item.count);
					}
				}
			}
			if (autoClose == 1) {
				Game.closeScreen();
				Game.connection.sendWorkCommit(listKind, false, 0);
			}
		}
	}

	/**
	 * Builds rectangles once per grid. EQUIP squares are 2px up and left of each slot, sized by
	 * frame 150's height. SHOP uses the pet positions. STORE uses frame 100's slot rects shifted
	 * by the 70,29 frame origin.
	 */
	public final void buildRects() {
		if (mode == EQUIP) {
			if (equipRects == null) {
				equipRects = new int[15][4];
				for (int i = 0; i < 15; i++) {
					equipRects[i][0] = slotPos[i][0] - 2;
					equipRects[i][1] = slotPos[i][1] - 2;
					equipRects[i][2] = Game.uiSprites.frameHeight(150);
					equipRects[i][3] = equipRects[i][2];
				}
			}
			return;
		}
		if (mode == SHOP) {
			if (shopRects == null) {
				shopRects = new int[5][4];
				for (int i = 0; i < 5; i++) {
					shopRects[i][0] = MapData.petSlotPos[i][0];
					shopRects[i][1] = MapData.petSlotPos[i][1];
					shopRects[i][2] = Game.uiSprites.frameHeight(150);
					shopRects[i][3] = shopRects[i][2];
				}
			}
			return;
		}
		if (mode == STORE) {
			if (storeRects == null) {
				storeRects = new int[10][4];
				for (int i = 0; i < 10; i++) {
					Game.uiSprites.getFrameRect(100, i, storeRects[i], 0);
					storeRects[i][0] += 70;
					storeRects[i][1] += 29;
				}
			}
		}
	}

	/**
	 * Returns true when the tap landed on a slot or a lock cell. A second tap on the cursor slot
	 * of the active grid sets tapConfirmed, which handleInput treats as confirm. EQUIP ignores
	 * position 13, and STORE refuses closed slots.
	 */
	public final boolean handlePointer() {
		if (Game.noPointerEvent()) {
			return false;
		}
		if (mode == EQUIP) {
			if (equipRects == null) {
				return false;
			}
			for (int i = 0; i < 15; i++) {
				if (i != 13 && Game.isTouched(equipRects[i])) {
					if (cursor == i && Game.activeGrid == this) {
						Game.tapConfirmed = true;
					} else {
						cursor = i;
					}
					Game.repaintState = 3;
					updateFocus();
					return true;
				}
			}
		}
		if (mode == SHOP) {
			if (shopRects == null) {
				return false;
			}
			for (int i = 0; i < 5; i++) {
				if (Game.isTouched(shopRects[i])) {
					if (cursor == i && Game.activeGrid == this) {
						Game.tapConfirmed = true;
					} else {
						cursor = i;
					}
					Game.repaintState = 3;
					updateFocus();
					return true;
				}
			}
		} else {
			if (mode == STORE) {
				for (int i = 0; i < 10; i++) {
					if (Game.isTouched(storeRects[i])) {
						if (cursor == i && Game.activeGrid == this) {
							Game.tapConfirmed = true;
						} else {
							if (!isSlotOpen(i)) {
								return false;
							}
							cursor = i;
						}
						updateFocus();
						Game.repaintState = 3;
						return true;
					}
				}
				return false;
			}
			int[] cell = cellMetrics();
			if (Game.isAreaTouched(originX, originY, columns * (cell[0] + cell[2]), rows * (cell[1] + cell[3]))) {
				// Only taps inside a cell count, not the gap. For example, originX 34 with a 20px
				// pitch: pressX 73 gives col 39 / 20 = 1, but 39 > 20 + 18, so the tap is in the
				// gap and ignored.
				int col = (Game.pressX - originX) / (cell[0] + cell[2]);
				int row = (Game.pressY - originY) / (cell[1] + cell[3]);
				int index = scrollRow * columns + row * columns + col;
				int insideX = 0;
				if (Game.pressX - originX <= col * (cell[0] + cell[2]) + cell[0]) {
					insideX = 1;
				}
				int insideY = 0;
				if (Game.pressY - originY <= row * (cell[1] + cell[3]) + cell[1]) {
					insideY = 1;
				}
				if (insideY != 0 && insideX != 0) {
					// touching the first or last visible row scrolls the grid
					if (row == rows - 1) {
						int fullRows = slotCount / columns;
						int partialRow = slotCount % columns == 0 ? 0 : 1;
						if (scrollRow + rows < fullRows + partialRow) {
							scrollRow++;
						}
					} else if (row == 0 && scrollRow > 0) {
						scrollRow--;
					}
					// Lock cells return true without moving the cursor. Bag and depot allow up to
					// their purchasable maxima, other grids up to slotCount - 1.
					if (this == Game.depotGrid) {
						if (index > goodsMaxAlt - 1) {
							return true;
						}
					} else if (this == Game.bagGrid) {
						if (index > goodsMax - 1) {
							return true;
						}
					} else if (index > slotCount - 1) {
						return true;
					}
					if (cursor == index && Game.activeGrid == this) {
						Game.tapConfirmed = true;
					} else {
						cursor = index;
					}
					Game.repaintState = 3;
					updateFocus();
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * The left arrow wraps below 1 to max; the right arrow wraps past max to 1.
	 */
	public static void pointerAdjust(int max) {
		int[][] rects = Game.tabHitAreas(2, 115, 157, 15, 15, 20);
		for (int i = 0; i < 2; i++) {
			if (Game.isTouched(rects[i])) {
				if (0 == i) {
					if (--quantity <= 0) {
						quantity = max;
						return;
					}
				} else if (++quantity > max) {
					quantity = 1;
				}
				return;
			}
		}
	}

	/**
	 * Clears tapConfirmed each call, so only a tap on the already highlighted option confirms.
	 */
	public static void pointerMenu(int count, int unused) {
		Game.tapConfirmed = false;
		int hit;
		if ((hit = Game.touchedOption(count, 0)) != -1) {
			if (subCursor == hit) {
				Game.tapConfirmed = true;
				return;
			}
			subCursor = hit;
			Game.repaintState = 3;
		}
	}

	// total price of buying extra slots, the price growing with each slot
	private static int expandCost(GoodsGrid grid, int base, int linear, int quad, int count) {
		// The n-th slot beyond the base costs linear + quad * n. For example, bag base 30, linear
		// 50, quad 20, 30 current slots, buying 2: after 2, before 0, so 2 * 50 + (4 - 2) * 20 / 2
		// = 120, which is 50 + 70.
		int after = grid.slotCount + count - base;
		int before = grid.slotCount - base;
		return (after - before) * linear + (after * after - after - before * before + before) * quad / 2;
	}
}
