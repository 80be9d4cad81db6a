import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Opens the input form for a form id. OK stores the typed text into the fields that the caller
 * reads and starts what follows; Cancel stores nothing. Both go back to the game canvas.
 */
class ActionDispatch implements CommandListener {
	/** Typed values of the account forms, read by LoginScreen.handleConnectionResult. */
	static String[] values = new String[4];

	/** Target id of the last dispatchWithId (private chat). */
	static int pendingId;

	/**
	 * The form now open; store and commandAction act on it, so dispatch sets it before it shows
	 * the form.
	 */
	private static byte formId;
	static Form form;
	static Command ok, cancel, emote, link;
	static ActionDispatch listener = new ActionDispatch();

	ActionDispatch() {
	}

	/**
	 * pendingId is set before the form opens. store sends it only when the chat tab is 5, and
	 * sends -1 on any other tab.
	 */
	static void dispatchWithId(byte id, int target) {
		pendingId = target;
		dispatch(id);
	}

	static void dispatch(byte id) {
		formId = id;
		// commandAction tells the commands apart by identity, so each dispatch makes new ones and
		// adds exactly these to the new form.
		ok = new Command(Game.getText(0, 4), Command.OK, 1);
		cancel = new Command(Game.getText(0, 44), Command.CANCEL, 2);
		// An id with no case returns at default without showing anything, but formId has already
		// changed.
		switch (id) {
		case 0:
			open(Game.getText(0, 8));
			add(null, LoginScreen.userName, 32, TextField.ANY);
			break;
		case 1:
			open(Game.getText(0, 13));
			add(null, LoginScreen.password, 32, TextField.PASSWORD);
			break;
		case 2:
			open(Game.getText(0, 16));
			add(Game.getText(0, 8), null, 32, TextField.ANY);
			add(Game.getText(0, 13), null, 32, TextField.PASSWORD);
			break;
		case 6:
			open(Game.getText(0, 10));
			add(Game.getText(0, 8), null, 32, TextField.ANY);
			add(Game.getText(0, 13), null, 32, TextField.PASSWORD);
			add(null, null, 32, TextField.ANY);
			break;
		case 10:
			open(Game.getText(0, 268));
			add(null, MenuState.nameInput, 32, TextField.ANY);
			break;
		case 11:
		case 12:
			// Id 11 takes title 198 and id 12 takes 199. store also picks the money kind by the
			// same test.
			open(Game.getText(0, id == 11 ? 198 : 199));
			// Nine characters always parse into an int. Even "999999999" is below 2147483647.
			add(null, null, 9, TextField.NUMERIC);
			break;
		case 13:
			open(Game.getText(2, 99));
			add(null, null, 32, TextField.ANY);
			break;
		case 14:
			open(Game.getText(0, 90));
			add(null, MessageCenterScreen.draftText, 100, TextField.ANY);
			// emote and link are made only here. No other form adds them, so commandAction never
			// gets them from another form.
			emote = new Command(Game.getText(0, 36), Command.SCREEN, 3);
			link = new Command(Game.getText(0, 130), Command.SCREEN, 4);
			form.addCommand(emote);
			form.addCommand(link);
			break;
		case 18:
			open(Game.getText(0, 85));
			add(Game.getText(0, 252), MenuScreen.titleText, 32, TextField.ANY);
			add(Game.getText(0, 254), MenuScreen.bodyText, 200, TextField.ANY);
			break;
		case 19:
			// the market search as requestMarket sends it: word, category, grade, level, kind, prices
			open(Game.getText(0, 341));
			add(null, MarketData.queryKeyword, 32, TextField.ANY);
			add(null, String.valueOf(MarketData.queryCategory), 9, TextField.NUMERIC);
			add(null, String.valueOf(MarketData.queryGrade), 9, TextField.NUMERIC);
			add(Game.getText(279), String.valueOf(MarketData.queryLevel), 9, TextField.NUMERIC);
			add(null, String.valueOf(MarketData.queryKind), 9, TextField.NUMERIC);
			add(Game.getText(463), String.valueOf(MarketData.queryMinPrice), 9, TextField.NUMERIC);
			add(Game.getText(463), String.valueOf(MarketData.queryMaxPrice), 9, TextField.NUMERIC);
			break;
		case 22:
			open(Game.getText(1051));
			add(null, String.valueOf(GoodsGrid.offerMoney), 9, TextField.NUMERIC);
			break;
		case 24:
			open(Game.getText(1270));
			add(Game.getText(1269), CallUiState.name, 32, TextField.ANY);
			break;
		case 25:
			open(Game.getText(1270));
			StringBuffer body = new StringBuffer();
			// A null line array gives an empty body.
			for (int i = 0; CallUiState.lines != null && i < CallUiState.lines.length; i++)
				body.append(CallUiState.lines[i]);
			add(null, body.toString(), 200, TextField.ANY);
			break;
		case 26:
			open(Game.getText(1270));
			add(Game.getText(301), String.valueOf(CallUiState.gold), 9, TextField.NUMERIC);
			break;
		case 27:
			open(Game.getText(1270));
			add(Game.getText(302), String.valueOf(CallUiState.coins), 9, TextField.NUMERIC);
			break;
		case 53:
			open(Game.getText(0, 438));
			// Form 53 needs GoodsGrid.focusItem to be non-null.
			add(Game.getText(462), String.valueOf(GoodsGrid.focusItem.count), 9, TextField.NUMERIC);
			add(Game.getText(463), null, 9, TextField.NUMERIC);
			add(Game.getText(464), null, 9, TextField.NUMERIC);
			break;
		case 54:
			open(Game.getText(0, 123));
			add(Game.getText(463), null, 9, TextField.NUMERIC);
			break;
		case 60:
			open(Game.getText(0, 18));
			add(Game.getText(0, 8), null, 32, TextField.ANY);
			add(Game.getText(0, 13), null, 32, TextField.PASSWORD);
			add(null, null, 32, TextField.ANY);
			add(null, null, 32, TextField.ANY);
			break;
		case 61:
			open(Game.getText(0, 19));
			add(Game.getText(0, 8), null, 32, TextField.ANY);
			add(Game.getText(0, 13), null, 32, TextField.PASSWORD);
			add(null, null, 32, TextField.ANY);
			break;
		case 62:
		case 63:
			open(Game.getText(0, id == 62 ? 22 : 23));
			add(null, null, 32, TextField.ANY);
			break;
		default:
			return;
		}
		// Only forms with a case get here. Their fields are already appended, so the commands come
		// after them.
		form.addCommand(ok);
		form.addCommand(cancel);
		form.setCommandListener(listener);
		CMidlet.s_display.setCurrent(form);
	}

