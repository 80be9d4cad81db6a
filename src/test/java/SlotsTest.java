/*
 * Creates a character in the second slot after login, checking the name rules first, then deletes
 * it and leaves to the title. typeName opens the name form, fills its single field and closes it.
 * It then lets two frames run, so the refusal message or the accepted name is in place before the
 * checks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The character slots: create under the name rules, delete, back to the title. */
public class SlotsTest {

	static void typeName(String name) throws Exception {

		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString(name);
		Midlet.closeForm(true);
		Midlet.frames(2);
	}

	@Test
	public void aNewCharacterTakesAnEmptySlotUnderTheNameRulesThenIsDeletedAndBackLeavesToTheTitle() throws Exception {

		LoginTest.login();
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> LoginTest.menuState() == 0 && MenuState.slots[0] != null);
		Midlet.key(Midlet.DOWN);
		// id -1 marks the empty slot that the new character will take.
		assertEquals(-1, MenuState.slots[1].id);
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> LoginTest.menuState() == 5);

		// Three DOWNs reach the row whose FIRE opens the name form in typeName.
		Midlet.keys(Midlet.DOWN, 3);
		typeName("two words");
		assertEquals("a space is refused", Game.getText(289), Game.messageText);
		// A refused name leaves nameInput null.
		assertNull(MenuState.nameInput);
		Midlet.key(Midlet.FIRE);
		typeName("elevenchars");
		assertEquals("more than ten characters are refused", Game.getText(288), Game.messageText);
		Midlet.key(Midlet.FIRE);
		typeName("newhero");
		assertEquals("newhero", MenuState.nameInput);
		Midlet.key(Midlet.UP);
		Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.LEFT_SOFT);
		// State 19 shows the region choice, and its first choice is taken with FIRE.
		Midlet.until(() -> LoginTest.menuState() == 19);
		assertTrue("the stand-in asks for a region", Game.choiceCount > 0);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> MenuState.slots[1].id != -1);
		assertEquals("the new character stands in the slot", "newhero", MenuState.slots[1].name);

		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		assertEquals("delete asks first", 10, LoginTest.menuState());
		// UP then FIRE answers the delete question; slot 1 returns to id -1 while slot 0 keeps
		// hero.
		Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> MenuState.slots[1].id == -1);
		assertEquals("hero", MenuState.slots[0].name);

		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals("back leaves to the title", 5, Game.currentScreen());
		// Leaving the slots also closes the game connection.
		assertNull(Game.connection);
	}
}
