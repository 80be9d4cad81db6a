/*
 * Opens a smith's or keeper's window through an NPC's service list, then works its goods grids by
 * tapping cells and pressing numbered keys, where key n fires the option menu's n-th row. Each
 * step waits on the client's Game and GoodsGrid state before it compares GameServer's hero, read
 * under GameServer's class lock. The tests cover a repair quote and its charge, goods and money
 * moving into and out of the depot, buying a bag or depot slot at the price GoodsGrid.expandCost
 * shows, the work window, bulk compose, and the fields the bag reply fills in.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The smith's repair (window 4) and work (window 3), the keeper's depot (window 6), more
 * bag and depot room, and bulk compose from the bag; the bag reply's wear, room costs and depot.
 */
public class ItemWindowsTest {

	/** The NPC's service row (its list of services open) picked, and its window open. */
	static void service(String npc, int row, int window) throws Exception {

		QuestTest.world();
		QuestTest.talk(npc);
		// Presses DOWN row times from the first service, then fire opens it; the wait below ends
		// only once no request is pending.
		Midlet.keys(Midlet.DOWN, row);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 47 && Game.screen == window && !Game.waiting);
	}

	/** Two taps on the cell of the goods id in the grid laid out at x, y: its option menu. */
	static void menu(GoodsGrid grid, int y, int id) throws Exception {

		int s = grid.findById(id).slot;
		// Cells are 20 pixels square, eight to a row, starting at x 34; slot 10, for example, is
		// tapped at x 83 and 29 pixels below y.
		Midlet.tap(34 + s % 8 * 20 + 9, y + s / 8 * 20 + 9);
		// A first tap that only focuses the cell leaves no popup, and the second tap then opens
		// the menu.
		if (Game.popup == 0)
			Midlet.tap(34 + s % 8 * 20 + 9, y + s / 8 * 20 + 9);
		assertEquals("the option menu is open", 1, Game.popup);
		assertEquals(id, GoodsGrid.focusItem.id);
	}

	static int money() {

		synchronized (GameServer.class) {
			return BagTest.hero().money;
		}
	}

	/** What the stand-in's repair of the goods (0: all) costs. */
	static int wear(int id) {

		// Sums DURABILITY minus durability over the matching bag goods whose kind has [2] above
		// zero; a piece at DURABILITY - 7 adds 7, and goods whose kind has no wear add nothing.
		int cost = 0;
		synchronized (GameServer.class) {
			for (GameServer.Item i : BagTest.hero().bag)
				if ((id == 0 || i.id == id) && GameServer.kind(i.id)[2] > 0)
					cost += GameServer.DURABILITY - i.durability;
		}
		return cost;
	}

	@Test
	public void theSmithRepairsOnePieceAndThenAllAtTheQuotedCost() throws Exception {

		service("smith", 1, 4);
		int money = money(), one = wear(2010);
		assertTrue(one > 0);
		menu(Game.bagGrid, 188, 2010);
		Midlet.key(Canvas.KEY_NUM1); // repair (238): the quote
		Midlet.until(() -> Game.popup == 4);
		// The quote reads as text 495, then a colon, then the summed wear.
		assertEquals(Game.getText(495) + ":" + one, GoodsGrid.promptMessage);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.bagGrid.findById(2010).durability == GameServer.DURABILITY);
		assertEquals(money - one, money());
		assertEquals(0, wear(2010));

		// Taken after the single repair, so this total leaves out 2010's wear.
		int all = wear(0);
		assertTrue("the sword is worn down too", all > 0);
		menu(Game.bagGrid, 188, 2010);
		Midlet.key(Canvas.KEY_NUM2); // repair all (239)
		Midlet.until(() -> Game.popup == 4);
		assertEquals(Game.getText(495) + ":" + all, GoodsGrid.promptMessage);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> wear(0) == 0 && Settings.gold == money - one - all);
		assertEquals("no worn-down warning is left", 0, Game.warnings & 2);
		Midlet.key(Midlet.RIGHT_SOFT);
	}

	@Test
	public void theKeeperTakesTwoGoodsAndMoneyAndGivesThemBack() throws Exception {

		service("keeper", 0, 6);
		GameServer.Ch hero = BagTest.hero();
		int purses = BagTest.held(1001), money = money(), kept = hero.depotMoney;
		menu(Game.bagGrid, 188, 2020);
		Midlet.key(Canvas.KEY_NUM1); // put in (194)
		Midlet.until(() -> Game.depotGrid.findById(2020) != null);
		// Unlike 2020, the purse stack asks how many with popup 3, and fire puts in one, as the
		// purse count below shows.
		menu(Game.bagGrid, 188, 1001);
		Midlet.key(Canvas.KEY_NUM1);
		assertEquals("how many", 3, Game.popup);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.depotGrid.findById(1001) != null);
		assertEquals(purses - 1, BagTest.held(1001));
		assertNull(Game.bagGrid.findById(2020));

		Midlet.tap(110, 133); // the money box, then its menu
		Midlet.tap(110, 133);
		Midlet.key(Canvas.KEY_NUM1); // money in (198): form 11
		((TextField) ActionDispatch.form.get(0)).setString("30");
		Midlet.closeForm(true);
		// Waits on the client's copy of the depot money first, then checks the server's figures
		// for the depot and the hero's purse.
		Midlet.until(() -> GoodsGrid.depotMoney == kept + 30);
		assertEquals(kept + 30, hero.depotMoney);
		assertEquals(money - 30, money());

		menu(Game.depotGrid, 50, 2020);
		Midlet.key(Canvas.KEY_NUM1); // take out (195)
		Midlet.until(() -> Game.bagGrid.findById(2020) != null);
		menu(Game.depotGrid, 50, 1001);
		Midlet.key(Canvas.KEY_NUM1);
		Midlet.until(() -> BagTest.held(1001) == purses);
		Midlet.tap(110, 133);
		Midlet.tap(110, 133);
		Midlet.key(Canvas.KEY_NUM2); // money out (199): form 12
		((TextField) ActionDispatch.form.get(0)).setString("30");
		Midlet.closeForm(true);
		Midlet.until(() -> GoodsGrid.depotMoney == kept && money() == money);
		assertNull(Game.depotGrid.findById(2020));

		Midlet.tap(110, 133);
		Midlet.key(Canvas.KEY_NUM2);
		((TextField) ActionDispatch.form.get(0)).setString("" + (kept + 1));
		Midlet.closeForm(true);
		Midlet.until(() -> Game.messageText != null);
		assertEquals("more than it keeps is refused", GameServer.TEXTS[GameServer.NO_MONEY], Game.messageText);
		assertEquals(money, money());
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.RIGHT_SOFT);
	}

	static int shown(GoodsGrid grid, boolean bag) throws Exception {

		// expandCost is private, so reflection calls it with the grid and either the bag's cost
		// fields or the depot's alt fields, which gives the price the screen shows.
		java.lang.reflect.Method m = GoodsGrid.class.getDeclaredMethod("expandCost", GoodsGrid.class, int.class, int.class, int.class, int.class);
		m.setAccessible(true);
		return (Integer) (bag ? m.invoke(null, grid, GoodsGrid.costBase, GoodsGrid.costLinear, GoodsGrid.costQuad, GoodsGrid.quantity)
				: m.invoke(null, grid, GoodsGrid.altBase, GoodsGrid.altLinear, GoodsGrid.altQuad, GoodsGrid.quantity));
	}

	@Test
	public void theBagAndTheDepotGrowByASlotAtTheShownPrice() throws Exception {

		service("keeper", 0, 6);
		GameServer.Ch hero = BagTest.hero();
		int bag = hero.bagSize, depot = hero.depotSize, money = money();
		// Column 7, row 2 is slot 23, the bag grid's last cell, tapped at x 183, y 237.
		Midlet.tap(34 + 7 * 20 + 9, 188 + 2 * 20 + 9); // the bag's last cell, empty
		Midlet.tap(34 + 7 * 20 + 9, 188 + 2 * 20 + 9);
		assertEquals("the room to buy", 3, Game.popup);
		int price = shown(Game.bagGrid, true);
		// BAG_ROOM lines up with costBase, goodsMax, costLinear and costQuad, so the price is
		// BAG_ROOM[2] plus BAG_ROOM[3] for each slot beyond BAG_ROOM[0]; a bag two slots past that
		// costs BAG_ROOM[2] + 2 * BAG_ROOM[3].
		assertEquals(GameServer.BAG_ROOM[2] + GameServer.BAG_ROOM[3] * (bag - GameServer.BAG_ROOM[0]), price);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.bagGrid.slotCount == bag + 1);
		assertEquals(money - price, money());

		// Column 0, row 2 of the depot grid laid out at y 50 is slot 16, tapped at x 43, y 99.
		Midlet.tap(34 + 9, 50 + 2 * 20 + 9); // the depot's first locked cell
		Midlet.tap(34 + 9, 50 + 2 * 20 + 9);
		assertEquals(3, Game.popup);
		int more = shown(Game.depotGrid, false);
		assertTrue(more > 0);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.depotGrid.slotCount == depot + 1);
		assertEquals(depot + 1, hero.depotSize);
		assertEquals(money - price - more, money());
		Midlet.key(Midlet.RIGHT_SOFT);
	}

	@Test
	public void theSmithsWorkRefusesMissingGoodsAndMakesItsGoodsOfThem() throws Exception {

		service("smith", 0, 3);
		// The work window's layout comes from WORK_SLOTS, one row per slot holding its type, the
		// item id of its name and its capacity; a type of -1 marks a closed slot.
		assertEquals(GameServer.WORK_KIND, GoodsGrid.listKind);
		assertEquals(GameServer.WORK_SLOTS[1][0], GoodsGrid.slotTypes[1]);
		assertEquals(GameServer.WORK_SLOTS[1][2], GoodsGrid.slotCapacities[1]);
		assertEquals("item" + GameServer.WORK_SLOTS[0][1], GoodsGrid.slotNames[0]);
		assertEquals("the others are closed", -1, GoodsGrid.slotTypes[2]);
		int ores = BagTest.held(1004), made = BagTest.held(GameServer.WORK_MADE);

		menu(Game.bagGrid, 188, 1004);
		Midlet.key(Canvas.KEY_NUM1); // put in (196): how many
		Midlet.key(Midlet.FIRE); // one
		assertEquals(1, Game.workGrid.getItem(0, false).count);
		// KEY_NUM0 starts the work; with only one ore in, GameServer answers NOT_FOUND.
		Midlet.key(Canvas.KEY_NUM0);
		Midlet.until(() -> Game.messageText != null);
		assertEquals("missing goods are refused", GameServer.TEXTS[GameServer.NOT_FOUND], Game.messageText);
		Midlet.key(Midlet.FIRE);

		menu(Game.bagGrid, 188, 1004);
		Midlet.key(Canvas.KEY_NUM1); // the second: no more room, so no count
		menu(Game.bagGrid, 188, 1005);
		Midlet.key(Canvas.KEY_NUM1);
		assertEquals(2, Game.workGrid.getItem(0, false).count);
		assertEquals(1005, Game.workGrid.getItem(1, false).id);
		Midlet.key(Canvas.KEY_NUM0);
		Midlet.until(() -> Game.popup == 4);
		assertEquals("what it makes", "item" + GameServer.WORK_MADE, GoodsGrid.promptMessage);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> BagTest.held(GameServer.WORK_MADE) == made + 1 && Game.bagGrid.findById(GameServer.WORK_MADE) != null);
		assertEquals(ores - 2, BagTest.held(1004));
		assertNull(Game.workGrid.getItem(0, false));
		assertTrue("the effect plays", GoodsGrid.refreshFlag);
		Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.until(() -> Game.currentScreen() == 22);
	}

	@Test
	public void composeRowsShowForItsGoodsAndBulkComposeMakesTheChosenCount() throws Exception {

		BagTest.bagMenu(1004);
		int[] rows = GoodsGrid.currentMenu;
		assertEquals("compose", 474, rows[rows.length - 3]);
		assertEquals("bulk compose", 473, rows[rows.length - 2]);
		int ores = BagTest.held(1004), next = BagTest.held(1005), money = money();
		// Key n fires row n - 1, so this key picks the second-to-last row, bulk compose; with five
		// rows, key 4 fires row 3.
		Midlet.key(Canvas.KEY_NUM0 + rows.length - 1);
		Midlet.until(() -> Game.popup == 6);
		// The most that can be made at two ores each: seven ores allow three.
		assertEquals(ores / 2, GoodsGrid.slotsOne);
		assertEquals("item1004", GoodsGrid.promptText);
		Midlet.tap(187, 161); // one more
		Midlet.key(Midlet.FIRE);
		// One compose is made, spending two ores and one COMPOSE_PRICE, so the tap set the count
		// to one.
		Midlet.until(() -> BagTest.held(1005) == next + 1);
		assertEquals(ores - 2, BagTest.held(1004));
		assertEquals(money - GameServer.COMPOSE_PRICE, money());
		Game.goBack();
	}

	@Test
	public void theBagReplyCarriesWearRoomCostsAndTheDepotInTheStandInsOrder() throws Exception {

		BagTest.world();
		GameServer.Ch hero = BagTest.hero();
		boolean low = false;
		synchronized (GameServer.class) {
			for (GameServer.Item i : hero.bag) {
				// Goods the hero wears are looked up in the equipment grid, and the rest in the
				// bag grid.
				ContactEntry e = (i.worn != 0 ? Game.equipGrid : Game.bagGrid).findById(i.id);
				assertEquals(i.durability, e.durability);
				assertEquals(GameServer.kind(i.id)[2] > 0 ? GameServer.DURABILITY : 0, e.maxDurability);
				// A worn piece with wear counts as low at a tenth of DURABILITY or less: with
				// DURABILITY at 100, a durability of 10 warns and 11 does not.
				low |= i.worn != 0 && e.maxDurability > 0 && i.durability * 10 <= GameServer.DURABILITY;
			}
			// The reply's room costs land in these fields in the array's order, both for the bag
			// and for the depot.
			assertArrayEquals(GameServer.BAG_ROOM, new int[] { GoodsGrid.costBase, GoodsGrid.goodsMax, GoodsGrid.costLinear, GoodsGrid.costQuad });
			assertArrayEquals(GameServer.DEPOT_ROOM, new int[] { GoodsGrid.altBase, GoodsGrid.goodsMaxAlt, GoodsGrid.altLinear, GoodsGrid.altQuad });
			assertEquals(hero.depotSize, Game.depotGrid.slotCount);
			assertEquals(hero.depotMoney, GoodsGrid.depotMoney);
			for (int s = 0; s < hero.depot.size(); s++)
				assertEquals(hero.depot.get(s).count, Game.depotGrid.getItem(s, false).count);
		}
		assertEquals("worn-down worn goods warn", low, (Game.warnings & 2) != 0);
	}
}
