/*
 * Starts the MIDlet through the Midlet helper and checks the running loop. It checks the 240 by
 * 320 canvas on the display, the pixels painted into Game.frameImage and the frame counter moving
 * on. It also checks that pauseApp stops frames and startApp resumes the same loop thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void theLoopRunsAndPaintsTheCanvasFullScreen() throws Exception {

		Game game = Midlet.start();
		assertEquals(240, game.getWidth());
		assertEquals(320, game.getHeight());
		assertSame(game, CMidlet.s_display.getCurrent());
		int[] frame = new int[240 * 320];
		Game.frameImage.getRGB(frame, 0, 240, 0, 0, 240, 320);
		int painted = 0;
		for (int i = 0; i < frame.length; i++)
			if ((frame[i] & 0xFFFFFF) != 0)
				painted++;
		// Needs more than 240 * 20 = 4800 non-black pixels, with alpha masked off.
		assertTrue("the loop has painted the title into the frame", painted > 240 * 20);
		int count = Game.frameCount;
		Midlet.frames(5);
		assertTrue(Game.frameCount >= count + 5);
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
