/*
 * Tests the chat window with the hero client and, where a second speaker is needed, a Client that
 * talks to GameServer over its own socket. openChat brings the hero to the world and opens
 * world-menu row 100 on a chosen tab. say types a line into the chat form and sends it. shown and
 * banner read the window's rows and notices by splitting them on '^'. Client logs in, picks server
 * 1, and creates and enters a character in its constructor; it then sends chat lines with opcode
 * 136 and reads pushed lines of opcode 501. Its frames are an int length, a short opcode and the
 * payload. The Client is created once and kept in a static field, so later tests reuse the same
 * second player.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The chat window (world-menu row 100, MessageCenterScreen): the message store, item
 * links, the chat settings, private replies and the emote keypad, with a second plain socket
 * client on the stand-in where a job needs another player.
 */
public class ChatTest {

	/**
	 * Key codes of '*', '#' and '0', which equal their character codes.
	 */
	static final int STAR = 42, POUND = 35, NUM0 = 48;

	/** The second player, entered once per JVM. */
	static Client other;

	/** In the world (entered once), then the chat window opened from the world's menu on tab. */
	static void openChat(int tab) throws Exception {

		if (Game.player == null)
			LoginTest.enterWorld();
		// Up to five right-soft presses close open windows until the world (screen 22) shows; the
		// cap ends the loop if it never does.
		for (int i = 0; i < 5 && Game.currentScreen() != 22; i++)
			Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.key(Midlet.LEFT_SOFT);
		while (Game.WORLD_MENU[Game.worldMenuRow] != 100)
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		// Screen 49 is where row 100 leads; the loop below then steps RIGHT to the tab asked for.
		assertEquals(49, Game.currentScreen());
		while (MessageCenterScreen.currentTab != tab)
			Midlet.key(Midlet.RIGHT);
	}

	static Client other() throws Exception {

		if (other == null)
			other = new Client("chatter", "ann");
		return other;
	}

	/** Opens the chat form with `*`, types text and sends it with OK. */
	static void say(String text) throws Exception {

		Midlet.key(STAR);
		// form() waits for the chat form to be shown before its first field is set.
		form().setString(text);
		Midlet.closeForm(true);
	}

	static TextField form() throws Exception {

		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		return (TextField) ActionDispatch.form.get(0);
	}

	/** Whether the list shown holds a line with this text (field 3); its rows end at the first null, as the window draws them. */
	static boolean shown(String text) {

		// entries may be null before any line arrives; a null row ends the list, as the window
		// stops drawing there.
		for (int i = 0; MessageCenterScreen.entries != null && i < MessageCenterScreen.entries.length; i++)
			if (MessageCenterScreen.entries[i] == null)
				return false;
			else if (StringUtil.split(MessageCenterScreen.entries[i], "^", 11)[3].equals(text))
				return true;
		return false;
	}

	@Test
	public void linesOfTwoChannelsShowInAllAndInTheirOwnTabWhileTheWindowStaysOpen() throws Exception {

		openChat(0);
		say("zero");
		Midlet.until(() -> shown("zero"));
		while (MessageCenterScreen.currentTab != 1)
			Midlet.key(Midlet.RIGHT);
		say("one");
		Midlet.until(() -> shown("one"));
		assertEquals("the window stayed on its tab", 1, MessageCenterScreen.currentTab);
		// The tab filters by channel, so the line said on tab 0 is not in tab 1's list.
		assertFalse(shown("zero"));

		while (MessageCenterScreen.currentTab != 0)
			Midlet.key(Midlet.LEFT);
		assertTrue("the all tab shows both lines", shown("zero") && shown("one"));
		assertEquals("newest first", "one", StringUtil.split(MessageCenterScreen.entries[0], "^", 11)[3]);
	}

	@Test
	public void aLineFromAnotherClientShowsAtOnceInTheOpenWindow() throws Exception {

		openChat(0);
		other().chat(1, -1, "hello from ann", null);
		Midlet.until(() -> shown("hello from ann"));
		String[] line = StringUtil.split(MessageCenterScreen.entries[0], "^", 11);
		// Field 0 is the sender's id and field 2 the sender's name.
		assertEquals(String.valueOf(other().id), line[0]);
		assertEquals("ann", line[2]);
	}

