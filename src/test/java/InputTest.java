/*
 * Feeds key and pointer events to Game's handlers from the test thread and checks what the game
 * loop latched. Each key code sets one bit of Game.keysHeld, a press is seen by Game.isAreaTouched
 * only on the frame it arrives, and Button.updateBounds reports a click only for a press and a
 * release both inside its bounds. The setup leaves no screen to take the input, and onFrame reads
 * each frame condition and its check under Game's class lock.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Key codes to Game's masks, pointer hit tests and Button clicks, through the loop's input state. */
public class InputTest {

	Game game;

	@Before
	public void idle() throws Exception {

		game = Midlet.start();
		Game.setState(-1); // no screen takes the input
		Midlet.frames(2);
	}

	/**
	 * Waits for the frame whose latched input passes frame and returns check of that same frame:
	 * both run under Game's input lock, so the loop cannot latch the next frame in between.
	 */
	static boolean onFrame(Midlet.Condition frame, Midlet.Condition check) throws Exception {

		// Ten seconds at most; the assertion below fails the test rather than letting it hang.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			synchronized (Game.class) {
				if (frame.met())
					return check.met();
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(1);
		}
	}

	@Test
	public void keyCodesGiveTheirMasks() throws Exception {

		int[] codes = { Canvas.KEY_STAR, Canvas.KEY_POUND, Midlet.LEFT, Midlet.RIGHT, Midlet.UP, Midlet.DOWN,
				Midlet.FIRE, Midlet.LEFT_SOFT, Midlet.RIGHT_SOFT };
		int[] masks = { 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144 };
		// Negative i covers the digit keys: i = -10 gives KEY_NUM0 and mask 1 << 0, and i = -1
		// gives KEY_NUM9 and mask 1 << 9, so the table above starts at bit 10.
		for (int i = -10; i < codes.length; i++) {
			int code = i < 0 ? Canvas.KEY_NUM0 + 10 + i : codes[i];
			game.keyPressed(code);
			Midlet.frames(2);
			assertEquals("key " + code, i < 0 ? 1 << (10 + i) : masks[i], Game.keysHeld);
			// Each key is released before the next one, so keysHeld holds one bit at a time.
			game.keyReleased(code);
		}
		Midlet.frames(2);
		assertEquals(0, Game.keysHeld);
	}

	@Test
	public void aPressIsSeenOnlyOnTheFrameItCameInAndOnlyInsideTheArea() throws Exception {

		game.pointerPressed(50, 60);
		// With the press at (50, 60), the 10-wide area starting at x 40 ends before x 50 and
		// misses.
		assertTrue(onFrame(() -> Game.pressX >= 0, () -> Game.isAreaTouched(40, 50, 20, 20)
				&& Game.isAreaTouched(50, 60, 1, 1) && !Game.isAreaTouched(40, 50, 10, 10)));
		Midlet.frames(2);
		assertEquals(50, Game.pointerX); // still held
		assertFalse(Game.isAreaTouched(40, 50, 20, 20));
		game.pointerReleased(50, 60);
		Midlet.frames(2);
	}

	@Test
	public void aButtonClicksWhenPressedInsideAndReleasedWithoutLeavingIt() throws Exception {

		Button b = new Button(201, 202);
		Midlet.Condition update = () -> b.updateBounds(100, 100, 40, 20);

		game.pointerPressed(110, 105);
		assertFalse(onFrame(() -> Game.pressX == 110, update));
		game.pointerReleased(110, 105);
		assertTrue("click on release", onFrame(() -> Game.pointerReleased, update));
		Midlet.frames(2);
		assertFalse(onFrame(() -> true, update));

		game.pointerPressed(110, 105);
		assertFalse(onFrame(() -> Game.pressX == 110, update));
		game.pointerDragged(10, 10);
		assertFalse(onFrame(() -> Game.pointerX == 10, update));
		game.pointerReleased(10, 10);
		assertFalse("dragged off first", onFrame(() -> Game.pointerReleased, update));

		game.pointerPressed(90, 105);
		assertFalse(onFrame(() -> Game.pressX == 90, update));
		game.pointerDragged(110, 105);
		game.pointerReleased(110, 105);
		assertFalse("pressed outside", onFrame(() -> Game.pointerReleased, update));
	}
}
