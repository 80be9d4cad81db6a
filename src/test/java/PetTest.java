/*
 * Drives the pet stable (screen 30) and the pet windows on screen 47 through keys and taps, then
 * checks ShopScreen, Settings and the grids against GameServer's records for hero. stable()
 * returns to the world and opens the stable from the world menu. action() opens the selected pet's
 * action list and walks its rows, in the fixed order 94, 103, 95, 104, 96, 98, 100, 101, to the
 * given id. The rename test changes the first pet's name on the server and uses up item 30029, so
 * that state carries over to later tests in the same JVM.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The pet stable (ShopScreen), the pet's stats and equipment windows (Game.screen 7, 8) and renaming with 30029. */
public class PetTest {

	/** The stable from the world's menu (row 105), on its slot list. */
	static void stable() throws Exception {

		// Backs out of at most four screens when a player exists, then WorldPeopleTest.world
		// settles the world screen.
		for (int i = 0; i < 4 && Game.player != null && Game.currentScreen() != 22; i++)
			Midlet.key(Midlet.RIGHT_SOFT);
		WorldPeopleTest.world();
		Midlet.key(Midlet.LEFT_SOFT);
		// Moves UP until the selected row's action is 105, the stable.
		while (Game.WORLD_MENU[Game.worldMenuRow] != 105)
			Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		// Waits for screen 30 with at least one slot loaded.
		Midlet.until(() -> Game.currentScreen() == 30 && ShopScreen.items.size() > 0);
	}

	/** Runs the action of the stable's action list (mode 4) for the selected pet. */
	static void action(int id) throws Exception {

		Midlet.key(Midlet.FIRE);
		int row = 0;
		// cursor is private and read by reflection. Starting at row 0 makes the DOWN presses below
		// count rows from the top.
		while (Midlet.intField(ShopScreen.class, "cursor") != row)
			Midlet.key(Midlet.UP);
		// Counts rows until the table entry equals id: id 95 stops at row 2 after two DOWN
		// presses. id must be one of these eight values.
		for (int[] rows = { 94, 103, 95, 104, 96, 98, 100, 101 }; rows[row] != id; row++)
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
	}

	@Test
	public void thePetsStatsAndItsEquipmentWindowShowWhatTheStandInKeepsAndPutOnAndTakeOffGoods() throws Exception {

		stable();
		GameServer.Ch hero = WorldPeopleTest.ch("hero");
		GameServer.Pet pet = hero.pets.get(0);

		Midlet.key(Midlet.FIRE);
		// Opens the action list and moves to its eighth row (index 7).
		Midlet.keys(Midlet.DOWN, 7);
		Midlet.frames(2);
		// LoopPause is held while one pixel is read and released in finally, even if the assert
		// fails. The pixel at the row's left edge, half its height down, must be UiRenderer.LIGHT.
		LoopPause.hold();
		try {
			int[] last = Game.optionRects[7];
			assertEquals("the last action row, selected, shows", UiRenderer.LIGHT, WorldPeopleTest.pixel(last[0], last[1] + last[3] / 2));
		} finally {
			LoopPause.release();
		}
		Midlet.key(Midlet.RIGHT_SOFT);

		action(94);
		Midlet.until(() -> Game.currentScreen() == 47 && Game.screen == 7);
		assertEquals("the stats window's rows", 33, ShopScreen.labels.length);
		assertEquals(pet.name, ShopScreen.shownPetName);
		assertEquals(pet.level, ShopScreen.petStats[1]);
		assertEquals(pet.tier, ShopScreen.petStats[2]);
		assertEquals(pet.rank, ShopScreen.petStats[3]);
		// Index 0 repeats the rank held at index 3.
		assertEquals("row 0 names the rank", ShopScreen.petStats[3], ShopScreen.petStats[0]);
		// Stats 4 to 33 map one to one onto the pet's v array.
		for (int k = 4; k < 34; k++)
			assertEquals("stat " + k, pet.v[k], ShopScreen.petStats[k]);
		assertEquals("the open slots follow the panel", hero.petSlots, Settings.unlockedSlots);
		assertEquals(hero.pets.size(), ShopScreen.items.size());
		assertEquals(hero.pets.get(1).name, ((ShopScreen) ShopScreen.items.elementAt(1)).itemName);
		assertEquals(hero.pets.get(1).rank, ((ShopScreen) ShopScreen.items.elementAt(1)).itemRank);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals("back to the stable", 30, Game.currentScreen());

		Midlet.key(Midlet.RIGHT_SOFT);
		action(103);
		Midlet.until(() -> Game.currentScreen() == 47 && Game.screen == 8);
		assertTrue(pet.gear.isEmpty());
		// GameServer.kind(3001)[2] is the pet slot used for item 3001; the slot starts empty.
		assertNull(Game.petGrid.getItem(GameServer.kind(3001)[2], false));
		// RIGHT moves the focus until it reaches item 3001, so the bag must hold it.
		while (GoodsGrid.focusItem == null || GoodsGrid.focusItem.id != 3001)
			Midlet.key(Midlet.RIGHT);
		assertSame("the bag's pet goods", Game.filterGrid, Game.activeGrid);
		Midlet.key(Midlet.FIRE);
		// The first option of the bag item's menu is 62, which the next FIRE runs; item 3001 must
		// then appear in the pet slot and leave the bag on both sides.
		assertEquals(62, GoodsGrid.currentMenu[0]);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.petGrid.getItem(GameServer.kind(3001)[2], false) != null);
		assertNotNull("the pet wears it", GameServer.find(pet.gear, 3001));
		assertNull(GameServer.find(hero.bag, 3001));
		assertNull("gone from the bag's pet goods", Game.filterGrid.findById(3001));

