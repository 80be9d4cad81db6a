import static org.junit.Assert.*;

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
	public void pauseHoldsTheLoopAndAResumeGoesOnWithTheSameLoop() throws Exception {

		Midlet.start();
		Thread loop = GameBase.loopThread;
		CMidlet.s_midlet.pauseApp();
		Thread.sleep(200);
		int frame = Game.frameCount;
		Thread.sleep(300);
		assertEquals("no frames while paused", frame, Game.frameCount);
		CMidlet.s_midlet.startApp();
		Midlet.frames(3);
		assertSame("a resume starts no second loop", loop, GameBase.loopThread);
		assertTrue(loop.isAlive());
	}
}
