/*
 * Tests the world's controls against GameServer: tap-walking, digit keys and the shortcut bar, a
 * saved bar coming back on the next entry, the bar moving above the ticker's banner, and the world
 * map driven by taps. The class enters the world once and records the bar built on entry, because
 * later tests edit EquipScreen.slotGrid. The helpers find an empty spot on screen, return to the
 * world from any window, and tap map nodes or menu rows, reading MapScreen's private fields by
 * reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The world's controls: tap-walk, the digit keys and the shortcut bar, its saved cells, the bar beside the ticker, the world map by taps. */
public class WorldControlsTest {

	/** The bar as the first entry into the world set it up, and the bag's first usable item then. */
	static int[] firstBar;
	static int firstItem;

	/**
	 * Waits until the inventory has items and savedBar is null, so the bar cloned here is the one
	 * set up on entry, before any test edits slotGrid.
	 */
	@BeforeClass
	public static void enter() throws Exception {

		LoginTest.enterWorld();
		Midlet.until(() -> InventoryItem.all.size() > 0 && Game.savedBar == null);
		firstBar = (int[]) EquipScreen.slotGrid[0].clone();
		firstItem = InventoryItem.defaultItemId();
	}

	/** A point of the screen over the map, 48 pixels clear of everyone on it and of the HUD. */
	static int[] openGround() {

		// Scans on an 8-pixel grid over the map area. A point is clear of a thing when it is at
		// least 48 apart on either axis, so a 96-pixel square around each thing is excluded.
		for (int y = 70; y < 220; y += 8)
			for (int x = 20; x < 160; x += 8) {
				int wx = x + Game.cameraX, wy = y + Game.cameraY;
				boolean clear = Math.abs(Game.player.posX - wx) >= 48 || Math.abs(Game.player.posY - wy) >= 48;
				for (int i = 0; i < ItemBase.objects.size(); i++) {
					Settings s = (Settings) ItemBase.objects.elementAt(i);
					clear &= Math.abs(s.posX - wx) >= 48 || Math.abs(s.posY - wy) >= 48;
				}
				for (int i = 0; i < ItemBase.markers.size(); i++) {
					MapUnit u = (MapUnit) ItemBase.markers.elementAt(i);
					clear &= Math.abs(u.posX - wx) >= 48 || Math.abs(u.posY - wy) >= 48;
				}
				if (clear)
					return new int[] { x, y };
			}
		// fail throws an AssertionError, so the return is never reached; Java only needs it to
		// complete the method.
		fail("no open ground on the screen");
		return null;
	}

	/** Back to the world from the window a cell opened, once no reply is awaited. */
	static void back() throws Exception {

		Midlet.until(() -> !Game.waiting);
		// goBack runs while the loop is held, so it does not change the screen while a frame is
		// running.
		LoopPause.hold();
		try {
			Game.goBack();
		} finally {
			LoopPause.release();
		}
		Midlet.until(() -> Game.currentScreen() == 22);
	}

