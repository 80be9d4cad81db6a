/*
 * Fires the login screen's account and password boxes and fills the text form each one opens,
 * checking that OK stores the text in LoginScreen while cancel keeps the old value.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class FormTest {

	private static TextField field() throws Exception {

		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		return (TextField) ActionDispatch.form.get(0);
	}

	@Test
	public void fireOnTheAccountAndPasswordBoxesOpensTheirFormsAndOnlyOkStoresTheText() throws Exception {

		Midlet.start();
		Midlet.key(Midlet.FIRE);
		field().setString("player1");
		Midlet.closeForm(true);
		assertEquals("player1", LoginScreen.userName);

		Midlet.key(Midlet.FIRE);
		field().setString("someone else");
		Midlet.closeForm(false);
		assertEquals("cancel leaves the box as it was", "player1", LoginScreen.userName);

		Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		TextField password = field();
		// The PASSWORD flag is tested by masking the constraints, since other bits may be set with
		// it.
		assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
		password.setString("pass1");
		Midlet.closeForm(true);
		assertEquals("pass1", LoginScreen.password);
	}
}
