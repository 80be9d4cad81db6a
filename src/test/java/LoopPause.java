/**
 * Holds the game loop between frames the way pauseApp does, so that a test may call game code
 * from its own thread without racing the loop; release resumes it the way startApp does.
 */
final class LoopPause {

	static void hold() throws Exception {

		Midlet.start();
		GameBase.pause();
		// Returns once frameCount stays the same across a 200 ms sleep.
		for (int n = -1; n != Game.frameCount; Thread.sleep(200))
			n = Game.frameCount;
	}

	static void release() {

		CMidlet.s_game.start();
	}
}
