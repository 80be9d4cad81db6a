/*
 * Exercises the merchant's and the trader's shops (screen 47 with Game.screen 2) and the herald's
 * shop list against GameServer. It checks the goods each pane shows, buying in lots and singly,
 * selling, and the refusals for money, a full bag and missing goods. It also checks buying goods
 * for a friend and trying to give goods to her. open, talk, pane, goodsMenu and bagMenu walk the
 * UI one step at a time and each waits for the reply before returning, so callers can chain them.
 * Tests change hero's money and bag size under the GameServer class lock and put them back, since
 * the same static characters serve every test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The merchant's shop (item window 2, its pages from reply 192) and the herald's shop list (EntryList mode 5). */
public class ShopTest {

	/** Talks to the merchant; its shop opens on its first pane. */
	static GameServer.Shop open() throws Exception {

		WorldPeopleTest.world();
		MapUnit merchant = WorldPeopleTest.unit("merchant");
		talk(merchant);
		synchronized (GameServer.class) {
			// The shop is read under the GameServer class lock, the one the tests hold whenever
			// they touch its data.
			return GameServer.npc(merchant.id).shop;
		}
	}

	/** Talks to the NPC; its shop opens with its goods. */
	static void talk(MapUnit npc) throws Exception {

		WorldPeopleTest.tapAt(npc.posX, npc.posY);
		// The shop counts as open only once its goods are in sideGrid and no reply is pending.
		Midlet.until(() -> Game.currentScreen() == 47 && Game.screen == 2 && !Game.waiting && Game.sideGrid.size() > 0);
	}

	/** Turns the shop to pane with `*`; its goods come in. */
	static void pane(GameServer.Shop shop, int pane) throws Exception {

		// Each '*' moves to the next pane; a pane number that is never reached would loop forever.
		while (GoodsGrid.selectedPane != pane)
			Midlet.key('*');
		// The pane's first goods id appearing in sideGrid shows that the new page has replaced the
		// old one.
		Midlet.until(() -> !Game.waiting && Game.sideGrid.findById(shop.goods[pane][0]) != null);
	}

