import static org.junit.Assert.*;

import org.junit.Test;

/** NetworkHelper.syncRecord saves and loads the login record (1) and the NET/WAP record (6). */
public class RecordStoreTest {

	@Test
	public void theLoginAndTheNetWapChoiceComeBackFromTheirRecords() throws Exception {

		LoopPause.hold(); // Headless keeps the stores in the test JVM's memory: nothing outlasts it
		LoginScreen._u = "player1";
		LoginScreen._p = null; // saved empty, read back as null
		LoginScreen.autoLogin = true;
		NetworkHelper.syncRecord(true, 1);
		LoginScreen._u = "other";
		LoginScreen._p = "secret";
		LoginScreen.autoLogin = false;
		NetworkHelper.syncRecord(false, 1);
		assertEquals("player1", LoginScreen._u);
		assertNull(LoginScreen._p);
		assertTrue(LoginScreen.autoLogin);

		LoginScreen.soundFlag[0] = 1;
		NetworkHelper.syncRecord(true, 6);
		LoginScreen.soundFlag[0] = 0;
		Game.useWap = false;
		NetworkHelper.syncRecord(false, 6);
		assertTrue(Game.useWap);
		assertEquals(1, LoginScreen.soundFlag[0]);
		LoopPause.release();
	}
}
