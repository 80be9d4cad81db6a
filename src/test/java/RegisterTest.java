/*
 * Drives the title screen's account rows against GameServer: registering a new name, a taken name
 * being refused, the NET/WAP chooser with its saved record, and the connection opened after
 * choosing WAP. The second test covers quick start and the account submenu. Each form case fills
 * ActionDispatch.form's two text fields and closes it, then waits for screen 6 or for a message.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Registering, quick start and the account submenu from the title, the NET/WAP chooser and the WAP entry. */
public class RegisterTest {

	@Test
	public void registerMakesTheAccountAndTheWapChoiceSendsTheNextConnectionThroughTheWapList() throws Exception {

		Midlet.start(true);
		// Title row 16 opens the register form; the wait holds until the form is on the display,
		// since fields set earlier would not be the ones submitted.
		LoginTest.row(16);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString("newbie");
		((TextField) ActionDispatch.form.get(1)).setString("secret");
		Midlet.closeForm(true);
		Midlet.until(() -> Game.currentScreen() == 6);
		assertEquals("the client goes on with the new account", "newbie", LoginScreen.userName);
		assertTrue(GameServer.accounts.containsKey("newbie"));
		// RIGHT_SOFT from screen 6 goes back to the title, screen 5, ready for the next row.
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(5, Game.currentScreen());

		LoginTest.row(16);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString("player1");
		((TextField) ActionDispatch.form.get(1)).setString("other");
		Midlet.closeForm(true);
		// player1 already exists in GameServer.accounts, so the reply is the TAKEN refusal rather
		// than a new screen.
		Midlet.until(() -> Game.messageText != null);
		assertEquals("a taken name shows the refusal's text", GameServer.TEXTS[GameServer.TAKEN], Game.messageText);
		assertEquals("and the player stays on the title", 5, Game.currentScreen());
		Midlet.key(Midlet.FIRE);

		LoginTest.row(6);
		assertTrue("the chooser opens", LoginScreen.netChooserOpen);
		// DOWN then FIRE picks the chooser's second choice, WAP; the record 6 round trip below
		// then restores it after useWap is cleared.
		Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		assertTrue(Game.useWap);
		Game.useWap = false;
		NetworkHelper.syncRecord(false, 6);
		assertTrue("record 6 keeps the choice", Game.useWap);

		LoginTest.select(3);
		// FIRE is pressed and held while Game.connection is polled every millisecond for up to
		// five seconds; the key is released only at the end.
		CMidlet.s_game.keyPressed(Midlet.FIRE);
		LoadCallback wap = null;
		for (long end = System.currentTimeMillis() + 5000; wap == null && System.currentTimeMillis() < end; Thread.sleep(1))
			wap = Game.connection;
		assertNotNull(wap);
		// url is private in LoadCallback, so reflection reads it; the expected value is a plain
		// socket address on the local test port.
		java.lang.reflect.Field url = LoadCallback.class.getDeclaredField("url");
		url.setAccessible(true);
		assertEquals("socket://localhost:" + Midlet.port, url.get(wap));
		CMidlet.s_game.keyReleased(Midlet.FIRE);
	}

	@Test
	public void quickStartAndTheAccountSubmenuMakeAnAccountAndGoOnWithIt() throws Exception {

		Midlet.start(true);
		// Row 15 is quick start; it ends on screen 6 with LoginScreen.userName set to a name that
		// GameServer now has an account for.
		LoginTest.row(15);
		Midlet.until(() -> Game.currentScreen() == 6);
		assertTrue("quick start makes a guest account", GameServer.accounts.containsKey(LoginScreen.userName));
		Midlet.key(Midlet.RIGHT_SOFT);

		LoginTest.row(17);
		assertEquals("the account submenu", 6, MainMenu.mode);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString("portal");
		((TextField) ActionDispatch.form.get(1)).setString("secret");
		Midlet.closeForm(true);
		Midlet.until(() -> Game.currentScreen() == 6);
		assertEquals("portal", LoginScreen.userName);
		assertTrue(GameServer.accounts.containsKey("portal"));
	}
}
