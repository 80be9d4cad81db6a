/*
 * Drives the game's market through simulated keys, taps and form submissions, then checks the
 * client's MarketData, bag and gold against GameServer's listings and character records. The
 * helpers build on one another: openMarket backs out to the world screen (22), opens the world
 * menu row whose action is 7 and searches with an empty word. search submits the form of popup
 * option 341 and waits until shown agrees with GameServer.market. selectOthers then puts the
 * selection on a listing sold by someone other than hero. Every test starts with openMarket, and
 * all of them share one logged-in session and the server's market, which buys and cancels change.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The market (the world menu's action 7, TradeMenu modes 11-14) against the stand-in,
 * and selling bag goods from item window 9.
 */
public class MarketTest {

	/**
	 * Set after the first openMarket, and static, so later tests in the same JVM reuse the
	 * logged-in session instead of calling LoginTest.enterWorld again.
	 */
	static boolean entered;

	/** From wherever the last test left it: back to the world, then the market from the world's menu, searching for all. */
	static void openMarket() throws Exception {

		if (!entered)
			LoginTest.enterWorld();
		entered = true;
		// The right soft key backs out of whatever screen or message is open. At most ten presses
		// are made, stopping as soon as screen 22 shows with no message.
		for (int i = 0; i < 10 && (Game.currentScreen() != 22 || Game.messageText != null); i++)
			Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.key(Midlet.LEFT_SOFT);
		// The loop has no bound of its own, so it relies on WORLD_MENU holding a row with action 7
		// that DOWN can reach.
		while (Game.WORLD_MENU[Game.worldMenuRow] != 7)
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		// the world menu's row drops the keys for a few frames
		Midlet.until(() -> Game.currentScreen() == 54 && !Game.waiting && Game.keyDelay == 0);
		// An empty word and category 0 match every listing, so the market then shows all of
		// GameServer.market, which shown expects to fit one page.
		search("", 0);
	}

	/** Searches for word in category (0 any) through the search option of the market's popup and its form. */
	static void search(String word, int category) throws Exception {

		// FIRE opens the market's popup, which pick requires (TradeMenu.state 1).
		Midlet.key(Midlet.FIRE);
		pick(341);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		// Seven text fields, filled in the form's own order: the word, the category, then five
		// zeros.
		String[] fields = { word, String.valueOf(category), "0", "0", "0", "0", "0" };
		for (int i = 0; i < fields.length; i++)
			((TextField) ActionDispatch.form.get(i)).setString(fields[i]);
		Midlet.closeForm(true);
		// Mirrors the search on the server side: an empty word is contained in every name, and
		// category 0 accepts any category.
		Filter found = l -> GameServer.name(l.item.id).contains(word) && (category == 0 || GameServer.category(l.item.id) == category);
		// Waiting on shown as well as on mode 11 makes sure the list for this search has arrived,
		// not the list of an earlier one.
		Midlet.until(() -> TradeMenu.mode == 11 && shown(found));
		// the option's own request for the stored search was answered too
		Midlet.frames(5);
		// Checked again after the extra frames, so a later reply carrying a different list would
		// fail the test.
		assertTrue(shown(found));
	}

	/** Fires option id of the open popup. */
	static void pick(int id) throws Exception {

		assertEquals("a popup is open", 1, TradeMenu.state);
		// selectedRow is private, so it is read by reflection. i counts the DOWN presses, and the
		// assert stops the loop once the presses reach the option count: with 10 options, ten
		// presses without a match fail.
		for (int i = 0; TradeMenu.optionIds[Midlet.intField(TradeMenu.class, "selectedRow")] != id; i++) {
			assertTrue("option " + id + " is offered", i < TradeMenu.optionIds.length);
			Midlet.key(Midlet.DOWN);
		}
		Midlet.key(Midlet.FIRE);
	}

	/**
	 * Predicate over GameServer listings; a one-method interface, so search can pass a lambda.
	 */
	interface Filter {
		boolean keep(GameServer.Listing l);
	}

	/** The market shows exactly the stand-in's listings that pass the filter (they fit one page). */
	static boolean shown(Filter f) {

		// GameServer.market is read under the GameServer.class monitor, so this walk does not
		// interleave with server code that holds the same lock.
		synchronized (GameServer.class) {
			java.util.List<Integer> ids = new java.util.ArrayList<>();
			for (GameServer.Listing l : GameServer.market)
				if (f.keep(l))
					ids.add(l.id);
			// A null listingIds (no list yet) counts as not shown. Otherwise the ids must match in
			// count and order: server ids 5, 8 against client ids 5, 8 gives true, against 8, 5
			// gives false.
			if (MarketData.listingIds == null || MarketData.listingIds.length != ids.size())
				return false;
			for (int i = 0; i < ids.size(); i++)
				if (MarketData.listingIds[i] != ids.get(i))
					return false;
			return true;
		}
	}

