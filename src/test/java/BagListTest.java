/*
 * Drives the bag list and the two editors its item menu opens, keying the game through Midlet and
 * checking both the client's fields and what GameServer keeps for hero. listMenu and save are the
 * shared steps. listMenu goes from the world through world-menu row 108 to screen 82, opens the
 * first row's item menu and fires the entry labelled with text id. save fires the editor's save
 * row and waits for screen 22. A bar or set cell holds 0x80000000 | item id: 2001 is stored as
 * 0x800007D1, and masking with 0x7FFFFFFF gives 2001 back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The bag list (EntryList mode 0, screen 82, world-menu row 108) and, from its item menu,
 * the shortcut editor and the equip-set editor (EquipScreen, screen 59), whose saves reach the
 * stand-in and change the shortcut bar and the worn goods.
 */
public class BagListTest {

	/** The bag list, its item menu open on the first row and moved to the entry of text id. */
	static void listMenu(int id) throws Exception {

		BagTest.world();
		BagTest.worldMenu(108);
		Midlet.until(() -> Game.currentScreen() == 82);
		Midlet.key(Midlet.FIRE);
		assertEquals("the item menu is open", 1, EntryList.state);
		// The menu label is compared with != against Game.getText, so the loop stops only on the
		// very String instance the menu holds; each DOWN moves menuIndex one row.
		while (EntryList.menuItems[Midlet.intField(EntryList.class, "menuIndex")] != Game.getText(0, id))
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 59);
	}

	/** The save/cancel menu of the editor (right soft key), then save. */
	static void save() throws Exception {

		Midlet.key(Midlet.RIGHT_SOFT);
		// Three frames let the editor's menu open before FIRE lands on it.
		Midlet.frames(3);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 22);
	}

	@Test
	public void theListShowsTheBagByCategoryAndItsShortcutEditorSavesTheBar() throws Exception {

		BagTest.world();
		BagTest.worldMenu(108);
		Midlet.until(() -> Game.currentScreen() == 82);
		int goods = 0;
		// Counts the bag goods of category 0 for the first tab; with five such goods the tab must
		// list five entries.
		for (int i = 0; i < InventoryItem.all.size(); i++)
			if (((InventoryItem) InventoryItem.all.elementAt(i)).category == 0)
				goods++;
		assertEquals("the first tab holds the goods that are not equipment", goods, EntryList.entries.size());
		MessageEntry first = (MessageEntry) EntryList.entries.elementAt(0);
		// values[1] of a row is the held count as text, matched against GameServer's count for the
		// same id.
		assertEquals(String.valueOf(BagTest.held(first.id)), first.values[1]);
		Midlet.key(Midlet.RIGHT);
		assertEquals(1, EntryList.tabIndex);
		assertEquals(1, InventoryItem.find(((MessageEntry) EntryList.entries.elementAt(0)).id).category);

		listMenu(243);
		// The bar's first cell before the edit, so the check below proves the pick changed it.
		int was = EquipScreen.slotGrid[0][0];
		Midlet.key(Midlet.FIRE); // the slot's list of goods
		Midlet.key(Midlet.FIRE); // the first goods into the slot
		// The expected cell is the high bit set over the id of the first goods the slot list
		// offers.
		int cell = 0x80000000 | EquipScreen.visibleItems[0].id;
		assertEquals(cell, EquipScreen.slotGrid[0][0]);
		assertTrue(cell != was);
		save();
		// The save reaches GameServer asynchronously, so the test polls for key "153" in hero's
		// saved map.
		Midlet.until(() -> BagTest.hero().saved.containsKey("153"));
		java.io.DataInputStream in = new java.io.DataInputStream(
				new java.io.ByteArrayInputStream((byte[]) BagTest.hero().saved.get("153")));
		// Two leading bytes of the saved record are skipped; the int after them is the bar's first
		// cell.
		in.readByte();
		in.readByte();
		assertEquals("the stand-in has the bar", cell, in.readInt());
		assertEquals("the world's bar shows it", cell, EquipScreen.slotGrid[0][0]);
	}

	@Test
	public void theEquipSetEditorSavesTheWornGoods() throws Exception {

		listMenu(400);
		assertEquals("worn in the editor's first cell", 0x80000000 | 2001, EquipScreen.equippedItems[0]);
		Midlet.key(Midlet.FIRE); // the list of goods
		assertTrue(EquipScreen.visibleItems.length > 9);
		// The list's first cell is taken at (40, 117) with 20-pixel steps and a 9-pixel offset
		// into the cell, so this tap hits column 1 of row 1, which must be cell 9; the length
		// check above makes sure that cell exists.
		Midlet.tap(40 + 20 + 9, 117 + 20 + 9);
		assertEquals("a tap on the second row picks its cell", 9, Midlet.intField(EquipScreen.class, "itemCursor"));
		// Back to cell 0, so the RIGHT presses below count from the start of the list.
		Midlet.tap(40 + 9, 117 + 9);
		int at = 0;
		// Index of goods 2002 in the list; pressing RIGHT that many times from cell 0 reaches it.
		while (EquipScreen.visibleItems[at].id != 2002)
			at++;
		Midlet.keys(Midlet.RIGHT, at);
		Midlet.key(Midlet.FIRE);
		assertEquals(0x80000000 | 2002, EquipScreen.equippedItems[0]);
		save();
		// Waits until the world's equip grid shows 2002, the sign the save reply arrived.
		Midlet.until(() -> Game.equipGrid.findById(2002) != null);
		assertNull("the piece it replaced is off", Game.equipGrid.findById(2001));
		// GameServer's bag is read under its class lock, as BagTest.held does.
		synchronized (GameServer.class) {
			assertEquals(1, GameServer.find(BagTest.hero().bag, 2002).worn);
			assertEquals(0, GameServer.find(BagTest.hero().bag, 2001).worn);
		}
	}

	@Test
	public void theEquipSetLeavesOffWhatCannotBeWornWithItsRefusal() throws Exception {

		listMenu(400);
		// The piece in the first cell before the edit, checked again after the refused save.
		int worn = EquipScreen.equippedItems[0];
		Midlet.key(Midlet.RIGHT);
		assertEquals(1, EquipScreen.selectedSlot);
		Midlet.key(Midlet.FIRE);
		int at = 0;
		while (EquipScreen.visibleItems[at].id != 1001)
			at++;
		Midlet.keys(Midlet.RIGHT, at);
		Midlet.key(Midlet.FIRE);
		assertEquals("goods in the second cell", 0x80000000 | 1001, EquipScreen.equippedItems[1]);
		save();
		// The refusal arrives as a message text; FIRE below dismisses it.
		Midlet.until(() -> Game.messageText != null);
		assertEquals(GameServer.TEXTS[GameServer.NOT_ALLOWED], Game.messageText);
		Midlet.key(Midlet.FIRE);
		// Slot 0 on the client's record of 1001 means it is not worn.
		Midlet.until(() -> InventoryItem.find(1001).slot == 0);
		synchronized (GameServer.class) {
			assertEquals("the goods stay off", 0, GameServer.find(BagTest.hero().bag, 1001).worn);
			// The mask drops the cell's high bit to recover the item id.
			assertEquals("the first cell's piece is worn", 1, GameServer.find(BagTest.hero().bag, worn & 0x7FFFFFFF).worn);
		}
	}

	@Test
	public void aListOpenedAfterTheTalkHasNoHeading() throws Exception {

		// RankingTest.list(0) opens the ranking list first; right soft returns to the world
		// (screen 22) before the bag list opens.
		RankingTest.list(0);
		Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.until(() -> Game.currentScreen() == 22);
		BagTest.worldMenu(108);
		Midlet.until(() -> Game.currentScreen() == 82);
		assertNotEquals("no talk", Settings.talkNpc.id, Game.talkNpcId);
	}
}
