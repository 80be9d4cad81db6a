/*
 * Enters the world through LoginTest, then for each test reopens the mail box from the world menu
 * after clearing any message and the draft, so every test starts on a freshly loaded inbox. Keys
 * and forms drive the compose form (tab 1), a read mail (tab 2) and the inbox (tab 0), and the
 * checks compare CallUiState with GameServer's characters. Inbox rows are strings split on '^',
 * where field 3 is the subject and field 4 is a number of flags.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The mail window (world-menu row 102, CallUiState screens 63/64) against the stand-in. */
public class MailTest {

	static GameServer.Ch ch(String name) {

		// A linear search by name, returning null when no character has that name.
		for (int i = 0; i < GameServer.chars.size(); i++)
			if (GameServer.chars.get(i).name.equals(name))
				return GameServer.chars.get(i);
		return null;
	}

	/** In the world with an empty draft, opens the mail box from the world's menu and waits for its list. */
	static void inbox() throws Exception {

		if (Game.player == null)
			LoginTest.enterWorld();
		while (Game.messageText != null)
			Midlet.key(Midlet.FIRE);
		// Leaving the screen and clearing CallUiState drops any draft or list that an earlier test
		// left behind.
		Game.goBack();
		CallUiState.resetMail();
		CallUiState.clearState();
		Midlet.frames(2);
		Midlet.key(Midlet.LEFT_SOFT);
		// Walks up until the row showing text 102, the mail box.
		while (Game.WORLD_MENU[Game.worldMenuRow] != 102)
			Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		// Waits for the mail screen, for no request to be pending and for at least one row in the
		// list.
		Midlet.until(() -> Game.currentScreen() == 64 && !Game.waiting && CallUiState.mails.size() > 0);
	}

	/** Types text into the form that the focused compose field opens. */
	static void field(String text) throws Exception {

		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString(text);
		Midlet.closeForm(true);
	}

	static int cursor() throws Exception {

		return Midlet.intField(CallUiState.class, "cursor");
	}

	/** Moves the compose cursor down to field i. */
	static void down(int i) throws Exception {

		// Presses only DOWN, so reaching a lower index, as down(0) after down(6) does, needs the
		// cursor to wrap around.
		while (cursor() != i)
			Midlet.key(Midlet.DOWN);
	}

	/** Selects the inbox row of the mail with that subject. */
	static int select(String subject) throws Exception {

		int row = 0;
		// The escape is needed because '^' is a regex metacharacter; a subject missing from the
		// list makes the scan run past the end and throw.
		while (!CallUiState.mails.elementAt(row).toString().split("\\^")[3].equals(subject))
			row++;
		while (Game.selectedRow != row)
			Midlet.key(Midlet.DOWN);
		return row;
	}

