/*
 * Walks the server list after login. A full server at index 1 only shows text 295, paging scrolls
 * the six-row window, and a tap first picks a row and a second tap enters it, opening the
 * connection and filling the character slots.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The server list. */
public class ServerListTest {

	@Test
	public void theListPagesAFullServerOnlyShowsItsMessageAndPickingAnotherConnectsToTheSlots() throws Exception {

		LoginTest.login();
		Midlet.key(Midlet.DOWN);
		assertEquals(1, MenuState.listIndex);
		assertTrue(((ServerInfo) Game.serverList.elementAt(1)).isFull());
		Midlet.key(Midlet.FIRE);
		assertEquals("a full server shows its message", Game.getText(295), Game.messageText);
		assertNull(Game.connection);
		Midlet.key(Midlet.FIRE);

		Midlet.keys(Midlet.DOWN, 6);
		assertEquals("the list pages past its six rows", 7, MenuState.listIndex);
		// Rows are 16 pixels high from y 130; offset 4 inside a window starting at listTop 2 is
		// list row 2 + 4 = 6.
		Midlet.tap(100, 130 + 4 * 16 + 4);
		assertEquals("a tap on the scrolled list picks the row drawn there", 6, MenuState.listIndex);
		Midlet.frames(1);
		assertEquals("the window stays where it was", 2, MenuState.listTop);
		Midlet.tap(100, 130 + 4 * 16 + 4);
		// id -1 marks an empty slot, so this waits until slot 0 holds a real character.
		Midlet.until(() -> LoginTest.menuState() == 0 && MenuState.slots[0] != null && MenuState.slots[0].id != -1);
		assertNotNull("MenuState.connect opened the game connection", Game.connection);
		assertEquals("a second tap on the same row enters it", 7, MenuState.serverId);
		assertEquals("hero", MenuState.slots[0].name);
	}
}
