import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, on the system class
 * loader so that the tests read the game's own statics, and drives it through the input events.
 * With a server, the stand-in game server of stubs/ runs in the same JVM on a free loopback port
 * and the JAD's login servers point at it.
 */
final class Midlet {

	/**
	 * GameServer's port; it stays 0 unless start(true) started the game.
	 */
	static int port;

	static Game start() throws Exception {

		return start(false);
	}

	/**
	 * Starts only once per JVM. A start(true) after start(false) returns the running game without
	 * a server.
	 */
	static synchronized Game start(boolean withServer) throws Exception {

		if (CMidlet.s_game == null) {
			String jad = "CMidlet.jad";
			if (withServer) {
				// Port 0 lets the OS pick a free port. The probe is closed so that GameServer can
				// bind to it.
				ServerSocket probe = new ServerSocket(0);
				port = probe.getLocalPort();
				probe.close();
				Thread server = new Thread() {
					public void run() {
						try {
							GameServer.main(new String[] { String.valueOf(port) });
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// A daemon thread, so the server does not keep the JVM alive after the tests.
				server.setDaemon(true);
				server.start();
				File file = File.createTempFile("test", ".jad");
				file.deleteOnExit();
				FileWriter out = new FileWriter(file);
				// Both login entries point at the loopback port.
				out.write("MIDlet-1: CMidlet, , CMidlet\nMIDlet-Version: 1.0.0\n"
						+ "Login-Server: socket://127.0.0.1:" + port + "\nLogin-Server-WAP: socket://localhost:" + port + "\n");
				out.close();
				jad = file.getPath();
			}
			// The system class loader makes the game's statics the same ones the tests read. The
			// screen is 240 by 320.
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
					"--propertiesjad", jad, "CMidlet" });
			long deadline = System.currentTimeMillis() + 10000;
			while (CMidlet.s_game == null || CMidlet.s_display.getCurrent() != CMidlet.s_game) {
				assertTrue("the canvas did not show", System.currentTimeMillis() < deadline);
				Thread.sleep(5);
			}
			// A few frames run before any test input.
			frames(3);
		}
		return CMidlet.s_game;
	}

	/** Waits until the loop has run n more frames, or a form has covered the canvas. */
	static void frames(int n) throws InterruptedException {

		// Returns early when a form is current; callers then wait on the form themselves.
		int end = Game.frameCount + n;
		long deadline = System.currentTimeMillis() + 10000;
		while (Game.frameCount < end && CMidlet.s_display.getCurrent() == CMidlet.s_game) {
			assertTrue("the loop stopped", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
	}

	/** Waits up to 10 s for the condition. */
	static void until(Condition c) throws Exception {

		long deadline = System.currentTimeMillis() + 10000;
		while (!c.met()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/** Presses OK or Cancel of the open form and waits until the canvas shows again. */
	static void closeForm(boolean ok) throws Exception {

		// Calls the form's listener directly, as the OK or Cancel command would.
		ActionDispatch.listener.commandAction(ok ? ActionDispatch.ok : ActionDispatch.cancel, ActionDispatch.form);
		until(() -> CMidlet.s_display.getCurrent() == CMidlet.s_game);
		frames(1);
	}

	/** A private static int of the game, such as MenuState's state. */
	static int intField(Class c, String name) throws Exception {

		// getDeclaredField finds only fields declared on c itself, not inherited ones.
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	interface Condition {
		boolean met() throws Exception;
	}

	static void key(int keyCode) throws InterruptedException {

		// The key is held down for two frames so the loop sees it before the release.
		CMidlet.s_game.keyPressed(keyCode);
		frames(2);
		CMidlet.s_game.keyReleased(keyCode);
		frames(1);
	}

	static void keys(int keyCode, int times) throws InterruptedException {

		for (int i = 0; i < times; i++)
			key(keyCode);
	}

	static void tap(int x, int y) throws InterruptedException {

		// The pointer stays down for two frames, as keys do.
		CMidlet.s_game.pointerPressed(x, y);
		frames(2);
		CMidlet.s_game.pointerReleased(x, y);
		frames(2);
	}

	// MicroEmulator's key codes.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