		int[] cell = MapData.petSlotPos[GameServer.kind(3001)[2]];
		// Taps 10 pixels inside the slot's cell from MapData.petSlotPos. The first tap focuses the
		// pet grid's item, and the second opens its menu, whose first option is 65.
		Midlet.tap(cell[0] + 10, cell[1] + 10);
		assertSame(Game.petGrid, Game.activeGrid);
		assertEquals(3001, GoodsGrid.focusItem.id);
		Midlet.tap(cell[0] + 10, cell[1] + 10);
		assertEquals(65, GoodsGrid.currentMenu[0]);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.petGrid.getItem(GameServer.kind(3001)[2], false) == null);
		assertEquals("the menu is closed", 0, Game.popup);
		assertTrue(pet.gear.isEmpty());
		assertNotNull(GameServer.find(hero.bag, 3001));
		// Backs out to the stable, then twice more, to end on the world screen for the next test.
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(30, Game.currentScreen());
		Midlet.keys(Midlet.RIGHT_SOFT, 2);
		Midlet.until(() -> Game.currentScreen() == 22);
	}

	@Test
	public void item30029RenamesThePetPickedInTheStableWhichOpensOnItsFirstPet() throws Exception {

		stable();
		GameServer.Ch hero = WorldPeopleTest.ch("hero");
		// Moves to the second pet before leaving, so the later check shows the stable reopening on
		// pet 0 rather than on the last selection.
		Midlet.key(Midlet.DOWN);
		assertEquals(1, Game.getSelectedIndex());
		Midlet.key(Midlet.RIGHT_SOFT);
		Game.openSelfInfo(0, true);
		Midlet.until(() -> Game.currentScreen() == 47 && Game.screen == 0);
		while (GoodsGrid.focusItem == null || GoodsGrid.focusItem.id != 30029)
			Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.FIRE);
		// The first option for item 30029 is 67, which the next FIRE runs to open the stable.
		assertEquals(67, GoodsGrid.currentMenu[0]);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 30);
		assertEquals("the stable opens on its first pet", 0, Game.getSelectedIndex());

		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		Midlet.closeForm(true);
		// Ten frames give any request time to reach the server before checking that an empty form
		// changed nothing.
		Midlet.frames(10);
		assertEquals("an empty name is not sent", "pet", hero.pets.get(0).name);
		assertNotNull(GameServer.find(hero.bag, 30029));

		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString("fido");
		Midlet.closeForm(true);
		Midlet.until(() -> "fido".equals(((ShopScreen) ShopScreen.items.elementAt(0)).itemName));
		assertEquals("fido", hero.pets.get(0).name);
		assertEquals("pet2", hero.pets.get(1).name);
		assertNull("the rename used the item up", GameServer.find(hero.bag, 30029));
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals("back to the bag, its menu closed", 0, Game.popup);
		Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.until(() -> Game.currentScreen() == 22);
	}
}
