import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void theLoopRunsAndPaintsTheCanvasFullScreen() throws Exception {

		Game game = Midlet.start();
		assertEquals(240, game.getWidth());
		assertEquals(320, game.getHeight());
		int frame = Game.frameCount;
		Midlet.frames(5);
		assertTrue(Game.frameCount >= frame + 5);
		assertSame(game, CMidlet.s_display.getCurrent());
	}

	@Test
	public void aKeyPressReachesTheInputStateForOneFrame() throws Exception {

		Game game = Midlet.start();
		game.keyPressed(Canvas.KEY_NUM5);
		Midlet.frames(1);
		assertTrue(Game.isKeyHeld(32));
		game.keyReleased(Canvas.KEY_NUM5);
		Midlet.frames(2);
		assertFalse(Game.isKeyHeld(32));
		assertFalse(Game.isKeyPressed(32));
	}
}