	/** Moves the selection by the keys onto the last row with a listing of someone else, and gives that listing. */
	static GameServer.Listing selectOthers() throws Exception {

		GameServer.Ch hero = GameServer.ch("hero");
		GameServer.Listing found = null;
		int row = -1;
		// Every shown row is matched against the server's listings, skipping hero's own. A later
		// match overwrites found and row, so the last qualifying row wins.
		for (int i = 0; i < MarketData.listingIds.length; i++)
			for (GameServer.Listing l : GameServer.market)
				if (l.id == MarketData.listingIds[i] && l.seller != hero.id) {
					found = l;
					row = i;
				}
		// row > 0 is required, so a qualifying listing found only on row 0 fails here too.
		assertTrue("a listing of someone else", row > 0);
		// Going to row 0 first makes the number of DOWN presses equal the target row, which the
		// assert below checks against Game.selectedRow.
		while (Game.selectedRow > 0)
			Midlet.key(Midlet.UP);
		for (int i = 0; i < row; i++)
			Midlet.key(Midlet.DOWN);
		assertEquals("the keys move the selection", row, Game.selectedRow);
		return found;
	}

	/**
	 * Whether the client's current list shows the listing id; the buy test uses it to see the
	 * bought row leave.
	 */
	static boolean listed(int id) {

		for (int i = 0; i < MarketData.listingIds.length; i++)
			if (MarketData.listingIds[i] == id)
				return true;
		return false;
	}

	@Test
	public void aTypedWordAndACategoryNarrowTheListAndAnEmptyPageStillOffersTheSearch() throws Exception {

		openMarket();
		// The count with every listing shown, the baseline the narrowed searches must fall below.
		int all = MarketData.listingIds.length;
		// Relies on GameServer's data: item2003 matches some listings but not all, nothing matches
		// none, and category 3 matches some but not all.
		search("item2003", 0);
		assertTrue("the word narrows the list", MarketData.listingIds.length > 0 && MarketData.listingIds.length < all);
		search("nothing", 0);
		assertEquals(0, MarketData.listingIds.length);
		search("", 3);
		assertTrue("the category narrows the list", MarketData.listingIds.length > 0 && MarketData.listingIds.length < all);
	}

	@Test
	public void aBuyTakesTheMoneyPutsTheGoodsInTheBagAndTheRowGoes() throws Exception {

		openMarket();
		GameServer.Ch hero = GameServer.ch("hero");
		GameServer.Listing l = selectOthers();
		// The amount taken is the buyout when one is set (above 0), else the price: buyout 0 and
		// price 50 takes 50. had is the bag's count of that item before the buy.
		int money = hero.money, price = l.buyout > 0 ? l.buyout : l.price, kind = l.item.id, had = Game.bagGrid.countById(kind);
		Midlet.key(Midlet.FIRE);
		pick(121);
		// Waits until the row has left the list and the market is back in mode 11 with no pending
		// request.
		Midlet.until(() -> !listed(l.id) && TradeMenu.mode == 11 && !Game.waiting);
		assertEquals(money - price, hero.money);
		assertEquals("the client shows the money left", hero.money, Settings.gold);
		// The bag grows by the listing's whole stack count.
		assertEquals(had + l.item.count, Game.bagGrid.countById(kind));
	}

