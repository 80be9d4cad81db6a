/*
 * Runs the stable screen: a paged list of eight slots, four to a page, where each stored entry is
 * itself an animated actor holding a name, count, rank and tier. A static mode drives both
 * paintScreen and handleInput: 1 is the slot list, 4 an action menu for the picked slot, 5, 7 and
 * 8 yes/no dialogs, and 9 a count prompt for unlocking slots. Choices become requests on
 * Game.connection. drawItems reloads selectedSlot from the list selection on every paint, so input
 * acts on the slot shown in the last frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ShopScreen extends Actor implements Listener
{
	public static int rowCount;
	public static int slotCount;			// Number of total slots. Some maybe occupied
	public static int priceTable[];			// Price table for various shop capacities
	/**
	 * Both menu lists have eight entries and differ only at index 2. paintScreen shows this one
	 * when the selected slot is the highlighted one.
	 */
	private static int[] actionsNormal;		// Options for the highlighted slot
	private static int[] actionsAlt;		// Options for any other slot
	static String[] labels;
	private static int mode;
	private static int subMode;
	private static int cursor;
	static int tick;
	static short selectedSlot;				// Current slot selected
	static int firstVisible;				// First visible slot
	static boolean visible;
	public int itemId;
	public int itemCount;
	public int itemRank;					// Named by rankName
	public int itemTier;
	public String itemName;					// Just the item name
	public byte itemKind;
	public byte itemDirection;
	public byte itemFlags;					// bit 7 draws effect 34, low four bits set the tint
	public static String shownPetName;
	public static int shownPet;
	public static long petStats[];
	public static Vector items;
	/**
	 * -1 means no slot is highlighted.
	 */
	public static int highlightIndex;
	int state;
	/**
	 * Last option given to selectOption, which onSelect replays.
	 */
	int pendingAction;
	
	static
	{
		rowCount = 2;
		slotCount = 8;
		// Indexed by slot number. The first two slots cost nothing, and sumCost starts at the
		// first locked slot.
		priceTable = new int[] { 0, 0, 400, 2000, 8000, 15000, 30000, 50000 };
		actionsNormal = new int[] {
				94, 103, 95, 104, 96, 98, 100, 101
		};
		actionsAlt = new int[] {
				94, 103, 102, 104, 96, 98, 100, 101
		};
		mode = 0;
		subMode = 0;
		cursor = 0;
		tick = 0;
		visible = true;
		petStats = new long[34];
		items = new Vector();
		highlightIndex = -1;
	}

	/**
	 * Adds the price of up to `to` locked slots, starting at Settings.unlockedSlots and stopping
	 * at slotCount. With 2 slots unlocked and to = 2, it adds priceTable[2] and priceTable[3], 400
	 * + 2000 = 2400. A `to` of zero or less gives 0.
	 */
	public static int sumCost(int to)
	{
		int cost = 0;
		int count = 0;
		int i = 0;
		for (i = Settings.unlockedSlots; i < slotCount && to > 0; i++)
		{
			cost += priceTable[i];
			if (++count >= to)
				break;
		}
		return cost;
	}

	/**
	 * Every mode change returns the cursor to the first option and asks for repaint state 3.
	 */
	public static void setMode(int m)
	{
		ShopScreen.mode = m;
		cursor = 0;
		tick = 0;
		Game.repaintState = 3;
	}

	public static void setSubMode(int m)
	{
		subMode = m;
	}

	/**
	 * Opens the stable (screen 30) on its slot list over the current screen: 0 the plain list; a
	 * pick then feeds GoodsGrid's focused goods to the pet (1) or sends takeItem for it (2).
	 */
	public static void openPetMenu(int sub)
	{
		setSubMode(sub);
		setMode(1);
		Game.setupScroll(slotCount, 4, 0, 0, false);
		Game.openScreen(30);
	}

	public static void paintScreen(Graphics g)
	{
		switch (mode)
		{
		case 1:
			drawItems(g);
			break;

		case 4:
			drawItems(g);
			// Index 2 of the menu reads 95 for the highlighted slot and 102 for any other slot.
			if (highlightIndex != -1 && selectedSlot == highlightIndex)
				UiRenderer.drawNumberedOptions(g, 2, actionsNormal, 135, cursor, true, true);
			else
			UiRenderer.drawNumberedOptions(g, 2, actionsAlt, 135, cursor, true, true);
			Game.repaintState = 0;
			break;

		case 5:
			drawItems(g);
			UiRenderer.drawDialogResettingCounter(g, Game.getText(1489), Game.confirmOptions, cursor, 140, true, "", true);
			break;

		case 7:
			drawItems(g);
			UiRenderer.drawDialogResettingCounter(g, Game.getText(531), Game.confirmOptions, cursor, 140, true, "", true);
			break;

		case 8:
			drawItems(g);
			UiRenderer.drawDialogResettingCounter(g, Game.getText(1490), Game.confirmOptions, cursor, 140, true, "", true);
			break;

		case 9:
			drawItems(g);
			GoodsGrid.paintCountInput(g);
			break;
		}
	}

	public static void handleInput()
	{
		if (!Game.isReady())
		{
			return;
		}
		switch (mode)
		{
		default:
			break;

		case 1:
			Game.tapConfirmed = false;
			int num = 0;
			// A tap on the row that is already selected sets tapConfirmed. A tap on another row
			// only moves the selection and repaints.
			if ((num = Game.touchedRow(4, 28, 44, 185, 48)) != -1)
			{
				if (Game.selectedRow == num)
					Game.tapConfirmed = true;
				else
				{
					Game.selectedRow = num;
					Game.repaintState = 3;
				}
			}
			if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) // back key
			{
				subMode = 0;
				Game.closeScreen();
			}
			else if (Game.isAreaTouched(70 - Game.uiSprites.frameWidth(38), 295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38)))
				Game.pendingKey = 4112;
			else if (Game.isAreaTouched(170, 295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38)))
				Game.pendingKey = 8256;
			else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608))
			{
				int numItems;
				switch (subMode)
				{
				case 0: // check for valid slot, take them to options menu
					// Rows past the stored entries are empty slots, and picking one offers to
					// unlock the slots that are still locked.
					if (Game.getSelectedIndex() < items.size())
						setMode(4);
					else if (Settings.unlockedSlots < slotCount)
					{
						// With 2 slots unlocked, the prompt allows 1 to 6 slots.
						numItems = slotCount - Settings.unlockedSlots;
						
						GoodsGrid.openCountInput(Game.getText(1277), 29, 1, numItems, false, true);							
						
						GoodsGrid.focusItem = null;
						setMode(9);
					}
					break;

				case 1:
					
					if (Game.getSelectedIndex() < items.size())
					{
						if (GoodsGrid.focusItem != null)
						{
							// Two goods ids are handled apart: 30029 runs action 13, and 6012
							// first asks for confirmation in mode 8. Every other id is sent as
							// feed for the selected slot.
							if (GoodsGrid.focusItem.id == 30029)
								ActionDispatch.dispatch((byte)13);
							else if (GoodsGrid.focusItem.id == 6012)
								setMode(8);
							else
							Game.connection.sendPetFeed(GoodsGrid.focusItem, selectedSlot);
						}
						else
							Game.showAlert(Game.getText(1488));
					}
					break;

				case 2:
					Game.connection.takeItem(selectedSlot);
					break;
				}
			}
			// Paging and a full repaint run on every list-mode frame, whatever was pressed.
			Game.updatePaging(false, true);
			Game.repaintState = 3;
			break;

		case 4:
			// The cursor wraps over eight options, the length both menu lists share.
			selectIndex(actionsNormal.length, 0);
			moveCursor(actionsNormal.length);
			if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) // accept key
			{
				switch (actionsNormal[cursor])
				{
				case 94:
					Game.connection.openSlot(0, selectedSlot);
					break;

				case 101: // return
					setMode(1);
					break;

				case 96:
					Game.connection.refillSlot(selectedSlot);
					break;

				case 103:
					Game.connection.takeItem(selectedSlot);
					break;
					
				case 95: // toggles the highlight
					// For a slot that is not highlighted this sends a highlight request, and for
					// the highlighted slot it sends a clear request.
					if (selectedSlot != highlightIndex)
						Game.connection.highlightSlot(selectedSlot);
					else
						Game.connection.clearHighlight(selectedSlot);
					break;

				case 100:
					setMode(7);
					break;

				case 104:
					setMode(5);
					break;

				case 99:
					ActionDispatch.dispatch((byte) 13);
					break;
					
				case 98:
					Game.connection.sellSlot(selectedSlot);
					break;
				}
			}
			else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) // back key
				setMode(1);
			Game.repaintState = 3;
			break;

		case 5:
			selectIndex(Game.confirmOptions.length, 0);
			moveCursor(Game.confirmOptions.length);
			// Back from a dialog returns to the slot list, while declining returns to the action
			// menu.
			if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) // back key
				setMode(1);
			else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) // accept key
			{
				if (cursor == 0)
				{
					// The boost is sent only when player stat 2097152 is positive. Otherwise an
					// alert is shown and the dialog stays open.
					if (Game.player.getStat(2097152) > 0)
					{
						Game.connection.buyBoost(selectedSlot, 0);
						setMode(1);
					}
					else
						Game.showAlert(Game.getText(1251));
				}
				else if (cursor == 1)
					setMode(4); // decline
			}
			break;

		case 7:
			selectIndex(Game.confirmOptions.length, 0);
			moveCursor(Game.confirmOptions.length);
			if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) // back key
				setMode(1);
			else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) // accept key
			{
				if (cursor == 0)
				{
					Game.connection.clearSlot(selectedSlot);
					setMode(1);
				}
				else if (cursor == 1)
					setMode(4); // decline
			}
			break;

		case 8:
			selectIndex(Game.confirmOptions.length, 0);
			moveCursor(Game.confirmOptions.length);
			if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) // back key
				setMode(1);
			else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) // accept key
			{
				if (cursor == 0)
				{
					Game.connection.refillSlot(selectedSlot);
					setMode(1);
				}
				else if (cursor == 1)
					setMode(4); // decline
			}
			break;

		case 9:
			GoodsGrid.handleCountInput();
			break;
		}
	}

	private static void drawItems(Graphics g)
	{
		UiRenderer.drawMessageBox(g, true, 4, 5, Game.getText(0, 454));
		UiRenderer.drawPanelNoAlpha(g, 18, 40, 205, 200, false, "", false);
		int totalSlots;
		int numItems;
		Graphics g2;
		
		totalSlots = slotCount;
		g2 = g;
		numItems = items.size();
		
		boolean hasHighlight = (highlightIndex != -1);
		
		// selectedSlot is refreshed here on every paint, and handleInput uses the value from the
		// latest paint.
		selectedSlot = (short)Game.getSelectedIndex();
		
		TextDraw.setColors(g2, 16179625, 16772818, -1);
		
		// With 8 slots this gives (8 - 1) / 4 + 1 = 2 pages.
		Game.pageCount = (totalSlots - 1) / 4 + 1;

		Game.drawPager(g2, 0, 0, false, 0, true, -1, -1, -1);

		Game.pageSize = 4; // 4 visible
		
		// Page 1 starts at slot 4, so slot 5 sits on row 1 at y = 44 + 48 = 92.
		firstVisible = Game.pageIndex * Game.pageSize;
		int xPos = 28;
		
		int yPos = 44;
		
		int[] segs = {
				1, 0 };
		
		int itemHeight = 48;
		
		// Clipping keeps the rows inside the list panel, and it is reset to the full 240x320
		// screen after the loop.
		g2.setClip(xPos, yPos, 186, 193);

		UiRenderer.drawSegmentBar(g2, xPos, yPos, 185, 192, 4, segs);
		
		// The frame marks the highlighted slot's row, at the slots' 48-pixel pitch.
		if (hasHighlight && highlightIndex >= firstVisible && highlightIndex < firstVisible + Game.pageSize)
		{
			UiRenderer.drawSlotFrame(g2, xPos, yPos + (highlightIndex - firstVisible) * itemHeight, 185, itemHeight -1);
		}
		
		for (int i = firstVisible; i < firstVisible + Game.pageSize; i++)
		{
			// Unlocked slots get a button backdrop, and locked ones get a text label at the row's
			// top-left.
			if (i < Settings.unlockedSlots)
			{
				UiRenderer.drawButton(g2, xPos, yPos + (i - firstVisible)
						* itemHeight, itemHeight - 4, itemHeight - 4, 220, true, 942557518);
			}
			else
				TextDraw.drawText(g2, Game.getText(1491), xPos, yPos + (i - firstVisible)
						* itemHeight);
			// Slots from numItems onward show only the backdrop or the label.
			if (i < numItems)
			{
				// Entries are positioned and animated each frame, even when their sprite is null.
				// getSprite gives null for id -1, which is placed with no frame origin.
				Sprite s = getSprite(((ShopScreen) items.elementAt(i)).itemId);
				((ShopScreen) items.elementAt(i)).pivotX = 52 - (s == null ? 0 : s.frameOriginX(0, 0));
				((ShopScreen) items.elementAt(i)).pivotY = 86 + (i - firstVisible)
						* itemHeight;
				if (((ShopScreen) items.elementAt(i)).sprite != null)
					((ShopScreen) items.elementAt(i)).draw(g2, ((ShopScreen) items.elementAt(i)).pivotX, ((ShopScreen) items.elementAt(i)).pivotY);
				((ShopScreen) items.elementAt(i)).advanceFrame();
				
				
				// Rank, tier text and count sit at fixed x positions in the row. The tier picks
				// text 1279 plus the tier number.
				String rankString = rankName(((ShopScreen) items.elementAt(i)).itemRank);
				TextDraw.setColors(g2, -4426732, -13032703, 4);
				TextDraw.drawText(g2, new StringBuffer().append("[").append(rankString).append("]").toString(), 170, 47 + (i - firstVisible) * itemHeight + 3, 0);
						
				TextDraw.drawText(g2, Game.getText(1279 + ((ShopScreen) items.elementAt(i)).itemTier), 120, 47 + (i - firstVisible) * itemHeight + 24, 2);
						
				TextDraw.drawText(g2, new StringBuffer().append(((ShopScreen) items.elementAt(i)).itemCount).append(Game.getText(321)).toString(), 140, 47 + (i - firstVisible) * itemHeight, 0);
						
				// The highlighted slot's name uses its own colour pair.
				if (i == highlightIndex)
				{
					TextDraw.setColors(g2, 48401, -10663380, 4);
				}
				else
					TextDraw.setColors(g2, -597591, -10663380, 4);
						
				TextDraw.drawText(g2, ((ShopScreen) items.elementAt(i)).itemName, 75, 47 + (i - firstVisible) * itemHeight, 0);
			}
		}
		// The selection frame is drawn after the rows, so it lies on top of them.
		UiRenderer.drawRoundedFrame(g2, xPos, yPos + (selectedSlot - firstVisible) * (itemHeight), 185, itemHeight - 1);
		g2.setClip(0, 0, 240, 320);
		Game.repaintState = 0;
	}

	/**
	 * Up from the first option wraps to the last, and down from the last wraps to the first. With
	 * three options, pressing up at cursor 0 gives 2.
	 */
	private static void moveCursor(int optionCount)
	{
		if (Game.isKeyPressed(16388)) // up key
		{
			int last = optionCount - 1;
			cursor = cursor - 1 >= 0 ? cursor - 1 : last;
		}
		else if (Game.isKeyPressed(33024)) // down key
		{
			int last = optionCount - 1;
			cursor = cursor + 1 <= last ? cursor + 1 : 0;
		}
	}

	/**
	 * New entries start in state 4, which selectOption reads to pick its animation offset.
	 */
	public ShopScreen()
	{
		state = 4;
		pendingAction = 0;
		
		actorType = 3; // shop item
	}

	/**
	 * The read order must match the saved layout. Slot 0 repeats slot 3, slots 4 to 29 are ints,
	 * 30 and 31 are longs, 32 and 33 are ints, and the final byte is read and dropped. This fills
	 * all 34 entries of petStats.
	 */
	public static void loadState(DataReader r)
	{
		// The name's length is the byte read just before it.
		shownPetName = r.readString(0, r.readByte());
		shownPet = r.readByte();
		int i = 1;
		petStats[i++] = r.readShort();
		petStats[i++] = r.readByte();
		petStats[i++] = r.readShort();
		petStats[0] = petStats[3];
		// The loop leaves i at 30 for the two long reads.
		for (; i <= 29; i++)
			petStats[i] = r.readInt();

		petStats[i++] = r.readLong();
		petStats[i++] = r.readLong();
		petStats[i++] = r.readInt();
		petStats[i++] = r.readInt();
		r.readByte();
	}

	/**
	 * Ranks map to fixed bands: 750 gives text 534 and 995 gives text 536. Values outside 100 to
	 * 1000, such as 50, show text 537 followed by the number.
	 */
	public static String rankName(int rank)
	{
		if (rank >= 100 && rank <= 499)
			return Game.getText(247);
		else if (rank >= 500 && rank <= 699)
			return Game.getText(533);
		else if (rank >= 700 && rank <= 899)
			return Game.getText(534);
		else if (rank >= 900 && rank <= 990)
			return Game.getText(535);
		else if (rank >= 991 && rank <= 1000)
			return Game.getText(536);
		else
		return new StringBuffer().append(Game.getText(537)).append(rank).toString();
	}

	/**
	 * Id -1 marks no sprite; any other id is fetched from SpriteCache.
	 */
	private static Sprite getSprite(int spriteId)
	{
		return spriteId == -1 ? null : SpriteCache.getSprite(spriteId);
	}

	/**
	 * Does nothing without a sprite. State 0 raises the offset by one and state 4 lowers it by
	 * one, so in state 4 option 1 sets offset 3 and option 0 sets offset 0. Options other than 0
	 * and 1 are stored but change no animation.
	 */
	private void selectOption(int option)
	{
		if (sprite == null)
			return;
		pendingAction = option;
		int offset = 0;
		if (state == 0)
			offset = 1;
		else if (state == 4)
			offset = -1;
		switch (option)
		{
		case 0:
			setAnimationOffset(offset + 1);
			break;

		case 1:
			setAnimationOffset(offset + 4);
			break;
		}
	}

	/**
	 * Replays the stored option; any other stored value does nothing.
	 */
	public final void onSelect()
	{
		if (pendingAction == 1)
		{
			selectOption(1);
			return;
		}
		if (pendingAction == 0)
			selectOption(0);
	}
	
	/**
	 * A tap on the option already under the cursor confirms it. A tap on another option only moves
	 * the cursor there.
	 */
	private static void selectIndex(int optionCount, int view)
	{
		int p; // pos
		if ((p = Game.touchedOption(optionCount, 0)) != -1)
		{
			if (cursor == p)
				Game.tapConfirmed = true;
			else
			{
				cursor = p;
				Game.repaintState = 3;
			}
		}
	}

	/**
	 * The id doubles as the sprite id, so -1 leaves the entry without a sprite.
	 */
	final void setItem(int frame)
	{
		itemId = frame;
		sprite = getSprite(frame);
		setAnimationOffset(6);
	}

	final void drawItem(Graphics g)
	{
		if (sprite != null)
		{
			// Positions are in world space and are shifted by the camera into screen space.
			int x = pivotX - Game.cameraX;
			int y = pivotY - Game.cameraY;
			// itemFlags is a signed byte, so with bit 7 set the shift gives -1 and the effect is
			// drawn.
			if ((itemFlags >> 7) != 0)
			{
				Game.drawEffect(g, 34, x, y);
			}
			tint = itemFlags & 0xf;
			FrameStats.counters[5]++;
			FrameStats.markUsed(itemId);
			draw(g, x, y);
		}
	}

	final void drawLabel(Graphics g, int textBg, int textFg)
	{
		// Any exception while placing the label is caught, and the label is then skipped for that
		// call.
		try
		{
			if (itemName == null || sprite == null)
				return;
			// The label sits 13 pixels above the frame's top. It moves by the frame's x offset, to
			// the left when flags is 1 and to the right otherwise.
			int w2 = sprite.frameOffsetX(0);
			int h = sprite.frameHeight(0);
			int x = pivotX - Game.cameraX;
			int y = pivotY - Game.cameraY - h - 13;
			x = flags == 1 ? x - w2 : x + w2;
			UiRenderer.drawShadowedText(g, itemName, x, y, textBg, textFg);
		}
		catch (Exception _ex)
		{
		}
	}

}
