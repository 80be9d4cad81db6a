import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hub: it shows its own full-screen Canvas, runs the one loop thread, keeps the input state that
 * the screens read, routes each screen id to its screen's update and paint, and holds what the
 * screens share.
 */
public class Game extends GameBase {

	/**
	 * The whole UI is laid out for this fixed 240 by 320 frame.
	 */
	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;

	// Key masks: bits 0-9 are the digit keys.
	public static final int MASK_STAR = 1024;
	public static final int MASK_POUND = 2048;
	public static final int MASK_LEFT = 4096;
	public static final int MASK_RIGHT = 8192;
	public static final int MASK_UP = 16384;
	public static final int MASK_DOWN = 32768;
	public static final int MASK_FIRE = 65536;
	public static final int MASK_LEFT_SOFT = 131072;
	public static final int MASK_RIGHT_SOFT = 262144;

	public static CMidlet midlet;
	public static Display display;
	public static Game instance;

	/** The screens' own cache of what they draw once (repaintState 3) and copy every frame. */
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	/** The frame the loop paints and the Canvas flushes. */
	static Image frameImage;
	static Graphics frameGraphics;
	public static Font font;
	public static Sprite uiSprites;
	/** The one network client. */
	public static LoadCallback connection;
	public static int frameCount;
	/** 3 rebuilds the back buffer this frame; the screens set it when what they show changes. */
	public static int repaintState = 3;

	// Filled by the event thread, taken over by the loop at the start of each frame.
	private static int keyEvents;
	private static int keysDown;
	private static int eventPressX = -1, eventPressY = -1;
	private static int eventDragX = -1, eventDragY = -1;
	private static int eventReleaseX = -1, eventReleaseY = -1;
	private static boolean eventDown;

	/** Keys pressed this frame and keys held down, as masks. */
	public static int keysPressed;
	public static int keysHeld;
	/** A key mask injected for the next frame. */
	public static int pendingKey;

	/** The press point, on the press frame only; -1 otherwise. */
	public static int pressX = -1, pressY = -1;
	/** The pointer while it is down; -1 once it is released. */
	public static int pointerX = -1, pointerY = -1;
	/** The release point, on the release frame only; -1 otherwise. */
	public static int releaseX = -1, releaseY = -1;
	/** The latest point of a press or drag while the pointer is down. */
	public static int dragX = -1, dragY = -1;
	public static boolean pointerReleased;

	// The screen ids: the current one and those under it.
	private static int screenId = -1;
	private static int[] screenStack = new int[16];
	private static int stackDepth;

	private static String[][] texts;

	public Game(CMidlet midlet, Display display) {

		Game.midlet = midlet;
		Game.display = display;
		instance = this;
		canvas = this;
		setFullScreenMode(true);
	}

	public void init() {

		// Two images: bufferImage holds what the screens draw once, and frameImage is where each
		// frame is put together on top of it.
		bufferImage = Image.createImage(WIDTH, HEIGHT);
		bufferGraphics = bufferImage.getGraphics();
		frameImage = Image.createImage(WIDTH, HEIGHT);
		frameGraphics = frameImage.getGraphics();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Texts come before everything else here that reads labels: Strings, initItemWindows'
		// confirm options and loadSettingTexts.
		loadTexts();
		Strings.init();
		SpriteCache.allocateCache();
		uiSprites = SpriteCache.getSprite(0);
		SoundManager.init();
		// Needs uiSprites, loaded two lines above.
		initItemWindows();
		versionName = midlet.getAppProperty("MIDlet-Version");
		LoginScreen.loadServerConfig();
		NetworkHelper.syncRecord(false, 6);
		loadSettingTexts();
		NetworkHelper.syncRecord(false, 3);
		MainMenu.loadSelections();
		// A negative value means the key has no stored choice, so the default is used.
		if (MainMenu.getValue(7) < 0)
			MainMenu.putValue(7, Defaults.settingValues[7]);
		MainMenu.applySettings(false);
		// The title offers every row MainMenu handles; applying settings puts back its shorter default list.
		MainMenu.menuIds = new int[] { 41, 42, 15, 16, 17, 3, 6, 73, 71, 72, 74 };
		TradeMenu.choices = new Button[] { new Button(201, 202) };
		setState(5);
	}

	/** Runs on every startApp: shows the canvas, starts the loop once, and resumes after a pause. */
	public void start() {

		display.setCurrent(this);
		paused = false;
		// The loop thread is made once. Later startApp calls find it and only resume the sounds.
		if (loopThread == null) {
			running = true;
			loopThread = new Thread(this);
			loopThread.start();
		} else {
			SoundManager.resumeAll();
		}
	}

