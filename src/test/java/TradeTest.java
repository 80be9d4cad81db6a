/*
 * Drives trades between the hero and characters played by GameServer, through the world's pick
 * popup and GoodsGrid's trade window. trade opens the window with a chosen character. offer puts
 * one item of a bag stack on the offer through the option menu and the quantity popup. count reads
 * a quantity straight from the server's bag. One test completes a swap of goods and money and
 * checks both bags and purses, while the other covers a partner with nothing to give and the hero
 * leaving.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Trading with an online character of the stand-in (GoodsGrid's window 5). */
public class TradeTest {

	/** Picks the character in the world and chooses trade (option 5 of the pick popup); the trade window opens on its answer. */
	static void trade(GameServer.Ch with) throws Exception {

		WorldPeopleTest.world();
		Settings s = WorldPeopleTest.character(with.id);
		WorldPeopleTest.tapAt(s.posX, s.posY);
		assertEquals(100, TradeMenu.optionIds[4]);
		// Key '5' takes the fifth option, whose id is 100. The wait covers the server's answer
		// before screen 47 opens with window 5.
		Midlet.key('5');
		Midlet.until(() -> Game.currentScreen() == 47 && Game.screen == 5);
		assertEquals(with.name, Game.peerName);
		assertEquals(with.id, Game.player.tradeTarget);
		Midlet.key(Midlet.FIRE); // the "asked" notice
	}

	/** Puts one of the bag's item id on the offer, by the bag's option menu (314) and the quantity popup. */
	static void offer(int id) throws Exception {

		// The id must be in the bag for this loop to stop.
		while (GoodsGrid.focusItem.id != id)
			Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.FIRE);
		assertEquals(314, GoodsGrid.currentMenu[0]);
		// The second FIRE takes the menu's first entry, and for a stack popup 3 asks how many. The
		// third FIRE accepts one, which locks one item of the stack.
		Midlet.key(Midlet.FIRE);
		assertEquals("a stack asks how many", 3, Game.popup);
		Midlet.key(Midlet.FIRE);
		assertEquals(1, GoodsGrid.focusItem.lockedCount);
	}

	static int count(java.util.List<GameServer.Item> bag, int id) {

		GameServer.Item i = GameServer.find(bag, id);
		// A missing item counts as 0, so a stack traded away entirely reads 0.
		return i == null ? 0 : i.count;
	}

	@Test
	public void twoGoodsAndMoneyForWhatMiraPutsOnHerSideChangeBothBagsAndPurses() throws Exception {

		WorldPeopleTest.world();
		GameServer.Ch hero = WorldPeopleTest.ch("hero"), mira = WorldPeopleTest.ch("mira");
		assertTrue("hero may trade", hero.level >= 16);
		trade(mira);
		int heroMoney = hero.money, miraMoney = mira.money, her = mira.bag.get(0).id, herCount = count(mira.bag, her);
		int a = count(hero.bag, 1001), b = count(hero.bag, 1002);
		offer(1001);
		offer(1002);
		// UP leaves the bag's top row for the money field, and FIRE opens a form whose first field
		// takes the amount.
		Midlet.key(Midlet.UP); // from the bag's top row to the money
		Midlet.key(Midlet.FIRE);
		((TextField) ActionDispatch.form.get(0)).setString("40");
		Midlet.closeForm(true);
		assertEquals(40, GoodsGrid.offerMoney);

		// '*' sends the offer, and subState 2 marks that the partner's side has arrived.
		Midlet.key('*');
		Midlet.until(() -> GoodsGrid.subState == 2);
		assertEquals("the offer went with its goods", 2, hero.offer.size());
		assertEquals(40, hero.tradeMoney);
		assertEquals("mira put a tenth of her money", miraMoney / 10, GoodsGrid.peerMoney);
		ContactEntry got = Game.peerGrid.getItem(0, false);
		assertEquals("and one of her goods", her, got.id);
		assertEquals(1, got.count);

		Midlet.key('*');
		assertEquals("confirming asks first", 4, Game.popup);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 22);
		assertEquals(a - 1, count(hero.bag, 1001));
		assertEquals(b - 1, count(hero.bag, 1002));
		assertEquals(1, count(mira.bag, 1001));
		assertEquals(1, count(mira.bag, 1002));
		assertEquals(herCount - 1, count(mira.bag, her));
		assertEquals(1, count(hero.bag, her));
		// The hero pays 40 and gets a tenth of mira's money; with mira at 500, the hero ends 10 up
		// and mira 10 down.
		assertEquals(heroMoney - 40 + miraMoney / 10, hero.money);
		assertEquals(miraMoney + 40 - miraMoney / 10, mira.money);
		// The client's gold and bag catch up with the server only after its messages arrive, so
		// this waits instead of asserting at once.
		Midlet.until(() -> Settings.gold == hero.money && Game.bagGrid.findById(her) != null);
		assertNull("no message", Game.messageText);
	}

	@Test
	public void aPartnerWithNothingToPutCancelsWithItsMessageAndCancellingTellsThePartner() throws Exception {

		WorldPeopleTest.world();
		GameServer.Ch hero = WorldPeopleTest.ch("hero"), tor = WorldPeopleTest.ch("tor"), mira = WorldPeopleTest.ch("mira");
		assertTrue(tor.bag.isEmpty());
		trade(tor);
		int goods = count(hero.bag, 1001);
		offer(1001);
		Midlet.key('*');
		Midlet.until(() -> Game.currentScreen() == 22);
		// Tor's bag is empty, so the trade ends with the server's cancel text and the offered
		// goods stay with the hero.
		assertEquals("tor's cancel shows its message", GameServer.TEXTS[GameServer.CANCELLED], Game.messageText);
		assertEquals(0, tor.tradeWith);
		assertEquals(goods, count(hero.bag, 1001));
		Midlet.key(Midlet.FIRE);

		trade(mira);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals("leaving asks first", 4, Game.popup);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 22);
		assertEquals(0, mira.tradeWith);
		assertEquals(0, hero.tradeWith);
	}
}
