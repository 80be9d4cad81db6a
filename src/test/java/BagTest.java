/*
 * Tests the bag window and the profile panel, run against GameServer with the hero character.
 * world and worldMenu bring the client to the world and fire a world-menu row. bagMenu builds on
 * them to open one goods' option menu by tapping its bag-grid cell. held and hero read
 * GameServer's side, held under its class lock. Each test compares what the client shows or stores
 * with the fields GameServer holds, after keys and taps sent through Midlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The bag window (screen 47, window 0): using goods, wearing what the player may not
 * wear, taking worn equipment off; the profile panel (window 1). The bag reply (26) and the world
 * reply (25) are read in the stand-in's field order.
 */
public class BagTest {

	/** In the world with no window open; the first call enters it. */
	static void world() throws Exception {

		// Game.player is null until the first login, so only the first call enters the world;
		// later calls close whatever is open and let three frames pass.
		if (Game.player == null) {
			LoginTest.enterWorld();
		} else {
			Game.goBack();
			Midlet.frames(3);
		}
	}

	/** Opens the world's menu and fires its row of the given action (past the keys a shortcut drops). */
	static void worldMenu(int action) throws Exception {

		Midlet.key(Midlet.LEFT_SOFT);
		// Walks down from the row the menu opened on until the row's action matches. Once it has
		// stepped through as many rows as the menu has, the assert fails the test, rather than
		// letting the loop spin when the action is absent.
		for (int i = 0; Game.WORLD_MENU[Game.worldMenuRow] != action; i++) {
			assertTrue("the world's menu has a row for action " + action, i < Game.WORLD_MENU.length);
			Midlet.key(Midlet.DOWN);
		}
		Midlet.key(Midlet.FIRE);
		Midlet.frames(3);
	}

	static GameServer.Ch hero() {

		return GameServer.ch("hero");
	}

	/** How many of kind id the stand-in's hero has in the bag. */
	static int held(int id) {

		// GameServer's items change on its own thread, so the lookup runs under the class lock; a
		// missing item counts as 0.
		synchronized (GameServer.class) {
			GameServer.Item i = GameServer.find(hero().bag, id);
			return i == null ? 0 : i.count;
		}
	}

	/** The bag window with the option menu of the goods id in the bag grid open. */
	static void bagMenu(int id) throws Exception {

		world();
		worldMenu(6);
		Midlet.until(() -> Game.currentScreen() == 47 && Game.screen == 0);
		// Cells are 20 pixels apart in rows of eight from (34, 188); slot 11 is column 3, row 1,
		// tapped at (34 + 60 + 9, 188 + 20 + 9) = (103, 217).
		int s = Game.bagGrid.findById(id).slot;
		Midlet.tap(34 + s % 8 * 20 + 9, 188 + s / 8 * 20 + 9);
		// A tap that only moves the focus leaves popup at 0, so FIRE opens the menu.
		if (Game.popup == 0)
			Midlet.key(Midlet.FIRE);
		assertEquals("the option menu is open", 1, Game.popup);
		assertEquals(id, GoodsGrid.focusItem.id);
	}

	@Test
	public void usingTwoGoodsTakesOneOfEachAndDoesWhatEachDoes() throws Exception {

		// Counts and gold are taken before the use, so the checks below work from any starting
		// bag.
		int purses = held(1010), gold = Settings.gold;
		bagMenu(1010);
		Midlet.key(Canvas.KEY_NUM1); // use (67)
		Midlet.until(() -> Game.bagGrid.findById(1010).count == purses - 1);
		assertEquals(purses - 1, held(1010));
		assertEquals("a purse gives its money", gold + 100, Settings.gold);
		// The client's gold and GameServer's money must agree after the purse.
		assertEquals(Settings.gold, hero().money);

		// Gift goods 1002 are counted before the box is used, since the box gives one of them.
		int boxes = held(1020), gifts = Game.bagGrid.findById(1002).count;
		bagMenu(1020);
		Midlet.key(Canvas.KEY_NUM1);
		Midlet.until(() -> Game.bagGrid.findById(1020).count == boxes - 1);
		assertEquals("a box gives one of its goods", gifts + 1, Game.bagGrid.findById(1002).count);
		assertEquals(gifts + 1, held(1002));
		assertEquals(0, Game.popup);
	}