	private static void open(String title) {
		form = new Form(title);
	}

	private static void add(String label, String text, int max, int constraints) {
		// A TextField refuses text longer than its maximum size, so longer text is cut first. A
		// 40-character name in a 32 field keeps its first 32.
		if (text != null && text.length() > max)
			text = text.substring(0, max);
		form.append(new TextField(label, text, max, constraints));
	}

	private static String text(int i) {
		// Every item this class appends is a TextField, so the cast holds for any index below
		// form.size().
		return ((TextField) form.get(i)).getString();
	}

	/**
	 * Empty, "-" or other unparsable text gives 0 rather than an exception.
	 */
	private static int number(int i) {
		try {
			return Integer.parseInt(text(i));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == emote || c == link) {
			// The keypad and the item picker append their token to draftText and reopen form 14.
			MessageCenterScreen.draftText = text(0);
			if (c == emote)
				MessageCenterScreen.openKeypad();
			else
				MessageCenterScreen.openItemPicker();
		} else {
			if (c == ok)
				store();
			else if (formId == 14) {
				MessageCenterScreen.draftText = "";
				MessageCenterScreen.resetState();
			}
			// A chat form reopened from the keypad or the item picker returns to the message list.
			if (formId == 14 && (Game.currentScreen() == 50 || Game.currentScreen() == 51))
				MessageCenterScreen.open();
		}
		// The loop runs only while the canvas is shown, so the fields above are set before it
		// resumes.
		Game.repaintState = 3;
		CMidlet.s_display.setCurrent(CMidlet.s_game);
	}

