/*
 * Opens the exit row of the main menu twice: its confirmation first returns to the menu, and once
 * confirmed it stops the game loop and destroys the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

	@Test
	public void theExitRowAsksFirstCancelReturnsToTheMenuAndConfirmQuits() throws Exception {

		Midlet.start();
		LoginTest.row(74);
		assertEquals("the exit row opens its confirm", 4, MainMenu.mode);
		Midlet.key(Midlet.FIRE);
		assertEquals("the confirm starts on cancel, which returns to the menu", 0, MainMenu.mode);
		assertTrue(GameBase.running);

		LoginTest.row(74);
		Midlet.key(Midlet.UP);
		// Calls keyPressed directly, then polls GameBase.running every 10 ms for up to 5 seconds.
		CMidlet.s_game.keyPressed(Midlet.FIRE);
		long deadline = System.currentTimeMillis() + 5000;
		while (GameBase.running && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertFalse("the loop has stopped", GameBase.running);
		assertNull("the MIDlet is destroyed", CMidlet.s_game);
	}
}
