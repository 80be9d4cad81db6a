import static org.junit.Assert.*;

import org.junit.Test;

/** Entering the game runs the loading screen and ends in the world. */
public class EnterGameTest {

	@Test
	public void enteringAFilledSlotLoadsTheWorldWithThePlayerAndItsHud() throws Exception {

		LoginTest.enterWorld();
		assertTrue(LoadingScreen.loaded);
		assertEquals("hero", Game.player.name);
		assertNotNull("the player is drawn with its look", Game.player.sprite);
		assertNotNull("the world draws the minimap", Game.minimap);
		assertNotNull("the bag came before the shortcut bar needs it", Game.bagGrid);

		int x = Game.player.posX;
		Midlet.key(Midlet.RIGHT);
		assertTrue("the player walks", Game.player.posX > x);

		Midlet.key(Midlet.LEFT_SOFT);
		while (Game.WORLD_MENU[Game.worldMenuRow] != 107)
			Midlet.key(Midlet.DOWN);
		// Kept so the return to the character list can be shown to open a new connection.
		LoadCallback left = Game.connection;
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> LoginTest.menuState() == 0 && MenuState.slots[0] != null && Game.currentScreen() == 6 && !Game.waiting);
		assertNotSame("back to the character list reconnects with a new client", left, Game.connection);
		assertEquals("hero", MenuState.slots[0].name);
		// again by taps alone: the selected slot opens its menu, a tap on its selected row (enter) confirms
		Midlet.tap(120, 75);
		assertEquals(1, LoginTest.menuState());
		int[] enter = Game.optionRects[0];
		// Taps the centre of the enter row's rectangle: x + w/2, y + h/2.
		Midlet.tap(enter[0] + enter[2] / 2, enter[1] + enter[3] / 2);
		Midlet.until(() -> Game.currentScreen() == 22);
		assertEquals("the character enters the world again", "hero", Game.player.name);
	}
}
