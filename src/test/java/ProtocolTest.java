/*
 * Checks the wire format against GameServer running in the same JVM. The first test writes a raw
 * login frame on its own socket and parses the reply by hand. The second enters the world and
 * compares the client's parsed quests, buffs and pet panel with hero's records on the server.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.Test;

/** The framing, and the present readers' field order against what the stand-in writes. */
public class ProtocolTest {

	@Test
	public void aFrameIsItsLengthThenItsOpcodeAndTheReplyCarriesTheRequestsOpcode() throws Exception {

		Midlet.start(true);
		Socket socket = new Socket("127.0.0.1", Midlet.port);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// The length counts everything after itself: the 2-byte opcode, then each writeUTF's
		// 2-byte length prefix plus its bytes, 7 for player1 and 5 for pass1, which makes 18.
		out.writeInt(2 + 2 + 7 + 2 + 5);
		out.writeShort(3);
		out.writeUTF("player1");
		out.writeUTF("pass1");
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int length = in.readInt();
		assertEquals(3, in.readShort());
		// The length included the opcode already read, so the payload is two bytes shorter.
		byte[] payload = new byte[length - 2];
		in.readFully(payload);
		DataReader reply = new DataReader(3, payload);
		assertEquals("ok", 0, reply.readByte());
		// The status byte is followed by a string this test skips, then the account name.
		reply.readUTF();
		assertEquals("player1", reply.readUTF());
		socket.close();
	}

	@Test
	public void questsBuffsAndThePetPanelReadBackAsTheStandInKeepsThem() throws Exception {

		LoginTest.enterWorld();
		GameServer.Ch hero = null;
		for (int i = 0; i < GameServer.chars.size(); i++)
			if (GameServer.chars.get(i).name.equals("hero"))
				hero = GameServer.chars.get(i);
		assertEquals("Quest.load read each quest", hero.quests.size(), Quest.allQuests.size());
		for (int i = 0; i < hero.quests.size(); i++)
			assertNotNull(Quest.findById(hero.quests.get(i).id));

		Midlet.until(() -> Game.buffs.size() > 0);
		ListEntry buff = (ListEntry) Game.buffs.elementAt(0);
		assertEquals("buff1", buff.label);
		assertEquals(296, buff.value);
		assertEquals(1, buff.ids.length);
		// expireTime is compared with Game.currentTime, so the duration read from the frame must
		// have become a later point in time.
		assertTrue("a duration in seconds expires later", buff.expireTime > Game.currentTime());

		Midlet.key(Midlet.LEFT_SOFT);
		while (Game.WORLD_MENU[Game.worldMenuRow] != 105) // the world menu's pets row
			Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 30 && ShopScreen.shownPetName != null);
		// The panel shows the pet at hero's petShown index, not necessarily the first pet.
		GameServer.Pet pet = hero.pets.get(hero.petShown);
		assertEquals(pet.name, ShopScreen.shownPetName);
		assertEquals(pet.level, ShopScreen.petStats[1]);
		assertEquals(pet.tier, ShopScreen.petStats[2]);
		assertEquals(pet.rank, ShopScreen.petStats[3]);
	}
}
