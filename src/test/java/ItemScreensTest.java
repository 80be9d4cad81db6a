/*
 * Opens the item list and the item menu through the world menu and compares what the screens hold
 * with GameServer's hero, read under GameServer's class lock. The list test walks the tabs with
 * RIGHT, moves the first stored goods into the bag and waits for both lists to reload. The menu
 * test taps a category, pauses the loop to press fire on an empty row, then picks a row and waits
 * for the menu to close.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The item list (ItemListScreen, screen 81, world-menu row 109) on its three tabs, taking
 * goods out of the store; the item menu (ItemMenuScreen, screen 85, row 110): a category and a pick.
 */
public class ItemScreensTest {

	static int[] ids(Vector rows) {

		int[] ids = new int[rows.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((ItemListScreen) rows.elementAt(i)).id;
		return ids;
	}

	static int[] held(java.util.List<GameServer.Item> list) {

		synchronized (GameServer.class) {
			return list.stream().mapToInt(i -> i.id).toArray();
		}
	}

	@Test
	public void theItemListShowsTheBagTheStoreAndTheLogAndTakesGoodsOutOfTheStore() throws Exception {

		BagTest.world();
		BagTest.worldMenu(109);
		Midlet.until(() -> Game.currentScreen() == 81);
		GameServer.Ch hero = BagTest.hero();
		assertArrayEquals("the first tab: the bag's goods", held(hero.bag), ids(ItemListScreen.ownedItems));

		Midlet.key(Midlet.RIGHT);
		Midlet.until(() -> ItemListScreen.storedItems != null);
		int[] stored = held(hero.depot);
		assertArrayEquals("the second tab: the stored goods", stored, ids(ItemListScreen.storedItems));
		// Read before the take-out, while these goods are still first in the stored list.
		int id = stored[0], count = ((ItemListScreen) ItemListScreen.storedItems.elementAt(0)).count;
		Midlet.key(Midlet.FIRE); // its options
		Midlet.key(Midlet.FIRE); // take out (94)
		Midlet.until(() -> ItemListScreen.storedItems.size() == stored.length - 1);
		// The whole stored stack arrives, and the equality also needs the bag to hold none of that
		// id beforehand.
		assertEquals("it is in the bag", count, BagTest.held(id));
		Midlet.until(() -> ItemListScreen.ownedItems.size() == held(hero.bag).length);
		assertArrayEquals("both lists are asked for anew", held(hero.bag), ids(ItemListScreen.ownedItems));

		Midlet.key(Midlet.RIGHT);
		Midlet.until(() -> ItemListScreen.entryLabels != null);
		assertEquals("the third tab: the log", hero.log.size(), ItemListScreen.entryLabels.size());
		assertEquals(hero.log.size(), ItemListScreen.entryTotal);

		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(22, Game.currentScreen());
		assertNull(ItemListScreen.ownedItems);
	}

	@Test
	public void theItemMenuFiltersByCategoryAndAPickReachesTheServerAndClosesIt() throws Exception {

		BagTest.world();
		BagTest.worldMenu(110);
		Midlet.until(() -> Game.currentScreen() == 85);
		assertEquals("the first category shows every kind", GameServer.KINDS.size(), ItemMenuScreen.visibleItems.size());
		assertEquals("gear", Game.itemMenu.categoryNames[2]);

		// Category tabs are 61 pixels wide starting at x 1, so x 153 is the middle of the third
		// one.
		Midlet.tap(1 + 2 * 61 + 30, 40); // the third category
		Vector gear = ItemMenuScreen.visibleItems;
		assertTrue(gear.size() > 0 && gear.size() < GameServer.KINDS.size());
		for (int i = 0; i < gear.size(); i++)
			assertTrue(GameServer.KINDS.get(((Item) gear.elementAt(i)).id)[2] > 0);
		// fire on a row below the category's goods picks nothing
		LoopPause.hold();
		try {
			// With six rows to a page, the last page of, say, eight goods holds two, so row 5 is
			// empty; 65536 is fire's mask.
			Game.pageIndex = gear.size() / 6;
			Game.selectedRow = 5;
			Game.keysPressed = 65536;
			Game.itemMenu.update();
			assertEquals(85, Game.currentScreen());
		} finally {
			Game.pageIndex = Game.selectedRow = 0;
			LoopPause.release();
		}

		Midlet.key(Midlet.DOWN);
		int id = ((Item) gear.elementAt(1)).id;
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 22);
		assertEquals("the stand-in has the pick", id, BagTest.hero().selected);
		assertNull(Game.itemMenu);
	}
}
