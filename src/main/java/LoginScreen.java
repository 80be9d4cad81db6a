/*
 * Runs the login page and its dialogs, keyed by screenMode: handleMenuInput reads touches and keys
 * for the current mode, and paintScreen draws it. Menu choices either hand off to ActionDispatch
 * or call startConnection, which replaces Game.connection, opens it on the first socket or WAP
 * server and stores pendingAction. handleConnectionResult, when called, sends the request that
 * matches that pendingAction. loadServerConfig fills servers and wapServers from the application
 * properties and must run before startConnection. Credentials, the selected item and the NET/WAP
 * choice are kept in static fields.
 */
import javax.microedition.lcdui.Graphics;

final public class LoginScreen {
	/**
	 * Text ids of the seven menu entries, indexed by selectedItem; entries 0 to 2 are the user,
	 * password and auto-login rows, and from index 3 on they are buttons placed by LayoutTables.
	 */
	static int[] MAIN_MENU_ITEMS = { 8,13,77,14,16,10,6 };

	/** Kept with the server in record 5; [1] is the character entered last. */
	static int[] lastPlayed = { 0, 0, 0 };
	/**
	 * paintLogin makes a new captcha only while this is true, then clears it.
	 */
	static boolean firstDraw = true;

	// unused layout tables
	static {
		int[][] frames = { { 0, 0, 240, 28, 14737632, 14737632 }, { 0, 30, 240, 290, 5187116, 5187116 },
				{ 24, 58, 189, 201, 14469061, 14469061 } };
		int[][] fields = { { 87, 75, 98, 15, 16577506 }, { 87, 110, 98, 15, 16577506 }, { 79, 145, 17, 17, 16577506 },
				{ 38, 187, 160, 20, 16577506 }, { 38, 213, 160, 20, 16577506 }, { 38, 239, 160, 20, 16577506 } };
		int[][] labels = { { 45, 78 }, { 45, 112 }, { 101, 148 }, { 94, 190 }, { 94, 216 }, { 94, 242 } };
	}

