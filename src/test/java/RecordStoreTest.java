import static org.junit.Assert.*;

import org.junit.Test;

/** NetworkHelper.syncRecord saves and loads the login record (1) and the NET/WAP record (6). */
public class RecordStoreTest {

	@Test
	public void theLoginAndTheNetWapChoiceComeBackFromTheirRecords() throws Exception {

		LoopPause.hold(); // Headless keeps the stores in the test JVM's memory: nothing outlasts it
		LoginScreen.userName = "player1";
		LoginScreen.password = null; // saved empty, read back as null
		LoginScreen.autoLogin = true;
		NetworkHelper.syncRecord(true, 1);
		LoginScreen.userName = "other";
		LoginScreen.password = "secret";
		LoginScreen.autoLogin = false;
		// The values set in between differ from the saved ones, so after the load they can only
		// have come from record 1.
		NetworkHelper.syncRecord(false, 1);
		assertEquals("player1", LoginScreen.userName);
		assertNull(LoginScreen.password);
		assertTrue(LoginScreen.autoLogin);

		LoginScreen.netChoice[0] = 1;
		NetworkHelper.syncRecord(true, 6);
		// Both values are cleared first, so a true useWap and a 1 can only come from record 6.
		LoginScreen.netChoice[0] = 0;
		Game.useWap = false;
		NetworkHelper.syncRecord(false, 6);
		assertTrue(Game.useWap);
		assertEquals(1, LoginScreen.netChoice[0]);
		LoopPause.release();
	}
}