	public void run() {

		while (running) {
			long begin = System.currentTimeMillis();
			// Frames are skipped while paused or while another Displayable (an ActionDispatch
			// form) shows.
			if (!paused && isShown()) {
				try {
					frame();
				} catch (Exception ex) {
					StringUtil.log("frame " + ex.toString());
					ex.printStackTrace();
				}
			}
			long spent = System.currentTimeMillis() - begin;
			try {
				// A frame that took longer than FRAME_MS still sleeps 1 ms, which lets the event
				// thread run.
				Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	private void frame() {

		// Order matters: input first, then the key delay that may drop it, then the server's
		// messages, then the update, then the paint.
		latchInput();
		applyKeyDelay();
		pump();
		// While a message box shows, it takes the frame's input and the screen is not updated.
		if (!updateMessage())
			updateScreen();
		// What the screens keep in the back buffer shows under what they draw this frame.
		frameGraphics.setClip(0, 0, WIDTH, HEIGHT);
		frameGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		paintScreen(frameGraphics);
		PopupBox.drawAll(frameGraphics);
		paintOverlays(frameGraphics);
		repaint();
		serviceRepaints();
		SoundManager.updateMusic();
		// The image cache counts its use over periods of 100 frames; nearly all slots used means full.
		if (++frameCount % 100 == 0) {
			SpriteCache.refreshUsage(true);
			SpriteCache.refreshUsage(false);
		}
	}

	/** Takes the events that came in since the last frame into the state that the screens read. */
	private static synchronized void latchInput() {

		// Presses since the last frame, plus a key injected by pendingKey; both are cleared so
		// each press counts in one frame only.
		keysPressed = keyEvents | pendingKey;
		keysHeld = keysDown;
		keyEvents = 0;
		pendingKey = 0;
		pressX = eventPressX;
		pressY = eventPressY;
		eventPressX = eventPressY = -1;
		releaseX = eventReleaseX;
		releaseY = eventReleaseY;
		eventReleaseX = eventReleaseY = -1;
		pointerReleased = releaseX >= 0;
		dragX = eventDragX;
		dragY = eventDragY;
		// While the pointer is down it follows the drag point. After release the drag point is
		// dropped too.
		if (eventDown) {
			pointerX = dragX;
			pointerY = dragY;
		} else {
			pointerX = pointerY = -1;
			eventDragX = eventDragY = -1;
		}
	}

	/** The mask of a key code: digits first, then the soft keys, then the game actions. */
	int keyMask(int keyCode) {

		// KEY_NUM0 to KEY_NUM9 map to bits 0 to 9: KEY_NUM5 gives 32.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (keyCode - KEY_NUM0);
		if (keyCode == KEY_STAR)
			return MASK_STAR;
		if (keyCode == KEY_POUND)
			return MASK_POUND;
		// Both codes of each pair count as that soft key.
		if (keyCode == -6 || keyCode == -21)
			return MASK_LEFT_SOFT;
		if (keyCode == -7 || keyCode == -22)
			return MASK_RIGHT_SOFT;
		int action = 0;
		// getGameAction throws IllegalArgumentException for a code that is not a valid key, which
		// yields no mask.
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
			return 0;
		}
		switch (action) {
		case LEFT:
			return MASK_LEFT;
		case RIGHT:
			return MASK_RIGHT;
		case UP:
			return MASK_UP;
		case DOWN:
			return MASK_DOWN;
		case FIRE:
			return MASK_FIRE;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {

		int mask = keyMask(keyCode);
		// This is the same lock as the static synchronized latchInput (Game.class), so a frame
		// never takes in half an event.
		synchronized (Game.class) {
			keyEvents |= mask;
			keysDown |= mask;
		}
	}

	protected void keyReleased(int keyCode) {

		int mask = keyMask(keyCode);
		synchronized (Game.class) {
			// A release clears only the held mask. A key pressed and released between frames still
			// counts as pressed once.
			keysDown &= ~mask;
		}
	}

	protected void pointerPressed(int x, int y) {

		synchronized (Game.class) {
			// The press also sets the drag point, so pointerX is valid on the press frame.
			eventPressX = eventDragX = x;
			eventPressY = eventDragY = y;
			eventDown = true;
		}
	}

	protected void pointerDragged(int x, int y) {

		synchronized (Game.class) {
			eventDragX = x;
			eventDragY = y;
		}
	}

	protected void pointerReleased(int x, int y) {

		synchronized (Game.class) {
			eventReleaseX = x;
			eventReleaseY = y;
			eventDown = false;
		}
	}

	public static boolean isKeyPressed(int mask) {

		return (keysPressed & mask) != 0;
	}

	public static boolean isPressed(int mask) {

		return isKeyPressed(mask);
	}

	public static boolean isKeyHeld(int mask) {

		return (keysHeld & mask) != 0;
	}

	public static boolean isInside(int px, int py, int x, int y, int w, int h) {

		// The left and top edges are inside; the right and bottom edges are not.
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	/** A press this frame inside the rectangle. */
	public static boolean isAreaTouched(int x, int y, int w, int h) {

		return isInside(pressX, pressY, x, y, w, h);
	}

	/** A press this frame inside rect {x, y, w, h}. */
	public static boolean isTouched(int[] rect) {

		// A null rectangle is never touched.
		return rect != null && isAreaTouched(rect[0], rect[1], rect[2], rect[3]);
	}

	/** The rectangles of the option popup rows that UiRenderer drew last. */
	public static int[][] optionRects = new int[0][];

	/** The option popup row pressed this frame, from first on, or -1. */
	public static int touchedOption(int count, int first) {

		for (int i = first; i < count && i < optionRects.length; i++)
			if (isTouched(optionRects[i]))
				return i;
		return -1;
	}

	/** The row of a list of count rows, rowH apart from top, pressed this frame, or -1. */
	public static int touchedRow(int count, int x, int top, int w, int rowH) {

		for (int i = 0; i < count; i++)
			if (isAreaTouched(x, top + i * rowH, w, rowH))
				return i;
		return -1;
	}

	/** n rows of w by rowH, gap apart from top, centred across the screen. */
	public static int[][] listHitAreas(int n, int top, int w, int rowH, int gap) {

		int[][] rects = new int[n][];
		for (int i = 0; i < n; i++)
			rects[i] = new int[] { (WIDTH - w) / 2, top + i * (rowH + gap), w, rowH };
		return rects;
	}

	/** n rectangles of w by h side by side from x, gap apart. */
	public static int[][] tabHitAreas(int n, int x, int y, int w, int h, int gap) {

		int[][] rects = new int[n][];
		for (int i = 0; i < n; i++)
			rects[i] = new int[] { x + i * (w + gap), y, w, h };
		return rects;
	}

	static final int SOFT_W = 60, SOFT_H = 30;

	public static boolean isLeftSoftTapped() {

		return isAreaTouched(0, HEIGHT - SOFT_H, SOFT_W, SOFT_H);
	}

	public static boolean isRightSoftTapped() {

		return isAreaTouched(WIDTH - SOFT_W, HEIGHT - SOFT_H, SOFT_W, SOFT_H);
	}

	public static boolean isConfirmTapped() {

		return isLeftSoftTapped();
	}

	public static boolean isBackTapped() {

		return isRightSoftTapped();
	}

	/** True when the pointer neither went down nor came up this frame. */
	public static boolean noPointerEvent() {

		// pressX is -1 except on a press frame.
		return pressX < 0 && !pointerReleased;
	}

	/** Input is taken while no wait for the server is showing. */
	public static boolean isReady() {

		return !waiting;
	}

	// ---- screens ----

	public static int currentScreen() {

		return screenId;
	}

	/** Replaces the current screen. */
	public static void setState(int id) {

		screenId = id;
		repaintState = 3;
	}

	/** Opens a screen over the current one; closeScreen returns to it. */
	public static void openScreen(int id) {

		// With 16 screens stacked the current one is not pushed, so closeScreen then returns past
		// it.
		if (stackDepth < screenStack.length)
			screenStack[stackDepth++] = screenId;
		setState(id);
	}

	public static void closeScreen() {

		if (stackDepth > 0)
			setState(screenStack[--stackDepth]);
	}

	/** Closes every window and returns to the world. */
	public static void goBack() {

		// The whole stack is dropped, so closeScreen from the world does nothing.
		stackDepth = 0;
		setState(22);
	}

	// ---- paging of list screens ----

	public static int pageIndex, pageSize = 1, pageCount = 1, selectedRow;
	private static int listTotal;

	public static void setupPaging(int total, int size) {

		listTotal = total;
		pageSize = size;
		// Rounded up: 25 rows at 10 a page give 3 pages. An empty list still has one page.
		pageCount = total <= 0 ? 1 : (total + size - 1) / size;
		if (pageIndex >= pageCount)
			pageIndex = pageCount - 1;
		clampRow();
	}

	private static void clampRow() {

		// Rows on the current page: 25 rows on page 2 (from 0) at 10 a page leave 5, so the row is
		// at most 4. An empty list keeps row 0.
		int rows = listTotal - pageIndex * pageSize;
		if (rows > pageSize)
			rows = pageSize;
		if (selectedRow >= rows)
			selectedRow = rows - 1;
		if (selectedRow < 0)
			selectedRow = 0;
	}

	/**
	 * Up and down move the row, the page keys and left/right turn the page (wrapping round); with
	 * rows set a move off either end of the page turns it too.
	 */
	public static void updatePaging(boolean rows, boolean pages) {

		int page = pageIndex, row = selectedRow;
		// 16388 is up or digit 2; 33024 is down or digit 8.
		if (isKeyPressed(16388)) {
			if (selectedRow > 0)
				selectedRow--;
			else if (rows && pageIndex > 0) {
				pageIndex--;
				// Any page before the current one is full, so its last row is pageSize - 1.
				selectedRow = pageSize - 1;
			}
		} else if (isKeyPressed(33024)) {
			// The row stops at the last row of the list, even on a part-filled last page.
			if ((pageIndex * pageSize + selectedRow + 1) < listTotal && selectedRow < pageSize - 1)
				selectedRow++;
			else if (rows && pageIndex < pageCount - 1) {
				pageIndex++;
				selectedRow = 0;
			}
		} else if (pages && isKeyPressed(1024 | 4112)) {
			pageIndex = pageIndex > 0 ? pageIndex - 1 : pageCount - 1;
		} else if (pages && isKeyPressed(2048 | 8256)) {
			pageIndex = pageIndex < pageCount - 1 ? pageIndex + 1 : 0;
		}
		clampRow();
		if (page != pageIndex || row != selectedRow)
			repaintState = 3;
	}

	/** The index of the selected row across pages. */
	public static int getSelectedIndex() {

		return pageIndex * pageSize + selectedRow;
	}

	// ---- messages, waits and dialogs ----

	public static boolean waiting;
	static String messageText;
	private static long messageEnd;

	/** A message box over the screen until ms pass (forever when ms < 0) or a key or tap closes it. */
	public static void showMessage(String text, int icon, int ms) {

		messageText = text;
		// ms < 0 never runs out; only a key or tap closes it.
		messageEnd = ms < 0 ? Long.MAX_VALUE : currentTime() + ms;
		repaintState = 3;
	}

	public static void showAlert(String text) {

		showMessage(text, -1, -1);
	}

	public static void showMessage(String text) {

		showAlert(text);
	}

	public static void showStatus(String text) {

		showMessage(text, -1, 2000);
	}

	/** Shows the wait box until a reply from the server ends it. */
	public static void showWaiting() {

		waiting = true;
	}

	public static void showLoading() {

		showWaiting();
	}

	public static void stopWaiting() {

		// the reply to an item request closes the popup it came from; to leaving a trade, the trade
		if (screenId == 47 && waitKind == 3)
			popup = 0;
		else if (screenId == 47 && waitKind == 4 && screen == 5)
			goBack();
		// The kind is read above before it is cleared.
		waitKind = 0;
		waiting = false;
		repaintState = 3;
	}

	/** The message takes the frame's input while it shows; true while it does. */
	static boolean updateMessage() {

		if (messageText == null)
			return false;
		// Time out, any key or any press closes it. The input that closed it is used up so that
		// the screen does not act on it as well.
		if (currentTime() > messageEnd || keysPressed != 0 || pressX >= 0) {
			messageText = null;
			keysPressed = 0;
			pressX = pressY = -1;
			repaintState = 3;
		}
		// True also on the frame that closes the box, so the screen skips that frame.
		return true;
	}

	static void paintOverlays(Graphics g) {

		if (messageText != null)
			drawDialog(g, null, messageText);
		else if (waiting)
			drawDialog(g, null, getText(266) + "...");
	}

	/** A centred box with an optional title over wrapped text. */
	public static void drawDialog(Graphics g, String title, String text) {

		int w = 200;
		int[] layout = TextLayout.wrapLines(text, w - 16);
		int titleH = title == null ? 0 : font.getHeight() + 4;
		// layout[1] is the text's height; 16 leaves 8 pixels above and below.
		int h = layout[1] + titleH + 16;
		int x = (WIDTH - w) / 2, y = (HEIGHT - h) / 2;
		g.setClip(0, 0, WIDTH, HEIGHT);
		g.setColor(0x402A1D);
		g.fillRect(x, y, w, h);
		g.setColor(0xF6E1A9);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		if (title != null) {
			TextDraw.setColors(g, 0xF6E1A9, 0, -1);
			TextDraw.drawText(g, title, WIDTH / 2, y + 6, 1);
		}
		TextDraw.setColors(g, 0xF6E1A9, 0, -1);
		TextLayout.drawTextLines(g, text, layout, x + 8, y + 8 + titleH, 0, -1, 0, false);
	}

	/** The current screen's update. */
	static void updateScreen() {

		switch (screenId) {
		case 2:
			LoginScreen.handleMenuInput();
			break;
		case 3:
			// Made on the first frame of screen 3, and dropped once a step has left it so that the
			// next load starts afresh.
			if (loading == null) {
				loading = new LoadingScreen();
				loading.init();
			}
			loading.step();
			if (screenId != 3)
				loading = null;
			break;
		case 5:
		case 43:
		case 44:
			MainMenu.handleInput();
			takeTap(true);
			break;
		case 6:
			// a second tap confirms in the frame that makes it (MenuState reads tapConfirmed), never later
			tapConfirmed = false;
			MenuState.update();
			break;
		case 22:
			updateWorld();
			break;
		case 25:
		case 30:
		case 59:
		case 63:
		case 64:
		case 79:
			updateWindow();
			break;
		case 26:
			worldMap.update();
			takeTap(true);
			break;
		case 47:
			updateItemWindow();
			break;
		case 49:
			if (TradeMenu.popupOpen)
				updateTradePopup();
			else
				MessageCenterScreen.update();
			break;
		case 52:
		case 54:
		case 57:
		case 61:
			updateSocial();
			break;
		case 72:
			updateActorMenu();
			break;
		case 85:
			updateItemMenu();
			break;
		case 50:
			MessageCenterScreen.updateKeypad();
			break;
		case 51:
			MessageCenterScreen.updateItemPicker();
			break;
		case 80:
			MenuScreen.onUpdate();
			break;
		case 81:
			ItemListScreen.update();
			break;
		case 82:
			if (!updateGoodsPopup()) {
				tapConfirmed = false;
				EntryList.handleInput();
				takeTap(true);
			}
			break;
		case 84:
			// Ten buff entries a page.
			setupPaging(ListEntry.entryCount, 10);
			// 393216 is either soft key.
			if (isKeyPressed(393216))
				ListEntry.onSoftKey();
			else
				updatePaging(true, true);
			break;
		default:
			// A window of the world that no present screen draws (4, 27, 36, 71): back returns to it.
			if (player != null && (isKeyPressed(MASK_RIGHT_SOFT) || isBackTapped()))
				goBack();
		}
	}

	/** The windows whose update is followed by takeTap: a second tap on their selection confirms. */
	static void updateWindow() {

		switch (screenId) {
		case 25:
			QuestScreen.handleInput();
			break;
		case 30:
			ShopScreen.handleInput();
			break;
		case 59:
			EquipScreen.update();
			break;
		case 63:
			CallUiState.updateCompose();
			break;
		default:
			CallUiState.update();
		}
		takeTap(true);
	}

	/** The current screen's paint into the frame. */
	static void paintScreen(Graphics g) {

		g.setClip(0, 0, WIDTH, HEIGHT);
		switch (screenId) {
		case 2:
			LoginScreen.paintScreen(g);
			break;
		case 3:
			if (loading != null)
				loading.paint(g);
			break;
		case 5:
		case 43:
		case 44:
			MainMenu.paint(g);
			break;
		case 6:
			MenuState.paint(g);
			break;
		case 22:
			paintWorld(g);
			break;
		case 25:
			QuestScreen.paint(g);
			break;
		case 26:
			worldMap.paint(g);
			break;
		case 30:
			ShopScreen.paintScreen(g);
			break;
		case 47:
			paintItemWindow(g);
			break;
		case 52:
		case 54:
		case 57:
		case 61:
		case 72:
			TradeMenu.paint(g);
			break;
		case 59:
			EquipScreen.paint(g);
			break;
		case 63:
			paintCompose(g);
			break;
		case 64:
		case 79:
			CallUiState.paint(g);
			break;
		case 85:
			if (itemMenu != null)
				itemMenu.paint(g);
			break;
		case 49:
			MessageCenterScreen.render(g);
			if (TradeMenu.popupOpen)
				TradeMenu.paintOptions(g);
			break;
		case 50:
			MessageCenterScreen.renderKeypad(g);
			break;
		case 51:
			MessageCenterScreen.renderItemPicker(g);
			break;
		case 80:
			MenuScreen.paintHall(g);
			break;
		case 81:
			if (ItemListScreen.optionsOpen()) {
				ItemListScreen.paint(g);
			} else {
				// kept in the back buffer, the list stays under its option popup
				bufferGraphics.setClip(0, 0, WIDTH, HEIGHT);
				ItemListScreen.paint(bufferGraphics);
				g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 82:
			EntryList.paint(g);
			paintGoodsPopup(g);
			break;
		case 84:
			ListEntry.paintList(g);
			break;
		default:
			// A screen with no paint of its own is cleared to black.
			clearBuffer(g);
		}
	}

	// ---- texts ----

	/** Reads every table of the text pack "/1"; a table is a count and that many strings. */
	static void loadTexts() {

		beginPhase("/1");
		Vector tables = new Vector();
		byte[] data;
		// Tables are read by index until none is left.
		while ((data = readResource(tables.size())) != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				String[] table = new String[in.readInt()];
				for (int i = 0; i < table.length; i++)
					table[i] = in.readUTF();
				tables.addElement(table);
			} catch (Exception ex) {
				StringUtil.log("text " + tables.size() + " " + ex.toString());
				break;
			}
		}
		endPhase();
		texts = new String[tables.size()][];
		tables.copyInto(texts);
	}

	/** The text id of table; the same String for the same id, "" where the table has none. */
	public static String getText(int table, int id) {

		// Any id outside the loaded tables gives "", never an exception.
		if (table < 0 || table >= texts.length || id < 0 || id >= texts[table].length)
			return "";
		return texts[table][id];
	}

	/** The main table. */
	public static String getText(int id) {

		return getText(1, id);
	}

	public static String getLabel(int id) {

		return getText(0, id);
	}

	// The same lookups under the other names that many screens call them by.

	public static String getString(int table, int id) {

		return getText(table, id);
	}

	public static String getString(int id) {

		return getText(id);
	}

	public static String text(int id) {

		return getText(id);
	}

	// ---- misc ----

	public static long currentTime() {

		return System.currentTimeMillis();
	}

	public static void log(boolean error, String message) {

		StringUtil.log((error ? "ERR " : "") + message);
	}

	// ---- the item windows (screen 47) ----

	/** The shared grids: bag, worn equipment, depot, pet equipment, and the pet-food filter of the bag. */
	public static GoodsGrid bagGrid, equipGrid, depotGrid, petGrid, filterGrid;
	/** The window's other grid (shop goods, equipment, depot, pets), the craft frame, own and peer trade offers. */
	public static GoodsGrid sideGrid, workGrid, offerGrid, peerGrid;
	/** The lower grid of a window (the bag or its filter) and the grid that has the focus (null: none). */
	public static GoodsGrid mainGrid, activeGrid;
	/** The window of screen 47: 0 bag, 1 profile, 2 shop, 3 craft, 4 repair, 5 trade, 6 depot, 7 pet stats, 8 pet equipment, 9 item pick. */
	public static int screen;
	/** GoodsGrid's popup: 0 none, 1 option menu, 2 detail, 3 quantity, 4 confirm, 5 combine target pick, 6 bulk compose. */
	public static int popup;
	/** Depth of the world's menu; leaving the item windows sets 0. */
	public static int menuLevel;
	/** The tutorial step and whether the tutorial is over (equipping at step 4 reports it). */
	public static int guideStep;
	public static boolean guideDone;
	/** Keeps the detail popup up while another screen shows it; cancelling it clears this. */
	public static boolean popupHold;
	/** The trade partner's name. */
	public static String peerName;
	/** The id of the target an item is used on (-1: the player). */
	public static int useTarget = -1;
	/** Warning bits for the world's status bar: bit 1 = worn equipment nearly broken. */
	public static int warnings;
	/** The animators of the quantity popups' side arrows (UI animation 3) and of the craft success (2). */
	public static AnimationCursor sideArrows, effectSprite;
	/** The up/down arrows of scrolling lists and popups (UI animation 1; flag 2 points up). */
	public static AnimationCursor arrowSprite;
	/** The focus cursor the screens set (top left of the cell); -100 hides it. */
	public static int cursorX = -100, cursorY = -100;
	/** The two choices of a confirm popup. */
	public static String[] confirmOptions;
	/** A second tap on the row or cell that is already selected; the screens set and reset it. */
	public static boolean tapConfirmed;
	private static int dragStart = -1;

	/** Start-up, after the texts and the UI sheet are loaded. */
	public static void initItemWindows() {

		arrowSprite = new AnimationCursor(uiSprites, 1);
		arrowSprite.looping = true;
		sideArrows = new AnimationCursor(uiSprites, 3);
		sideArrows.looping = true;
		effectSprite = new AnimationCursor(uiSprites, 2);
		confirmOptions = new String[] { getLabel(4), getLabel(44) };
		// a shop has no panes until its reply brings them
		GoodsGrid.entryNames = new String[0];
		GoodsGrid.entryIds = GoodsGrid.entryFlags = new int[0];
	}

	public static boolean isScreen(int id) {

		return screenId == id;
	}

	public static void setCursor(int x, int y) {

		cursorX = x;
		cursorY = y;
	}

	/** The kind of the wait setWait began, 0 none; stopWaiting ends it. */
	public static int waitKind;

	/**
	 * The wait box until a reply comes; by kind what its end does too: 3 an item request of the item
	 * window, whose popup closes; 4 leaving a trade, whose window closes; 6 crafting.
	 */
	public static void setWait(int kind) {

		waitKind = kind;
		showWaiting();
	}

	/** True while a request waits for its reply. */
	public static boolean hasTask() {

		return waiting;
	}

	/** Drops this frame's keys and press, so that the screen opened next does not take them. */
	public static void clearInput() {

		keysPressed = 0;
		pressX = pressY = -1;
		releaseX = releaseY = -1;
		pointerReleased = false;
	}

	/**
	 * A vertical drag that began inside x, y, w, h acts, every step pixels, as a press of down (drag
	 * up) or up (drag down) this frame. (MessageCenterScreen passes false for the same job on a
	 * vertical list too, so the flag does not pick the direction.)
	 */
	public static void dragScroll(int x, int y, int w, int h, int step, boolean flag) {

		// The start is taken only on the press frame. A press outside the area stops any drag
		// scrolling until the next press.
		if (pressX >= 0)
			dragStart = isInside(pressX, pressY, x, y, w, h) ? pressY : -1;
		if (dragStart < 0 || pointerY < 0)
			return;
		int d = pointerY - dragStart;
		// All of d is used up at once: with step 20, a 45-pixel drag up in one frame gives a
		// single down press.
		if (d <= -step || d >= step) {
			keysPressed |= d < 0 ? MASK_DOWN : MASK_UP;
			dragStart += d;
		}
	}

	/** A list of total rows, rows on a page, from the top, no row picked yet (the repeat timing and wrap flag go unused). */
	public static void setupScroll(int total, int rows, int repeatDelay, int repeatRate, boolean wrap) {

		// The list starts at the top before its paging is set up.
		pageIndex = 0;
		selectedRow = 0;
		setupPaging(total, rows);
	}

	public static void setWarning(int bit) {

		// bit is a bit number: setWarning(1) sets mask 2.
		warnings |= 1 << bit;
	}

	public static void clearWarning(int bit) {

		warnings &= ~(1 << bit);
	}

	/** Opens window sub of screen 47 (see Game.screen) with its grids and the focus on its first grid. */
	public static void openItemWindow(int sub) {

		screen = sub;
		popup = 0;
		GoodsGrid.focusItem = null;
		GoodsGrid.menuOpen = false;
		GoodsGrid.rowTop = 0;
		GoodsGrid bag = GoodsGrid.obtain((byte) 0, false, 0);
		// The bag's locks are cleared, because any earlier offer or craft copies are not carried
		// into the new window.
		bag.clearLocks();
		bag.cursor = bag.scrollRow = 0;
		mainGrid = bag;
		sideGrid = null;
		if (equipGrid == null)
			GoodsGrid.obtain((byte) 1, true, 15);
		switch (sub) {
		case 1:
			mainGrid = null;
			sideGrid = equipGrid;
			GoodsGrid.selectedTab = 0;
			GoodsGrid.loadStats(player, (byte) 0);
			break;
		case 2:
			sideGrid = new GoodsGrid(0, 0, 1);
			if (GoodsGrid.isShopLayout())
				sideGrid.setLayout(2, 2, 28, 70);
			else
				sideGrid.setLayout(2, 8, 34, 80);
			break;
		case 3:
			if (workGrid == null)
				(workGrid = new GoodsGrid(2, 10, 0)).buildRects();
			workGrid.clear();
			GoodsGrid.chosenIndex = -1;
			GoodsGrid.refreshFlag = GoodsGrid.isConfirmed = false;
			sideGrid = workGrid;
			bag.dirty = true;
			break;
		case 5:
			if (offerGrid == null) {
				(offerGrid = new GoodsGrid(0, 8, 5)).setLayout(2, 4, 80, 100);
				(peerGrid = new GoodsGrid(0, 8, 6)).setLayout(2, 4, 80, 40);
			}
			GoodsGrid.closeTrade(false);
			GoodsGrid.subState = 0;
			bag.dirty = true;
			break;
		case 6:
			if (depotGrid == null)
				GoodsGrid.obtain((byte) 2, true, 0);
			depotGrid.setLayout(3, 8, 34, 50);
			sideGrid = depotGrid;
			break;
		case 7:
			mainGrid = null;
			break;
		case 8:
			if (petGrid == null)
				GoodsGrid.obtain((byte) 3, true, 5);
			petGrid.setSlotCount(5);
			petGrid.buildRects();
			sideGrid = petGrid;
			if (filterGrid == null)
				GoodsGrid.obtain((byte) 4, true, bag.slotCount);
			mainGrid = filterGrid;
			GoodsGrid.refreshFilter();
			break;
		default:
			if (sub == 0 || sub == 4) {
				sideGrid = equipGrid;
				GoodsGrid.settings = player;
			}
		}
		// The shop window, and windows without a lower grid, put the focus on the side grid. All
		// others put it on the bag.
		activeGrid = sub == 2 || mainGrid == null ? sideGrid : mainGrid;
		setCursor(-100, -100);
		if (activeGrid != null)
			activeGrid.updateFocus();
		// Reopening while screen 47 shows switches windows without pushing 47 again.
		if (screenId != 47)
			openScreen(47);
		repaintState = 3;
	}

	/** Screen 47's update: taps on the soft keys act as those keys; a popup takes the input while it is open, else the window does. */
	static void updateItemWindow() {

		// No input while a request waits for its reply.
		if (!isReady())
			return;
		if (isLeftSoftTapped())
			keysPressed |= MASK_LEFT_SOFT;
		else if (isRightSoftTapped())
			keysPressed |= MASK_RIGHT_SOFT;
		// A popup opened by the soft key handling above gets the input only from the next frame.
		if (updateGoodsPopup())
			return;
		tapConfirmed = false;
		GoodsGrid.handleSoftKey();
		// Stops when a popup other than the combine pick is open, or when the soft key has left
		// the screen.
		if (popup != 0 && popup != 5 || screenId != 47)
			return;
		if (screen == 5)
			GoodsGrid.handleTrade();
		else if (screen == 6)
			GoodsGrid.handleDepot();
		else
			GoodsGrid.handleScreen();
	}

	/** GoodsGrid's popup (1-4, 6) takes the frame's input; true when one is open. A second tap on its row confirms. */
	static boolean updateGoodsPopup() {

		int open = popup;
		switch (popup) {
		case 1:
			GoodsGrid.handleMenu();
			break;
		case 2:
			GoodsGrid.handleDetail();
			break;
		case 3:
			GoodsGrid.handleCountInput();
			break;
		case 4:
			GoodsGrid.handleConfirm();
			break;
		case 6:
			GoodsGrid.handleBulk();
			break;
		default:
			return false;
		}
		// A second tap confirms only if the popup it was made in is still open.
		takeTap(popup == open);
		return true;
	}

	/** Screen 47: the window's panels and grids, the focus cursor, the focused item's lines, the soft keys, the popup. */
	static void paintItemWindow(Graphics g) {

		UiRenderer.drawBackdrop(g, false);
		switch (screen) {
		case 1:
			GoodsGrid.paintStatsPanel(g);
			break;
		case 2:
			GoodsGrid.paintPanes(g);
			GoodsGrid.paintShopInfo(g);
			break;
		case 5:
			GoodsGrid.paintTrade(g);
			break;
		case 6:
			GoodsGrid.paintDepot(g);
			break;
		case 7:
			GoodsGrid.paintStats(g);
			break;
		}
		if (sideGrid != null && screen != 2 && screen != 6)
			sideGrid.paint(g);
		if (mainGrid != null)
			mainGrid.paint(g);
		// The cursor and the item lines are hidden under the detail popup.
		if (activeGrid != null && activeGrid.showCursor && popup != 2) {
			drawFocusCursor(g);
			if (screen != 1 && screen != 7 && GoodsGrid.summaryLine != null) {
				TextDraw.setColors(g, UiRenderer.LIGHT, UiRenderer.DARK, -1);
				TextDraw.drawText(g, GoodsGrid.summaryLine, 10, 252);
				UiRenderer.drawBouncingText(g, GoodsGrid.descriptionLine, TextDraw.stringWidth(GoodsGrid.descriptionLine), 10, 268, 220, 18);
			}
		}
		UiRenderer.drawMessageBox(g, false, leftSoftKey, rightSoftKey, screen == 0 ? getText(918) : screen == 6 ? getText(639) : "");
		paintGoodsPopup(g);
	}

	/** GoodsGrid's open popup over the screen. */
	static void paintGoodsPopup(Graphics g) {

		switch (popup) {
		case 1:
			GoodsGrid.paintMenu(g);
			break;
		case 2:
			GoodsGrid.paintDetail(g, 0, 0, -1, true);
			break;
		case 3:
			GoodsGrid.paintCountInput(g);
			break;
		case 4:
			GoodsGrid.paintConfirm(g);
			break;
		case 6:
			GoodsGrid.paintBulk(g);
			break;
		}
	}

	// ---- server and character select, chat ----

	/** The servers of the login reply (ServerInfo; null = separator row). */
	public static Vector serverList = new Vector();
	/** Region ids offered for a new character (reply 22 / 23 result 2). */
	public static byte choiceCount;
	public static int[] choiceIds = new int[0];
	/** The character entered from the slot list. */
	public static Settings currentCharacter;
	/** Items held back for the next character, dropped on entering the game; null = none. */
	public static Vector pendingItems;
	/** Events of the running session, dropped when it ends (MenuState.reset). */
	public static Vector eventQueue = new Vector();
	public static boolean sessionActive;
	/** The game server address MenuState.connect opened. */
	public static String serverUrl;
	public static boolean useProxy;
	/** Members of the team (chat tab 3) and of the guild (chat tab 4); an empty list closes the tab. */
	public static Vector blocked = new Vector();
	public static Vector friends = new Vector();
	/** The masks of the digit keys 0..9. */
	public static final int[] numberKeys = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
	public static boolean pendingCancel;
	/** Text ids (table 0) of the soft key labels of the current screen; -1 = none. */
	public static int leftSoftKey = -1, rightSoftKey = -1;

	public static void setSoftKeys(int left, int right) {

		leftSoftKey = left;
		rightSoftKey = right;
		repaintState = 3;
	}

	/** The wait box of a request to the game server (stage 7 connect/enter, 5 create). */
	public static void showProgress(int stage) {

		showWaiting();
	}

	/** A notice drawn by the screen itself is closed by fire, a soft key or a tap. */
	public static boolean isDialogDone() {

		// Fire, left soft or right soft (196608 | 262144), or any press.
		return isKeyPressed(196608 | 262144) || pressX >= 0;
	}

	/** Logs in again with the stored name and password; the reply brings the server list anew. */
	public static void refreshServerList() {

		showWaiting();
		LoginScreen.startConnection(3);
	}

	public static void clearBuffer(Graphics g) {

		g.setClip(0, 0, WIDTH, HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, WIDTH, HEIGHT);
	}

	/** Leaving the character menus: a request still waiting will not be answered. */
	public static void leaveMenu() {

		stopWaiting();
	}

	/** The title menu starts from its first page. */
	public static void resetView() {

		MainMenu.mode = 0;
		repaintState = 3;
	}

	/** The digit key pressed this frame, or -1. */
	public static int numberKey() {

		for (int i = 0; i < numberKeys.length; i++)
			if ((keysPressed & numberKeys[i]) != 0)
				return i;
		return -1;
	}

	/** The screen under the current one (the one closeScreen returns to), or -1. */
	public static int previousScreen() {

		return stackDepth > 0 ? screenStack[stackDepth - 1] : -1;
	}

	/** True while screen id is shown or lies under the current screen. */
	public static boolean hasScreen(int id) {

		if (screenId == id)
			return true;
		for (int i = 0; i < stackDepth; i++)
			if (screenStack[i] == id)
				return true;
		return false;
	}

	/** Closes the option popup, or the confirmation, after its action has run. */
	public static void closeMenu() {

		TradeMenu.popupOpen = false;
		TradeMenu.state = 0;
		repaintState = 3;
	}

	/** Draws the focus cursor around the cell where the active grid put it (setCursor). */
	public static void drawFocusCursor(Graphics g) {

		// The 20 by 20 frame starts one pixel up and left of the cell.
		drawCursor(g, cursorX - 1, cursorY - 1, 20, 20);
	}

	// ---- title, login and connection ----

	/** The loading screen while screen 3 shows. */
	static LoadingScreen loading;

	/** The player's character (LoadCallback fills it from reply 25). */
	public static Settings player;

	/** The connection kind of the title's NET/WAP choice; NetworkHelper record 6 keeps it. */
	public static boolean useWap, useHttp;
	/** MIDlet-Version of the JAD; the about page puts it after the title. */
	public static String versionName;
	/** The WAP portal (act 16) was started from the title menu. */
	public static boolean connectFromMenu;
	/** The title's login went online (MainMenu.exitScreen). */
	public static boolean onlineMode;
	/** Set when a window opened from the world closes; the world rebuilds its view. */
	public static boolean stateChanged;
	/** The limit setting 0 chooses (currentLimit); limits[0] also caps MainMenu.recentItems. */
	public static int[] limits = { 5, 10, 20, 40 };
	public static int currentLimit = 5;

	/** The wait box shows while a login connection opens (stage 3) or the login waits for its answer (1). */
	public static void setConnectionStage(int stage) {

		// Any stage but 0 shows the wait box.
		waiting = stage != 0;
		repaintState = 3;
	}

	/** Counts the login attempts once a login request is out. */
	public static void onLoginSent() {

		LoginScreen.retryCount++;
	}

	/** The title's boxes take this frame's press; a press while the wait box shows is dropped. */
	public static void updatePointer() {

		if (waiting)
			pressX = pressY = -1;
	}

	/** Starts the menu music (sound 0, looping) when sound is switched on outside the world. */
	public static void startSound() {

		if (!hasScreen(22))
			SoundManager.play(0);
	}

	/** Opens MainMenu's settings list over the world (screen 43). */
	public static void openSettings() {

		openScreen(43);
		MainMenu.mode = 3;
		NetworkHelper.syncRecord(false, 3);
		MainMenu.initScreen(0);
	}

	/** The title's frame in the back buffer: backdrop and the game's name (label 165); MainMenu adds the soft keys. */
	public static void drawLoginFrame() {

		UiRenderer.drawMessageBox(bufferGraphics, true, -1, -1, getText(0, 165));
	}

	/** The third text table (MainMenu's auto-equip rows). */
	public static String getAltString(int id) {

		return getText(2, id);
	}

	/** Setting keys 0-7 of MainMenu and their value counts (0 picks limits[], 4 ItemBase.optionEnabled, 7 sound). */
	static final int[] SETTING_VALUES = { 4, 2, 2, 2, 3, 2, 2, 2 };
	/** Text table of the settings: key k has its label at k*10, value v its name at k*10+1+v, its hint at k*10+5+v. */
	static final int SETTINGS_TABLE = 11;

	/** Fills MainMenu.labels, optionValues and hints, indexed by setting key. */
	static void loadSettingTexts() {

		int n = SETTING_VALUES.length;
		MainMenu.labels = new String[n];
		MainMenu.optionValues = new String[n][];
		MainMenu.hints = new String[n][];
		for (int k = 0; k < n; k++) {
			MainMenu.labels[k] = getText(SETTINGS_TABLE, k * 10);
			MainMenu.optionValues[k] = new String[SETTING_VALUES[k]];
			MainMenu.hints[k] = new String[SETTING_VALUES[k]];
			for (int v = 0; v < SETTING_VALUES[k]; v++) {
				MainMenu.optionValues[k][v] = getText(SETTINGS_TABLE, k * 10 + 1 + v);
				MainMenu.hints[k][v] = getText(SETTINGS_TABLE, k * 10 + 5 + v);
			}
		}
	}

	// ---- scrolling text of MainMenu's help and about pages ----

	public static String infoText = "";
	/** The first line shown. */
	public static int textScroll;
	private static int infoLines;
	private static int[] infoLayout;

	/** Wraps text to width; lines of it show at a time, from the top. */
	public static void setInfoText(String text, int width, int lines) {

		infoText = text == null ? "" : text;
		infoLayout = TextLayout.wrapLines(infoText, width);
		infoLines = lines;
		textScroll = 0;
		repaintState = 3;
	}

	/** With keys, up and down scroll the text a line within its length. */
	public static void updateInfoText(boolean keys) {

		if (!keys || infoLayout == null)
			return;
		// Scrolling down stops once the last line is shown in the window of infoLines.
		if (isKeyPressed(16388) && textScroll > 0)
			textScroll--;
		else if (isKeyPressed(33024) && textScroll + infoLines < infoLayout[0])
			textScroll++;
	}

	/** The shown lines from (x, y) by anchor; with arrows, an arrow above and below where more text lies. */
	public static void drawInfoText(Graphics g, int x, int y, boolean arrows, int anchor) {

		if (infoLayout == null)
			return;
		int bottom = TextLayout.drawTextLines(g, infoText, infoLayout, x, y, textScroll, infoLines, anchor, false);
		if (arrows && arrowSprite != null) {
			arrowSprite.advance();
			if (textScroll > 0)
				arrowSprite.drawWithFlags(g, x, y - 10, 2);
			if (textScroll + infoLines < infoLayout[0])
				arrowSprite.drawWithFlags(g, x, bottom + 2, 0);
		}
	}

	/** The focus frame around a cell (MainMenu's equip strip; EquipScreen draws the same). */
	public static void drawCursor(Graphics g, int x, int y, int w, int h) {

		UiRenderer.drawRoundedFrame(g, x, y, w, h);
	}

	/** A dialog with a title over two texts, one under the other (MenuScreen's gift answer). */
	public static void drawMessage(Graphics g, String title, String text, String more) {

		drawDialog(g, title, text + "\n" + more);
	}

	// ---- loading (screen 3) ----

	/** 3 while the loading screen runs. */
	public static int gameState;
	/** The next position in SpriteCache's load list. */
	public static int loadIndex;
	/** The sprite the load list starts with (the player's); prepareScene sets it. */
	public static int startCommand;

	/** Before a load: no window, message or wait box of the menus carries over into the world. */
	public static void resetState() {

		stackDepth = 0;
		messageText = null;
		waiting = false;
	}

	// ---- timed entries (buff list, push 503) ----

	/** The ListEntry records of push 503 (LoadCallback: Game.buffs, and ListEntry.entryCount = their count). */
	public static Vector buffs = new Vector();

	/** ListEntry.onSoftKey's left soft key (false, true): close closes the list, redraw draws it anew. */
	public static void setState(boolean close, boolean redraw) {

		if (close)
			closeScreen();
		if (redraw)
			repaintState = 3;
	}

	// ---- EntryList (screen 82) ----

	/** Mode 4's filter tabs, the chosen one and the list's sub type (0, 2, 3). */
	public static String[] filterLabels = new String[0];
	public static int filterIndex, listSubType;
	/** Mode 4's four summary lines after texts 1293-1296. */
	public static String[] summaryTexts = { "", "", "", "" };
	/** Mode 5's shop: tab n asks for page shopBaseId + n * 1000. */
	public static int shopBaseId;
	/** The npc the player talks to; EntryList draws the talk overlay while Settings.talkNpc is that npc. */
	public static int talkNpcId = -1;
	/** Those an item can be given to now (the talked-to NPC that takes goods); the item menu's "use" gives instead. */
	public static Vector tradeTargets = new Vector();
	/** The list row the option menu acts on, -1 none; EntryList sends it with its list actions. */
	public static int focusRow = -1;

	public static void setFocusRow(int row) {

		focusRow = row;
	}

	public static void closeList() {

		closeScreen();
	}

	/** Opens the bag list (EntryList mode 0, screen 82, titled as the bag) on its first tab. */
	static void openBagList() {

		EntryList.clear();
		EntryList.listType = 20;
		EntryList.title = getText(918);
		EntryList.setLayout(new String[] { "", "", "" }, new int[] { 2, 1, 1 }, 0);
		clearList();
		EntryList.showTab(0);
		openScreen(82);
	}

	/** The list's data changes on the server: back to the first row until its answer comes. */
	public static void refreshData() {

		pageIndex = 0;
		selectedRow = 0;
		repaintState = 3;
		showWaiting();
	}

	public static void drawSpriteFrame(Sprite sprite, Graphics g, int frame, int x, int y, int flags) {

		if (sprite != null)
			sprite.drawFrame(g, frame, x, y, flags);
	}

	/** updatePaging(rows, pages) with left and right kept out unless sideKeys (EntryList turns tabs with them). */
	public static void handleListInput(boolean rows, boolean pages, boolean sideKeys) {

		int keys = keysPressed;
		// Left, right, 4 and 6 are hidden only for the paging call, then the frame's keys are
		// restored.
		if (!sideKeys)
			keysPressed &= ~(4112 | 8256);
		updatePaging(rows, pages);
		keysPressed = keys;
	}

	// ---- quests, mail, maps, pets ----

	public static final int QUEST_SCREEN = 25, WORLD_MAP = 26;

	/** The world's minimap (MapScreen 0) and the world map window (MapScreen 1). */
	public static MapScreen minimap, worldMap;

	/** Opens the quest screen, or moves it to state when it is open. */
	public static void openQuests(int state) {

		if (screenId != QUEST_SCREEN)
			openScreen(QUEST_SCREEN);
		QuestScreen.setState(state);
	}

	/** Opens the mail box on its list, empty until reply 120 fills it. */
	public static void openMailbox() {

		CallUiState.mails = new Vector();
		CallUiState.tab = CallUiState.state = 0;
		CallUiState.active = true;
		CallUiState.refreshList();
		connection.requestMailList();
		showWaiting();
		openScreen(64);
	}

	/** Screen 63: the mail window's frame (title 1254, soft keys 4/5) with the compose form. */
	static void paintCompose(Graphics g) {

		UiRenderer.drawMessageBox(g, true, 4, 5, getText(1254));
		CallUiState.paintCompose(g);
	}

	/** A mail is sent: the compose screen (63) closes; the mail box under it asks for its list anew. */
	public static void returnFromCompose() {

		if (screenId == 63)
			closeScreen();
		if (hasScreen(64))
			connection.requestMailList();
	}

	/** Opens the world map on the node of the current map. */
	public static void openWorldMap() {

		MapScreen.initNodes();
		if (MapScreen.labels == null)
			MapScreen.labels = new String[0];
		MapScreen.title = mapName;
		clearInput();
		worldMap = new MapScreen(1);
		openScreen(WORLD_MAP);
	}

	// ---- option popups of QuestScreen ----

	/** The row of QuestScreen's travel menu (states 2 and 10). */
	public static int optionIndex;

	/**
	 * The quest log's list (3 rows of 20 from y 60, x 33, 176 wide; the selected quest shows on its lowest row
	 * but near the top): a tap on another row selects it, a second tap on the selected one is fire next frame.
	 */
	public static void handleListKeys() {

		tapConfirmed = false;
		int n = QuestScreen.questLines == null ? 0 : QuestScreen.questLines.length;
		int row = touchedRow(n < 3 ? n : 3, 33, 60, 176, 20);
		if (row < 0)
			return;
		// The selected quest shows on row min(sel, 2). With sel 5 it is on row 2, and a tap on row
		// 0 selects quest 3.
		int sel = QuestScreen.questIndex, at = sel < 2 ? sel : 2;
		if (row == at) {
			// The fire goes through pendingKey, so QuestScreen receives it on the next frame.
			pendingKey |= MASK_FIRE;
		} else {
			QuestScreen.questIndex = sel + row - at;
			repaintState = 3;
		}
	}

	/** QuestScreen's travel menu (rows of 21 from y 185, 100 wide, centred): a tap picks a row, a second confirms. */
	public static void handleOptionKeys() {

		int row = touchedRow(QuestScreen.travelLabels.length, 70, 185, 100, 21);
		if (row < 0)
			return;
		if (row == optionIndex) {
			tapConfirmed = true;
		} else {
			optionIndex = row;
			repaintState = 3;
		}
	}

	/** A menu row was chosen: one level deeper in the world's menus. */
	public static void onMenuSelect(int row) {

		menuLevel++;
	}

	/** Back out of one level of the world's menus. */
	public static void onMenuBack() {

		if (menuLevel > 0)
			menuLevel--;
	}

	/** The soft keys over an option popup of count rows: select (label 4) when it has rows, back (5). */
	public static void drawMenuFooter(Graphics g, int count) {

		UiRenderer.drawSoftKeyBar(g, count > 0 ? 4 : -1, 5);
	}

	/** The heading strip under the title bar. */
	public static void drawHeading(Graphics g, String text) {

		UiRenderer.drawTitledBox(g, 27, 33, 185, 21, text);
	}

	/**
	 * The pager of list screens: with more than one page, the arrows (frame 38) left of x 70 and at x 170 on
	 * y 295 (where the screens test their taps) and "page/pages" between them. The list's offset, style and
	 * colours (-1: default) of the callers do not change it.
	 */
	public static void drawPager(Graphics g, int x, int y, boolean framed, int style, boolean arrows, int c1, int c2,
			int c3) {
		if (pageCount <= 1)
			return;
		int w = uiSprites.frameWidth(38), h = uiSprites.frameHeight(38);
		uiSprites.drawFrame(g, 38, 70 - w, 295, 1);
		uiSprites.drawFrame(g, 38, 170, 295, 0);
		TextDraw.setColors(g, UiRenderer.LIGHT, UiRenderer.DARK, -1);
		TextDraw.drawText(g, (pageIndex + 1) + "/" + pageCount, 120, 295 + h / 2, 3);
	}

	// ---- options, messages, quest progress ----

	/**
	 * Display options, all on until settings change them: 128 hostile dots, 256 friendly dots, 512 friendly
	 * shots, 1024 hostile shots, 4096 zone before the minimap title, 1048576 quest travel notices.
	 */
	public static int options = -1;

	public static boolean hasOption(int mask) {

		return (options & mask) != 0;
	}

	/** True while a message box (showMessage) shows. */
	public static boolean isDialogOpen() {

		return messageText != null;
	}

	public static void closeDialog() {

		messageText = null;
		repaintState = 3;
	}

	/** Quests whose progress changed since the HUD last showed them (Quest.registerInList). */
	public static Vector updatedQuests = new Vector();
	/** The quest list and the world's HUD must be drawn anew. */
	public static boolean questsDirty, hudDirty;

	/** A quest's next step: its text for a while, and its place among Quest.notices for the travel list. */
	public static void showQuestNotice(String text, byte area, int mapId, short x, short y, int style, String name) {

		Quest.addNotice(mapId, name, x, y);
		showStatus(text);
	}

	// ---- the world: map, walking, travel ----

	/** The current map, its slot in MapScreen's node list, its name, zone (Strings.zoneNames) and size in pixels. */
	public static int currentMap, mapSlot, zoneIndex;
	public static String mapName = "";
	public static int worldWidth = WIDTH, worldHeight = HEIGHT;
	/** The view's top left in the world. */
	public static int cameraX, cameraY;
	/** The server forbids travel now; a travel is under way; the new map has come in. */
	public static boolean travelBlocked, travelling, mapReady;
	/** A travel counts for the achievements the HUD shows. */
	public static boolean trackAchievements;
	/** A transfer request waits for its reply (112). */
	public static boolean waitingTransfer;
	/** A transfer closes every window. */
	public static boolean closeOnTransfer = true;
	/** Travel to a notice or marker is under way, to targetName. */
	public static boolean gotoActive;
	public static String targetName = "";
	/** A target stored in Settings.pending* while the player was busy waits to be travelled to. */
	public static boolean tracePending;
	/** The player walks to walkX, walkY on the current map while walking. */
	public static boolean walking;
	public static int walkX, walkY;

	/** The player walks to x, y when mapId is the current map. */
	public static void walkTo(int mapId, int x, int y) {

		if (mapId != currentMap)
			return;
		walkX = x;
		walkY = y;
		walking = true;
	}

	public static void stopMoving() {

		walking = false;
	}

	/** Leaving a map: its units, characters, shots, actors (Actor's lists) and minimap markers go, the walk and any talk stop. */
	public static void resetLevel() {

		target = null;
		Settings.talkNpc = null;
		talkNpcId = -1;
		tradeTargets.removeAllElements();
		ItemBase.markers.removeAllElements();
		ItemBase.objects.removeAllElements();
		ItemBase.missiles.removeAllElements();
		animatedActors.removeAllElements();
		staticActors.removeAllElements();
		MapScreen.markers.clear();
		stopMoving();
	}

	public static void updateAchievements() {

		hudDirty = true;
	}

	/** A change of map: every window closes and the loading screen (3) runs until the new world data is in. */
	public static void enterLoading() {

		stackDepth = 0;
		setState(3);
	}

	private static int repeatFrames;

	/** Called each frame before the keys are read: an arrow key held 8 frames counts as pressed every 2nd frame. */
	public static void enableKeyRepeat(boolean on) {

		int arrows = keysHeld & (MASK_UP | MASK_DOWN | MASK_LEFT | MASK_RIGHT);
		if (!on || arrows == 0) {
			repeatFrames = 0;
			return;
		}
		// Counting from the first held frame, the arrows repeat on frames 8, 10, 12 and on.
		if (++repeatFrames >= 8 && (repeatFrames & 1) == 0)
			keysPressed |= arrows;
	}

	/** Animation 0 of an effect sprite at x, y, a frame a game frame. */
	public static void drawEffect(Graphics g, int spriteId, int x, int y) {

		Sprite s = SpriteCache.getSprite(spriteId);
		if (s != null && s.getAnimationCount() > 0 && s.getFrameCount(0) > 0)
			s.drawFrame(g, 0, frameCount % s.getFrameCount(0), x, y, 0, 0, 0);
	}

	/** A list is asked for anew: from its first row. */
	public static void clearList() {

		pageIndex = 0;
		selectedRow = 0;
		repaintState = 3;
	}

	// ---- shortcuts, social screens, item menu, map actors ----

	/** Frames in which key presses are dropped, so that the key that ran a shortcut does not act again at once. */
	public static int keyDelay;
	/** A confirming tap for this frame's update: takeTap sets it from the second tap of the frame before. */
	public static boolean confirmTap;

	/** At the start of each frame, after the input is latched: drops the keys while keyDelay counts down. */
	static void applyKeyDelay() {

		if (keyDelay > 0) {
			keyDelay--;
			// The whole frame's presses are dropped, not only the key that ran the shortcut.
			keysPressed = 0;
		}
	}

	/**
	 * After a screen's update: a second tap on the selected row or cell (tapConfirmed) confirms on the
	 * next frame, as a fire press and as confirmTap, when fire is true (the popup it was made in is
	 * still open); otherwise it is dropped.
	 */
	static void takeTap(boolean fire) {

		// Set on the frame after the tap, through pendingKey, never on the same frame.
		confirmTap = fire && tapConfirmed;
		if (confirmTap)
			pendingKey |= MASK_FIRE;
		tapConfirmed = false;
	}

	/** The pointer went down or came up this frame. */
	public static boolean hasPointer() {

		return !noPointerEvent();
	}

	/** n rows of w by rowH, gap apart from top, centred on cx. */
	public static int[][] rowHitAreas(int n, int cx, int top, int w, int rowH, int gap) {

		int[][] rects = new int[n][];
		for (int i = 0; i < n; i++)
			rects[i] = new int[] { cx - w / 2, top + i * (rowH + gap), w, rowH };
		return rects;
	}

	// ---- shortcuts and the equip editor (EquipScreen) ----

	/** A parameter for the screen opened next (EquipScreen sets 0 before opening 4 or 27); that screen reads it. */
	public static int screenParam;
	/** The switch of shortcut skill 10; while it is off the skill's cell is shaded. */
	public static boolean toggleEnabled;
	/** The tutorial pointer on the settings' equip strip shows; leaving the strip downwards hides it. */
	public static boolean guideActive;

	/** Leaves the shortcut editor: the bag grid gets back the layout of the item windows, then the world. */
	public static void leaveShortcuts() {

		bagGrid.setLayout(3, 8, 34, 188);
		bagGrid.showCursor = true;
		goBack();
	}

	/** Moves pos[0] toward target by at most step a call; moving[0] is 1 until it is there. */
	public static void updateScrollBar(int[] pos, byte[] moving, int step, int target) {

		int d = target - pos[0];
		// Moves at most step a call: from 0 to target 10 with step 4 the position goes 4, 8, 10.
		pos[0] += d > step ? step : d < -step ? -step : d;
		moving[0] = (byte) (pos[0] != target ? 1 : 0);
	}

	/** Opens item window sub of screen 47 (0 bag, 1 the player's profile); it is always opened over the current screen. */
	public static void openSelfInfo(int sub, boolean push) {

		openItemWindow(sub);
	}

	// ---- the social screens and the option popup (TradeMenu) ----

	/** The team's and the guild's members (Settings); their replies fill them, TradeMenu modes 6 and 7 show them. */
	public static Vector partyMembers = new Vector(), guildMembers = new Vector();
	/** The team's size and its rows per page, as the team reply sets them. */
	public static int partyTotal, partyRows = 7;
	/** The player is in a fight (the world sets it); team changes are refused meanwhile. */
	public static boolean inBattle;
	/** The character the player picked in the world (an Actor; actorType 0 = a Settings). */
	public static Actor target;

	/** The list's paging (page, size, pages, row, rows) while a player's info from it takes the shared state; back on the list brings it back. */
	static int[] listPaging;

	/** Opens social screen id as a TradeMenu view: 57 friends, 61 team, 52 guild, 54 market search. */
	public static void openSocial(int id) {

		openSocial(id, 2);
	}

	/**
	 * Screen 57 on the list of server list type (2 friends, 0 those online, 1 by level, 100 the
	 * guild's list, 101 tickets), whose reply sets its mode; the other screens as openSocial(id).
	 */
	static void openSocial(int id, int listType) {

		TradeMenu.reset();
		TradeMenu.setSubMode(0);
		TradeMenu.cursor = 0;
		listPaging = null;
		switch (id) {
		case 57:
			// the first page comes with the reply, which sets the mode
			TradeMenu.mode = -1;
			connection.requestList(listType, 0, TradeMenu.pageRows[0]);
			showWaiting();
			break;
		case 61:
			// the members come with the reply
			TradeMenu.setMode((byte) 6);
			connection.requestTeam();
			showWaiting();
			break;
		case 52:
			TradeMenu.setMode((byte) 7);
			connection.requestGuild();
			showWaiting();
			break;
		default:
			if (MarketData.listingIds == null)
				MarketData.listingIds = new int[0];
			TradeMenu.setMode((byte) 11);
			TradeMenu.loadMarket(11);
		}
		setState(id);
	}

	/** Update of 52, 54, 57, 61: TradeMenu; a second tap on an option of its popups runs it. */
	static void updateSocial() {

		// Puts back the list's paging that openInfo saved, once the player's info has been left.
		if (listPaging != null) {
			pageIndex = listPaging[0];
			pageSize = listPaging[1];
			pageCount = listPaging[2];
			selectedRow = listPaging[3];
			listTotal = listPaging[4];
			listPaging = null;
		}
		int open = TradeMenu.state;
		TradeMenu.update();
		// A second tap runs an option only if a popup was open and is still in the same state.
		takeTap(open != 0 && TradeMenu.state == open);
	}

	/** Update of 72: the popup's input; when it is done (state 0) and no option opened another screen, back to the world. */
	static void updateActorMenu() {

		int open = TradeMenu.state;
		TradeMenu.update();
		takeTap(open != 0 && TradeMenu.state == open);
		// Closing the popup returns to the world only if no option has switched to another screen.
		if (TradeMenu.state == 0 && screenId == 72)
			goBack();
	}

	/** TradeMenu's option popup over the chat (49). */
	static void updateTradePopup() {

		int open = TradeMenu.state;
		TradeMenu.updateOptions();
		takeTap(TradeMenu.popupOpen && TradeMenu.state == open);
	}

	/** What the option popup of screen 72 shows under it: the world, drawn as screen 22 draws it. */
	public static void paintSubPanel() {

		int id = screenId;
		// screenId is switched only for this paint, so the world is drawn into the back buffer,
		// and then it is put back.
		screenId = 22;
		paintScreen(bufferGraphics);
		screenId = id;
	}

	/** The class icon of a character (sprite 15, frame 8 + 2 * job, as MenuState shows the classes); anchor is not used. */
	public static void paintPlayerIcon(Graphics g, Settings s, int x, int y, int anchor) {

		Sprite icons = SpriteCache.getSprite(15);
		if (icons != null && s != null)
			icons.drawFrame(g, 8 + (s.job << 1), x, y, 0);
	}

	/** Features that open with the character's level (trading: 16). */
	public static boolean isUnlocked(int level) {

		return player != null && player.level >= level;
	}

	/** A notice; timed ones close by themselves after 2 s. */
	public static void showNoticeTimed(String text, boolean timed) {

		showMessage(text, -1, timed ? 2000 : -1);
	}

	/** Opens the guild hall's cells (MenuScreen, screen 80) on its cell list. */
	public static void openHall() {

		MenuScreen.resetMenu();
		// the hall's menu acts by row: its own rows, whatever the guild's cell tab left there
		MenuScreen.buttonIds = new int[] { 342, 256, 44 };
		connection.requestGridPage(0, MenuScreen.PAGE_SIZE);
		MenuScreen.menuState = 1;
		MenuScreen.onConfirm();
		openScreen(80);
	}

	/** The guild's post (form 18) over the hall's first screen, whose fire opens it again; its OK shows the post to send. */
	public static void openPost() {

		MenuScreen.setScreen(MenuScreen.SCREEN_CAT);
		MenuScreen.menuState = 0;
		MenuScreen.onConfirm();
		openScreen(80);
	}

	/** Another player's info (the reply to requestPlayerInfo): the profile window with its stats and no equipment. */
	public static void openInfo(Settings s) {

		// The paging is saved only when the info comes from the list screen 57.
		listPaging = screenId == 57 ? new int[] { pageIndex, pageSize, pageCount, selectedRow, listTotal } : null;
		openItemWindow(1);
		// Another player's profile has no grid, so there is no focus and nothing to select.
		sideGrid = activeGrid = null;
		GoodsGrid.loadStats(s, (byte) 0);
	}

	// ---- the item menu (ItemMenuScreen, screen 85) ----

	/** The item menu while it is open. */
	public static ItemMenuScreen itemMenu;

	static void updateItemMenu() {

		if (itemMenu != null)
			itemMenu.update();
		// Second taps are always dropped here.
		takeTap(false);
	}

	// ---- map actors (Actor, Particle) ----

	/** Actors of the map with more than one frame or a priority, and the still ones. */
	public static Vector animatedActors = new Vector(), staticActors = new Vector();
	/** Actor sprite ids are ids of the sprite pack "/4". */
	public static int getSpriteResource(short id) {

		return id;
	}

	// ---- the world (22) ----

	/**
	 * The world's menu (openQuickMenu): the shortcut skills of EquipScreen.handleAction, then the
	 * windows that no skill opens: 100 chat, 101 quests, 102 mail, 103 world map, 104 buffs, 105 pets,
	 * 106 guild hall, 108 bag list, 109 item list, 110 item menu, 112 those online, 113 the players by
	 * level, 114 the guild's list, 115 tickets, 107 back to the character list.
	 */
	static final int[] WORLD_MENU = { 6, 3, 0, 2, 4, 7, 12, 8, 13, 10, 5, 11, 14, 15, 100, 101, 102, 103, 104, 105,
			106, 108, 109, 110, 112, 113, 114, 115, 107 };
	/**
	 * The text of each window row (table 0 below 100, the main table from 100; a negative id is one
	 * of the other table): the title the window shows (the world map has none of its own: its boxes'
	 * label 663; leaving: the title's exit, 74). 111 is no row.
	 */
	static final int[] WINDOW_TITLES = { 36, 755, 1254, 663, 223, 454, 85, 74, 918, 558, -70, 0, 87, 222, 447, -457 };
	/** The rows of the world's menu shown at a time; up and down page through the rest. */
	static final int MENU_PAGE = 10;
	/** The highlighted row of the world's menu; -1 while it is closed. */
	static int worldMenuRow = -1;
	static final int WALK_STEP = 4;

	public static void openQuickMenu() {

		openMenu(6);
	}

	/** Back to the world with its menu open on the row of the given action. */
	public static void openMenu(int action) {

		goBack();
		talkRows = null;
		worldMenuRow = 0;
		for (int i = 0; i < WORLD_MENU.length; i++)
			if (WORLD_MENU[i] == action)
				worldMenuRow = i;
		optionRects = new int[0][];
	}

	static String worldMenuLabel(int action) {

		if (action < 100)
			return getText(0, 348 + (action << 1));
		// Indexed by action - 100: 115 takes the last entry, -457.
		int title = WINDOW_TITLES[action - 100];
		int id = Math.abs(title);
		// A positive id below 100 is in table 0 and 100 or more is in the main table; a negative
		// title swaps them. So -70 is main text 70 and -457 is label 457.
		return id < 100 != title < 0 ? getText(0, id) : getText(id);
	}

	static void runWorldAction(int action) {

		worldMenuRow = -1;
		switch (action) {
		case 100:
			MessageCenterScreen.open();
			break;
		case 101:
			openQuests(0);
			break;
		case 102:
			openMailbox();
			break;
		case 103:
			openWorldMap();
			break;
		case 104:
			openScreen(84);
			break;
		case 105:
			connection.sendPetPanel();
			ShopScreen.openPetMenu(0);
			break;
		case 106:
			openHall();
			break;
		case 108:
			openBagList();
			break;
		case 109:
			// the reply of the bag's goods opens it on its first tab
			TradeMenu.cursor = 0;
			ItemListScreen.cursor = ItemListScreen.scrollTop = 0;
			connection.requestList(3);
			showWaiting();
			break;
		case 110:
			// the reply opens it
			connection.requestList(4);
			showWaiting();
			break;
		case 112:
		case 113:
		case 114:
		case 115:
			// TradeMenu modes 8, 9, 10 and 15 on their list types
			openSocial(57, new int[] { 0, 1, 100, 101 }[action - 112]);
			break;
		case 107:
			connection.close(0, true);
			MenuState.reset(true);
			MenuState.setState(0);
			setState(6);
			// a closed client does not open again: a new one, as picking the server makes it
			MenuState.connect(MenuState.currentServer);
			break;
		default:
			EquipScreen.handleAction(action);
		}
	}

	/** Screen 22: the menu when open; else walking, the shortcut bar, the characters, the menu key. */
	static void updateWorld() {

		// the talk ends once its windows and its list are closed back to the world
		if ((worldMenuRow < 0 || talkRows == null) && !waiting)
			talkNpcId = -1;
		if (worldMenuRow >= 0) {
			// n counts the whole list and first is the page's first row: row 13 lies on the page
			// from 10.
			int n = talkRows != null ? talkRows.length : WORLD_MENU.length, first = worldMenuRow / MENU_PAGE * MENU_PAGE;
			// The tapped row counts from the page's first row, and is made absolute below.
			int row = touchedOption(Math.min(MENU_PAGE, n - first), 0);
			if (row >= 0)
				row += first;
			// A tap on the highlighted row, fire, or the left soft key (196608) runs it.
			if (row >= 0 && row == worldMenuRow || isKeyPressed(196608)) {
				if (talkRows != null)
					runTalkRow(worldMenuRow);
				else
					runWorldAction(WORLD_MENU[worldMenuRow]);
			} else if (row >= 0)
				worldMenuRow = row;
			else if (isKeyPressed(16388))
				worldMenuRow = (worldMenuRow + n - 1) % n;
			else if (isKeyPressed(33024))
				worldMenuRow = (worldMenuRow + 1) % n;
			else if (isKeyPressed(MASK_RIGHT_SOFT))
				worldMenuRow = -1;
			return;
		}
		Settings p = player;
		if (p == null)
			return;
		// the arrows walk; the digits are the shortcut bar's (its cells are numbered 1 to 8)
		int dx = 0, dy = 0;
		// Left beats right and up beats down, when both are held.
		if (isKeyHeld(MASK_LEFT))
			dx = -WALK_STEP;
		else if (isKeyHeld(MASK_RIGHT))
			dx = WALK_STEP;
		if (isKeyHeld(MASK_UP))
			dy = -WALK_STEP;
		else if (isKeyHeld(MASK_DOWN))
			dy = WALK_STEP;
		// The arrow keys override a walk to a target; the walk goes on when they are released.
		if (walking && dx == 0 && dy == 0) {
			dx = clampStep(walkX - p.posX);
			dy = clampStep(walkY - p.posY);
			if (dx == 0 && dy == 0)
				stopMoving();
		}
		if (dx != 0 || dy != 0) {
			// The player stays within 0 to worldWidth - 1 and 0 to worldHeight - 1.
			p.posX = Math.max(0, Math.min(worldWidth - 1, p.posX + dx));
			p.posY = Math.max(0, Math.min(worldHeight - 1, p.posY + dy));
			if (dx != 0)
				p.flags = dx < 0 ? 1 : 0;
			p.setAnimation(p.getSelectedAnimation());
			walked = true;
		} else if (p.sprite != null) {
			p.setAnimation(p.getIdleAnimation());
		}
		if (walked && dx == 0 && dy == 0) {
			// where the player stopped, for the others on the map
			walked = false;
			connection.requestMove(-1, currentMap, p.posX, p.posY);
		}
		// The camera stays inside the world. In a 480-wide world a player at x 100 gives cameraX =
		// max(0, min(240, -20)) = 0.
		cameraX = Math.max(0, Math.min(worldWidth - WIDTH, p.posX - WIDTH / 2));
		cameraY = Math.max(0, Math.min(worldHeight - HEIGHT, p.posY - HEIGHT / 2));
		// Digits 1 to 8 pick cells 0 to 7. Digit 0 gives -1 and is tested as a tap; digit 9 gives
		// 8 and fires nothing.
		int cell = numberKey() - 1;
		if (cell < 0)
			for (int k = 0; k < 8 && cell < 0; k++)
				if (isAreaTouched(9 + k * 29 - 5, shortcutY - 5, 30, 30))
					cell = k;
		if (cell >= 0 && cell < 8)
			fireShortcut(EquipScreen.slotGrid[0][cell]);
		else if (isKeyPressed(MASK_LEFT_SOFT) || isLeftSoftTapped())
			openQuickMenu();
		else if (isKeyPressed(MASK_FIRE) || pressX >= 0) {
			// a tap on open ground: the player walks there
			if (!pickCharacter(p) && pressX >= 0)
				walkTo(currentMap, pressX + cameraX, pressY + cameraY);
		}
	}

	/** The player has walked since it last stood still. */
	private static boolean walked;

	private static int clampStep(int d) {

		return d > WALK_STEP ? WALK_STEP : d < -WALK_STEP ? -WALK_STEP : d;
	}

	/** The y of the shortcut bar over the soft keys; it rises over the ticker's banners while they show (shortcutY). */
	static final int SHORTCUT_Y = HEIGHT - 60;
	static int shortcutY = SHORTCUT_Y;

	/**
	 * A shortcut cell: 0x20000000 | skill runs the skill, 0x80000000 | item uses the item,
	 * 0x40000000 | goods uses the bag's goods as the bag's use (option 67) does, unless it cools down.
	 */
	static void fireShortcut(int slot) {

		// -1 and 0 are empty cells.
		if (slot == -1 || slot == 0)
			return;
		// The skill bit is tested first and the goods bit last; the low 28 bits are the id.
		if ((slot & 0x20000000) != 0)
			EquipScreen.handleAction(slot & 0x0FFFFFFF);
		else if ((slot & 0x80000000) != 0 && InventoryItem.find(slot & 0x0FFFFFFF) != null)
			player.useItem(InventoryItem.find(slot & 0x0FFFFFFF));
		else if ((slot & 0x40000000) != 0) {
			ContactEntry goods = bagGrid.findById(slot & 0x0FFFFFFF);
			// Goods are used only once their cooldown has passed since the last use.
			if (goods != null && currentTime() - goods.cooldownStart >= goods.cooldown) {
				bagGrid.setCooldown(goods.id, currentTime());
				connection.sendUseOn(goods, useTarget);
			}
		}
	}

	/**
	 * The world's pick popup, the options TradeMenu runs for another character: info, whisper,
	 * friend, team invite and trade (which no list of TradeMenu's or the chat's offers), block, close.
	 */
	static final int[] PICK_OPTIONS = { 94, 95, 96, 99, 100, 97, 44 };

	/**
	 * The character near the player (by fire) or under the tap, within 32 pixels, gets the option
	 * popup; else an NPC there is talked to. False when no one is there.
	 */
	static boolean pickCharacter(Settings p) {

		// A tap looks under the tap; fire looks at the player's own place.
		int x = pressX >= 0 ? pressX + cameraX : p.posX, y = pressY >= 0 ? pressY + cameraY : p.posY;
		for (int i = 0; i < ItemBase.objects.size(); i++) {
			Settings s = (Settings) ItemBase.objects.elementAt(i);
			// Closer than 32 on both axes. The first one in list order wins, not the nearest.
			if (s != p && Math.abs(s.posX - x) < 32 && Math.abs(s.posY - y) < 32) {
				target = s;
				TradeMenu.openFor(s, PICK_OPTIONS);
				return true;
			}
		}
		for (int i = 0; i < ItemBase.markers.size(); i++) {
			MapUnit u = (MapUnit) ItemBase.markers.elementAt(i);
			if (!u.isHidden() && Math.abs(u.posX - x) < 32 && Math.abs(u.posY - y) < 32) {
				talkTo(u);
				return true;
			}
		}
		return false;
	}

	// ---- talking to an NPC ----

	/** The talked-to NPC's services: the item window each opens (0: it takes talkItems[i], InventoryItem.giveTo; 82: the entry list of type talkItems[i]), and their names. */
	public static int[] talkServices = new int[0], talkItems = new int[0];
	public static String[] talkLabels = new String[0];
	/** The quests the NPC offers (Quest), each opened in QuestScreen's dialog (state 12). */
	public static Vector talkQuests = new Vector();
	/** The rows of the NPC's option list (its quests, then its services) while it is the world's open list; else null. */
	static String[] talkRows;

	/** The NPC becomes the target and the one talked to; its answer (LoadCallback.talk) brings what it offers. */
	static void talkTo(MapUnit npc) {

		target = npc;
		Settings.talkNpc = npc;
		talkNpcId = npc.id;
		connection.requestTalk(npc.id);
		showWaiting();
	}

	/** What the NPC offers becomes its option list, headed by its name; a single offer opens at once. */
	public static void openTalk() {

		int quests = talkQuests.size();
		String[] rows = new String[quests + talkLabels.length];
		for (int i = 0; i < quests; i++)
			rows[i] = ((Quest) talkQuests.elementAt(i)).title;
		System.arraycopy(talkLabels, 0, rows, quests, talkLabels.length);
		tradeTargets.removeAllElements();
		for (int i = 0; i < talkServices.length; i++)
			if (talkServices[i] == 0)
				tradeTargets.addElement(Settings.talkNpc);
		// One row runs at once. With no rows at all nothing opens.
		if (rows.length == 1) {
			runTalkRow(0);
		} else if (rows.length > 1) {
			goBack();
			talkRows = rows;
			worldMenuRow = 0;
			optionRects = new int[0][];
		}
	}

	/** A row of the NPC's list: a quest opens its dialog, a service its item window, the give hands over the goods the NPC takes. */
	static void runTalkRow(int row) {

		worldMenuRow = -1;
		talkRows = null;
		int quests = talkQuests.size();
		// Rows list the quests first; service i is row quests + i.
		if (row < quests) {
			QuestScreen.dialogQuest = (Quest) talkQuests.elementAt(row);
			openQuests(12);
		} else if (talkServices[row - quests] == 0) {
			InventoryItem.giveItemId = talkItems[row - quests];
			InventoryItem.giveTo(Settings.talkNpc);
			showWaiting();
		} else if (talkServices[row - quests] == 82) {
			// an entry list (EntryList, screen 82) of list type talkItems[i]: its reply opens it
			connection.requestDetail(talkItems[row - quests], 1);
			showWaiting();
		} else if (talkServices[row - quests] == 2) {
			// the NPC's shop: its first page (LoadCallback.shopPage) opens the shop window
			connection.requestShopPage(Settings.talkNpc.id, 0, false, false);
			showWaiting();
		} else if (talkServices[row - quests] == 3) {
			// the work of kind talkItems[i]: its answer (222) brings the slots and opens window 3
			connection.sendWorkCommit(talkItems[row - quests], true, 0);
			showWaiting();
		} else {
			openItemWindow(talkServices[row - quests]);
		}
	}

	/** Screen 22: the map (placeholder art), its actors and characters, then the HUD the screens hand over. */
	static void paintWorld(Graphics g) {

		g.setColor(0x2F4F2F);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(0x3F5F3F);
		// The grid follows the camera: with cameraX 50 the lines fall at x -10, 30, 70 and so on.
		for (int x = -cameraX % 40; x < WIDTH; x += 40)
			g.drawLine(x, 0, x, HEIGHT);
		for (int y = -cameraY % 40; y < HEIGHT; y += 40)
			g.drawLine(0, y, WIDTH, y);
		for (int i = 0; i < staticActors.size(); i++) {
			Actor a = (Actor) staticActors.elementAt(i);
			a.render(g, a.pivotX - cameraX, a.pivotY - cameraY);
		}
		for (int i = 0; i < animatedActors.size(); i++) {
			Actor a = (Actor) animatedActors.elementAt(i);
			a.animate(true);
			a.render(g, a.pivotX - cameraX, a.pivotY - cameraY);
		}
		for (int i = 0; i < ItemBase.markers.size(); i++)
			paintUnit(g, (MapUnit) ItemBase.markers.elementAt(i));
		for (int i = 0; i < ItemBase.objects.size(); i++)
			paintCharacter(g, (Settings) ItemBase.objects.elementAt(i));
		// The player is drawn here only when the map's character list does not hold it.
		if (player != null && !ItemBase.objects.contains(player))
			paintCharacter(g, player);
		if (minimap == null)
			minimap = new MapScreen(0);
		minimap.paint(g);
		MessageCenterScreen.renderTicker(g);
		// the bar's cells reach 25 below its y: it stays clear of the banners
		shortcutY = Math.min(SHORTCUT_Y, MessageCenterScreen.bannerTop - 25);
		// Only the first row of the shortcut grid is drawn.
		for (int r = 0; r < 1; r++)
			EquipScreen.drawSlotRow(g, EquipScreen.slotGrid[r], (byte) r, 0, shortcutY, true, true);
		UiRenderer.drawSoftKeyBar(g, 4, -1);
		if (worldMenuRow >= 0 && talkRows != null) {
			drawHeading(g, Settings.talkNpc.name);
			UiRenderer.drawOptionsDialog(g, talkRows, 60, worldMenuRow, true, true);
		} else if (worldMenuRow >= 0) {
			int first = worldMenuRow / MENU_PAGE * MENU_PAGE;
			String[] rows = new String[Math.min(MENU_PAGE, WORLD_MENU.length - first)];
			for (int i = 0; i < rows.length; i++)
				rows[i] = worldMenuLabel(WORLD_MENU[first + i]);
			UiRenderer.drawOptionsDialog(g, rows, 40, worldMenuRow - first, true, true);
		}
	}

	/** An NPC at its place, its name over it in the colour of its minimap dot. */
	static void paintUnit(Graphics g, MapUnit u) {

		if (u.isHidden())
			return;
		int x = u.posX - cameraX, y = u.posY - cameraY;
		u.animate(true);
		u.draw(g, x, y);
		TextDraw.setColors(g, 0x1F88FF, 0, 1);
		TextDraw.drawText(g, u.name, x, y - 28, 1);
	}

	static void paintCharacter(Graphics g, Settings s) {

		int x = s.posX - cameraX, y = s.posY - cameraY;
		s.pivotX = s.posX;
		s.pivotY = s.posY;
		s.draw(g, x, y, (s.flags & 1) != 0);
		TextDraw.setColors(g, s.nameColor, s.nameShadowColor, 1);
		TextDraw.drawText(g, s.name, x, y - 28, 1);
		if (s.shop != null) {
			s.shop.drawItem(g);
			s.shop.drawLabel(g, 0, 0xFFFFFF);
		}
	}

	// ---- loading the world (LoadingScreen) ----

	/** The loading screen's own sprites: the item icons of its tips. */
	public static void loadAssets() {

		SpriteCache.getSprite(ContactEntry.ICON_SPRITE);
	}

	/** Step 0: the map that is left goes. */
	public static void beginSetup() {

		resetLevel();
		worldMenuRow = -1;
	}

	/** Step 1: the player's look is the first sprite to load. */
	public static void prepareScene() {

		startCommand = PLAYER_SPRITE;
	}

	/** Steps 7-9 loaded the sprites: the image cache counts its use afresh from here. */
	public static void finishLoading() {

		SpriteCache.refreshUsage(false);
	}

	/** The body sprite of characters and their part 7, as MenuState's preview shows them. */
	static final int PLAYER_SPRITE = 6, PLAYER_PART = 549;

	/** Step 13: the world shows; the player stands in it, the bag is set up (reply 26 fills it, and then the shortcut bar: setUpBar). */
	public static void startGame() {

		// The default look is set only for a player that has no sprite yet.
		if (player.sprite == null) {
			player.setPart(0, PLAYER_SPRITE);
			player.setPart(7, PLAYER_PART);
			player.setActive(true);
		}
		GoodsGrid.obtain((byte) 0, false, 0);
		mapReady = true;
		travelling = false;
		repaintState = 3;
		SoundManager.play(0);
	}

	/** The shortcut bar the world data (25) brought, rows of cells as EquipScreen saved them (none: no bar saved); null once set up. */
	public static int[][] savedBar;

	/** The bag (26) is in: the saved bar fills EquipScreen's grid, or, with none saved, its defaults (their item cell names a bag item). */
	public static void setUpBar() {

		// null means there is nothing to set up: the bar is either already set up or none came.
		if (savedBar == null)
			return;
		if (savedBar.length == 0)
			new EquipScreen();
		for (int r = 0; r < savedBar.length && r < EquipScreen.slotGrid.length; r++)
			for (int k = 0; k < savedBar[r].length && k < 8; k++)
				EquipScreen.slotGrid[r][k] = savedBar[r][k];
		savedBar = null;
	}
}