	/**
	 * Accepts ASCII letters and digits only; an empty string returns true, and a null string
	 * throws when length is read.
	 */
	public static boolean isAlphanumeric(String str) {

		for (int i = 0; i < str.length(); i++) {

			char c = str.charAt(i);
			if (!((c >= '0') && (c <= '9') || (c >= 'A') && (c <= 'Z')
					|| (c >= 'a') && (c <= 'z'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * userField becomes null, which paintLogin then passes to drawString.
	 */
	public static void resetFields() {
		selectedItem = 0;
		userName = null;
		password = null;
		userField = null;
	}

	/**
	 * Missing, empty or unreadable properties fall back to the built-in socket strings, so both
	 * server lists are always built from some text.
	 */
	public static void loadServerConfig() {
		String s = null;
		try {
			s = CMidlet.s_midlet
					.getAppProperty("Login-Server");

			wapServerUrl = CMidlet.s_midlet
					.getAppProperty("Login-Server-WAP");
		} catch (Exception ex) {
			ex.toString();
			wapServerUrl = null;
			s = null;
		}

		try {
			wapServerProperty = CMidlet.s_midlet
					.getAppProperty("Login-Server-WAP");

			wapProxy = CMidlet.s_midlet
					.getAppProperty("LOGIN_SERVER_URL_WAP_PROXY2");

		} catch (Exception ex) {
			ex.toString();
			wapServerProperty = null;
			wapProxy = null;
		}

		if (s == null || s.compareTo("") == 0)
			s = "socket://203.0.113.10:28000";
		if (wapServerProperty == null || wapServerProperty.compareTo("") == 0)
			wapServerProperty = "socket://203.0.113.20:30001";

		// Splits on commas into two slots, scans down from slot 1 to the highest null slot, and
		// copies the slots above it; with both slots filled, number ends at -1 and both are
		// copied.
		String[] serverEntries = StringUtil.split(s, ",", 2);
		int number = 0;

		for (number = 2 - 1; number >= 0; number--) {
			if (serverEntries[number] == null)
				break;
		}
		servers = new String[2 - (number + 1)];
		int i;
		System.arraycopy(serverEntries, number + 1, servers, 0, 2
				- (number + 1));

		String[] wapEntries = StringUtil.split(wapServerProperty, ",", 2);

		for (number = 2 - 1; number >= 0; number--) {
			if (wapEntries[number] == null)
				break;
		}
		wapServers = new String[2 - (i = number + 1)];
		System.arraycopy(wapEntries, i, wapServers, 0, 2 - i);
	}

	/**
	 * Syncs record 1 before testing, and returns true only when the name and password are both
	 * non-null and non-empty.
	 */
	static boolean hasCredentials() {
		NetworkHelper.syncRecord(false, 1);
		if (userName == null || password == null || userName.length() == 0
				|| password.length() == 0)
			return false;
		return true;
	}

	public static void closeConnection() {
		if (Game.connection != null) {
			Game.connection.close();
			Game.connection = null;
		}
	}

	/**
	 * Action 16 clears normalLogin, and the old connection is closed first so only one stays open;
	 * over WAP the first WAP server is opened, with the whole list passed for the other servers.
	 */
	public static void startConnection(int act) {
		normalLogin = act != 16;
		closeConnection();

		if (Game.useWap) {
			MenuState.useAltHost = true;
		}
		Game.connection = new LoadCallback();
		Game.connection.open(
				Game.useWap ? wapServers[0].trim() : servers[0]
						.trim(),
				false,
				Game.useWap ? wapServers : servers);
		Game.setConnectionStage(3);
		pendingAction = act;
		active = true;

	}

	/**
	 * loginCode is sent only by action 4, together with the name and password.
	 */
	static String userName, password, loginCode;

	/**
	 * Action 0 does nothing and so do codes with no case; action 3 sets connection stage 1 and the
	 * others set 0. Actions 1, 2, 12, 13, 14 and 15 read 2, 3, 4, 3, 1 and 1 entries of
	 * ActionDispatch.values.
	 */
	public static void handleConnectionResult() {

		switch (pendingAction) {
		case 0:
			return;
		case 1:
			Game.setConnectionStage(0);
			Game.connection.register(ActionDispatch.values[0], ActionDispatch.values[1]);
			break;
		case 2:
			Game.setConnectionStage(0);
			Game.connection.registerFull(ActionDispatch.values[0], ActionDispatch.values[1],
					ActionDispatch.values[2]);
			break;
		case 3:
			Game.setConnectionStage(1);
			Game.connection.login(userName, password);
			Game.onLoginSent();

			break;
		case 4:
			Game.setConnectionStage(0);
			Game.connection.loginWithCode(userName, password, loginCode);
			break;
		case 5:
			Game.setConnectionStage(0);
			Game.connection.quickStart();
			break;
		case 12:
			Game.setConnectionStage(0);

			Game.connection.registerWap(
					ActionDispatch.values[0],
					ActionDispatch.values[1],
					ActionDispatch.values[2],
					ActionDispatch.values[3]);
			Game.showWaiting();
			break;
		case 13:
			Game.setConnectionStage(0);

			Game.connection.loginPortal(
					ActionDispatch.values[0],
					ActionDispatch.values[1],
					ActionDispatch.values[2]);
			Game.showWaiting();
			break;
		case 14:
			Game.setConnectionStage(0);
			Game.connection.registerAnonymous(ActionDispatch.values[0]);
			Game.showWaiting();
			break;
		case 15:
			Game.setConnectionStage(0);
			Game.connection.loginToken(ActionDispatch.values[0]);
			Game.showWaiting();
			break;
		case 16:
			Game.setConnectionStage(0);

			Game.connection.openWap();
			break;

		}
	}

	private static String wapServerUrl;

	private static String wapServerProperty;

	private static String wapProxy;

	private static String[] servers;

	private static String[] wapServers;

	/**
	 * 2 is the login menu, 5 the NET/WAP popup, 6 to 9 dialogs and 10 an info box; modes 1, 11 and
	 * 12 start a connection on the next input pass and then return to 2.
	 */
	static int screenMode = 2;

	static int loginStep = 0;

	private static String userField = "";

	private static String localIp = "";

	private static String remoteIP = "";

	public static boolean waiting = false;

	private static int focusIndex = 0;

	static boolean registered = false;

	private static int pendingAction;

	public static boolean showHint = true;

	public static boolean normalLogin = true;

	static String statusText = "";

	/**
	 * The forced full redraw matters because paintMenu and paintLogin rebuild their buffer only
	 * when repaintState is 3.
	 */
	static void setNextMode(int mode) {
		screenMode = mode;
		Game.repaintState = 3;
	}

	static void handleMenuInput() {
		int i;
		switch (screenMode) {
		// Modes 1, 11 and 12 start actions 2, 1 and 4 respectively and then switch the game to
		// state 5.
		case 1:
			LoginScreen.startConnection(2);
			screenMode = 2;
			Game.setState(5);
			break;
		// Login
		case 2:
			Game.tapConfirmed = false;
			if (Game.noPointerEvent() == false) {
				// The first three rects stack 23 pixels apart from y 73 at width 170; the rest
				// come from LayoutTables at 115 by 30, offset by 3 because they start at index 3.
				int[][] ir = new int[MAIN_MENU_ITEMS.length][4];

				ir[0][0] = 35;
				ir[1][0] = 35;
				ir[2][0] = 35;
				
				ir[0][1] = 73;
				ir[1][1] = ir[0][1] + 23;
				ir[2][1] =ir[1][1] +23;

				ir[0][2] = 170;
				ir[1][2] = 170;
 				ir[2][2] = 170;

				ir[0][3] = 23;
				ir[1][3] = 23;
				ir[2][3] = 23;

				for (i = 3; i < MAIN_MENU_ITEMS.length; i++) {
					ir[i][0] = LayoutTables.rowX[i - 3];
					ir[i][1] = LayoutTables.rowY[i - 3];
					ir[i][2] = 115;
					ir[i][3] = 30;
				}

				for (i = 0; i < MAIN_MENU_ITEMS.length; i++) {
					if (Game.isTouched(ir[i])) {
						if (selectedItem == i) {
							Game.tapConfirmed = true;
							break;
						}
						
						selectedItem = i;
						Game.repaintState = 3;
                                                break;
					}
				}
			}
			// Up and down stop at the ends of the menu instead of wrapping, unlike the popup.
			if (Game.isKeyPressed(20500)) {
				if (selectedItem != 0) {
					selectedItem--;
				}
				Game.repaintState = 3;
			} else if (Game.isKeyPressed(41280)) {
				if (selectedItem != MAIN_MENU_ITEMS.length - 1) {
					selectedItem++;
				}
				Game.repaintState = 3;
			} else if (!Game.isKeyPressed(196608)
					&& !Game.tapConfirmed
					&& !Game.isLeftSoftTapped()) {
				if (Game.isKeyPressed(262144) || Game.isRightSoftTapped()) {
					Game.setState(5);
					closeConnection();
				}
			} else {
				switch (selectedItem) {
				case 0:
					ActionDispatch.dispatch((byte) 0);
					break;
				case 1:
					ActionDispatch.dispatch((byte) 1);
					break;
				case 2:
					if (autoLogin) {
						autoLogin = false;
					} else {
						autoLogin = true;
					}
					break;
				case 3:
					//Start a login connection
					if(userName!=null&&password!=null){
                                            LoginScreen.startConnection(3);
						}
					else if(userName==null){
						Game.showAlert(Game.getText(0, 78));
					}
					else
						Game.showAlert(Game.getText(0, 79));
					break;
				case 4:
					ActionDispatch.dispatch((byte) 2);
					break;
				case 5:
					ActionDispatch.dispatch((byte) 6);
					break;
				case 6:
					setNextMode(5);
					// The popup opens with its first option selected.
					optionIndex = 0;
					break;

				}
			}
			// ID must contain only alphanumeric characters
			if(userName!=null&&!isAlphanumeric(userName)){
				userName="";
				Game.showMessage(Game
						.getText(658),
						-1, 2000);	
			}
			break;

		// the NET/WAP popup
		case 5:
			// Taps follow the same two-tap confirm rule as the menu; the keys below wrap at both
			// ends.
			int itemCount = optionLabels.length;
			if ((i = Game.touchedOption(itemCount, 0)) != -1) {
				if (optionIndex == i) {
					Game.tapConfirmed = true;
				} else {
					optionIndex = i;
					Game.repaintState = 3;
				}
			}

			if (Game.isKeyPressed(16388)) {
				if (optionIndex != 0) {
					optionIndex--;
				} else {
					optionIndex = itemCount - 1;
				}
			} else if (Game.isKeyPressed(33024)) {
				if (optionIndex != itemCount - 1) {
					optionIndex++;
				} else {
					optionIndex = 0;
				}
			} else if (Game.isKeyPressed(262144)) {
				// Closes the popup without changing the network setting.
				setNextMode(2);
			} else if (Game.isKeyPressed(65536)
					|| Game.tapConfirmed) {
				// Option 1 switches to WAP and stores netChoice 1; any other option goes back to a
				// plain socket. Both store the choice.
				if (optionIndex == 1) {
					Game.useHttp = false;Game.useWap=true;Game.useProxy=false;

                                        MenuState.useAltHost = true;
                                        
					netChoice[0] = 1;
					NetworkHelper.syncRecord(true,6);
				} else {
					Game.useHttp=Game.useWap = Game.useProxy = false;
					netChoice[0] = 0;
					NetworkHelper.syncRecord(true,6);
				}
				setNextMode(2);
			}

			break;
		case 6:
		case 7:
		case 8:
		case 9:
			// Modes 6 to 9 are dialogs over the login page; fire closes them to the login menu.
			if (Game.isKeyPressed(196608))
				setNextMode(2);
			break;
		case 10:
			// Any of the right soft key, the 196640 key or a back tap closes the box.
			if (Game.isKeyPressed(262144)
					|| Game.isKeyPressed(196640)
					|| Game.isBackTapped()) {
				setNextMode(2);
			}
			break;

		case 11:
			LoginScreen.startConnection(1);
			screenMode = 2;
			Game.setState(5);
			break;

		case 12:
			LoginScreen.startConnection(4);
			screenMode = 2;
			Game.setState(5);
			break;
		}
	}

	/**
	 * Dialog modes draw their base page first and the dialog on top: mode 5 over the menu and
	 * modes 6 to 9 over paintLogin.
	 */
	static void paintScreen(Graphics g) {
		switch (screenMode) {
		case 2:
		case 11:
			paintMenu(g);
			break;
		case 5:
			paintMenu(g);
			UiRenderer.drawDialogResettingCounter(g, Game.getText(654), optionLabels, optionIndex, 142, true,  Game.getText(655),true);
			break;
		case 6:
			paintLogin(g);
			Game.drawDialog(
					g,
					Game.getLabel(177),
					StringUtil.format(
							Game.getText(652),
							localIp,
							remoteIP));
			break;
		case 7:
			paintLogin(g);
			Game.drawDialog(g,
					Game.getLabel(177),
					 Game.getText(651));
			break;
		case 8:
			paintLogin(g);
			Game.drawDialog(g,
					Game.getLabel(177),
					 Game.getLabel(296));
			break;
		case 9:
			paintLogin(g);
			Game.drawDialog(g,
					Game.getLabel(177),
					 Game.getLabel(297));
			break;
		case 10: {
			UiRenderer.drawInfoBox(g, Game.getText(647), 150, 50, false, null, true);
			break;
		}

		}

	}

	/**
	 * The background goes into Game.bufferImage only when repaintState is 3, and is copied to the
	 * screen on every call.
	 */
	private static void paintLogin(Graphics g) {
		int _y;

		if (Game.repaintState == 3) {
			UiRenderer.drawMessageBox(Game.bufferGraphics,
					true,
					4,5,
					Game.getText(0,2));
			Game.uiSprites.drawFrame(Game.bufferGraphics,
					39, 0, 0, 0);
			Game.repaintState = 0;
		}

		if (firstDraw) {
			// require update rand number
			captcha = UiRenderer.randomDigits(4,0);		
			firstDraw = false;
		}
		g.drawImage(Game.bufferImage, 0, 0, 0);
		_y = 105;
		Game.uiSprites.drawFrameToBuffer(40, 23, 100, 0);
		UiRenderer.drawSlotFrameOption(g, 108, 100+1, 114, 20+2, true);
		TextDraw.setColors(g, 5385734, -3066322, -1);
		TextDraw.drawText(g, Game.getText(0, 286), 38, _y, 0);//uid
		TextDraw.drawString(g, userField, 112, _y, 0);
		_y+=40;
		//drawing pwd field
		Game.uiSprites.drawFrameToBuffer(40, 23, 140, 0);
		UiRenderer.drawSlotFrameOption(g, 108, 100+41, 114, 20+2, false)	;	
		TextDraw.setColors(g, 5385734, -3066322, -1);
		TextDraw.drawText(g, Game.getText(0, 295), 38, _y, 0);
		TextDraw.drawString(g,null,112,_y,0);
		
		//drawing captcha frame
		g.setColor(0xffffff);
		g.fillRect(100,  100+80, 40, 22);//captcha frame
		TextDraw.setColors(g, 5385734, -3066322, -1);
		// Nothing is drawn in the captcha box until a captcha exists.
		if(captcha!=null)TextDraw.drawString(g,captcha, 100+20, 185, 1);

	}

	/**
	 * Selected row of the NET/WAP popup, where index 1 means WAP.
	 */
	private static int optionIndex;

	private static String captcha = null;

	private static String captchaInput = null;

	/**
	 * The boxes and the highlight for entries 0 to 2 go into the buffer only on a full redraw,
	 * which is why selection changes set repaintState to 3; the buttons from index 3 on get their
	 * highlight each frame through drawIconText.
	 */
	private static void paintMenu(Graphics g) {

		if (Game.repaintState == 3) {

			UiRenderer.drawMessageBox(Game.bufferGraphics,
					true,
					4,5,
					Game.getText(0,165));
			
			int userFieldFill = -939524096;
			int passwordFieldFill = -939524096;
			int autoLoginFill = -939524096;

			UiRenderer.drawStyledBox(Game.bufferGraphics, 81, 100 - 25,
					108, 20, 199, -1, 0x40000, 8351853,0x40000, true, userFieldFill);
			UiRenderer.drawStyledBox(Game.bufferGraphics, 81, 125 - 25,
					108, 20, 199, -1, 0x40000, 8351853,0x40000 , true, passwordFieldFill);
			UiRenderer.drawStyledBox(Game.bufferGraphics, 81, 125,
					16, 16, 199, -1, 0x40000, 8351853,0x40000, true, autoLoginFill);
			// highlight username/password field or the auto-login box
			if (selectedItem == 0) {
				UiRenderer.drawRoundedFrame(Game.bufferGraphics,  78 - 3+TextDraw.stringWidth(
						Game.getText(0,
								MAIN_MENU_ITEMS[0])), 73, 114, 22);
			} else if (selectedItem == 1) {
				UiRenderer.drawRoundedFrame(Game.bufferGraphics,  78 - 3+TextDraw.stringWidth(
						Game.getText(0,
								MAIN_MENU_ITEMS[0])), 96, 114, 22);
			} else if (selectedItem == 2) {
				UiRenderer.drawRoundedFrame(Game.bufferGraphics,  87, 125 - 10, 24, 22);
				
			}
			
			Game.repaintState = 0;
		}
		// drawing other screen elements..
		g.drawImage(Game.bufferImage, 0, 0, 0);

		for (int i = 0; i < MAIN_MENU_ITEMS.length; i++) {
			TextDraw.setColors(g, 0, 0,-1);

			if (i == 2) {
				TextDraw.setColors(g,
						-13559551,
						-2242154,
						4);
				TextDraw.drawText(g, Game.getText(0,
						 MAIN_MENU_ITEMS[i]), 78 +47, 100+15, 0);
			} else {
				if(i<2){
					TextDraw.setColors(g, -13559551, -2242154,
							4);
					TextDraw.drawText(g, Game.getText(0,
							MAIN_MENU_ITEMS[i]), 78, 80 + i*25, 0);
				
				}
				else if(i>2)
				{
				TextDraw.setColors(g, -4426732, -13032703, 4);

				UiRenderer.drawIconText(g, Game.getText(0, MAIN_MENU_ITEMS[i]),
						LayoutTables.valueX[i
								- 3], LayoutTables.valueY[i - 3],
						i == selectedItem);}
			}

		}
		// The auto-login check mark is drawn every frame while the flag is set.
		if(autoLogin){
			Game.uiSprites.drawFrameToBuffer(65, 88,100+15 , 0);
	    }
		if(userName!=null){
			TextDraw.setColors(g,0xffffff,0xffffff,0x00000001);
	                TextDraw.drawText(g, userName, 78+27-10, 80);
			
	    }
		// The password is shown as one asterisk per character, so "abc" becomes "***".
		String s1="";
		if(password!=null){
		for(int i=0;i<password.length();i++)
		{
			s1+="*";
		}
	    }
		TextDraw.setColors(g,0xffffff,0xffffff,0x00000001);
		TextDraw.drawText(g, s1, 78+27-10, 92+15);

		// The footer names the network currently in use, WAP or NET.
		String s2 = Game.useWap ? "WAP" : "NET";
		TextDraw.drawString(g, Game.getText(657) + s2, 120, 300, 1);
		
	}
	private static int selectedItem = 0;

	/**
	 * Popup labels; their order fixes which index selects WAP.
	 */
	static String[] optionLabels = { "NET", "WAP" };

	public static boolean autoLogin = false;

	public static boolean active = false;
	/**
	 * One-element array holding the network choice, 0 or 1, stored through record 6.
	 */
	static byte[] netChoice = { 0 };
	/** MainMenu's NET/WAP chooser is open. */
	static boolean netChooserOpen;
	/** Login attempts; MainMenu.applySettings starts it at 1. */
	static int retryCount;

}