	private static void store() {
		int n = form.size();
		// values has four slots. Forms with more fields (19 has seven) store only the first four,
		// and store reads the rest with number(i) straight from the form.
		for (int i = 0; i < n && i < values.length; i++)
			values[i] = text(i);
		switch (formId) {
		case 0:
			// An empty entry clears the stored name to null.
			LoginScreen.userName = values[0].length() == 0 ? null : values[0];
			// the title's login reads the pair back from the record store (LoginScreen.hasCredentials)
			NetworkHelper.syncRecord(true, 1);
			break;
		case 1:
			LoginScreen.password = values[0].length() == 0 ? null : values[0];
			NetworkHelper.syncRecord(true, 1);
			break;
		case 2:
			startAct(11, 1);
			break;
		case 6:
			startAct(1, 2);
			break;
		case 10:
			MenuState.nameInput = values[0].length() == 0 ? null : values[0];
			break;
		case 11:
		case 12:
			// Form 11 sends kind 1 and form 12 sends kind 0. popup 0 then closes GoodsGrid's
			// popup.
			Game.connection.sendMoney((byte) (formId == 11 ? 1 : 0), number(0));
			Game.popup = 0;
			break;
		case 13:
			if (values[0].length() > 0)
				Game.connection.renamePet(ShopScreen.selectedSlot, values[0]);
			break;
		case 14:
			MessageCenterScreen.draftText = "";
			if (values[0].length() > 0)
				Game.connection.sendChat(MessageCenterScreen.currentTab,
						MessageCenterScreen.currentTab == 5 ? pendingId : -1, values[0]);
			MessageCenterScreen.resetState();
			break;
		case 18:
			MenuScreen.titleText = values[0];
			MenuScreen.bodyText = values[1];
			MenuScreen.setScreen(MenuScreen.SCREEN_DATA);
			break;
		case 19:
			MarketData.queryKeyword = values[0];
			MarketData.queryCategory = number(1);
			MarketData.queryGrade = number(2);
			MarketData.queryLevel = number(3);
			MarketData.queryKind = number(4);
			MarketData.queryMinPrice = number(5);
			MarketData.queryMaxPrice = number(6);
			TradeMenu.loadMarket(11);
			break;
		case 22:
			GoodsGrid.offerMoney = number(0);
			break;
		case 24:
			// A changed name drops the selected id. Retyping the same name keeps it.
			if (!values[0].equals(CallUiState.name))
				CallUiState.selectedId = 0;
			CallUiState.name = values[0];
			break;
		case 25:
			// An empty body gives null lines, which dispatch case 25 shows as an empty body again.
			CallUiState.lines = wrap(values[0], 197);
			break;
		case 26:
			CallUiState.gold = number(0);
			break;
		case 27:
			CallUiState.coins = number(0);
			break;
		case 53:
			Game.connection.createListing(GoodsGrid.focusItem.id, GoodsGrid.focusItem.slot, number(0), number(1), number(2));
			break;
		case 54:
			Game.connection.bidListing(MarketData.listingIds[Game.selectedRow], number(0));
			// then the listings one has bid on
			TradeMenu.loadMarket(14);
			break;
		case 60:
		case 61:
		case 62:
		case 63:
			// MainMenu modes 7 to 10 start acts 12 to 15 with these values.
			MainMenu.mode = formId - 53;
			break;
		}
	}

	/**
	 * LoginScreen modes 1 and 11 start acts 2 and 1 from its own loop. The title menu (state 5)
	 * has no such mode, so the act starts here.
	 */
	private static void startAct(int loginMode, int act) {
		if (Game.currentScreen() == 5)
			LoginScreen.startConnection(act);
		else
			LoginScreen.screenMode = loginMode;
	}

	/** Splits text into the lines that the mail body shows, dropping the line breaks. */
	private static String[] wrap(String text, int width) {
		// null, not an empty array, so that form 25 reads it back as no lines.
		if (text.length() == 0)
			return null;
		int[] layout = TextLayout.wrapLines(text, width);
		String[] lines = new String[layout[0]];
		for (int i = 0; i < lines.length; i++) {
			String s = text.substring(layout[2 + i * 5], layout[2 + i * 5 + 1] + 1);
			// A line that begins at a line break loses that break.
			lines[i] = s.length() > 0 && s.charAt(0) == '\n' ? s.substring(1) : s;
		}
		return lines;
	}
}
