/*
 * Keeps the chat history in ring buffers, one per channel, and shows it as a tabbed message list
 * with per-entry action menus. It also draws the scrolling banners and the top ticker over the
 * game view, and runs the emote keypad and item picker that add codes to the draft text. Incoming
 * lines reach the buffers and notice queues through addMessage and addNotice, which use
 * advanceCounter to move the write position. The visible list is rebuilt by loadTab, which goes
 * through buildList and countVisible. update, render and runAction read the resulting entries
 * array by selectedIndex. Each entry is a '^'-separated record: field 0 is the sender id, 1 the
 * list type, 2 the name and 3 the text, and later fields hold item data and a stamp.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageCenterScreen implements Listener
{
	public static long timestamp				= 0L;
	private static int lastSelectedRow			= 0;
	/**
	 * Row height is the font height plus 6, but never less than 24. A 14 px font gives 24 and a 20
	 * px font gives 26.
	 */
	private static int lineHeight				= (Game.font.getHeight() < 18) ? 18 + 6 : Game.font.getHeight() + 6;
	/**
	 * Message text being composed; the keypad appends "/NN" emote codes to it and the item picker
	 * appends "/-1".
	 */
	public static String draftText				= "";
	/**
	 * Index of the first entry drawn; both the hit-testing in update and the drawing in render
	 * start their layout from it.
	 */
	private static byte scrollTop				= 0;
	/**
	 * Index into entries of the highlighted row.
	 */
	public static byte selectedIndex			= 0;
	/**
	 * Keypad cell 0 to 11, laid out three per row; cells 9, 10 and 11 are labelled "*", "0" and
	 * "#".
	 */
	private static byte dialIndex				= 0;
	public static byte viewMode					= 0; 											// 0 = message list | 1 = action menu | 3 = dialog | 4 = settings
	public static int currentTab, returnTab;																	// Current tab and the tab to return to
	/**
	 * Horizontal ticker position; the text is drawn at x = -tickerOffset, so -240 puts its start
	 * at the right edge of the screen.
	 */
	private static int tickerOffset				= 0;
	/**
	 * Split fields of the ticker line now scrolling, or null when no ticker line is active.
	 */
	private static String[] tickerParts;
	private static int tickerWidth;
	/**
	 * Unread flags for the channels of list types 5 and 4; loadTab clears them when their tab is
	 * opened with reset set.
	 */
	public static boolean hasUnreadType5		= false;
	public static boolean hasUnreadType4		= false;
	private static ScrollList scrollBar;
	static byte[] listSizes 						= new byte[]{ 30, 1, 10 };
	/**
	 * Selected settings row. Navigation keeps it between 1 and 5, so row 0 of settingLabelIds is
	 * never shown.
	 */
	private static byte settingsIndex = 1;
	public static String[][] messages			= new String[8][30];											// Fully loaded messages
	public static String[][] notices			= new String[7][10];											// Ticker messages
	public static int[] messageCounts			= new int[8];													// Counters (incremented by one each time a loading arrives)
	public static int[] messageStart			= new int[8];													// Starting counters (can be non-zero in case the buffer is full)
	public static int[] noticeCounts			= new int[7];													// Counters (incremented by one each time a loading arrives)
	public static int[] noticeStart				= new int[7];													// Starting counters (can be non-zero in case the buffer is full)
	public static boolean[] messageWrapped			= new boolean[8];												// Whether the buffer has wrapped around
	public static boolean[] noticeWrapped			= new boolean[7];												// Whether the buffer has wrapped around
	private static int[] noticeShown			= new int[7];													// Notices still waiting to be shown per list
	private static int[] noticeScroll			= new int[7];													// Remaining scroll distance per list
	/**
	 * Item chosen in the item picker. resetState restores every selected* field to the -1, 0 or
	 * empty "nothing chosen" value.
	 */
	public static byte selectedType				= (byte) -1;
	public static int selectedId				= -1;
	public static byte selectedLevel			= (byte) -1;
	public static int selectedColor				= 0;
	public static String selectedName			= "";
	public static int selectedItemId			= -1;
	public static byte selectedKind				= (byte) -1;
	public static byte selectedCount			= (byte) 0;
	/** The icon frame of the picked item (its ContactEntry.icon), which the mail draws. */
	public static int selectedIcon				= -1;
	/**
	 * Entries of the current tab, newest first, as built by buildList; null when the tab has
	 * nothing to show.
	 */
	public static String[] entries;	
	/**
	 * Bottom banner now scrolling, taken from notice list 3, 4 or 0; activeMessage is the banner
	 * stacked above it, taken from list 1.
	 */
	private static String activeNotice;
	private static String activeMessage;
	/** The top of the bottom banners renderTicker drew this frame (320: none), which the world's shortcut bar keeps clear of. */
	static int bannerTop						= 320;
	/**
	 * One ticker line scrolls by lineHeight and then pauses; a line's cycle in noticeScroll units
	 * is lineHeight plus 27, and scrolling happens only while the remainder is below scrollLimit.
	 */
	private static int scrollSpan				= lineHeight + 27;
	private static int scrollLimit				= lineHeight;
	/**
	 * Upward pixel offsets of the text inside the lower and upper banners.
	 */
	private static int messageOffset;
	private static int noticeOffset;
	private static int activeListIndex;
	private static int tickerListIndex;
	/**
	 * Label text ids for each tab, indexed by list type; drawEntryText, measureEntryHeight and
	 * formatEntry use them for the "[tab]" prefix.
	 */
	private static int[] tabTextIds				= new int[] { 48, 47, 436, 53, 50, 49, 52 };
	
	/**
	 * Action ids shown in the per-entry menu; runAction switches on them. Each "Extended" array
	 * adds action 102 and is used only for ranks 1 to 3.
	 */
	private static int[] idleMenu				= new int[] { 90 };
	private static int[] settingsMenu			= new int[] { 88 };
	private static int[] playerMenu			= new int[] { 94, 89, 96, 97, 95, 98, 90, 103, 92 };
	private static int[] friendMenu				= new int[] { 94, 89, 97, 95, 98, 90, 103, 92 };
	private static int[] strangerMenu			= new int[] { 94, 89, 96, 97, 98, 95, 103, 92 };
	private static int[] ownMenu			= new int[] { 89, 92 };		// Own entry
	private static int[] playerMenuExtended		= new int[] { 94, 89, 96, 97, 95, 98, 102, 90, 103, 92 };
	private static int[] friendMenuExtended		= new int[] { 94, 89, 97, 95, 98, 102, 90, 103, 92 };
	private static int[] strangerMenuExtended	= new int[] { 94, 89, 96, 97, 98, 102, 95, 103, 92 };
	/**
	 * Name colour for each list type, used when drawEntryText is passed color -1.
	 */
	private static int[] typeColors				= new int[] { 0x000000, 0xD0CA31, 0xE56100, 0x24BF00, 0x1E7DFD, 0xE75CC2, 0xFF0000 };
	/**
	 * Label ids of the chat settings rows. A row's option index is its id minus the first id, so
	 * rows 1 to 5 map to options 1, 2, 3, 4 and 7.
	 */
	private static int[] settingLabelIds = new int [] { 139, 140, 141, 142, 143, 146 };

	/**
	 * Label ids for each setting's values, indexed by the option's current value. Every row has
	 * two, so an option toggles between 0 and 1.
	 */
	private static int[][] settingValues	= new int[][] { { 76, 76 }, { 76, 75 }, { 76, 75 }, { 76, 75 }, { 76, 75 }, { 76, 75 } };
	public static int[] settingsMenuIds			= new int[]	{ 388, 389, 390, 391, 392 };

	/**
	 * Draws an entry as "[tab]name:" followed by its text, wrapping at maxWidth. It uses the same
	 * rules as measureEntryHeight, so the heights that function reports match the drawn rows. The
	 * prefix itself is not checked against maxWidth.
	 */
	private static void drawEntryText(Graphics g, String[] entryFields, int x, int y, int maxWidth, int color)
	{
		int startX					= x;
		int lineWidth				= 0;
		int charWidth				= 0;
		// Field 1 is the list type; it selects both the tab label and the default colour.
		int typeIndex				= Integer.parseInt(entryFields[1]);
		if (color == -1)
			color = typeColors[typeIndex];

		StringUtil.drawText(g, color, "[" + Game.getText(0, tabTextIds[typeIndex]) + "]", x, y, 0);
		x += Game.font.stringWidth("[" + Game.getText(0, tabTextIds[typeIndex]) + "]");
		lineWidth += Game.font.stringWidth("[" + Game.getText(0, tabTextIds[typeIndex]) + "]");
		StringUtil.drawText(g, color, entryFields[2] + ":", x, y, 0);
		x += Game.font.stringWidth(entryFields[2] + ":");
		lineWidth += Game.font.stringWidth(entryFields[2] + ":");

		// Whenever a piece does not fit, x returns to startX, y moves down one row and i is
		// decremented, so the same character is tried again on the new line.
		for (int i = 0; i < entryFields[3].length(); i++)
		{
			char cur	= entryFields[3].charAt(i);
			// "/" followed by two digits is an emote code. For example, "/07" draws frame 7 of
			// sprite 24, takes 18 px and skips the two digits.
			if (entryFields[3].charAt(i) == '/' && i + 2 < entryFields[3].length() && entryFields[3].charAt(i + 1) >= 48 && entryFields[3].charAt(i + 1) <= 57 && entryFields[3].charAt(i + 2) >= 48 && entryFields[3].charAt(i + 2) <= 57)
			{
				int emoteIndex		= Integer.parseInt(entryFields[3].substring(i + 1, i + 3));
				// Codes 12 to 99 fall back to frame 1.
				if (emoteIndex >= 12)
					emoteIndex = 1;
				
				lineWidth			+= 18;

				if (lineWidth < maxWidth)
				{
					SpriteCache.getSprite(24).drawFrame(g, emoteIndex, x, y, 0);
					x = x + 18;
					i = i + 2;
				}
				else
				{
					x = startX;
					lineWidth = 0;
					i--;
					y = y + lineHeight;
				}
			}
			else if (entryFields[3].charAt(i) == '/' && i + 2 < entryFields[3].length() && entryFields[3].charAt(i + 1) == '-' && entryFields[3].charAt(i + 2) == '1' && Integer.parseInt(entryFields[9]) != -1)
			{
				// "/-1" marks an item link, which is drawn only while field 9 is not -1. The icon
				// takes 16 px and is followed by the item label from field 8, drawn in the colour
				// from field 7.
				lineWidth			+= 16;
				String itemLabel	= entryFields[8];
				lineWidth			+= Game.font.stringWidth(itemLabel);

				if (lineWidth < maxWidth)
				{
					ContactEntry.drawItemIcon(g, x, y, Integer.parseInt(entryFields[5]), Integer.parseInt(entryFields[6]), 1, false, false, Integer.parseInt(entryFields[4]));
					x += 16;
					StringUtil.drawText(g, Integer.parseInt(entryFields[7]), itemLabel, x, y, 0);
					x += Game.font.stringWidth(itemLabel);
					i = i + 2;
					// Clearing field 9 makes any later "/-1" in the same entry draw as plain text.
					// Callers here pass an array split just for this call, so the change does not
					// reach the stored string.
					entryFields[9] = "-1";
				}
				else
				{
					x = startX;
					lineWidth = 0;
					i--;
					y = y + lineHeight;
				}
			}
			else
			{
				charWidth = Game.font.charWidth(cur);
				lineWidth += charWidth;
				if (lineWidth <= maxWidth)
				{
					g.setColor(color);

					// Characters left of x = 0 are skipped, which lets the ticker draw text that
					// starts off screen.
					if (x >= 0)
						g.drawChar(cur, x, y, 0);

					x = x + charWidth;
					// Drawing stops entirely once the pen passes the 240 px screen width; nothing
					// further to the right could be seen.
					if (x >= 240)
						return;
				}
				else
				{
					x = startX;
					lineWidth = 0;
					i--;
					y = y + lineHeight;
				}
			}
		}
	}

	/**
	 * Opens the message screen on the last remembered tab, in list mode. It must create scrollBar
	 * before calling loadTab, because loadTab only updates an existing scroll bar.
	 */
	public static void open()
	{
		selectedIndex = 0;
		currentTab = returnTab;
		Game.setState(49);
		viewMode = 0;
		Game.setSoftKeys(4, 5);
		// The bar shows 223 / lineHeight rows, for example 9 rows when lineHeight is 24.
		scrollBar = new ScrollList(15, 39 + lineHeight - 6, 204, lineHeight, 0, 223 / lineHeight, 2);
		loadTab(currentTab, true);
	}

	/**
	 * Opens the emote keypad, which updateKeypad and renderKeypad drive.
	 */
	public static void openKeypad()
	{
		Game.openScreen(50);
		Game.setSoftKeys(4, 5);
	}

	/**
	 * Opens the bag grid as an item picker with no filter and the cursor at the start. It records
	 * the cursor so updateItemPicker can tell when it moves.
	 */
	public static void openItemPicker()
	{
		Game.openScreen(51);
		Game.setSoftKeys(4, 5);
		if (Game.bagGrid != null)
		{
			Game.bagGrid.setLayout(3, 8, 33, 40);
			Game.bagGrid.resetCursor();
			Game.bagGrid.updateFocus();
			GoodsGrid.filterIds = null;
			Game.selectedRow = 0;
			GoodsGrid.showDetail(false, null, null);
			lastSelectedRow = Game.bagGrid.cursor;
		}
	}

	/**
	 * Handles input for the current viewMode: 0 is the list, 1 the action menu, 3 a dialog and 4
	 * the settings page.
	 */
	public static void update()
	{
		if (viewMode == 0)
		{
			int yHeight = 0;
			int entryHeight = 0;
			// This hit-test repeats render's layout. The first visible entry sits at y = 33 +
			// lineHeight, and entries stop where the next would pass y = 280.
			if (entries != null)
			{
				for (byte b = scrollTop; b < entries.length; b++)
				{
					if (entries[b] == null)
						break;
					
					entryHeight = measureEntryHeight(StringUtil.split(entries[b], "^", 11), 204);
					if (b == scrollTop)
					{
						yHeight = 33 + lineHeight;
					}
					else if (yHeight + entryHeight > 280)
					{
						break;
					}
					
					if (Game.isAreaTouched(15, yHeight - 1, 202, entryHeight + 1))
					{
						// Tapping the row that is already selected confirms it; a first tap only
						// moves the selection.
						if (selectedIndex == b)
						{
							Game.tapConfirmed = true; // second tap on the selected row
						}
						else
							selectedIndex = b;
						
						break;
					}
					
					yHeight += entryHeight;
				}
			}

			// When currentTab is above 3 the strip is shifted, so a touched tab index gets
			// currentTab - 3 added. For example, with tab 5 current, touching tab 1 selects tab 3.
			int[][] tabRects = Game.tabHitAreas(8, 13, 27, 50, 20, 6);
			for (int tab = 0; tab < 8; tab++)
			{
				if (!Game.isTouched(tabRects[tab]))
				{
					continue;
				}
				
				if (currentTab > 3)
					tab = tab + currentTab - 3;
				
				if (currentTab != tab)
				{
					currentTab = tab;
					loadTab(tab, true);
					selectedIndex = 0;
				}
				else
				{
					Game.tapConfirmed = true;
				}
				
				break;
			}

			// The arrow areas at the left edge and at x = 6 + 4 * (tabStep + 6) step through the
			// tabs. For example, a 50 px tab frame puts the right arrow at 230.
			int tabHeight = Game.uiSprites.frameHeight(209);
			int tabStep = Game.uiSprites.frameWidth(209);

			// Switch tabs with the left/right keys or the arrow touch areas
			if (Game.isKeyPressed(4112) || Game.isAreaTouched(0, 27, tabHeight >> 1, tabHeight))
			{
				//Move to previous tab
				currentTab--;
				// Stepping wraps around all tabTextIds tabs in both directions.
				if (currentTab < 0)
					currentTab = tabTextIds.length - 1;
				
				loadTab(currentTab, true);
				selectedIndex = 0;
			}
			else if (Game.isKeyPressed(8256) || Game.isAreaTouched(6 + 4 * (tabStep + 6), 27, tabHeight >> 1, tabHeight))
			{
				//Move to next tab
				currentTab++;
				if (currentTab >= tabTextIds.length)
					currentTab = 0;
				
				loadTab(currentTab, true);
				selectedIndex = 0;
			}

			// Clear the ticker queues
			if (Game.isPressed(Game.MASK_RIGHT_SOFT))
			{
				Game.goBack();
				// Leaving the screen also drops every pending banner and ticker count, so notices
				// queued while the list was open are not shown afterwards.
				noticeShown = new int[7];
				for (int i = 0; i < 7; i++)
				{
					noticeShown[i] = 0;
					noticeScroll[i] = 0;
				}
			}
			else if (Game.isPressed(Game.MASK_STAR))
			{
				// On tab 5 with no entries there is nobody to reply to, so an alert is shown
				// instead.
				if (currentTab == 5 && (entries == null || entries.length <= 0))
				{
					Game.showAlert(Game.getText(180));
					return;
				}
				
				// The tabs whose labels are ids 53 and 50 do nothing while the blocked list or the
				// friends list is empty.
				if (tabTextIds[currentTab] == 53 && Game.blocked.size() == 0 || tabTextIds[currentTab] == 50 && Game.friends.size() == 0)
				{
					return;
				}
				
				// returnTab records where open() should come back to after the input screen.
				returnTab = currentTab;
				ActionDispatch.dispatchWithId((byte) 14, getSelectedId());
			}
			else if (Game.isPressed(196640))
			{
				// Builds the action menu for the selected entry: the player's own entries get
				// ownMenu, and ranks 1 to 3 get the extended menus.
				int playerId = getSelectedId();
				GoodsGrid.subCursor = 0;
				switch (currentTab)
				{
				case 0:
				case 5:
					// On tabs 0 and 5 a sender id of 0 means no entry is selected, and no menu
					// opens.
					if (playerId == 0)
					{
						return;
					}
					
					if (playerId == Game.player.id)
					{
						TradeMenu.setOptions(ownMenu);
					}
					else if (currentTab == 5)
					{
						TradeMenu.setOptions(strangerMenu);
						if (0 < Game.player.rank && Game.player.rank < 4)
							TradeMenu.setOptions(strangerMenuExtended);
					}
					else
					{
						TradeMenu.setOptions(playerMenu);
						if (0 < Game.player.rank && Game.player.rank < 4)
							TradeMenu.setOptions(playerMenuExtended);
					}
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 7:
					// Tab 3 requires a team, tab 4 a guild, and tab 7 a player name other than
					// text 173; otherwise no menu opens.
					if (currentTab == 3 && Game.player.teamId == 0 || currentTab == 4 && Game.player.guildId == 0 || currentTab == 7 && Game.player.name.equals(Game.getText(173)))
					{
						return;
					}
					if (playerId == 0)
					{
						TradeMenu.setOptions(idleMenu);
					}
					else if (playerId == Game.player.id)
					{
						TradeMenu.setOptions(ownMenu);
					}
					else if (currentTab == 4)
					{
						TradeMenu.setOptions(friendMenu);
						if (0 < Game.player.rank && Game.player.rank < 4)
							TradeMenu.setOptions(friendMenuExtended);
					}
					else
					{
						TradeMenu.setOptions(playerMenu);
						if (0 < Game.player.rank && Game.player.rank < 4 && currentTab != 3)
							TradeMenu.setOptions(playerMenuExtended);
					}
					break;
				case 6:
					// The system tab's menu holds the chat settings.
					TradeMenu.setOptions(settingsMenu);
					break;
				}
				// Copies the selected entry's sender, name, item id (field 9) and stamp (field 10)
				// into TradeMenu, where the chosen action reads them.
				if (entries != null && entries.length > 0)
				{
					String[] entryFields = StringUtil.split(entries[selectedIndex], "^", 11);
					int senderId = Integer.parseInt(entryFields[0]);
					TradeMenu.selectedPlayer = new Settings();
					TradeMenu.selectedPlayer.id = senderId;
					TradeMenu.selectedPlayer.name = entryFields[2];
					TradeMenu.selectedTarget = new ContactEntry();
					TradeMenu.selectedTarget.itemId = Integer.parseInt(entryFields[9]);
					TradeMenu.selectedTarget.stamp = Long.parseLong(entryFields[10]);
				}
				TradeMenu.showOptions(0, false);
			}

			Game.dragScroll(6, 47, 220, 286 - 26, 25, false);

			if (Game.isPressed(16388))
			{
				// Moving up is clamped at the first entry, and scrollTop follows the selection
				// upward.
				selectedIndex--;
				if (entries != null && selectedIndex < 0)
					selectedIndex = 0;
				
				if (selectedIndex < scrollTop)
					scrollTop = selectedIndex;
			}
			else if (Game.isPressed(33024))
			{
				selectedIndex++;
				// Moving down past the last entry wraps to the first.
				if (entries != null && selectedIndex >= entries.length)
					selectedIndex = 0;
				
				if (entries != null)
				{
					// Walks back from the selection, adding entry heights from y = 33 +
					// lineHeight, until one passes y = 280; scrollTop becomes the entry after it.
					// With 24 px rows, 57 + 24k first exceeds 280 at k = 10, so nine entries
					// ending at the selection stay visible.
					yHeight = 33 + lineHeight;
					if (selectedIndex < scrollTop)
					{
						scrollTop = 0;
					}
					for (byte b = selectedIndex; b >= 0; b--)
					{
						if (b < entries.length && entries[b] != null && (yHeight += measureEntryHeight(StringUtil.split(entries[b], "^", 11), 204)) > 280)
						{
							scrollTop = (byte) (b + 1);
							break;
						}
					}
				}
			}
		}
		else if (viewMode == 1)
		{
			if (GoodsGrid.currentMenu != null)
			{
				int length = GoodsGrid.currentMenu.length;
				
				GoodsGrid.pointerMenu(length, 0);
				Game.pendingCancel = false;
				GoodsGrid.moveMenuCursor(length);

				// Number keys 1 to n pick a menu row directly; numberKey() returning 0 gives -1,
				// which picks nothing.
				int selection = Game.numberKey() - 1;
				if (selection >= 0 && selection < length)
				{
					GoodsGrid.subCursor = selection;
					runAction();
				}
				else if (Game.isPressed(196608))
				{
					runAction();
				}
				else if (Game.isPressed(Game.MASK_RIGHT_SOFT))
				{
					viewMode = 0;
				}
			}
		}
		else if (viewMode == 3)
		{
			if (Game.isConfirmTapped())
			{
				// A confirm tap on the dialog is turned into a queued right soft key, which the
				// close check below then handles.
				Game.pendingKey = Game.MASK_RIGHT_SOFT;
			}
			if (Game.isKeyPressed(393216) || Game.isBackTapped() || Game.isRightSoftTapped())
			{
				Game.popup = 0;
				viewMode = 0;
			}
			else
			{
				GoodsGrid.scrollDetail(false);
			}
		}
		else if (viewMode == 4)
		{
			if (Game.isAreaTouched(30, 62, 185, 130))
			{
				// Each row is 26 px, starting at y = 62. For example, pressY 100 gives 38 / 26 + 1
				// = row 2. Tapping the row that is already selected queues FIRE, which toggles it.
				int row = (Game.pressY - 62) / 26 + 1;
				if (row == settingsIndex)
					Game.pendingKey = Game.MASK_FIRE;
				
				settingsIndex = (byte) row;
			}
			if (Game.isPressed(16388))
			{
				if (settingsIndex == 1)
					settingsIndex = (byte) (settingLabelIds.length - 1);
				else
					settingsIndex--;
			}
			else if (Game.isPressed(33024))
			{
				if (settingsIndex == settingLabelIds.length - 1)
					settingsIndex = 1;
				else
					settingsIndex++;
			}
			else if (Game.isPressed(Game.MASK_FIRE))
			{
				// Moves the row's option to the next value and back to 0 after the last; with two
				// values it toggles between 0 and 1.
				int optionIndex = settingLabelIds[settingsIndex];
				optionIndex -= settingLabelIds[0];
				if (Defaults.options[optionIndex] + 1 != settingValues[settingsIndex].length)
					Defaults.options[optionIndex]++;
				else
					Defaults.options[optionIndex] = 0;
			}
			else if (Game.isPressed(Game.MASK_LEFT_SOFT))
			{
				// Saving returns to tab 0, reloads it, syncs the record, sends the settings and
				// confirms with an alert.
				returnTab = 0;
				currentTab = 0;
				viewMode = 0;
				loadTab(currentTab, true);
				NetworkHelper.syncRecord(true, 4);
				Game.connection.sendSettings();
				Game.showAlert(Game.getText(174));
			}
			else if (Game.isPressed(Game.MASK_RIGHT_SOFT))
			{
				viewMode = 0;
			}
		}
	}

	/**
	 * Draws the frame, the tab strip, the visible entries with the selection box, the scroll bar
	 * and, depending on viewMode, the menu, dialog or settings overlay. It also handles the touch
	 * on the bottom button at (70, 295).
	 */
	public static void render(Graphics g)
	{ 
		g.getColor();

		GameBase.setClip(0, 0, 240, 320);
		UiRenderer.drawMessageBox(g, true, 4, 5, Game.getText(0, 36));

		String[] tabNames = new String[tabTextIds.length];
		for (int i = 0; i < tabNames.length; i++)
		{
			tabNames[i] = Game.getText(0, tabTextIds[i]);
		}
		UiRenderer.drawPagedList(g, 209, 6, 27, 230, 260, 6, 4, currentTab, tabNames, 16);

		// The labelled block lets the own-entry and no-selection checks jump past the rest of the
		// bottom-button handling with break tabs.
		tabs:
		{
			switch (currentTab)
			{
			case 0:
			case 5:
				TextDraw.setColors(g, -5041, 16179625, -1);
				// On tabs 0 and 5 the bottom button first records the selected entry in TradeMenu.
				// The player's own entry cannot be answered.
				if (Game.isAreaTouched(70, 320 - 25, 100, 20))
				{
					if (entries != null && entries.length > 0)
					{
						String[] entryFields	= StringUtil.split(entries[selectedIndex], "^", 11);
						int senderId				= Integer.parseInt(entryFields[0]);
						TradeMenu.selectedPlayer	= new Settings();
						TradeMenu.selectedPlayer.id = senderId;
						TradeMenu.selectedPlayer.name = entryFields[2];
						TradeMenu.selectedTarget = new ContactEntry();
						TradeMenu.selectedTarget.itemId = Integer.parseInt(entryFields[9]);
						TradeMenu.selectedTarget.stamp = Long.parseLong(entryFields[10]);

						if (TradeMenu.selectedPlayer.id == Game.player.id)
						{
							Game.showAlert(Game.getText(178));
							break tabs;
						}
					}
					if (currentTab == 0)
					{
						ActionDispatch.dispatch((byte) 14);
						returnTab = currentTab;
					}
					else if (currentTab == 5)
					{
						if (getSelectedId() == 0)
						{
							Game.showAlert(Game.getLabel(93));
							break tabs;
						}
						
						returnTab = currentTab;
						currentTab = 5;				
						ActionDispatch.dispatchWithId((byte) 14, TradeMenu.selectedPlayer.id);
					}
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				// Tab 3 without a team and tab 4 without a guild get no bottom button handling.
				if (currentTab == 3 && Game.player.teamId == 0 || currentTab == 4 && Game.player.guildId == 0)
				{
					break;
				}
				TextDraw.setColors(g, -5041, 16179625, -1);
				if (Game.isAreaTouched(70, 320 - 25, 100, 20))
				{
					ActionDispatch.dispatch((byte) 14);
					returnTab = currentTab;
				}
				break;
			}

			if (tabTextIds[currentTab] == 53 && Game.blocked.size() == 0)
			{
				Game.drawDialog(g, Game.getLabel(177), Game.getText(2, 111));
			}
			if (tabTextIds[currentTab] == 50 && Game.friends.size() == 0)
			{
				Game.drawDialog(g, Game.getLabel(177), Game.getText(2, 110));
			}
			if (tabTextIds[currentTab] == 55 && Game.player.name.endsWith(Game.getText(173)))
			{
				Game.drawDialog(g, Game.getLabel(177), Game.getText(2, 112));
			}

			UiRenderer.drawCenteredText(g, Game.getLabel(91), 120, 320 - 25, 0, 18, 298);
		}

		int row = 33 + lineHeight;
		int count = 0;
		int rowHeight = 0;

		// The clip keeps entry text inside the list area, so wrapped text that passes the right
		// edge is cut off there.
		g.setClip(15, 57, 204, 233 - 10);

		if (entries != null)
		{
			for (byte b = scrollTop; b < entries.length; b++)
			{
				if (entries[b] == null)
					break;
				
				rowHeight = measureEntryHeight(StringUtil.split(entries[b], "^", 11), 204);
				if (row + rowHeight > 280)
					break;
				
				if (selectedIndex == b)
				{
					g.setColor(118467);
					GameBase.drawFrameRect(15, row, 203, rowHeight);
				}

				drawEntryText(g, StringUtil.split(entries[b], "^", 11), 15, row, 204, -1);
				row += rowHeight;
			}
			count = entries.length;
		}

		g.setClip(0, 0, 240, 320);
		UiRenderer.drawScrollBar(g, 219, 33 + lineHeight, 9, 280 - 33 - lineHeight, selectedIndex, count);

		// Overlays are drawn after the list so they appear on top of it.
		if (viewMode == 1)
		{
			GoodsGrid.paintMenu(g);
		}
		else if (viewMode == 3)
		{
			GoodsGrid.paintDetail(g, 0, 0, -1, true);
		}
		else if (viewMode == 4)
		{
			UiRenderer.drawMessageBox(g, true, 4, 5, Game.getText(175));
			UiRenderer.drawPlainBackground(g);
			UiRenderer.drawCenteredText(g, Game.getText(176), 120, 298, 0, 18, 301);
			// Draw selected item frame
			UiRenderer.drawSlotFrameOption(g, 30, 36 + settingsIndex * 26, 185, 28, true);
			// Each row shows its label and the value label for its option; option indices come
			// from the label id minus settingLabelIds[0].
			for (int i = 1; i < settingLabelIds.length; i++)
			{
				if (settingsIndex == i)
				{
					TextDraw.setColors(g, -5041, 16179625, -1);
				}
				else
				{
					TextDraw.setColors(g, 5385734, 16179625, -1);
				}
				TextDraw.drawText(g, Game.getLabel(settingLabelIds[i]) + Game.getText(177), 50, 40 + i * 26);
				TextDraw.drawText(g, Game.getLabel(settingValues[i][Defaults.options[settingLabelIds[i] - settingLabelIds[0]]]), 170, 40 + i * 26);
			}
		}
	}

	/**
	 * Moves through the 12 keypad cells with keys or touch, and adds the chosen emote code to
	 * draftText on confirm.
	 */
	public static void updateKeypad()
	{
		// Select a keypad cell by touch
		if (Game.isAreaTouched(30, 30, 180, 240))
		{
			// Cells are 60 px squares starting at (30, 30); the index is column + row * 3. For
			// example, a press at (100, 150) gives 1 + 2 * 3 = cell 7.
			byte val = (byte) ((Game.pressX - 30) / 60 + (Game.pressY - 30) / 60 * 3);
			if (val == dialIndex)
				Game.pendingKey = Game.MASK_LEFT_SOFT;
			else
				dialIndex = val;
		}

		// Left and right step through all 12 cells with wrap-around; up and down move by 3 modulo
		// 12, so up from cell 1 reaches cell 10.
		if (Game.isPressed(Game.MASK_LEFT))
		{
			dialIndex--;
			if (dialIndex < 0)
				dialIndex = 11;
		}
		else if (Game.isPressed(Game.MASK_RIGHT))
		{
			// Cancelling closes the keypad and returns to input without adding a code.
			dialIndex++;
			if (dialIndex >= 12)
				dialIndex = 0;
		}
		else if (Game.isPressed(Game.MASK_UP))
		{
			dialIndex -= 3;
			if (dialIndex < 0)
				dialIndex += 12;
		}
		else if (Game.isPressed(Game.MASK_DOWN))
		{
			dialIndex += 3;
			if (dialIndex >= 12)
				dialIndex -= 12;
		}
		else if (Game.isPressed(Game.MASK_RIGHT_SOFT))
		{
			Game.closeScreen();
			ActionDispatch.dispatch((byte) 14);
		}
		else if (Game.isPressed(Game.MASK_STAR))
		{
			dialIndex = 9;
			Game.pendingKey = Game.MASK_LEFT_SOFT;
		}
		else if (Game.isPressed(Game.MASK_POUND))
		{
			dialIndex = 11;
			Game.pendingKey = Game.MASK_LEFT_SOFT;
		}
		else if (Game.isPressed(Game.numberKeys[0]))
		{
			dialIndex = 10;
			Game.pendingKey = Game.MASK_LEFT_SOFT;
		}
		else
		{
			// Set selection based on numeric buttons
			for (byte b = 1; b < Game.numberKeys.length; b++)
			{
				if (Game.isPressed(Game.numberKeys[b]))
				{
					dialIndex = (byte) (b - 1);
					Game.pendingKey = Game.MASK_LEFT_SOFT;
					break;
				}
			}
		}

		// The index is written with two digits, so cell 3 adds "/03" and cell 11 adds "/11".
		// drawEntryText reads this form back as an emote.
		if (Game.isPressed(196608))
		{
			if (dialIndex < 10)
				draftText = draftText + "/0" + dialIndex;
			else
				draftText = draftText + "/" + dialIndex;
			
			ActionDispatch.dispatchWithId((byte) 14, ActionDispatch.pendingId);
			Game.closeScreen();
		}
	}

	/**
	 * Draws the 12 emote frames in a 3 by 4 grid with their key labels, and a rectangle around the
	 * selected cell.
	 */
	public static void renderKeypad(Graphics g)
	{ 
		String dialText = null;
		GameBase.setClip(0, 0, 240, 320);
		UiRenderer.drawMessageBox(g, true, 4, 5, Game.getText(0, 36));

		// Labels follow a phone keypad: cells 0 to 8 show "1" to "9", and cells 9, 10 and 11 show
		// "*", "0" and "#", matching the keys updateKeypad maps to them.
		for (int i = 0; i < 12; i++)
		{
			if (i == 9)
			{
				dialText = new String("*");
			}
			else if (i == 10)
			{
				dialText = new String("0");
			}
			else if (i == 11)
			{
				dialText = new String("#");
			}
			else
			{
				dialText = new String((i + 1) + "");
			}
			
			SpriteCache.getSprite(24).drawFrame(g, i, 51 + (i % 3) * 60, 51 + (i / 3) * 60, 0);

			TextDraw.drawTextAnchored(g, dialText, 60 + (i % 3) * 60, 51 + 12 + (i / 3) * 60 + 22 - 16, 1);

			if (dialIndex == i)
				g.drawRect(45 + (i % 3) * 60, 51 + (i / 3) * 60 - 6, 30, 40);
		}
	}

	/**
	 * Returns the sender id from field 0 of the selected entry, or 0 when the list is empty.
	 */
	private static int getSelectedId()
	{
		int senderId		= 0;
		String[] fields		= null;

		if (entries != null && entries.length > 0)
		{
			fields			= StringUtil.split(entries[selectedIndex], "^", 11);
			senderId		= Integer.parseInt(fields[0]);
		}

		return senderId;
	}

	/**
	 * Carries out the menu action under subCursor for the selected entry. Sender checks block
	 * actions aimed at the player's own id.
	 */
	private static void runAction()
	{
		viewMode = 0;
		// A menu action is read from the list by subCursor. viewMode is cleared first, so every
		// action returns to the list unless it sets another mode, as case 88 does.
		int action = GoodsGrid.currentMenu[GoodsGrid.subCursor];
		String[] fields = null;

		int senderId = 0;
		if (entries != null && entries.length > 0)
		{
			fields = StringUtil.split(entries[selectedIndex], "^", 11);
			senderId = Integer.parseInt(fields[0]);
		}

		// Cases that return right after an alert or a request skip the list-mode reset only by
		// returning; viewMode is already 0 from above.
		switch (action)
		{
		case 88: // settings
			viewMode = 4; 
			break;
		// Uses the item in the entry: field 9 is its id and field 10 its stamp. Field 9 of -1
		// means the entry carries no item.
		case 89:
			int id = Integer.parseInt(fields[9]);
			long stamp = Long.parseLong(fields[10]);
			if (id == -1)
			{
				Game.showAlert(Game.getText(182));
				return;
			}
			Game.connection.useItem(senderId, id, stamp);
			Game.closeMenu();
			break;
		// Opens the input screen. Tab 5 needs an entry to reply to, and tab 2 needs player level
		// 10.
		case 90:
			if (currentTab == 5 && (entries == null || entries.length <= 0))
			{
				Game.showAlert(Game.getText(180));
				return;
			}
			
			if (currentTab == 2 && Game.player.level < 10)
			{
				Game.showAlert(Game.getText(181));
				return;
			}
			ActionDispatch.dispatch((byte) 14);
			returnTab = currentTab;
			break;
		// Selecting the player's own entry opens their own info page instead of a trade request.
		case 94:
			if (senderId == Game.player.id)
			{
				Game.openSelfInfo(1, true);
				return;
			}
			Game.closeMenu();
			Game.connection.trade(senderId);
			return;
		case 97:
			if (senderId == Game.player.id)
			{
				Game.showAlert(Game.getText(183));
				return;
			}
			Game.connection.accept(senderId);
			return;
		// Starts a private reply: the tab switches to 5 and returnTab is kept so the list comes
		// back to the previous tab.
		case 95:
			if (senderId == Game.player.id)
			{
				Game.showAlert(Game.getText(178));
				return;
			}
			returnTab = currentTab;
			currentTab = 5;
			ActionDispatch.dispatchWithId((byte) 14, senderId);
			break;
		case 98:
			if (senderId == Game.player.id)
			{
				Game.showAlert(Game.getText(184));
				return;
			}
			Game.closeMenu();
			Game.connection.remove(senderId);
			return;
		case 96:
			if (senderId == Game.player.id)
			{
				Game.showAlert(Game.getText(186));
				return;
			}
			
			Game.connection.reject(senderId);
			return;
		case 102:
			if (senderId == Game.player.id)
			{
				Game.showAlert(Game.getText(186));
				return;
			}
			Game.connection.followPlayer(senderId);
			break;
		// Opens screen 63 with the sender's name and id set in CallUiState.
		case 103:
			if (senderId == Game.player.id)
			{
				Game.showAlert(Game.getText(185));
				return;
			}
			CallUiState.name = fields[2];
			CallUiState.selectedId = senderId;
			Game.openScreen(63);
			break;
		}
	}

	/**
	 * Empties all eight message lists by resetting their counters; the stored strings stay in
	 * memory but countVisible then reports 0 for each list.
	 */
	public static void clearLists()
	{
		for (byte i = 0; i < 8; i++)
		{
			messageCounts[i] = (messageStart[i] = 0);
			messageWrapped[i] = false;
		}
		entries = null;
		timestamp = 0L;
	}

	/**
	 * Resets the seven notice queues' counters. noticeShown is left unchanged.
	 */
	public static void clearNoticeLists()
	{
		for (byte i = 0; i < 7; i++)
		{
			noticeCounts[i] = (noticeStart[i] = 0);
			noticeWrapped[i] = false;
		}
	}

	/**
	 * Clears the item chosen in the item picker back to its "nothing chosen" values.
	 */
	public static void resetState()
	{
		selectedType = (byte) -1;
		selectedId = -1;
		selectedIcon = -1;
		selectedLevel = (byte) -1;
		selectedName = "";
		selectedItemId = -1;
		selectedKind = (byte) -1;
		selectedCount = (byte) 0;
		selectedColor = 0;
	}

	static void switchTab(int index)
	{ 
		loadTab(index, true);
	}

	/**
	 * Rebuilds entries for a tab and resizes the scroll bar to the total number of wrapped lines.
	 * With reset set it also clears that tab's unread flag and recreates the bar. scrollTop always
	 * returns to 0.
	 */
	static void loadTab(int index, boolean reset)
	{ 
		if (reset)
		{
			if (index == 5)
				hasUnreadType5 = false;
			else if (index == 4)
				hasUnreadType4 = false;
		}
		// Tab 3 with nobody blocked, tab 4 with no friends and tab 7 with a name ending in text
		// 173 show an empty list.
		if (index == 3 && Game.blocked.size() == 0 || index == 4 && Game.friends.size() == 0 || index == 7 && Game.player.name.endsWith(Game.getText(173)))
		{
			entries = null;
		}
		else
		{
			int lineCount = 0;
			entries = buildList(messages[index], messageStart[index], messageCounts[index], messageWrapped[index]);
			
			for (byte c = 0; c < entries.length; c++)
			{
				if (entries[c] == null)
					break;
				
				int entryHeight = measureEntryHeight(StringUtil.split(entries[c], "^", 11), 204);
				// Adds the number of rows the entry wraps to; for example, a 48 px entry with 24
				// px rows adds 2.
				for (int i = 0; i < entryHeight / lineHeight; i++)
				{
					lineCount++;
				}
			}
			if (scrollBar != null)
			{
				if (reset)
				{
					scrollBar = new ScrollList(15, 39 + lineHeight - 6, 204, lineHeight, lineCount, 223 / lineHeight, 2);
				}
				else
				{
					// Without reset, the hit index moves forward by the number of lines added, so
					// an open list stays on the same lines as new messages arrive. For example,
					// going from 12 to 14 lines adds 2.
					int oldCount = scrollBar.itemCount;
					scrollBar.setItemCount(lineCount);
					if (lineCount > oldCount)
					{
						scrollBar.hitIndex += lineCount - oldCount;
					}
				}
			}
		}
		scrollTop = 0;
	}

	/**
	 * Copies a ring buffer into a new array, newest first. offset is the start counter and
	 * capacity is the write counter, so capacity - 1 is the newest slot. For example, start 0 and
	 * count 3 give buffer[2], buffer[1], buffer[0].
	 */
	static String[] buildList(String[] buffer, int offset, int capacity, boolean wrapped)
	{
		if (buffer == null)
			return null;

		String[] entries;
		// The array size comes from countVisible, so a wrapped buffer yields the whole buffer
		// length.
		int actualCapacity = countVisible(buffer, offset, capacity);
		int index = 0;

		entries = new String[actualCapacity];
		if (!wrapped)
		{
			index = 0;
			for (int i = capacity - 1; i >= offset && index < actualCapacity; index++)
			{
				entries[index] = buffer[i];
				i--;
			}
		}
		else
		{
			index = 0;
			for (int i = capacity - 1; index < actualCapacity; index++)
			{
				if (i < 0)
				{
					// After passing slot 0, a wrapped buffer continues from the top. For example,
					// with count 2 the order is buffer[1], buffer[0], buffer[29] and so on, for a
					// 30-slot buffer.
					i = actualCapacity - 1;
				}
				entries[index] = buffer[i];
				i--;
			}
		}
		return entries;
	}

	/**
	 * Stores a chat line and routes it to the banner or ticker queues. Empty text is ignored, and
	 * a line that fails isValidEntry is dropped before anything is stored.
	 */
	static void addMessage(int senderId, int type, String name, String text, long stamp) 
	{ 
		if (text.equals(""))
			return;

		// Type 10 is stored in list 6; the original type still chooses its notice route below.
		int listType = type;
		if (type == 10)
			listType = 6;

		// Builds a five-field record: sender, list type, name, text and stamp.
		String message = senderId + "^" + listType + "^" + name + "^" + text + "^" + stamp;
		if (!isValidEntry(message))
			return;

		// Every line goes both to its own list and to list 0, which holds all channels. For list 0
		// both writes use the same slot, so the counter is advanced only once.
		messages[listType][messageCounts[listType]] = message;
		messages[0][messageCounts[0]] = message;
		if (listType != 0)
			advanceCounter(messageStart, messageCounts, messageWrapped, listType, 30);
		advanceCounter(messageStart, messageCounts, messageWrapped, 0, 30);
		// An open window shows the line at once.
		if (Game.hasScreen(49))
			loadTab(currentTab, false);

		// Type 6 goes to ticker queue 5. Type 10 plays a sound and goes to ticker queue 6, which
		// renderTicker checks first.
		if (type == 6)
		{
			addNotice(5, message);
		}
		else if (type == 10)
		{
			SoundManager.playForced(8, 0, 0);
			addNotice(6, message);
		}
		else if (type == 5)
		{
			// The unread flag is set unless that tab is open on screen or the player sent the
			// line; the sound plays only when the flag stays set.
			hasUnreadType5 = true;
			if (Game.hasScreen(49) && currentTab == 5)
				hasUnreadType5 = false;
			else if (senderId == Game.player.id)
				hasUnreadType5 = false;
			if (hasUnreadType5)
				SoundManager.playForced(8, 0, 0);
			// Option 5 and option 4 turn the banner for types 5 and 4 off when set to 1.
			if (Defaults.options[5] == 0)
				addNotice(3, message);
		}
		else if (type == 4)
		{
			hasUnreadType4 = true;
			if (Game.hasScreen(49) && currentTab == 4)
				hasUnreadType4 = false;
			else if (senderId == Game.player.id)
				hasUnreadType4 = false;
			if (Defaults.options[4] == 0)
				addNotice(4, message);
		}
		// A channel that the chat settings turn off (option 1) shows no banner.
		else if (Defaults.options[listType] == 0)
		{
			addNotice(0, message);
		}
	}

	/**
	 * Moves a ring buffer's write counter, which is count, past the slot just written. On first
	 * reaching capacity it wraps to 0 and sets start to 1. After that, start moves with count
	 * modulo capacity. For example, with capacity 30 the 30th write leaves count 0, start 1 and
	 * wrapped set.
	 */
	static void advanceCounter(int[] start, int[] count, boolean[] wrapped, int index, int capacity)
	{
		if (!wrapped[index])
		{
			count[index]++;
			if (count[index] >= capacity)
			{
				count[index] = 0;
				start[index] = 1;
				wrapped[index] = true;
			}
		}
		else
		{
			count[index]++;
			if (count[index] >= capacity)
				count[index] = 0;
			
			start[index]++;
			if (start[index] >= capacity)
				start[index] = 0;
		}
	}

	/**
	 * Returns an entry's height: one lineHeight plus one more for each wrap. It follows
	 * drawEntryText's rules, including the "[tab]name:" prefix in the first line's width. For
	 * example, with 24 px rows, a prefix and text that wrap once give 48.
	 */
	private static int measureEntryHeight(String[] entryFields, int maxWidth)
	{
		int height = lineHeight;
		int lineWidth = 0;
		lineWidth += Game.font.stringWidth("[" + Game.getText(0, tabTextIds[Integer.parseInt(entryFields[1])]) + "]");
		lineWidth += Game.font.stringWidth(entryFields[2] + ":");
		for (int i = 0; i < entryFields[3].length(); i++)
		{
			char cur = entryFields[3].charAt(i);
			// Only codes "/00" to "/11" count as 18 px emotes here.
			if (entryFields[3].charAt(i) == '/' && i + 2 < entryFields[3].length() && entryFields[3].charAt(i + 1) >= 48 && entryFields[3].charAt(i + 1) <= 49 && entryFields[3].charAt(i + 2) >= 48 && entryFields[3].charAt(i + 2) <= 57 && Integer.parseInt(entryFields[3].substring(i + 1, i + 3)) < 12)
			{
				lineWidth += 18;
				if (lineWidth > maxWidth)
				{
					lineWidth = 0;
					i--;
					height += lineHeight;
				}
			}
			else if (entryFields[3].charAt(i) == '/' && i + 2 < entryFields[3].length() && entryFields[3].charAt(i + 1) == '-' && entryFields[3].charAt(i + 2) == '1' && Integer.parseInt(entryFields[9]) != -1)
			{
				lineWidth += 16;
				String itemLabel = entryFields[8];
				lineWidth += Game.font.stringWidth(itemLabel);
				if (lineWidth > maxWidth)
				{
					lineWidth = 0;
					i--;
					height += lineHeight;
				}
				else
				{
					// As in drawEntryText, only the first item link that fits is measured as icon
					// plus label; the caller's array is changed.
					entryFields[9] = "-1";
				}
			}
			else
			{
				lineWidth += Game.font.charWidth(cur);
				if (lineWidth > maxWidth)
				{
					lineWidth = 0;
					i--;
					height += lineHeight;
				}
			}
		}
		return height;
	}

	/**
	 * Returns the entry as plain "[tab]name:text", with any emote or item codes left as raw
	 * characters.
	 */
	static String formatEntry(String str)
	{									
		StringBuffer buffer;
		String[] fields = StringUtil.split(str, "^", 11);

		(buffer = new StringBuffer()).append("[");
		buffer.append(Game.getText(0, tabTextIds[Integer.parseInt(fields[1])]));
		buffer.append("]");
		buffer.append(fields[2] + ":");
		buffer.append(fields[3]);
		return buffer.toString();
	}

	/**
	 * Draws the bag grid with its focus cursor and item details. In CallUiState 1 it also draws
	 * the quantity dialog with the item, its name and the chosen amount.
	 */
	public static void renderItemPicker(Graphics g) 
	{ 
		UiRenderer.drawMessageBox(g, true, 4, 5, Game.getText(0, 130));

		Game.bagGrid.paint(g);
		// The bag becomes both the main grid and the active grid, so shared cursor drawing and
		// input act on it.
		Game.activeGrid = (Game.mainGrid = Game.bagGrid);
		Game.drawFocusCursor(g);

		if (GoodsGrid.focusItem != null)
		{
			GoodsGrid.paintDetail(g, 0, 0, 140, true);
		}
		if (CallUiState.state == 1)
		{
			UiRenderer.drawDialogResettingCounter(g, "", new String[] { Game.getText(0, 4), Game.getText(0, 44) }, GoodsGrid.subCursor, 142, true, "", true);
			// Draw selected item frame
			int[] coords = { 72, 130, 16, 16, 347218, 16707534 };
			UiRenderer.drawFilledBox(g, coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
			g.setColor(0);
			g.drawRect(71, 129, 17, 17);

			// Draw selected item icon
			if (GoodsGrid.focusItem != null)
			{
				GoodsGrid.focusItem.draw(g, 72, 130, true, false);
				
				String text = GoodsGrid.focusItem.name;
				g.setColor(GoodsGrid.focusItem.qualityColor());
				TextDraw.drawText(g, text, 100, 125);
			}
			// Draw input box frame
			g.setColor(15910705);
			g.fillRect(129, 157, 22, 13);
			g.setColor(0);
			g.drawRect(129, 157, 22, 13);

			// Draw entered value
			TextDraw.setColors(g, 0, 0, -1);
			TextDraw.drawText(g, GoodsGrid.quantity + "", 134, 156);
			
			TextDraw.drawText(g, Game.getText(0, 69), 74, 155);

			// Draw Arrows
			Game.arrowSprite.reset();
			Game.arrowSprite.drawWithFlags(g, 120, 157, 0);
			Game.arrowSprite.drawWithFlags(g, 161, 157, 1);
		}
	}

	/**
	 * Picks a bag item to attach. Outside the quantity dialog, confirming either adds "/-1" to the
	 * draft or, when the previous screen is 63 or 64, records the item. For those screens an item
	 * with more than one unit opens the quantity dialog, and the item is taken only after the
	 * amount is confirmed there.
	 */
	public static void updateItemPicker()
	{
		if (CallUiState.state == 1)
		{
			int length							= Game.confirmOptions.length;
			GoodsGrid.pointerAdjust(GoodsGrid.focusItem.count);
			GoodsGrid.pointerMenu(length, 0);
			GoodsGrid.moveMenuCursor(length);

			// Holding left or right changes the amount and wraps between 1 and the item's count.
			// For example, left from 1 goes to the full count.
			if (Game.isKeyHeld(4112))
			{
				GoodsGrid.quantity--;
				if (GoodsGrid.quantity <= 0)
					GoodsGrid.quantity = GoodsGrid.focusItem.count;	
			}
			else if (Game.isKeyHeld(8256))
			{
				GoodsGrid.quantity++;
				if (GoodsGrid.quantity > GoodsGrid.focusItem.count)
					GoodsGrid.quantity = 1;
			}
			else if (Game.isPressed(Game.MASK_RIGHT_SOFT))
			{
				CallUiState.state	= 0;
			}
			else if (Game.isPressed(196608))
			{
				// Menu row 1 cancels the dialog; row 0 stores the item and the amount and closes
				// the picker.
				if (GoodsGrid.subCursor == 1)
				{
					CallUiState.state	= 0;
				}
				else
				{
					ContactEntry item = Game.bagGrid.itemAt(Game.bagGrid.cursor);
					if (item == null)
						return;
					
					if (item.hasType(32768) && item.values.length > 0)
						selectedType = (byte) item.values[0];
					
					selectedId			= item.id;
					selectedIcon		= item.icon;
					selectedLevel		= item.upgradeLevel;
					selectedColor		= item.qualityColor();
					selectedName		= item.name;
					selectedItemId		= item.itemId;
					selectedKind		= item.kind;

					selectedCount		= (byte) GoodsGrid.quantity;
					CallUiState.state	= 0;

					Game.closeScreen();
				}
			}
		}
		else
		{
			if (Game.isPressed(Game.MASK_RIGHT_SOFT))
			{
				// Cancelling returns to the input screen only when the picker was opened from the
				// message screen.
				if (Game.previousScreen() == 49)
					ActionDispatch.dispatchWithId((byte) 14, ActionDispatch.pendingId);
				
				Game.closeScreen();
				Game.popup = 0;
			}
			Game.bagGrid.updateFocus();
			Game.mainGrid = Game.bagGrid;
			Game.bagGrid.handleInput(true);
			// When the cursor moves onto an item, the detail panel is reset so it describes the
			// new item.
			if (lastSelectedRow != Game.bagGrid.cursor && GoodsGrid.focusItem != null)
			{
				GoodsGrid.showDetail(false, null, null);
				lastSelectedRow = Game.bagGrid.cursor;
			}
			if (Game.isPressed(196608))
			{
				ContactEntry item = Game.bagGrid.itemAt(Game.bagGrid.cursor);
				if (item == null)
					return;
				
				if (item.hasType(32768) && item.values.length > 0)
					selectedType = (byte) item.values[0];
				
				selectedId = item.id;
				selectedIcon = item.icon;
				selectedLevel = item.upgradeLevel;
				selectedColor = item.qualityColor();
				selectedName = item.name;
				selectedItemId = item.itemId;
				selectedKind = item.kind;
				if (Game.previousScreen() == 64 || Game.previousScreen() == 63)
				{
					// For screens 63 and 64 an item with a count of 1 is refused with an alert,
					// and selectedKind is cleared to -1.
					if (item.count == 1)
					{
						selectedKind = (byte) -1;
						Game.showAlert(Game.getText(188));
						return;
					}
					if (GoodsGrid.focusItem.count > 1)
					{
						GoodsGrid.quantity = 1;
						GoodsGrid.subCursor = 0;
						CallUiState.state = 1;
					}
					else
					{
						selectedCount = (byte) 1;
						Game.closeScreen();
					}
				}
				else
				{
					// For the message screen only a "/-1" marker is added. drawEntryText later
					// shows it using the item fields of the sent entry.
					draftText = draftText + "/-1";
					ActionDispatch.dispatchWithId((byte) 14, ActionDispatch.pendingId);
					Game.closeScreen();
				}
			}
			else
			{
				GoodsGrid.scrollDetail(false);
			}
		}
	}

	/**
	 * Queues a line for the banner or ticker list of this type, and counts it in noticeShown so
	 * renderTicker will show it.
	 */
	static void addNotice(int type, String message)
	{
		// Queue 1 is skipped entirely while option 6 is 1, and it never holds the same text twice.
		if (type == 1)
		{
			if (Defaults.options[6] == 1)
				return;

			// Skip duplicates
			for (byte i = 0; i < notices[type].length; i++)
			{
				if (message.equals(notices[type][i]))
				{
					return;
				}
			}
		}
		// Notice queues hold 10 slots and wrap the same way as the message lists.
		notices[type][noticeCounts[type]] = message;
		advanceCounter(noticeStart, noticeCounts, noticeWrapped, type, 10);

		// The pending count never exceeds what the queue holds. For example, an 11th pending line
		// in a full, unwrapped 10-slot queue keeps the count at 10.
		noticeShown[type]++;
		int count = countVisible(notices[type], noticeStart[type], noticeCounts[type]);
		if (noticeShown[type] > count)
			noticeShown[type] = count;
	}

	/**
	 * Draws up to three overlays each frame. The lower banner comes from queue 3, then 4, then 0.
	 * The upper banner comes from queue 1. The top ticker comes from queue 6, then 5. Each one
	 * takes the oldest pending line and decrements its pending count when finished.
	 */
	static void renderTicker(Graphics g)
	{
		int height = 0;
		// bannerTop is reset each frame and then set by drawBanner, so it ends as the top of the
		// highest banner drawn this frame.
		bannerTop = 320;
		if (activeNotice == null)
		{
			activeListIndex = 3;
			if ((activeNotice = pickEntry(notices[3], noticeStart[3], noticeCounts[3], noticeWrapped[3], noticeShown[3])) == null)
			{
				activeNotice = pickEntry(notices[4], noticeStart[4], noticeCounts[4], noticeWrapped[4], noticeShown[4]);
				activeListIndex = 4;
			}
			if (activeNotice == null)
			{
				activeNotice = pickEntry(notices[0], noticeStart[0], noticeCounts[0], noticeWrapped[0], noticeShown[0]);
				activeListIndex = 0;
			}
			// The scroll budget is lines * scrollSpan - 1. With 24 px rows, a two-line notice gets
			// 101. Counting down by 2, the offset grows only while the budget modulo 51 is below
			// 24. This gives a pause, a 24 px scroll, another pause and another 24 px scroll,
			// ending at offset 48.
			if (activeNotice != null)
			{
				int entryHeight = measureEntryHeight(StringUtil.split(activeNotice, "^", 11), 240);
				entryHeight /= lineHeight;
				noticeScroll[activeListIndex] = entryHeight * scrollSpan - 1;
			}
		}
		// While option 6 is set the picked notice is neither drawn nor advanced, so it waits until
		// the option is cleared.
		if (activeNotice != null && Defaults.getOption(6) == 0)
		{
			height = drawBanner(g, 0, messageOffset, activeNotice, -1);
			FrameStats.counters[8]++;
			
			if (noticeScroll[activeListIndex] % scrollSpan < scrollLimit)
				messageOffset += 2;
			
			noticeScroll[activeListIndex] -= 2;
			if (noticeScroll[activeListIndex] <= 0)
			{
				noticeScroll[activeListIndex] = 0;
				activeNotice = null;
				noticeShown[activeListIndex]--;
				messageOffset = 0;
			}
		}

		// The upper banner is stacked above the lower one by passing the lower banner's height as
		// its offset.
		if (activeMessage == null && (activeMessage = pickEntry(notices[1], noticeStart[1], noticeCounts[1], noticeWrapped[1], noticeShown[1])) != null)
		{
			int entryHeight = measureEntryHeight(StringUtil.split(activeMessage, "^", 11), 240);
			entryHeight /= lineHeight;
			noticeScroll[1] = entryHeight * scrollSpan - 1;
		}
		if (activeMessage != null)
		{
			drawBanner(g, height, noticeOffset, activeMessage, 16179625);
			FrameStats.counters[8]++;
			
			if (noticeScroll[1] % scrollSpan < scrollLimit)
				noticeOffset = noticeOffset + 2;
			
			noticeScroll[1] -= 2;
			if (noticeScroll[1] <= 0)
			{
				noticeOffset = 0;
				noticeScroll[1] = 0;
				activeMessage = null;
				// Besides the pending count, queue 1 also has the shown entry and everything older
				// set to null, so addNotice's duplicate check no longer matches them.
				consumeOne(notices[1], noticeCounts[1], noticeStart[1], noticeWrapped[1], noticeShown[1]);
				noticeShown[1]--;
			}
		}

		// A newly picked ticker line is only measured on this frame; it starts drawing on the next
		// one.
		if (tickerParts == null)
		{
			tickerListIndex = 6;
			String text;
			if ((text = pickEntry(notices[6], noticeStart[6], noticeCounts[6], noticeWrapped[6], noticeShown[6])) == null)
			{
				tickerListIndex = 5;
				text = pickEntry(notices[5], noticeStart[5], noticeCounts[5], noticeWrapped[5], noticeShown[5]);
			}
			if (text != null)
			{
				tickerParts = StringUtil.split(text, "^", 11);

				int width = 0;
				width += Game.font.stringWidth("[" + Game.getText(0, tabTextIds[Integer.parseInt(tickerParts[1])]) + "]");
				width += Game.font.stringWidth(tickerParts[2] + ":");
				for (int i = 0; i < tickerParts[3].length(); i++)
				{
					char chr = tickerParts[3].charAt(i);
					if (tickerParts[3].charAt(i) == '/' && i + 2 < tickerParts[3].length() && tickerParts[3].charAt(i + 1) >= 48 && tickerParts[3].charAt(i + 1) <= 49 && tickerParts[3].charAt(i + 2) >= 48 && tickerParts[3].charAt(i + 2) <= 57 && Integer.parseInt(tickerParts[3].substring(i + 1, i + 3)) < 12)
					{
						width += 18;
						continue;
					}
					if (tickerParts[3].charAt(i) == '/' && i + 2 < tickerParts[3].length() && tickerParts[3].charAt(i + 1) == '-' && tickerParts[3].charAt(i + 2) == '1' && Integer.parseInt(tickerParts[9]) != -1)
					{
						width += 16;
						String itemLabel = tickerParts[8];
						width += Game.font.stringWidth(itemLabel);
						tickerParts[9] = "-1";
					}
					else
					{
						width += Game.font.charWidth(chr);
					}
				}

				// The ticker is one line of width tickerWidth, measured with the same code rules
				// as measureEntryHeight but without wrapping.
				tickerWidth = width;
				tickerOffset = -240;
			}
		}
		else if (tickerParts != null)
		{
			g.setClip(0, 0, 240 - 27, lineHeight);
			GameBase.setClip(0, 0, 240, lineHeight);
			GameBase.setColor(268435456 * 7);
			GameBase.drawBox(g, 0, 0, 240, lineHeight);

			// tickerWidth is passed as the wrap width, so the line never wraps; drawEntryText
			// stops drawing at the right edge.
			drawEntryText(g, tickerParts, -tickerOffset, 0, tickerWidth, -1);

			g.setClip(0, 0, 240, 320);
			FrameStats.counters[8]++;
			// The ticker moves left 10 px per frame. For example, a 300 px line ends once the
			// offset passes 300, after 55 frames from -240.
			tickerOffset += 10;

			if (tickerOffset > tickerWidth)
			{
				tickerParts = null;
				tickerOffset = -240;
				noticeShown[tickerListIndex]--;
			}
		}
	}

	/**
	 * Returns the entry at position offset counted from the newest, starting at 1, walking the
	 * buffer as buildList does; null when offset is 0 or less. Callers pass the pending count, so
	 * this picks the oldest line still waiting. For example, with 2 pending it returns the second
	 * newest.
	 */
	private static String pickEntry(String[] buffer, int start, int count, boolean wrapped, int offset)
	{
		if (offset <= 0)
		{
			return null;
		}
		if (buffer == null)
		{
			return null;
		}
		String result = null;
		int total = countVisible(buffer, start, count);
		if (!wrapped)
		{
			int i = 0;
			for (int j = count - 1; j >= start && i < total; i++)
			{
				if (i == offset - 1)
				{
					return buffer[j];
				}
				j--;
			}
		}
		else
		{
			int j = count - 1;
			for (int i = 0; i < total; i++)
			{
				if (j < 0)
				{
					j = total - 1;
				}
				if (i == offset - 1)
				{
					return buffer[j];
				}
				j--;
			}
		}
		return result;
	}

	// Clears every entry from the given queue position onwards
	private static void consumeOne(String[] buffer, int count, int start, boolean wrapped, int amount)
	{
		// Walks from the newest entry like pickEntry, and nulls every slot at walk position amount
		// - 1 or later. With amount 1, every visible slot is nulled.
		if (amount <= 0 || buffer == null)
			return;

		int total = countVisible(buffer, start, count);
		int index = 0;
		if (!wrapped)
		{
			index = 0;
			for (int j = count - 1; j >= start && index < total; index++)
			{
				if (index >= amount - 1)
				{
					buffer[j] = null;
				}
				j = j - 1;
			}
		}
		else
		{
			index = 0;
			for (int j = count - 1; index < total; index++)
			{
				if (j < 0)
					j = total - 1;
				if (index >= amount - 1)
				{
					buffer[j] = null;
				}
				j = j - 1;
			}
		}
	}

	/**
	 * Returns count - start as the number of stored entries. A negative result means the buffer
	 * has wrapped, and then the whole buffer length is used. For example, start 0 and count 4 give
	 * 4, while start 6 and count 5 give the buffer length.
	 */
	private static int countVisible(String[] buffer, int start, int count)
	{
		int visible = count - start;
		if (visible < 0)
		{
			visible = buffer.length;	
		}
		return visible;
	}

	/**
	 * Draws a message in a box whose bottom sits 23 px above the screen bottom, raised by
	 * extraLines, and returns the box height.
	 */
	private static int drawBanner(Graphics g, int extraLines, int offsetY, String message, int color)
	{
		int height = measureEntryHeight(StringUtil.split(message, "^", 11), 240);
		// A banner shows at most two rows; longer text scrolls through the clip using offsetY.
		height = (height / lineHeight > 2) ? (lineHeight * 2) : height;
		// For example, a one-line notice with 24 px rows and extraLines 0 gives a box top of 320 -
		// 23 - 24 = 273.
		GameBase.setClip(0, 320 - extraLines - 23 - height, 240, height);
		bannerTop = 320 - extraLines - 23 - height;

		GameBase.setColor(268435456 * 7);
		GameBase.drawBox(g, 0, 320 - extraLines - height - 23, 240, height);
		drawEntryText(g, StringUtil.split(message, "^", 11), 0, 320 - offsetY - extraLines - height - 23, 240, color);

		GameBase.setClip(0, 0, 240, 320);
		return height;
	}

	/**
	 * Accepts an entry only when fields 0, 1, 4 to 7 and 9 parse as ints, field 10 parses as a
	 * long, and the list type in field 1 is 0 to 7. Any exception while splitting or parsing makes
	 * it return false.
	 */
	public static boolean isValidEntry(String entry)
	{
		try
		{
			int i		= 0;
			String[] fields = StringUtil.split(entry, "^", 11);

			i			= Integer.parseInt(fields[0]);
			i			= Integer.parseInt(fields[1]);
			if (i < 0 || i > 7)
				return false;

			i			= Integer.parseInt(fields[4]);
			i			= Integer.parseInt(fields[5]);
			i			= Integer.parseInt(fields[6]);
			i			= Integer.parseInt(fields[7]);
			i			= Integer.parseInt(fields[9]);
			long l		= Long.parseLong(fields[10]);
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}
}
