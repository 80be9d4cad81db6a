/*
 * Checks the title menu right after start: screen 5, its option ids, and a cursor moved by keys
 * and by taps on rows 25 pixels apart. It then opens the settings through LoginTest.row and taps
 * setting 4 until it reads 2. Confirming with the left soft key then clears
 * ItemBase.optionEnabled.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {

	@Test
	public void theTitleMenuIsTheFirstScreenAndItsCursorMovesByKeysAndTouch() throws Exception {

		Midlet.start();
		assertEquals(5, Game.currentScreen());
		assertEquals(0, MainMenu.mode);
		assertArrayEquals(new int[] { 41, 42, 15, 16, 17, 3, 6, 73, 71, 72, 74 }, MainMenu.menuIds);
		assertEquals(0, MainMenu.optionCursor);
		Midlet.key(Midlet.DOWN);
		assertEquals("down moves from the account box to the password box", 1, MainMenu.optionCursor);
		// The third row's top is 158 + 2 * 25 = 208, and the tap 10 below it lands inside, setting
		// optionCursor 3 and selectedIndex 2.
		Midlet.tap(128, 158 + 2 * 25 + 10);
		assertEquals("a tap on the third row selects it", 3, MainMenu.optionCursor);
		assertEquals(2, MainMenu.selectedIndex);
		Midlet.key(Midlet.UP);
		assertEquals(1, MainMenu.selectedIndex);
		Midlet.tap(60, 73 + 5);
		assertEquals("a tap on the account box moves the cursor there", 0, MainMenu.optionCursor);

		// the settings' confirm applies setting 4: its first value turns the option on, 2 off
		assertTrue(ItemBase.optionEnabled);
		LoginTest.row(73);
		assertEquals("the settings", 3, MainMenu.mode);
		int y = 45 + 3 * 28 + 14; // setting 4 is the fourth row
		Midlet.tap(120, y);
		// Values cycle 0, 1, 2 modulo 3, so each tap on the row moves one step until the value is
		// 2.
		for (int v = MainMenu.getValue(4); v != 2; v = (v + 1) % 3)
			Midlet.tap(120, y);
		Midlet.key(Midlet.LEFT_SOFT);
		assertEquals(2, MainMenu.getValue(4));
		assertFalse("value 2 turns the option off", ItemBase.optionEnabled);
	}
}