	/** Fire on the selected row and its menu's first command, read: the mail's window once its reply came. */
	static void read() throws Exception {

		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.FIRE);
		// Tab 2 is the read mail, which is set once its reply has come in.
		Midlet.until(() -> CallUiState.tab == 2 && !Game.waiting);
	}

	@Test
	public void aMailWithMoneyAndAnItemFromTheBagGoesToMiraAndTheBagAndMoneyChange() throws Exception {

		inbox();
		GameServer.Ch hero = ch("hero"), mira = ch("mira");
		// Baselines: the hero's money, mira's mail count and the hero's 1001 stack.
		int money = hero.money, mails = mira.mails.size(), stack = GameServer.find(hero.bag, 1001).count;
		Midlet.key(Midlet.RIGHT);
		assertEquals("right opens the form", 1, CallUiState.tab);
		assertEquals("and leaves its cursor on the recipient", 0, cursor());
		field("mira");
		assertEquals("mira", CallUiState.name);
		// The compose fields used are 0 for the recipient, 2 for the text, 3 for the attached
		// item, 4 for the money and 6 for send.
		down(2);
		field("hello mira");
		down(3);
		// Field 3 opens the bag on screen 51, where two fires pick the focused goods and return to
		// the form.
		Midlet.key(Midlet.FIRE);
		assertEquals("the bag to pick from", 51, Game.currentScreen());
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.FIRE);
		assertEquals("back on the form with the item", 64, Game.currentScreen());
		assertEquals(1001, MessageCenterScreen.selectedId);
		Midlet.frames(3);
		down(4);
		field("40");
		down(6);
		Midlet.key(Midlet.FIRE);
		// Waits on both sides: the mail on GameServer, and the client's gold lowered by 40.
		Midlet.until(() -> mira.mails.size() == mails + 1 && Settings.gold == money - 40);
		GameServer.Mail sent = mira.mails.get(0);
		assertEquals("hello mira", sent.body);
		assertEquals(40, sent.coins);
		assertEquals(1001, sent.att.id);
		assertEquals("the picked item went with the draft", 0, MessageCenterScreen.selectedCount);
		// One item of the stack went with the mail, first on GameServer and then in the client's
		// copy.
		assertEquals(stack - 1, GameServer.find(hero.bag, 1001).count);
		Midlet.until(() -> InventoryItem.find(1001).quantity == stack - 1);
		assertEquals("the sent draft is gone and the list shows", 0, CallUiState.tab);
		assertEquals("", CallUiState.name);
		assertNull(CallUiState.lines);
	}

	@Test
	public void theContactsButtonListsTheFriendsAndATapPicksTheRecipientWithoutTouchingTheSocialList() throws Exception {

		inbox();
		Vector social = TradeMenu.list;
		// The first RIGHT opens the form on the recipient, and the second moves the cursor to the
		// contacts button.
		Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.RIGHT);
		assertEquals("the contacts button", 1, cursor());
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> CallUiState.contacts != null && !Game.waiting);
		assertEquals("the list stays open over the form", 4, CallUiState.state);
		assertEquals(1, CallUiState.contacts.size());
		// Same reference: loading the contacts did not replace TradeMenu.list.
		assertSame("the social screens' list is not the mail's", social, TradeMenu.list);
		Midlet.frames(2);
		int[] row = Game.optionRects[0];
		// Two taps five pixels inside the first row's rectangle pick that contact and close the
		// list.
		Midlet.tap(row[0] + 5, row[1] + 5);
		Midlet.tap(row[0] + 5, row[1] + 5);
		Midlet.frames(2);
		assertEquals(0, CallUiState.state);
		assertEquals("mira", CallUiState.name);
		assertEquals(ch("mira").id, CallUiState.selectedId);
	}

	@Test
	public void anEmptyRecipientTooMuchMoneyAndAnUnknownRecipientAreRefusedWithTheirMessageAndTheDraftStays() throws Exception {

		inbox();
		int mails = ch("mira").mails.size();
		Midlet.key(Midlet.RIGHT);
		down(6);
		Midlet.key(Midlet.FIRE);
		// With the recipient empty, text 305 is read straight after the key, with no wait for a
		// reply.
		assertEquals(Game.getText(305), Game.messageText);
		Midlet.key(Midlet.FIRE);

		down(0);
		field("mira");
		down(2);
		field("hello");
		down(4);
		// One more than the client's gold, which gives text 307, again read with no wait.
		field(String.valueOf(Settings.gold + 1));
		down(6);
		Midlet.key(Midlet.FIRE);
		assertEquals(Game.getText(307), Game.messageText);
		Midlet.key(Midlet.FIRE);

		down(4);
		field("10");
		down(0);
		field("nobody");
		down(6);
		// This time the send waits for GameServer, which refuses the unknown name with NOT_FOUND
		// and delivers nothing.
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.messageText != null);
		assertEquals("the stand-in's refusal", GameServer.TEXTS[GameServer.NOT_FOUND], Game.messageText);
		assertEquals("the draft stays", "nobody", CallUiState.name);
		assertEquals("hello", CallUiState.lines[0]);
		assertEquals(10, CallUiState.gold);
		assertEquals(1, CallUiState.tab);
		assertEquals(mails, ch("mira").mails.size());
		Midlet.key(Midlet.FIRE);
	}

	@Test
	public void twoMailsAreReadTheReadMailKeepsItsKeysAndBackLeavesTheMailBox() throws Exception {

		inbox();
		assertTrue(CallUiState.mails.size() >= 2);
		read();
		// RIGHT, 4, 6 and LEFT on the read mail all leave it open on tab 2.
		Midlet.key(Midlet.RIGHT);
		Midlet.key(Canvas.KEY_NUM4);
		Midlet.key(Canvas.KEY_NUM6);
		Midlet.key(Midlet.LEFT);
		assertEquals("the read mail stays", 2, CallUiState.tab);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals("back on the inbox", 22, Game.previousScreen());
		assertEquals(0, CallUiState.tab);

		Midlet.key(Midlet.DOWN);
		read();
		assertEquals(1, CallUiState.selectedMail);
		// reply, then leave the form and the read mail's window
		Midlet.key(Midlet.FIRE);
		Midlet.key(Canvas.KEY_NUM1);
		assertEquals(63, Game.currentScreen());
		Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals("the inbox with its mails", 22, Game.previousScreen());
		assertNotNull(CallUiState.mails);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(22, Game.currentScreen());
	}

	@Test
	public void aDeletedMailLeavesTheInbox() throws Exception {

		inbox();
		GameServer.Ch hero = ch("hero");
		int n = hero.mails.size();
		select("mail2");
		// Fire opens the row's menu, key 4 deletes, and the fire below confirms the deletion.
		Midlet.key(Midlet.FIRE);
		Midlet.key(Canvas.KEY_NUM4);
		assertEquals("asked to confirm", 3, CallUiState.state);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> hero.mails.size() == n - 1 && !Game.waiting && CallUiState.mails.size() == n - 1);
		for (int i = 0; i < CallUiState.mails.size(); i++)
			assertFalse(CallUiState.mails.elementAt(i).toString().split("\\^")[3].equals("mail2"));

		// deleted as it is read: the read mail closes on the inbox
		synchronized (GameServer.class) {
			GameServer.deliver(hero, hero, null, 0, "gone", "gone");
		}
		inbox();
		select("gone");
		read();
		Midlet.key(Midlet.FIRE);
		Midlet.key(Canvas.KEY_NUM3);
		Midlet.key(Midlet.FIRE);
		// The count is n - 1 again because one mail was delivered and one was deleted.
		Midlet.until(() -> hero.mails.size() == n - 1 && !Game.waiting && CallUiState.mails.size() == n - 1);
		assertEquals("the inbox", 0, CallUiState.tab);
		assertEquals(22, Game.previousScreen());
	}

	@Test
	public void theAttachedItemsInfoShowsItsDescriptionAndCollectingTakesTheAttachmentAndItsFlag() throws Exception {

		inbox();
		GameServer.Ch hero = ch("hero");
		int money = hero.money, stack = GameServer.find(hero.bag, 1002).count;
		int mail = select("mail1");
		read();
		assertEquals(1002, CallUiState.attachedItem.id);

		Midlet.key(Midlet.FIRE);
		Midlet.key(Canvas.KEY_NUM3);
		// Key 3 asks for the attachment's info, and its description arrives by reply.
		Midlet.until(() -> CallUiState.attachedItem.description.length() > 0);
		Midlet.frames(2);
		assertTrue("the popup shows the description", ContactEntry.helpText.startsWith(CallUiState.attachedItem.description));
		Midlet.key(Midlet.FIRE);

		Midlet.key(Midlet.FIRE);
		Midlet.key(Canvas.KEY_NUM4);
		Midlet.until(() -> CallUiState.attachedItem == null && !Game.waiting);
		// Collecting clears the flag bits 2 and 4 in the mail's row.
		Midlet.until(() -> (Integer.parseInt(CallUiState.mails.elementAt(mail).toString().split("\\^")[4]) & 6) == 0);
		assertEquals(0, CallUiState.attachedCoins);
		// mail1 carried 50 coins as well as one 1002.
		assertEquals(money + 50, hero.money);
		assertEquals(stack + 1, GameServer.find(hero.bag, 1002).count);
		Midlet.until(() -> Settings.gold == hero.money);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(0, CallUiState.tab);
	}

	@Test
	public void blockingAMailsSenderPutsHerOnTheBlockedList() throws Exception {

		inbox();
		GameServer.Ch hero = ch("hero"), mira = ch("mira");
		// Kept so the cleanup can restore a friendship that the block may have removed.
		boolean friend = hero.friends.contains(mira.id);
		select("mail3");
		Midlet.key(Midlet.FIRE);
		// Block is the third row of the menu, fired with key 3.
		assertEquals("block", 97, GoodsGrid.currentMenu[2]);
		Midlet.key(Canvas.KEY_NUM3);
		Midlet.until(() -> hero.blocked.contains(mira.id));
		synchronized (GameServer.class) {
			hero.blocked.remove(mira.id);
			if (friend)
				hero.friends.add(mira.id);
			GameServer.deliver(hero, hero, null, 0, "self", "self");
		}
		inbox();
		select("self");
		Midlet.key(Midlet.FIRE);
		Midlet.key(Canvas.KEY_NUM3);
		// Blocking one's own mail gives text 183, read straight after the key with no wait.
		assertEquals("one's own mail", Game.text(183), Game.messageText);
		Midlet.key(Midlet.FIRE);
		synchronized (GameServer.class) {
			// Index 0 is the self-addressed mail, the newest one.
			hero.mails.remove(0);
		}
	}
}
