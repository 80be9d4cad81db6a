import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 4, job 5: entering the game runs the loading screen and ends in the world. */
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
	}
}
