import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, on the system class
 * loader so that the tests read the game's own statics, and drives it through the input events.
 */
final class Midlet {

	static synchronized Game start() throws Exception {

		if (CMidlet.s_game == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
					"--propertiesjad", "CMidlet.jad", "CMidlet" });
			frames(3);
		}
		return CMidlet.s_game;
	}

	/** Waits until the loop has run n more frames. */
	static void frames(int n) throws InterruptedException {

		int end = Game.frameCount + n;
		long deadline = System.currentTimeMillis() + 10000;
		while (Game.frameCount < end) {
			assertTrue("the loop stopped", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
	}

	static void key(int keyCode) throws InterruptedException {

		CMidlet.s_game.keyPressed(keyCode);
		frames(2);
		CMidlet.s_game.keyReleased(keyCode);
	}

	static void tap(int x, int y) throws InterruptedException {

		CMidlet.s_game.pointerPressed(x, y);
		frames(2);
		CMidlet.s_game.pointerReleased(x, y);
		frames(2);
	}
}