	@Test
	public void aLinkedBagItemLeavesWithItsLineAndTheReceiverOpensItsDetail() throws Exception {

		openChat(0);
		other();
		// The picker's FIRE picks the bag's first item, so that item is read here for comparison.
		ContactEntry first = Game.bagGrid.itemAt(0);
		Midlet.key(STAR);
		form().setString("look");
		// The form's link command is fired straight through its listener, as a command press would
		// be, opening the item picker on screen 51.
		ActionDispatch.listener.commandAction(ActionDispatch.link, ActionDispatch.form);
		Midlet.until(() -> Game.currentScreen() == 51 && CMidlet.s_display.getCurrent() == CMidlet.s_game);
		Midlet.key(Midlet.FIRE);
		assertEquals("the picker put the link token into the line", "look/-1", form().getString());
		Midlet.closeForm(true);

		// Reads ann's pushes until the linked line arrives; fields 2, 5 and 6 carry the item's
		// icon, name and id.
		String[] got = other().line("look/-1");
		assertEquals("the stand-in passed the item on: " + String.join("^", got), first.icon, Integer.parseInt(got[2]));
		assertEquals(first.name, got[5]);
		assertEquals(first.itemId, Integer.parseInt(got[6]));
		assertEquals("the next line carries no item", -1, MessageCenterScreen.selectedItemId);

		// ann links her own bag item; the receiver draws it and opens its detail (option 89)
		other().chat(1, -1, "mine/-1", new Object[] { -1, GameServer.kind(1001)[0], 0, 0, "item1001", 1001 });
		Midlet.until(() -> shown("mine/-1"));
		Midlet.frames(2);
		// The newest row is at index 0, so UP moves the selection up to ann's line.
		while (MessageCenterScreen.selectedIndex > 0)
			Midlet.key(Midlet.UP);
		Midlet.key(Midlet.LEFT_SOFT);
		assertTrue(TradeMenu.popupOpen);
		int row = 0;
		while (TradeMenu.optionIds[row] != 89)
			row++;
		// Option rows are picked by number keys starting at '1', so row r uses NUM0 + r + 1; row 0
		// is '1'.
		Midlet.key(NUM0 + row + 1);
		Midlet.until(() -> MessageCenterScreen.viewMode == 3);
		assertEquals("item1001", GoodsGrid.focusItem.name);
		// The detail's description is GameServer's name for 1001, a space, and the kind's field 1.
		assertEquals(GameServer.name(1001) + " " + GameServer.kind(1001)[1], GoodsGrid.focusItem.description);
		Midlet.frames(2);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(0, MessageCenterScreen.viewMode);
		assertEquals(49, Game.currentScreen());
	}