	@Test
	public void aBuyoutWithoutItsPriceShowsItsMessageAndClosesItsConfirmation() throws Exception {

		openMarket();
		// The selected listing must have no buyout (0), the case this test covers.
		assertEquals(0, selectOthers().buyout);
		Midlet.key(Midlet.FIRE);
		pick(124);
		assertEquals("the buyout's confirmation", 2, TradeMenu.state);
		// UP then FIRE confirms in the box. The reply must then show the client's string 480 and
		// leave the confirmation closed.
		Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.messageText != null && !Game.waiting);
		assertEquals(Game.getString(480), Game.messageText);
		assertEquals("the confirmation is closed", 0, TradeMenu.state);
	}

	@Test
	public void aBidAboveOnesMoneyIsRefusedWithItsMessage() throws Exception {

		openMarket();
		GameServer.Ch hero = GameServer.ch("hero");
		GameServer.Listing l = selectOthers();
		// Price, top bidder and hero's money are saved first, so the refused bid can be shown to
		// have changed none of them.
		int price = l.price, bidder = l.bidder, money = hero.money;
		Midlet.key(Midlet.FIRE);
		pick(123);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString(String.valueOf(money + 100));
		Midlet.closeForm(true);
		Midlet.until(() -> Game.messageText != null);
		assertEquals(GameServer.TEXTS[GameServer.NO_MONEY], Game.messageText);
		assertEquals(price, l.price);
		assertEquals(bidder, l.bidder);
		assertEquals(money, hero.money);
	}

	@Test
	public void goodsPutOnSaleFromTheBagShowInOnesOwnListingsAndACancelBringsThemBack() throws Exception {

		openMarket();
		GameServer.Ch hero = GameServer.ch("hero");
		Midlet.key(Midlet.FIRE);
		pick(438);
		// Option 438 leads to item window 9 on screen 47, with the market in mode 13.
		Midlet.until(() -> Game.currentScreen() == 47 && Game.screen == 9 && TradeMenu.mode == 13 && !Game.waiting);
		// The focused bag goods and their count before one unit is put on sale.
		ContactEntry goods = GoodsGrid.focusItem;
		int had = goods.count;
		Midlet.key(Midlet.FIRE);
		assertEquals("the bag's option popup", 1, Game.popup);
		assertEquals("its first row sells", 438, GoodsGrid.currentMenu[0]);
		Midlet.key(Midlet.FIRE);
		// The form's fields in order receive amount 1, price 7 and 0 for the third field.
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString("1");
		((TextField) ActionDispatch.form.get(1)).setString("7");
		((TextField) ActionDispatch.form.get(2)).setString("0");
		Midlet.closeForm(true);
		// Waits until the bag has lost one unit and the market list is no longer empty.
		Midlet.until(() -> Game.bagGrid.countById(goods.id) == had - 1 && MarketData.listingIds.length > 0 && !Game.waiting);
		GameServer.Listing mine = null;
		// Takes the last listing whose seller is hero, which assumes no earlier listing of hero's
		// remains on the market.
		for (GameServer.Listing l : GameServer.market)
			if (l.seller == hero.id)
				mine = l;
		assertEquals(goods.id, mine.item.id);
		assertEquals(7, mine.price);
		// Backs out, at most ten times, to market screen 54, which must be in mode 13 and list
		// only the new listing.
		for (int i = 0; i < 10 && Game.currentScreen() != 54; i++)
			Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals("back to the market, on one's own listings", 13, TradeMenu.mode);
		assertArrayEquals(new int[] { mine.id }, MarketData.listingIds);

		Midlet.key(Midlet.FIRE);
		// Option 129 on hero's own listing takes it off the market.
		pick(129);
		Midlet.until(() -> MarketData.listingIds.length == 0 && !Game.waiting);
		assertFalse(GameServer.market.contains(mine));
		// The cancelled unit returns to the bag, so the count equals had again.
		assertEquals(had, Game.bagGrid.countById(goods.id));
	}

	@Test
	public void theOptionPopupShowsItsLastRowWhichKey0AndATapPick() throws Exception {

		openMarket();
		Midlet.key(Midlet.FIRE);
		int n = TradeMenu.optionIds.length;
		// More than nine options, enough rows for the last row's place on the screen to be worth
		// checking.
		assertTrue("the listing's popup", n > 9);
		// Two frames, so the popup is painted and Game.optionRects holds x, y, width and height
		// for each row.
		Midlet.frames(2);
		int[] last = Game.optionRects[n - 1];
		assertTrue("the last row is on the screen", last[1] >= 0 && last[1] + last[3] <= Game.HEIGHT);
		Midlet.key('0');
		assertEquals("key 0 ran the last row, close", n - 1, Midlet.intField(TradeMenu.class, "selectedRow"));
		assertEquals(0, TradeMenu.state);

		Midlet.key(Midlet.FIRE);
		// Reopens the popup, then taps the centre of the last row twice: the first tap selects it,
		// the second runs it and closes the popup.
		Midlet.tap(last[0] + last[2] / 2, last[1] + last[3] / 2);
		Midlet.tap(last[0] + last[2] / 2, last[1] + last[3] / 2);
		assertEquals(n - 1, Midlet.intField(TradeMenu.class, "selectedRow"));
		assertEquals("a second tap on it closes the popup", 0, TradeMenu.state);
	}
}
