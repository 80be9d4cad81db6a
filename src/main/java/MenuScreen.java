/*
 * Runs a small screen machine for a paged cell list. The static screen field selects what paint
 * draws and how onUpdate reads keys and touches. Pages of grid are fetched through Game.connection
 * when a page slot is still null, and getGridCell bounds-checks every lookup. Picking a row opens
 * an option menu that enters or donates the cell, and setScreen switches screens and forces a
 * repaint. All state is held in static fields.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	/**
	 * Read only by onConfirm: 0 dispatches action 18, 1 opens the list, and any other value does
	 * nothing.
	 */
	public static int menuState = -1;
	/**
	 * Indexed [page][row]. A null page has not been fetched yet, and paging to it requests it from
	 * the connection.
	 */
	public static Cell[][] grid = null;
	/**
	 * Page on show; pageCount bounds its wrap-around in both directions.
	 */
	private static int pageIndex = 0;
	public static int pageCount = 0;
	
	static String titleText, bodyText;

	/**
	 * selIndex is the highlighted row within the page, 0 to PAGE_SIZE-1; menuSel is the option
	 * chosen in SCREEN_MENU, 0 to buttonIds.length-1.
	 */
	private static int selIndex = 0;
	private static int menuSel = 0;

	public static final byte SCREEN_CAT			= 0;
	public static final byte SCREEN_DATA		= 1;
	public static final byte SCREEN_LIST		= 2;
	public static final byte SCREEN_MENU		= 3;
	public static final byte SCREEN_QUERY		= 4;
	public static final byte SCREEN_GIFT		= 5;

	/**
	 * Masks handed to Game.isKeyPressed.
	 */
	private static final int KEY_FIRE		= 196608;
	private static final int KEY_BACK		= 262144;
	private static final int KEY_UP			= 16388;
	private static final int KEY_DOWN		= 33024;
	private static final int KEY_NEXT_PAGE	= 1024;
	private static final int KEY_PREV_PAGE	= 2048;

	private static int screen = 0;
	private static int panelWidth = 176,
					   panelHeight = 187,
					   panelX;

	static int gridOffsetX, gridOffsetY, cellWidth, cellHeight;

	/**
	 * Rows per page. The list area is 300 px tall, so each row is 300/PAGE_SIZE = 30 px.
	 */
	public static final int PAGE_SIZE	= 10;

	static {
		int[] dialogTextIds = { 257, 258, 259 };
		panelX = (320 - panelHeight) >> 1;
		int[][] frameBoxes = {
			{0, 0, 240, 28, 14737632, 14737632},
			{0, 30, 240, 290, 5187116, 5187116}
		};
	}

	static String labelA, labelB, labelC, labelD;
	static int valueA, valueB, valueC, valueD;

	/**
	 * Text ids of the three options SCREEN_MENU shows; their order matches cases 0, 1 and 2 in
	 * onUpdate.
	 */
	static int[] buttonIds = { 342, 256, 44 };

	/**
	 * x is the page and y the row. Returns null rather than throwing when the grid or the page is
	 * missing or either index is out of range.
	 */
	static Cell getGridCell(int x, int y) {
		if (grid == null)
			return null;
		if (x < 0 || x >= grid.length)
			return null;
		if (grid[x] == null)
			return null;
		if (y < 0 || y >= grid[x].length)
			return null;
		return grid[x][y];
	}

	/**
	 * Drops all list state, so the next open starts at page 0, row 0 with no cached pages.
	 */
	static void resetMenu() {
		selIndex = 0;
		pageIndex = 0;
		pageCount = 0;
		grid = null;
	}
	
	public static void onConfirm() {
		if (menuState == 0) {
			ActionDispatch.dispatch((byte)18);
		} else if (menuState == 1) {
			setScreen(SCREEN_LIST);
		}
	}

	/**
	 * Clearing tapConfirmed keeps a tap that confirmed on the old screen from also confirming on
	 * the new one; repaintState 3 asks for a redraw.
	 */
	static void setScreen(int s) {
		screen = s;
		Game.repaintState = 3;
		Game.tapConfirmed = false;
	}

	public static void paint(Graphics g) {

		int x, y;

		switch (screen) {
		case SCREEN_CAT:
			drawFrame(g);

			UiRenderer.drawPanelNoAlpha(g, 30, 70, 180, 75, false, "", false);
			Game.uiSprites.drawFrameToBuffer(40, 22, 146, 0);
			
			UiRenderer.drawPanelNoAlpha(g, 30, 170, 180, 105, false, "", false);
			
			TextDraw.setColors(g, 0xFCF3E2, 0xFCF3E2, -1);

			x = 120;
			y = 50;
			TextDraw.drawText(g, Game.getString(0, 252), x, y, 1);

			y = 150;
			TextDraw.drawText(g, Game.getString(0, 254), x, y, 1);
		
			break;
		case SCREEN_DATA:
			drawFrame(g);

			Game.uiSprites.drawFrameToBuffer(40, 25, 89, 0);
			
			TextDraw.setFont(1);
			TextDraw.setColors(g, 0xF6E1A9, 0, -1);
			
			//Title
			TextDraw.drawText(g, Game.getString(0, 254), 120, 95, 17);
			g.setColor(0xF6E1A9);
			g.setFont(Game.font);
			g.drawString(titleText, 120, 68, 17);
			
			//Description, drawn one character at a time with wrapping
			x = 25 + Game.font.getHeight();
			y = 120;

			// i counts the characters still to draw, so bodyText.length()-i is the index of the
			// next one.
			int i = bodyText.length();
			while (i > 0) {
				if (x >= 216 - Game.font.getHeight()) {
					x = 20 + Game.font.getHeight();
					y += Game.font.getHeight();
				}
				g.drawSubstring(bodyText, bodyText.length()-i, 1, x, y, 20);
				x += Game.font.substringWidth(bodyText, 
						bodyText.length()-i, 1);
				i--;
			}

			break;
		case SCREEN_LIST:
			drawFrame(g);

			int listY = 84, row;
			// Each row is 30 px high from y 84, so row 3 gets its highlight at y 174 and its name
			// at y 179.
			UiRenderer.drawGridBox(g, 30, listY, panelHeight, 300, PAGE_SIZE);
			for (row = 0; row < PAGE_SIZE; row++) {
				if (selIndex == row) {
					UiRenderer.drawRoundedFrame(g, 30, listY + (row * (300/PAGE_SIZE)), panelHeight, (300/PAGE_SIZE));
				}
				Cell cell = getGridCell(pageIndex, row);
				if (cell != null) {
					g.setColor(0xF6E1A9);
					TextDraw.setFont(0);
					x = 120;
					y = listY + (row * (300/PAGE_SIZE)) + 5;
					TextDraw.drawText(g, cell.name, x, y, 1);
					TextDraw.setFont(1);
				}
			}

			TextDraw.setColors(g, 0xF6E1A9, 0, -1);
			// The page line and arrows appear only with more than one page, and the page number is
			// shown 1-based.
			if (pageCount > 1) {
				x = 120;
				y = 300-5;
				String str = StringUtil.format(Game.getText(284), String.valueOf(pageIndex+1), String.valueOf(pageCount));
				UiRenderer.drawCenteredText(g, str, x, y, 0, 18, y+3);
				Game.uiSprites.drawFrameToBuffer(38, 70, y, 1);
				Game.uiSprites.drawFrameToBuffer(38, 170, y, 0);
			}

			break;
		case SCREEN_MENU:
			// Draws only the options, over whatever is already on screen; paintHall paints the
			// list beneath first.
			UiRenderer.drawNumberedOptions(g, 0, buttonIds, 135, menuSel, true, true);
			break;
		case SCREEN_QUERY:
			break;
		case SCREEN_GIFT:
			// giftState 0 shows a message with two extra texts; any other value shows a plain
			// dialog.
			if (Game.player.giftState == 0) {
				Game.drawMessage(g, Game.getString(0, 177), Game.getString(0, 260), Game.getString(0, 261));
			} else {
				Game.drawDialog(g, Game.getText(0, 177), Game.getText(0, 262));
			}
			break;
		}

	}
	
	public static void onUpdate() {
		// No input is handled until Game reports it is ready.
		if (Game.isReady() == false)
			return;
		switch (screen) {
		case SCREEN_CAT:
			if (Game.isKeyPressed(KEY_FIRE)) {
				ActionDispatch.dispatch((byte)18);
			} else if (Game.isKeyPressed(KEY_BACK)) {
				Game.closeScreen();
			}
			break;
		case SCREEN_DATA:
			if (Game.isKeyPressed(KEY_FIRE) || Game.isConfirmTapped()) {
				// The message goes out only when both strings are non-null, non-empty and not "0";
				// the screen closes either way.
				if (titleText != null && !titleText.equals("") && !titleText.equals("0")
						&& bodyText != null && !bodyText.equals("") && !bodyText.equals("0")) {
					Game.connection.sendMessage(Game.player.id, titleText, bodyText);
				}
				Game.closeScreen();
			} else if (Game.isKeyPressed(KEY_BACK) || Game.isBackTapped()) {
				Game.closeScreen();
			}
			break;
		case SCREEN_LIST:
			Cell selectedCell = null;
			// One hit area per row, matching the 30 px rows paint draws from y 84.
			int cellCoords[][] = Game.listHitAreas(PAGE_SIZE, 84, panelHeight, 300/PAGE_SIZE, 0);
			// Reset on each update, so a tap confirms only in the update in which the selected row
			// is touched.
			Game.tapConfirmed = false;
			int row;
			for (row = 0; row < PAGE_SIZE; ++row) {
				// Touching the row already selected confirms it; touching another row only moves
				// the selection.
				if (Game.isTouched(cellCoords[row])) {
					if (selIndex == row) {
						Game.tapConfirmed = true;
					} else if (pageIndex < pageCount) {
						selIndex = row;
					}
					break;
				}
			}
			// the page arrows only count when no row was touched
			if (row >= PAGE_SIZE) {
				// Touch zones of the page arrows paint draws near y 295. Paging wraps at both ends
				// and fetches the new page if its slot is empty.
				boolean nextTouched = Game.isAreaTouched(135, 290, 60, 25);
				boolean prevTouched = Game.isAreaTouched(45, 290, 60, 25);
				if (pageCount > 1) {
					if (prevTouched) {
						--pageIndex;
						if (pageIndex < 0) {
							pageIndex = pageCount-1;
						}
						if (grid != null) {
							if (grid[pageIndex] == null) {
								Game.showLoading();
								Game.connection.requestGridPage(pageIndex, PAGE_SIZE);
							}
							selIndex = 0;
							Game.repaintState = 3;
						}
					} else if (nextTouched) {
						++pageIndex;
						if (pageIndex >= pageCount) {
							pageIndex = 0;
						}
						if (grid != null) {
							if (grid[pageIndex] == null) {
								Game.showLoading();
								Game.connection.requestGridPage(pageIndex, PAGE_SIZE);
							}
							selIndex = 0;
							Game.repaintState = 3;
						}
					}
				}
			}
			// Up and down clamp to the page's rows, while the page keys wrap: with 4 pages, next
			// from page 3 goes to 0 and previous from 0 goes to 3.
			if (Game.isKeyPressed(KEY_UP)) {
				--selIndex;
				if (selIndex < 0) {
					selIndex = 0;
				}
			} else if (Game.isKeyPressed(KEY_DOWN)) {
				++selIndex;
				if (selIndex >= PAGE_SIZE) {
					selIndex = PAGE_SIZE - 1;
				}
			} else if (Game.isKeyPressed(KEY_NEXT_PAGE)) {
				selIndex = 0;
				++pageIndex;
				if (pageIndex >= pageCount) {
					pageIndex = 0;
				}
				if (grid != null) {
					if (grid[pageIndex] == null) {
						Game.showLoading();
						Game.connection.requestGridPage(pageIndex, PAGE_SIZE);
					}
				}
			} else if (Game.isKeyPressed(KEY_PREV_PAGE)) {
				selIndex = 0;
				--pageIndex;
				if (pageIndex < 0) {
					pageIndex = pageCount-1;
				}
				if (grid != null) {
					if (grid[pageIndex] == null) {
						Game.showLoading();
						Game.connection.requestGridPage(pageIndex, PAGE_SIZE);
					}
				}
			} else if (Game.isKeyPressed(KEY_FIRE) || Game.tapConfirmed) {
				// Only a row holding a cell opens the option menu; an empty row does nothing.
				selectedCell = getGridCell(pageIndex, selIndex);
				if (selectedCell != null) {
					setScreen(SCREEN_MENU);
					break;
				}
			} else if (Game.isKeyPressed(KEY_BACK)) {
				Game.closeScreen();
				// Leaves no cached pages behind for the next open.
				resetMenu();
			}
			break;
			
		case SCREEN_MENU:
			int elemCount = buttonIds.length, i = 0;
			// As in the list, a touch on the option already selected confirms it and a touch
			// elsewhere only selects.
			int touched = Game.touchedOption(elemCount, i);
			if (touched != -1)
				if (menuSel == touched)
					Game.tapConfirmed = true;
				else {
					menuSel = touched;
					Game.repaintState = 3;
				}
			
			// elemCount now holds the last index, so up from 0 wraps to 2 and down from 2 wraps to
			// 0.
			elemCount--;
			
			if (Game.isKeyPressed(KEY_UP)) {
				menuSel = menuSel-1 < 0 ? elemCount : menuSel-1;
			} else if (Game.isKeyPressed(KEY_DOWN)) {
				menuSel = menuSel+1 > elemCount ? 0 : menuSel+1;
			}
			if (Game.isKeyPressed(KEY_BACK)) {
				menuSel = 0;
				setScreen(SCREEN_LIST);
			} else if (Game.isKeyPressed(KEY_FIRE) || Game.tapConfirmed) {
				// The action applies to the cell still selected in the list behind the menu.
				selectedCell = getGridCell(pageIndex, selIndex);
				if (selectedCell == null)
					break;
				switch (menuSel) {
				case 0:
				{
					menuSel = 0;
					// Option 0 shows loading, returns to the list and asks the connection to enter
					// the cell.
					Game.showLoading();
					setScreen(SCREEN_LIST);
					
					Game.connection.enterCell(selectedCell.id);
				}
				break;
				
				case 1:
				{
					// Option 1 switches to SCREEN_GIFT and sends the donation, then shows status
					// text 600 and closes the view in the same update.
					menuSel = 0;
					setScreen(SCREEN_GIFT);
					Game.connection.donateCell(selectedCell.id);
				}
					Game.showStatus(Game.getText(600));
					Game.closeScreen();
					break;
				case 2:
					menuSel = 0;
					setScreen(SCREEN_LIST);
					break;
				}
			}
			break;

		case SCREEN_QUERY:
			// Confirm and back both return to the list.
			if (Game.isKeyPressed(KEY_BACK) || Game.isBackTapped()) {
				setScreen(SCREEN_LIST);
			} else if (Game.isKeyPressed(KEY_FIRE) || Game.isConfirmTapped()) {
				setScreen(SCREEN_LIST);
			}
			break;

		case SCREEN_GIFT:
			// Only the back key leaves, and it closes the whole view.
			if (Game.isKeyPressed(KEY_BACK)) {
				Game.closeScreen();
			}
			break;
		}
	}

	/** The hall as the hub shows it: its menu, which paint draws alone, over its list. */
	static void paintHall(Graphics g) {
		if (screen == SCREEN_MENU) {
			// The screen is swapped and restored around the extra paint, so onUpdate still sees
			// SCREEN_MENU.
			screen = SCREEN_LIST;
			paint(g);
			screen = SCREEN_MENU;
		}
		paint(g);
	}

	/**
	 * Shared backdrop of the cat, data and list screens: a message box titled with text 85, a
	 * sprite frame and heading text 601 at y 50.
	 */
	private static void drawFrame(Graphics g) {

		UiRenderer.drawMessageBox(g, true, (screen != SCREEN_GIFT ? 4 : -1), 5, Game.getText(0, 85));

		Game.uiSprites.drawFrameToBuffer(78, 0, 0, 0);

		TextDraw.setColors(g, 0xF6E1A9, 0, -1);
		TextDraw.drawText(g, Game.getText(601), 120, 50, 17);

	}
}
