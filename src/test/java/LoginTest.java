import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Logging in from the title against the stand-in server. */
public class LoginTest {

	/** Types text into the box under the title's cursor (0 account, 1 password) through its form. */
	static void type(int box, String text) throws Exception {

		// Moves up or down to the box, then waits until its form is on display before typing.
		while (MainMenu.optionCursor > box)
			Midlet.key(Midlet.UP);
		while (MainMenu.optionCursor < box)
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString(text);
		Midlet.closeForm(true);
	}

	/** Moves the title's cursor to the menu row with text id and fires it. */
	static void row(int id) throws Exception {

		select(id);
		Midlet.key(Midlet.FIRE);
	}

	static void select(int id) throws Exception {

		// Menu rows start at cursor 3, past the boxes. DOWN then walks selectedIndex until its id
		// matches, which never ends if the id is absent.
		while (MainMenu.optionCursor < 3)
			Midlet.key(Midlet.DOWN);
		while (MainMenu.menuIds[MainMenu.selectedIndex] != id)
			Midlet.key(Midlet.DOWN);
	}

	/** Logs in as player1 from the title and waits for the server list. */
	static void login() throws Exception {

		Midlet.start(true);
		type(0, "player1");
		type(1, "pass1");
		row(42);
		Midlet.until(() -> Game.currentScreen() == 6);
	}

	/** Logs in, picks the first server and enters the game with the first slot's character. */
	static void enterWorld() throws Exception {

		login();
		Midlet.key(Midlet.FIRE);
		// State 0 with the first slot filled means the character list has arrived.
		Midlet.until(() -> menuState() == 0 && MenuState.slots[0] != null);
		Midlet.key(Midlet.FIRE);
		// FIRE is held on the canvas until screen 3 shows, and released only then.
		CMidlet.s_game.keyPressed(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 3);
		CMidlet.s_game.keyReleased(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 22);
		Midlet.frames(2);
	}

	static int menuState() throws Exception {

		return Midlet.intField(MenuState.class, "state");
	}

	@Test
	public void anEmptyBoxAndAWrongPasswordKeepThePlayerOutAndTheLoginPageLetsTheRightPairIn() throws Exception {

		Midlet.start(true);
		row(42);
		assertEquals("an empty box shows the code's message", Game.getText(1225), Game.messageText);
		assertEquals(5, Game.currentScreen());
		Midlet.key(Midlet.FIRE);

		// a login before left its pair in the record store, which the title's login (41) reads back
		LoginScreen.userName = "player1";
		LoginScreen.password = "pass1";
		NetworkHelper.syncRecord(true, 1);
		// Only the password is typed; the account comes from the record just written.
		type(1, "wrong");
		row(41);
		Midlet.until(() -> Game.currentScreen() == 2);
		assertEquals("a wrong password shows the login page's dialog", 9, LoginScreen.screenMode);
		Midlet.key(Midlet.FIRE);
		assertEquals("fire closes it to the login page's menu", 2, LoginScreen.screenMode);

		page(1);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString("pass1");
		Midlet.closeForm(true);
		page(3);
		Midlet.until(() -> Game.currentScreen() == 6);
		assertEquals("the right pair reaches the server list", 13, menuState());
		assertEquals(GameServer.SERVERS, Game.serverList.size());
		assertEquals("server1", ((ServerInfo) Game.serverList.elementAt(0)).name);
	}

	@Test
	public void withNoServerToReachTheLoginEndsInTheFailedConnectionsDialogAndBackReturnsToTheTitle() throws Exception {

		Midlet.start(true);
		// A port that was bound and then closed has no listener, so the connection fails.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		// servers is private, so it is swapped by reflection. The finally block restores the kept
		// list and clears the saved pair, so later tests see neither.
		java.lang.reflect.Field servers = LoginScreen.class.getDeclaredField("servers");
		servers.setAccessible(true);
		Object kept = servers.get(null);
		servers.set(null, new String[] { "socket://127.0.0.1:" + closed.getLocalPort() });
		try {
			type(0, "player1");
			type(1, "pass1");
			row(42);
			Midlet.until(() -> Game.currentScreen() == 2);
			assertEquals("the dialog of a server that cannot be reached", 6, LoginScreen.screenMode);
			assertFalse("the wait box is gone", Game.waiting);
			Midlet.key(Midlet.FIRE);
			Midlet.key(Midlet.RIGHT_SOFT);
			assertEquals(5, Game.currentScreen());
		} finally {
			servers.set(null, kept);
			LoginScreen.userName = LoginScreen.password = null;
		}
	}

	/** Fires row i of the login page's menu. */
	static void page(int i) throws Exception {

		// selectedItem is private and is read by reflection.
		while (Midlet.intField(LoginScreen.class, "selectedItem") > i)
			Midlet.key(Midlet.UP);
		while (Midlet.intField(LoginScreen.class, "selectedItem") < i)
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
	}
}