	@Test
	public void chatSettingsTurnAChannelsBannersOffAndTheStandInKeepsThem() throws Exception {

		openChat(0);
		other().chat(1, -1, "before the settings", null);
		Midlet.until(() -> shown("before the settings"));
		while (MessageCenterScreen.currentTab != 6)
			Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.LEFT_SOFT);
		assertArrayEquals("the system tab's menu is the settings", new int[] { 88 }, TradeMenu.optionIds);
		Midlet.key(Midlet.FIRE);
		assertEquals(4, MessageCenterScreen.viewMode);
		// settingsIndex is private and read through Midlet.intField; DOWN moves to row 1.
		while (Midlet.intField(MessageCenterScreen.class, "settingsIndex") != 1)
			Midlet.key(Midlet.DOWN);
		// FIRE steps row 1's option and is pressed until Defaults.options[1] is 1.
		while (Defaults.options[1] != 1)
			Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.LEFT_SOFT);
		assertEquals(0, MessageCenterScreen.viewMode);
		Midlet.key(Midlet.FIRE); // the saved notice
		GameServer.Ch hero = GameServer.ch("hero");
		// The save reaches GameServer's record "130" later, so the test waits until that record's
		// byte at index 2 is 1.
		Midlet.until(() -> hero.saved.get("130") != null && ((byte[]) hero.saved.get("130"))[2] == 1);
		assertEquals(0, MessageCenterScreen.currentTab);
		assertTrue("the list shows the all tab", shown("before the settings"));

		other().chat(1, -1, "quiet", null);
		other().chat(2, -1, "loud", null);
		Midlet.until(() -> shown("loud"));
		assertTrue("a filtered line is still in the window", shown("quiet"));
		assertTrue("channel 2 gets its banner", banner("loud"));
		assertFalse("channel 1 is turned off", banner("quiet"));
	}

	static boolean banner(String text) {

		for (int i = 0; i < MessageCenterScreen.notices[0].length; i++)
			if (MessageCenterScreen.notices[0][i] != null && MessageCenterScreen.notices[0][i].indexOf("^" + text + "^") >= 0)
				return true;
		return false;
	}

	@Test
	public void starOnThePrivateTabRepliesToTheRowsSender() throws Exception {

		openChat(0);
		// Channel 5 with hero's id as target: the private line that the star key then answers.
		other().chat(5, GameServer.ch("hero").id, "psst", null);
		Midlet.until(() -> shown("psst"));
		while (MessageCenterScreen.currentTab != 5)
			Midlet.key(Midlet.RIGHT);
		assertTrue(shown("psst"));
		say("back to you");
		// ann's line reader compares the whole of field 0 with the text.
		String[] got = other().line("back to you");
		assertEquals("ann got the reply", "back to you", got[0]);
	}

	@Test
	public void theEmoteKeypadPicksTheCellEachKeyNamesAndFirePicksTheSelectedOne() throws Exception {

		openChat(0);
		Midlet.key(STAR);
		form().setString("hi");
		// Each key in turn picks one emote cell; tokens lists, in the same order, the text each
		// pick appends to the form.
		int[] keys = { STAR, POUND, NUM0, NUM0 + 3 };
		String[] tokens = { "/09", "/11", "/10", "/02" };
		String text = "hi";
		for (int i = 0; i < keys.length; i++) {
			// The keypad closes after each pick, so it is opened again before every key.
			emotes();
			Midlet.key(keys[i]);
			text += tokens[i];
			assertEquals(text, form().getString());
		}
		emotes();
		Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		assertEquals("fire picks the cell below /02", text + "/05", form().getString());
		Midlet.closeForm(false);
		assertEquals(49, Game.currentScreen());
	}

	static void emotes() throws Exception {

		// Fires the form's emote command through the listener; screen 50 is the keypad, and one
		// frame lets it draw before keys.
		ActionDispatch.listener.commandAction(ActionDispatch.emote, ActionDispatch.form);
		Midlet.until(() -> Game.currentScreen() == 50 && CMidlet.s_display.getCurrent() == CMidlet.s_game);
		Midlet.frames(1);
	}

	@Test
	public void anEmptyLineIsNotSent() throws Exception {

		openChat(0);
		// Messages counted for tab 0 before the empty line and the real one.
		int before = MessageCenterScreen.messageCounts[0];
		say("");
		say("after");
		Midlet.until(() -> shown("after"));
		// The count wraps at 30: from 29 the next line gives 0.
		assertEquals("only the second line came back", (before + 1) % 30, MessageCenterScreen.messageCounts[0]);
	}

	/** A second player on a plain socket: registers, enters server 1 and a new character. */
	static final class Client {

		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		final int id;

		Client(String account, String name) throws Exception {

			// Connects to the local port GameServer listens on; the 10-second read timeout turns a
			// missing reply into an exception rather than a hung test.
			socket = new Socket("127.0.0.1", Midlet.port);
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			// Request 1 with account and password answers a status byte, three strings that are
			// skipped, the account id and a key.
			DataInputStream r = request(1, account, "pw");
			assertEquals(0, r.readByte());
			r.readUTF();
			r.readUTF();
			r.readUTF();
			int accountId = r.readInt();
			String key = r.readUTF();
			// Request 17 sends the id and key with server 1; request 23 creates the character with
			// the given name, and request 21 enters it by the id GameServer gave it.
			assertEquals(0, request(17, accountId, key, 1).readByte());
			assertEquals(0, request(23, (byte) 0, (byte) 0, 0, (byte) 0, name).readByte());
			id = GameServer.ch(name).id;
			assertEquals(0, request(21, id).readByte());
		}

		/** Sends a chat line; item is {type, icon, level, colour, name, key} or null for none. */
		void chat(int channel, int target, String text, Object[] item) throws Exception {

			if (item == null)
				item = new Object[] { -1, -1, -1, 0, "", -1 };
			// Fields 0 and 2 go out as single bytes, so they are unboxed to int and cast; the
			// others go out as an int or UTF string, as their type says.
			send(136, (byte) channel, target, text, (byte) (int) (Integer) item[0], item[1], (byte) (int) (Integer) item[2],
					item[3], item[4], item[5]);
		}

		/** Reads pushes until a chat line whose text starts with text; gives the text's fields. */
		String[] line(String text) throws Exception {

			while (true) {
				// A pushed chat frame holds an int, a byte and a string before the line's text.
				DataInputStream r = frame(501);
				r.readInt();
				r.readByte();
				r.readUTF();
				// The -1 limit keeps trailing empty fields.
				String[] fields = r.readUTF().split("\\^", -1);
				if (fields[0].equals(text))
					return fields;
			}
		}

		DataInputStream request(int op, Object... args) throws Exception {

			send(op, args);
			// The reply is the next frame with the same opcode; pushes in between are dropped.
			return frame(op);
		}

		void send(int op, Object... args) throws Exception {

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream f = new DataOutputStream(bytes);
			// A Byte writes one byte and an Integer four; anything else must be a String and is
			// written as UTF with a two-byte length.
			for (Object a : args)
				if (a instanceof Byte)
					f.writeByte((Byte) a);
				else if (a instanceof Integer)
					f.writeInt((Integer) a);
				else
					f.writeUTF((String) a);
			// The length counts the two opcode bytes and the payload: one int argument gives 6.
			out.writeInt(bytes.size() + 2);
			out.writeShort(op);
			out.write(bytes.toByteArray());
			out.flush();
		}

		/** The next frame of opcode op; others are skipped. */
		DataInputStream frame(int op) throws Exception {

			while (true) {
				// readShort is signed; the payload is length - 2 bytes, read in full even for
				// skipped opcodes, so the next frame starts in place.
				int length = in.readInt();
				int got = in.readShort();
				byte[] data = new byte[length - 2];
				in.readFully(data);
				if (got == op)
					return new DataInputStream(new ByteArrayInputStream(data));
			}
		}
	}
}