	/** Opens the option menu of the goods id on pane of the shop. */
	static void goodsMenu(GameServer.Shop shop, int pane, int id) throws Exception {

		pane(shop, pane);
		// RIGHT walks the focus across the grid until it reaches the id; popup 1 is the goods'
		// option menu.
		while (GoodsGrid.focusItem.id != id)
			Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.FIRE);
		assertEquals(1, Game.popup);
	}

	/** The bag's option menu of its goods id. */
	static void bagMenu(int id) throws Exception {

		int s = Game.bagGrid.findById(id).slot;
		// Bag cells are 20 pixels wide in rows of 8 from (34, 188), and +9 lands near a cell's
		// middle; slot 10 gives x 34 + 2*20 + 9 = 83 and y 188 + 1*20 + 9 = 217.
		Midlet.tap(34 + s % 8 * 20 + 9, 188 + s / 8 * 20 + 9);
		// A tap may only focus the cell, and FIRE then opens its menu.
		if (Game.popup == 0)
			Midlet.key(Midlet.FIRE);
		assertEquals(1, Game.popup);
	}

	static void close() throws Exception {

		Midlet.key(Midlet.RIGHT_SOFT);
		// RIGHT_SOFT leaves the shop, and the wait holds until screen 22 is back.
		Midlet.until(() -> Game.currentScreen() == 22);
	}

	@Test
	public void twoGoodsBoughtAndOneSoldChangeMoneyAndBagAsTheShopShowsThem() throws Exception {

		GameServer.Shop shop = open();
		GameServer.Ch hero = BagTest.hero();
		assertArrayEquals("the stand-in's panes", shop.panes, GoodsGrid.entryNames);
		assertArrayEquals(new int[] { 1, 2 }, GoodsGrid.entryIds);
		assertEquals(shop.kind, GoodsGrid.screenKind);
		assertTrue("it buys the bag's goods", GoodsGrid.skipConfirm);
		assertEquals(hero.money, GoodsGrid.coinTotal);
		assertEquals(GameServer.TEXTS[GameServer.NO_MONEY], GoodsGrid.noGoldText);
		for (int p = 0; p < 2; p++) {
			pane(shop, p);
			assertEquals(shop.goods[p].length, Game.sideGrid.slotCount);
			for (int i = 0; i < shop.goods[p].length; i++) {
				ContactEntry e = Game.sideGrid.itemAt(i);
				int[] k = GameServer.kind(shop.goods[p][i]);
				assertEquals(shop.goods[p][i], e.id);
				assertEquals("item" + e.id, e.name);
				assertEquals(k[0], e.icon);
				assertEquals(k[1], e.price);
				// Selling pays half the price by integer division, so a price of 151 sells for 75.
				assertEquals(k[1] / 2, e.sellPrice);
				// Goods whose kind value [2] is positive stack only to 1, the rest to 999.
				assertEquals(k[2] > 0 ? 1 : 999, e.maxStack);
				assertEquals(k[5], e.levelReq);
			}
		}

		int money = hero.money, had = BagTest.held(1003);
		goodsMenu(shop, 0, 1003);
		// The first FIRE picks buy; 1003 is bought as a lot of five, so a count popup shows before
		// the purchase.
		Midlet.key(Midlet.FIRE); // buy: a lot of 5
		assertEquals("the count popup", 3, Game.popup);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.bagGrid.countById(1003) == had + 5);
		// 2003 comes with a confirm popup instead and is bought once.
		goodsMenu(shop, 1, 2003);
		Midlet.key(Midlet.FIRE);
		assertEquals("the confirm popup", 4, Game.popup);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.bagGrid.countById(2003) == 1);
		// This is 25 for the lot of five 1003 and 150 for the one 2003.
		assertEquals(money - 25 - 150, hero.money);
		assertEquals(had + 5, BagTest.held(1003));

		bagMenu(2003);
		assertEquals("sell", 265, GoodsGrid.currentMenu[0]);
		Midlet.key(Midlet.FIRE);
		assertEquals("the confirm popup", 4, Game.popup);
		Midlet.key(Midlet.FIRE);
		// Selling the single 2003 clears its bag slot, and the 75 back is half of its 150 price.
		Midlet.until(() -> Game.bagGrid.findById(2003) == null);
		assertEquals(0, BagTest.held(2003));
		assertEquals(money - 25 - 150 + 75, hero.money);
		// Settings.gold follows a later reply, hence a wait instead of a plain assertion.
		Midlet.until(() -> Settings.gold == hero.money);
		close();
	}

	@Test
	public void tooLittleMoneyAndAFullBagAreRefusedWithTheirMessages() throws Exception {

		GameServer.Shop shop = open();
		GameServer.Ch hero = BagTest.hero();
		int money = hero.money, size = hero.bagSize;
		// Each pass forces one refusal: money 100 for NO_MONEY, or bagSize equal to the bag's item
		// count, which fills it, for NOT_ALLOWED with the money restored.
		for (int refusal : new int[] { GameServer.NO_MONEY, GameServer.NOT_ALLOWED }) {
			synchronized (GameServer.class) {
				hero.money = refusal == GameServer.NO_MONEY ? 100 : money;
				hero.bagSize = refusal == GameServer.NO_MONEY ? size : hero.bag.size();
			}
			goodsMenu(shop, 1, 2003);
			Midlet.key(Midlet.FIRE);
			// The two FIREs are buy and then confirm.
			Midlet.key(Midlet.FIRE);
			Midlet.until(() -> Game.messageText != null);
			assertEquals(GameServer.TEXTS[refusal], Game.messageText);
			// FIRE dismisses the message so the next pass can open the menu again.
			Midlet.key(Midlet.FIRE);
		}
		synchronized (GameServer.class) {
			// bagSize is restored here; money was already put back by the second pass.
			hero.bagSize = size;
		}
		assertEquals(money, hero.money);
		assertEquals(0, BagTest.held(2003));
		close();
	}

	@Test
	public void theHeraldsShopListTurnsItsTabsAndBuys() throws Exception {

		// Talk row 2 is the herald's "shop" list.
		RankingTest.list(2);
		GameServer.Shop shop = GameServer.npc(EntryList.targetId).shop;
		assertEquals(5, EntryList.mode);
		assertEquals(25, EntryList.listType);
		assertArrayEquals(shop.panes, EntryList.tabLabelsAlt);
		Midlet.key(Midlet.RIGHT);
		// The wait checks the first entry against pane 1's goods, since tabIndex changes before
		// the new page is in.
		Midlet.until(() -> EntryList.tabIndex == 1 && !Game.waiting && ((MessageEntry) EntryList.entries.elementAt(0)).id == shop.goods[1][0]);
		assertEquals(shop.goods[1].length, EntryList.entries.size());
		// Herald rows put kind value [9] in the first cell, then the name and the price.
		assertArrayEquals(new String[] { "" + GameServer.kind(6012)[9], "item6012", "" + GameServer.kind(6012)[1] }, RankingTest.values(0));
		GameServer.Ch hero = BagTest.hero();
		int money = hero.money, had = BagTest.held(6012);
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> BagTest.held(6012) == had + 1);
		assertEquals(money - GameServer.kind(6012)[1], hero.money);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(22, Game.currentScreen());
	}

	/** Fire on option of the goods id's menu in the open shop, a count of 2, then the friends list's row of mira and its option. */
	static void forMira(GameServer.Shop shop, int option, int id) throws Exception {

		goodsMenu(shop, 0, id);
		// DOWN moves subCursor until the highlighted menu entry equals option.
		while (GoodsGrid.currentMenu[GoodsGrid.subCursor] != option)
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		// RIGHT is held until quantity reaches 2 and then released; a frame passes before FIRE so
		// that count is the one sent.
		CMidlet.s_game.keyPressed(Midlet.RIGHT);
		Midlet.until(() -> GoodsGrid.quantity == 2);
		CMidlet.s_game.keyReleased(Midlet.RIGHT);
		Midlet.frames(1);
		Midlet.key(Midlet.FIRE);
		// FIRE opens the friends list (screen 57, mode 0) to pick whom the goods are for.
		Midlet.until(() -> Game.currentScreen() == 57 && TradeMenu.mode == 0 && !Game.waiting);
		SocialTest.select(TradeMenu.list, "mira");
		Midlet.key(Midlet.FIRE);
		assertArrayEquals("the option, close", new int[] { option, 44 }, TradeMenu.optionIds);
		// '1' picks the first option, the goods action itself.
		Midlet.key('1');
	}

	@Test
	public void goodsBoughtForAFriendGoIntoHerBagAtTheBuyersMoney() throws Exception {

		WorldPeopleTest.world();
		WorldPeopleTest.travel(Midlet.DOWN);
		Midlet.until(() -> Game.currentMap == 107 && Game.currentScreen() == 22 && WorldPeopleTest.unit("trader") != null);
		MapUnit trader = WorldPeopleTest.unit("trader");
		GameServer.Shop shop = GameServer.npc(trader.id).shop;
		GameServer.Ch hero = BagTest.hero(), mira = WorldPeopleTest.ch("mira");
		synchronized (GameServer.class) {
			// mira has to be hero's friend to appear in the list that forMira picks from.
			hero.friends.add(mira.id);
		}
		int money = hero.money, had = TradeTest.count(mira.bag, 1002), price = GameServer.kind(1002)[1];
		// There are two passes: with hero's full money the purchase of two succeeds, and with only
		// one unit's price it is refused as NO_MONEY.
		for (int have : new int[] { money, price }) {
			talk(trader);
			synchronized (GameServer.class) {
				hero.money = have;
			}
			forMira(shop, 203, 1002);
			Midlet.until(() -> Game.currentScreen() == 22 && !Game.waiting);
			if (have == price) {
				Midlet.until(() -> Game.messageText != null);
				assertEquals("too little money", GameServer.TEXTS[GameServer.NO_MONEY], Game.messageText);
				Midlet.key(Midlet.FIRE);
			} else
				Midlet.until(() -> hero.money == money - 2 * price);
			// Both passes expect mira to hold two more, since the refused pass leaves her bag as
			// the first pass left it.
			assertEquals(had + 2, TradeTest.count(mira.bag, 1002));
		}
		synchronized (GameServer.class) {
			// Sets the money back to what the first purchase left, because the second pass had set
			// it to a single price.
			hero.money = money - 2 * price;
		}
		int stones = TradeTest.count(hero.bag, 6020);
		talk(trader);
		// Option 204 hands a count of two 6020 to mira from hero's own bag; hero holding too few
		// is refused as NOT_FOUND and the bag stays as it was.
		forMira(shop, 204, 6020);
		Midlet.until(() -> Game.messageText != null);
		assertEquals("the give, of goods hero has too few of", GameServer.TEXTS[GameServer.NOT_FOUND], Game.messageText);
		Midlet.key(Midlet.FIRE);
		assertEquals(stones, TradeTest.count(hero.bag, 6020));
		synchronized (GameServer.class) {
			// Removes the two bought for mira so that her bag is as it was before the test.
			GameServer.take(mira.bag, 1002, 2);
		}
		WorldPeopleTest.travel(Midlet.UP);
		Midlet.until(() -> Game.currentMap == GameServer.START_MAP && Game.currentScreen() == 22);
	}
}