	@Test
	public void wearingAPieceAboveTheLevelOrOfAnotherClassShowsItsNoticeAndSendsNothing() throws Exception {

		world();
		ContactEntry high = Game.bagGrid.findById(2010), other = Game.bagGrid.findById(2020);
		// KINDS holds GameServer's fields for a kind; indices 0, 1, 2 and 5 are checked against
		// icon, price, equipSlot and levelReq, and index 6 of 2020 against its jobReq.
		int[] k = GameServer.KINDS.get(2010);
		assertEquals("the bag reply's fields in the stand-in's order", k[0], high.icon);
		assertEquals(k[1], high.price);
		assertEquals(k[2], high.equipSlot);
		assertEquals(k[5], high.levelReq);
		assertEquals(ContactEntry.ANY_JOB, high.jobReq);
		assertEquals(GameServer.KINDS.get(2020)[6], other.jobReq);
		// The test's preconditions: 2010 is above hero's level and 2020 is for another job.
		assertTrue(high.levelReq > Game.player.level);
		assertTrue(other.jobReq != Game.player.job);

		bagMenu(2010);
		Midlet.key(Canvas.KEY_NUM1); // equip (62)
		assertEquals("the level notice shows", 4, Game.popup);
		// assertSame: the prompt must be the same String object getText returns for 969.
		assertSame(Game.getText(969), GoodsGrid.promptMessage);
		Midlet.key(Midlet.FIRE);
		assertEquals(0, Game.popup);

		bagMenu(2020);
		Midlet.key(Canvas.KEY_NUM1);
		assertEquals("the class notice shows", 4, Game.popup);
		assertSame(Game.getText(968), GoodsGrid.promptMessage);
		Midlet.key(Midlet.FIRE);
		// Five frames give any stray request time to reach GameServer before its bag is checked.
		Midlet.frames(5);
		synchronized (GameServer.class) {
			// Adding the two worn values expects 0 from each.
			assertEquals("neither is worn", 0, GameServer.find(hero().bag, 2010).worn + GameServer.find(hero().bag, 2020).worn);
		}
	}

	@Test
	public void takingWornEquipmentOffClosesTheMenuWhenTheReplyComes() throws Exception {

		world();
		worldMenu(6);
		Midlet.until(() -> Game.currentScreen() == 47);
		int cell = 0;
		// Finds the equip-grid cell holding 2001, skipping empty cells.
		while (Game.equipGrid.itemAt(cell) == null || Game.equipGrid.itemAt(cell).id != 2001)
			cell++;
		// Seven pixels in from the slot's position in MapData.equipSlotPos.
		int x = MapData.equipSlotPos[cell][0] + 7, y = MapData.equipSlotPos[cell][1] + 7;
		Midlet.tap(x, y);
		// The second tap on the same slot opens its menu, checked just below.
		Midlet.tap(x, y);
		assertEquals("the worn piece's menu is open", 1, Game.popup);
		Midlet.key(Canvas.KEY_NUM1); // take off (65)
		Midlet.until(() -> Game.popup == 0);
		// A copy of cell, because the lambda needs an effectively final variable and the loop
		// changed cell.
		int c = cell;
		Midlet.until(() -> Game.equipGrid.itemAt(c) == null);
		assertNotNull("it is back in the bag", Game.bagGrid.findById(2001));
		synchronized (GameServer.class) {
			assertEquals(0, GameServer.find(hero().bag, 2001).worn);
		}
	}

	static String[] rows() throws Exception {

		// rowValueStrings is private, so reflection reads the static array of the panel's value
		// texts.
		java.lang.reflect.Field f = GoodsGrid.class.getDeclaredField("rowValueStrings");
		f.setAccessible(true);
		return (String[]) f.get(null);
	}

	@Test
	public void theProfilePanelShowsTheServersValuesForHero() throws Exception {

		world();
		worldMenu(3);
		Midlet.until(() -> Game.currentScreen() == 47 && Game.screen == 1);
		GameServer.Ch h = hero();
		// The first tab's rows in the order the client fills them; the title row uses text 1535 +
		// titleId - 1, so titleId 1 gives text 1535.
		String[] tab0 = { Strings.classNames[h.cls], Game.getText(0, 152 + h.job), h.name, "" + h.level, "" + h.rank,
				"guild" + h.guild, "" + h.honor, "" + h.fame, "" + h.kills, "" + h.deaths, "" + h.pk, "" + h.merit,
				"" + h.charm, "" + h.energy, "" + h.vip, Game.getText(1535 + h.titleId - 1) };
		assertArrayEquals("the world reply's fields in the stand-in's order", tab0, rows());

		Midlet.key(Midlet.RIGHT);
		String[] tab1 = rows();
		// Rows 0 and 1 pair hp and mp with stats 14 and 15.
		assertEquals(h.hp + "/" + h.stats[14], tab1[0]);
		assertEquals(h.mp + "/" + h.stats[15], tab1[1]);
		// Experience is shown against level * 100, so level 5 reads as exp/500.
		assertEquals(h.exp + "/" + h.level * 100, tab1[2]);
		assertEquals("" + h.stats[30], tab1[3]);
		// Stats 0 to 13 fill rows 9 to 22.
		for (int i = 0; i <= 13; i++)
			assertEquals("" + h.stats[i], tab1[9 + i]);
		assertEquals("hundredths below ten keep their zero", "12.05%", tab1[30]);

		Midlet.key(Midlet.RIGHT);
		// The third tab lists stats 35, 34, 33 and 36 in that order.
		assertArrayEquals(new String[] { "" + h.stats[35], "" + h.stats[34], "" + h.stats[33], "" + h.stats[36] }, rows());
	}
}