	@Test
	public void aTapWalksOnOpenGroundAndPicksWhoIsThereAndEachDigitFiresItsCellWithoutWalking() throws Exception {

		WorldPeopleTest.world();
		GameServer.Ch hero = BagTest.hero();
		int[] at = openGround();
		// Screen coordinates plus the camera give the world point the walk must end on, both on
		// the client and on the server.
		int x = at[0] + Game.cameraX, y = at[1] + Game.cameraY;
		Midlet.tap(at[0], at[1]);
		Midlet.until(() -> Game.player.posX == x && Game.player.posY == y && !Game.walking);
		Midlet.until(() -> hero.x == x && hero.y == y);
		assertEquals("the walk ends where it was tapped", 22, Game.currentScreen());

		Settings mira = WorldPeopleTest.character(WorldPeopleTest.ch("mira").id);
		WorldPeopleTest.tapAt(mira.posX, mira.posY);
		assertEquals("a tap on a character picks it", 72, Game.currentScreen());
		assertFalse("and does not walk", Game.walking);
		Midlet.key('7');
		Midlet.until(() -> Game.currentScreen() == 22);

		int items = BagTest.held(1001);
		// Cell values keep a type in the top bits and an id in the low bits: 0x80000000 for an
		// item, 0x40000000 for goods and 0x20000000 for a skill.
		assertEquals("cell 5 holds the item", 0x80000000 | 1001, EquipScreen.slotGrid[0][4]);
		Midlet.key('5');
		Midlet.until(() -> BagTest.held(1001) == items - 1);

		assertEquals("cell 2 holds goods", 0x40000000 | 1001, EquipScreen.slotGrid[0][1]);
		ByteArrayOutputStream taken = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Copies System.out into a buffer while still printing, so the wait can find the server's
		// log line for the use; the finally block restores the stream even on failure.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				taken.write(b);
			}
		}, true));
		try {
			Midlet.key('2');
			Midlet.until(() -> taken.toString().contains(" hero 162 useOn"));
		} finally {
			System.setOut(out);
		}

		// the goods used bring quest 2's count to its 3: its status message passes first, and the
		// two used come back so that later bags do not show it again
		Midlet.until(() -> !Game.isDialogOpen());
		synchronized (GameServer.class) {
			// Gives back the two goods used, under the same lock ch takes on GameServer.
			GameServer.give(BagTest.hero().bag, 1001, 2);
		}
		int px = Game.player.posX, py = Game.player.posY;
		assertEquals("cell 6 holds skill 0", 0x20000000, EquipScreen.slotGrid[0][5]);
		Midlet.key('6');
		assertEquals("6 fires its cell: the friends list", 57, Game.currentScreen());
		assertEquals("and does not walk", px, Game.player.posX);
		back();
		// Tries '2', '4', '6' and '8': each fires its cell and opens a window without moving the
		// hero, and back returns to the world before the next.
		for (int digit = '2'; digit <= '8'; digit += 2) {
			Midlet.key(digit);
			assertEquals("no digit walks", px, Game.player.posX);
			assertEquals(py, Game.player.posY);
			back();
		}
		Midlet.key(Midlet.RIGHT);
		assertTrue("the arrows walk", Game.player.posX > px);
		assertEquals(22, Game.currentScreen());
	}

	@Test
	public void theBarIsBuiltFromTheBagAndASavedBarComesBackOnTheNextEntry() throws Exception {

		assertNotEquals(0, firstItem);
		assertEquals("the first entry's item cell names a bag item", 0x80000000 | firstItem, firstBar[4]);
		WorldPeopleTest.world();

		// the shortcut editor, opened as the bag list's row opens it
		LoopPause.hold();
		try {
			// Opens the shortcut editor with the loop held, the way the bag list's row opens it.
			Game.setState(59);
			EquipScreen.enter(true);
		} finally {
			LoopPause.release();
		}
		int item = EquipScreen.visibleItems[0].id;
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.FIRE);
		assertEquals("the first cell takes the first item", 0x80000000 | item, EquipScreen.slotGrid[0][0]);
		int[] bar = (int[]) EquipScreen.slotGrid[0].clone();
		// The right soft key and a confirm save the bar, which the server stores under key "153".
		Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.frames(4);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 22 && BagTest.hero().saved.containsKey("153"));

		// Leaves through world menu entry 107 back to the character list on screen 6.
		Midlet.key(Midlet.LEFT_SOFT);
		while (Game.WORLD_MENU[Game.worldMenuRow] != 107)
			Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> LoginTest.menuState() == 0 && MenuState.slots[0] != null && Game.currentScreen() == 6 && !Game.waiting);
		// as a new client would, the next entry shows what the world data brings
		EquipScreen.slotGrid[0][0] = -1;
		Midlet.key(Midlet.FIRE);
		// Presses and releases FIRE separately, waiting for screen 3 in between.
		CMidlet.s_game.keyPressed(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 3);
		CMidlet.s_game.keyReleased(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 22 && Game.savedBar == null);
		assertArrayEquals("the saved bar is back", bar, EquipScreen.slotGrid[0]);
	}

	@Test
	public void theBarStaysClearOfTheTickersBannerWhileItShows() throws Exception {

		WorldPeopleTest.world();
		assertEquals("no banner: the bar over the soft keys", Game.SHORTCUT_Y, Game.shortcutY);
		new ChatTest.Client("crier", "cora").chat(2, -1,
				"a line long enough for a banner of two lines that scrolls up through its box for a while", null);
		Midlet.until(() -> MessageCenterScreen.bannerTop < 320);
		LoopPause.hold();
		try {
			assertTrue("a banner shows", MessageCenterScreen.bannerTop < 320);
			// The bar's 25-pixel cells must end at or above the banner's top.
			assertTrue("the bar's cells end over it", Game.shortcutY + 25 <= MessageCenterScreen.bannerTop);
		} finally {
			LoopPause.release();
		}
		// and come back down after it (bannerTop alone may be read in the middle of a frame's renderTicker)
		Midlet.until(() -> Game.shortcutY == Game.SHORTCUT_Y);
	}

	static int[][] nodes() throws Exception {

		// nodePositions is private, so it is read by reflection.
		java.lang.reflect.Field f = MapScreen.class.getDeclaredField("nodePositions");
		f.setAccessible(true);
		return (int[][]) f.get(null);
	}

	/** Taps the middle of node i of the world map once the view has come to rest. */
	static void tapNode(int i) throws Exception {

		// Waits until the scroll has reached its target, or the node's screen position would still
		// change.
		Midlet.until(() -> Midlet.intField(MapScreen.class, "scrollX") == Midlet.intField(MapScreen.class, "targetX")
				&& Midlet.intField(MapScreen.class, "scrollY") == Midlet.intField(MapScreen.class, "targetY"));
		int[] r = nodes()[i];
		// A node at 50 with scrollX -30 gives 50 + 10 - 30 + 20 = 50: its left, the view's left
		// edge of 10, the scroll and 20 to its middle.
		int x = r[0] + 10 + Midlet.intField(MapScreen.class, "scrollX") + 20;
		int y = r[1] + 30 + Midlet.intField(MapScreen.class, "scrollY") + 20;
		// The view spans x 10 to 230 and y 30 to 250, so a tap outside would miss the map.
		assertTrue("the node shows in the view", x >= 10 && x < 230 && y >= 30 && y < 250);
		Midlet.tap(x, y);
	}

	static void tapRow(int i) throws Exception {

		int[] r = Game.optionRects[i];
		// Taps the centre of the row's rectangle {x, y, width, height}.
		Midlet.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
	}

	@Test
	public void theWorldMapSelectsConfirmsCancelsAndTravelsByTapsAlone() throws Exception {

		WorldPeopleTest.world();
		Midlet.key(Midlet.LEFT_SOFT);
		while (Game.WORLD_MENU[Game.worldMenuRow] != 103)
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		assertEquals(Game.WORLD_MAP, Game.currentScreen());
		int here = Midlet.intField(MapScreen.class, "selectedIndex");
		// Entry 3 of a node names the node below, and entry 7 names the map it leads to.
		int next = MapScreen.nodeTable[0][here][3];
		assertEquals("the node below leads to map 107", 107, MapScreen.nodeTable[0][next][7]);

		tapNode(next);
		assertEquals("a tap selects the node", next, Midlet.intField(MapScreen.class, "selectedIndex"));
		assertEquals(1, MapScreen.state);
		tapNode(next);
		// One frame lets the loop act on the tap before the state is read.
		Midlet.frames(1);
		assertEquals("a second tap on it opens its menu", 2, MapScreen.state);
		assertEquals(0, Midlet.intField(MapScreen.class, "menuIndex"));
		tapRow(1);
		assertEquals("a tap selects cancel", 1, Midlet.intField(MapScreen.class, "menuIndex"));
		tapRow(1);
		Midlet.frames(1);
		assertEquals("a second tap cancels", 1, MapScreen.state);
		tapNode(next);
		Midlet.frames(1);
		assertEquals(2, MapScreen.state);
		assertEquals("the menu opens again on travel", 0, Midlet.intField(MapScreen.class, "menuIndex"));
		tapRow(0);
		Midlet.until(() -> Game.currentMap == 107 && Game.currentScreen() == 22 && WorldPeopleTest.unit("trader") != null);
		assertEquals(107, BagTest.hero().map);

		WorldPeopleTest.travel(Midlet.UP);
		Midlet.until(() -> Game.currentMap == GameServer.START_MAP && Game.currentScreen() == 22);
	}
}
