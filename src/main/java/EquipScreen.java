/*
 * Edits two kinds of player slots. In shortcut mode it fills a 2 by 8 grid of tagged slot values
 * (inventory items, goods entries, skills) from three tabs, and in equip mode it fills 8 worn-item
 * slots from the visible inventory list. init resets the shared static state, and its keepGrid
 * flag selects the mode; update runs once per tick as a state machine over stage and, inside stage
 * 0, over panelState; paint composes Game.bufferImage and then draws overlays on the screen. A
 * slot value keeps its kind in the high bits and its id in the low 28 bits, and -1 or 0 mean an
 * empty slot. Confirming the save menu sends equippedItems or slotGrid through Game.connection,
 * while cancelling in shortcut mode restores the grid from the snapshot that init took.
 */
import javax.microedition.lcdui.Graphics;

public final class EquipScreen {
    /**
     * Width passed to Game.drawCursor in paint. It is 18 for a slot or list cell and set to 48
     * while panelState is 1.
     */
    static int cursorWidth = 0;
    /**
     * Index of the chosen slot. Shortcut mode uses 0 to 15, read as row selectedSlot / 8 and
     * column selectedSlot % 8 of slotGrid, so 11 is row 1, column 3. Equip mode uses 0 to 7 as an
     * index into equippedItems.
     */
    static int selectedSlot = 0;
    /**
     * Which part of stage 0 takes input: 0 the slot row, 1 the tab bar, 2 the list or grid under
     * it. paint and update both branch on it.
     */
    private static byte panelState = 0;
    /**
     * Tab shown under the slots: 0 the visibleItems list, 1 Game.bagGrid, 2 the skillIds list.
     * Equip mode keeps it at 0.
     */
    private static int tabIndex = 0;
    /**
     * Text ids for the three tab labels, looked up with Game.getText(0, id) each time the tabs are
     * drawn; their order matches tabIndex.
     */
    private static int[] labelIds = { 35, 318, 249 };
    /**
     * Written only by setStage; update and paint both switch on it to pick the overlay.
     */
    private static int stage;
    static byte pendingState = 0;
    /**
     * Skill ids offered on tab 2, in display order. An id selects icon frame 70 + id, name text
     * 348 + 2 * id and info text 349 + 2 * id, so id 4 uses frame 74 and texts 356 and 357.
     */
    private static int[] skillIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12,
            13, 14, 15 };
    /**
     * True in equip mode, false in shortcut mode. rebuildItemList sets it, and init clears it
     * again unless keepGrid is passed.
     */
    private static boolean inEquipMode = false;
    /**
     * While set, handleInput lets the down key clear Game.guideActive, and fire or a confirm tap
     * calls Game.setState(59) and switches to equip mode; the list and the save menu cannot be
     * opened from the slot row.
     */
    static boolean isLocked = false;
    /**
     * Worn items for equip mode, one per equip slot: 0x80000000 | item id, or 0 when empty.
     * Rebuilt by rebuildItemList and sent as a whole by saveEquipped.
     */
    static int[] equippedItems;
    /**
     * Items with a non-zero quantity, in InventoryItem.all order; the item tab and the equip list
     * index it with itemCursor.
     */
    static InventoryItem[] visibleItems;
    /**
     * Shortcut slots as [row][column]; each value is -1 when empty or a tag bit ORed with an id.
     * Readers take the id back with & 0x0FFFFFFF, so ids have to fit in 28 bits.
     */
    static int[][] slotGrid = new int[2][8];
    /**
     * Copy of slotGrid taken by init when keepGrid is false; choosing the second option in the
     * save menu copies it back.
     */
    private static int[][] savedSlotGrid = new int[2][8];
    /**
     * Option highlighted in the stage 1 menu: 0 saves, 1 discards. It is reset to 0 whenever the
     * menu is opened, or closed with the right soft key.
     */
    private static int menuCursor = 0;
    /**
     * Absolute index into the current list, not into the visible page: its row is itemCursor / 8,
     * and the on-screen row is that minus pageIndex. On tab 1 it mirrors Game.bagGrid.cursor.
     */
    private static int itemCursor;
    /**
     * Top visible row of the 8-row list. Four rows show at a time, so key moves keep it in 0 to 4;
     * in equip mode it follows scrollBar.position.
     */
    private static int pageIndex;
    /**
     * Scratch arrays passed to Game.updateScrollBar while the list has focus.
     */
    private static int[] cursorBuf = new int[1];
    private static byte[] cursorFlagBuf = new byte[1];
    /**
     * Labels for the two stage 1 options, looked up once when the class is initialized.
     */
    private static String[] menuLabels = { Game.getString(1060), Game.getString(1061) };
    /**
     * GoodsGrid built by init when keepGrid is false; syncCount copies bag counts into its
     * entries.
     */
    private static GoodsGrid detailPanel;
    /**
     * Scroll bar over the equip-mode list at (40, 117), the same origin the list touch test uses;
     * its position becomes pageIndex.
     */
    private static ScrollList scrollBar = new ScrollList(40, 117,
            160, 20, 8, 4, 2);

    /**
     * Performs the action numbered id. Game.keyDelay is set before the switch, so every call sets
     * it, including ids 9, negative ids and ids above 15, which match no case and do nothing else.
     */
    static void handleAction(int id) {
        Game.keyDelay = 3;
        switch (id) {
        case 0:
            Game.openSocial(57);
            return;

        case 1:
            Game.openQuickMenu();
            return;

        case 2:
            Game.openSocial(61);
            return;

        case 3:
            Game.openSelfInfo(1, true);
            return;

        case 4:
            Game.openSocial(52);
            return;

        case 5:
            Game.showWaiting();
            // Shows the waiting indicator, sends command 2 with the player's id, and leaves this
            // screen right away rather than after a reply.
            Game.connection.sendCommand(2, 0, Game.player.id);
            Game.goBack();
            return;

        case 6:
            Game.openSelfInfo(0, true);
            return;

        case 7:
            Game.openSocial(54);
            return;

        case 8:
            // Cycles Settings.cycleMode through 0, 1, 2 and back to 0, then shows the status text
            // for the new mode; drawSlot reads the same value to shade skill 8.
            Settings.cycleMode++;
            if (Settings.cycleMode >= 3) {
                Settings.cycleMode = 0;
            }
            String s = "";
            switch (Settings.cycleMode) {
            case 0:
                s = Game.getString(1055);
                break;

            case 1:
                s = Game.getString(1056);
                break;

            case 2:
                s = Game.getString(1057);
                break;
            }
            Game.showStatus(s);
            return;

        case 10:
            Game.toggleEnabled = !Game.toggleEnabled;
            return;

        case 11:
            Game.connection.sendEvent(10090);

            return;

        case 12:
            Game.openSettings();
            return;

        case 13:
            // The order is 0 to 2, then 2 to 1, and any other value is incremented, so presses
            // starting from 0 give 2, 1, 2, 1. Each new value is sent through Game.connection.
            if (Game.player.pickupMode == 0) {
                Game.player.pickupMode = 2;
            } else if (Game.player.pickupMode == 2) {
                Game.player.pickupMode = 1;
            } else {
                Game.player.pickupMode++;
            }
            Game.connection.sendPickupMode(Game.player.pickupMode);

            return;

        case 14:
            Game.screenParam = 0;
            Game.openScreen(4);
            return;

        case 15:
            Game.screenParam = 0;
            Game.openScreen(27);
            return;
        }
    }

    /**
     * Instances hold no state. Constructing one only refills the shared slotGrid with its default
     * shortcuts, overwriting whatever it held.
     */
    public EquipScreen() {
        initSlotGrid();
    }

    private static void initSlotGrid() {
        // Every cell starts at -1, so any cell without a default stays empty; of the 16 cells,
        // [0][0] keeps -1 and the other 15 get a default below.
        for (int k = 0; k < 8; k++) {
            slotGrid[0][k] = -1;
            slotGrid[1][k] = -1;
        }

        // the high bits tag the slot kind: 0x80000000 item, 0x40000000 goods entry, 0x20000000 skill
        slotGrid[0][0] = -1;
        // Goods entries 1001, 1006 and 30048, item InventoryItem.defaultItemId(), and skills 6, 0,
        // 3, 2, 7, 4, 5, 10 and 1 fill the rest; skills 6 and 0 each appear in both rows.
        slotGrid[0][1] = 0x40000000 | 1001;
        slotGrid[0][2] = 0x40000000 | 1006;
        slotGrid[0][3] = 0x20000000 | 6;
        slotGrid[0][4] = 0x80000000 | InventoryItem.defaultItemId();
        slotGrid[0][5] = 0x20000000 | 0;
        slotGrid[0][6] = 0x20000000 | 3;
        slotGrid[0][7] = 0x40000000 | 30048;
        slotGrid[1][0] = 0x20000000 | 2;
        slotGrid[1][1] = 0x20000000 | 7;
        slotGrid[1][2] = 0x20000000 | 4;
        slotGrid[1][3] = 0x20000000 | 5;
        slotGrid[1][4] = 0x20000000 | 6;
        slotGrid[1][5] = 0x20000000 | 0;
        slotGrid[1][6] = 0x20000000 | 10;
        slotGrid[1][7] = 0x20000000 | 1;
    }

    /**
     * Opens shortcut mode, because init with keepGrid false ends with inEquipMode cleared.
     */
    public static void enter(boolean isEquipMode) {
        init(true, false, false);
    }

    /**
     * Resets the shared state for a new visit. flag re-lays out Game.bagGrid as a 4 by 8 grid and
     * makes it both the main and the active grid. keepGrid true keeps equip mode on and skips the
     * snapshot; false turns on shortcut mode, snapshots slotGrid and builds a new detailPanel.
     * locked becomes isLocked.
     */
    public static void init(boolean flag, boolean keepGrid, boolean locked) {
        if (flag) {
            Game.bagGrid.setLayout(4, 8, 28 + 5, 8 * 20 + 11);
            Game.bagGrid.showCursor = false;
            Game.mainGrid = Game.bagGrid;
            Game.activeGrid = Game.bagGrid;
        }
        setStage(0);
        selectedSlot = 0;
        panelState = 0;
        tabIndex = 0;
        itemCursor = 0;
        cursorWidth = 18;
        Game.bagGrid.dirty = false;
        // This must run before the keepGrid check: it turns inEquipMode on, and the check below is
        // what turns it off for shortcut mode.
        rebuildItemList();
        GoodsGrid.summaryLine = "";

        if (!keepGrid) {
            inEquipMode = false;
            // The snapshot is copied value by value into its own array, so edits to slotGrid
            // during this visit leave it unchanged until cancel copies it back.
            for (int k = 0; k < 8; k++) {
                savedSlotGrid[0][k] = slotGrid[0][k];
                savedSlotGrid[1][k] = slotGrid[1][k];
            }
            // A new detailPanel is made on each visit that takes a snapshot; syncCount only has an
            // effect once one exists.
            detailPanel = new GoodsGrid(GoodsGrid.BAG, 16, 0);
            detailPanel.setLayout(3, 8, 34, 188);
        }
        isLocked = locked;
    }

    /**
     * Every stage change forces a full redraw by setting Game.repaintState to 3.
     */
    private static void setStage(int stage) {
        EquipScreen.stage = stage;
        Game.repaintState = 3;
    }

    /**
     * Rebuilds two tables from InventoryItem.all. equippedItems holds the 8 worn items, tagged 0x80000000
     * and indexed by equipSlot - 1. visibleItems holds every non-null item with a quantity other
     * than 0, in list order. The tab is reset to 0 and equip mode is turned on.
     */
    private static void rebuildItemList() {
        // A fresh array on each call, so slots whose item is no longer worn come back as 0.
        equippedItems = new int[8];
        tabIndex = 0;
        inEquipMode = true;

        // Sized for the whole list and trimmed to count afterwards, since the number of kept items
        // is known only after the loop.
        InventoryItem[] allItems = new InventoryItem[InventoryItem.all.size()];
        int count = 0;
        for (int k = 0; k < InventoryItem.all.size(); k++) {
            InventoryItem item;
            if ((item = (InventoryItem) InventoryItem.all.elementAt(k)) != null) {
                // Bound items are kept out of equippedItems, but they still reach visibleItems
                // below if their quantity is not 0.
                if (!item.isBound()) {
                    if (item.isEquipped()) {
                        // equipSlot counts from 1, so slot 3 goes to index 2. A slot above 8 is
                        // not stored.
                        if (item.equipSlot() <= equippedItems.length) {
                            equippedItems[item.equipSlot() - 1] = 0x80000000 | item.id;
                        }
                    }
                }
            }
            if (item != null) {
                if (item.quantity != 0) {
                    allItems[count++] = item;
                }
            }
        }

        // Copied into an array of exact length, so visibleItems.length is the item count that the
        // paging and bounds checks rely on.
        visibleItems = new InventoryItem[count];
        for (int k = 0; k < count; k++) {
            visibleItems[k] = allItems[k];
        }
    }

    /**
     * Draws all static parts into Game.bufferImage and copies it to g. Tabs, the description line,
     * the pointer and the stage overlays are then drawn directly on g, so they are not kept in the
     * back buffer.
     */
    public static void paint(Graphics g) {
        Graphics g2 = g;
        // Forced to 0 on each equip-mode frame, so only the item list is shown there.
        if (inEquipMode) {
            tabIndex = 0;
            UiRenderer.drawMessageBox(Game.bufferGraphics, true, -1, 43, Game.getText(1062));
        } else {
            UiRenderer.drawMessageBox(Game.bufferGraphics, true, -1, 43, Game.getText(0, 243));
            UiRenderer.drawButton(Game.bufferGraphics, 26 - 1, 163, 184, 96, 200, true, -1476395008);
            UiRenderer.drawTitledBox(Game.bufferGraphics, 30, 28 + 12, 180, 21, Game.getText(1064));
        }

        TextDraw.setColors(Game.bufferGraphics, 16773329, 16773329, -1);
        if (inEquipMode) {
            drawItemInfo(Game.bufferGraphics, Game.getText(1064));
        } else {
            // The two shortcut rows sit at y 72 and 92, 20 pixels apart, which matches the row and
            // column layout that handleInput uses for the cursor.
            drawShortcutRow(Game.bufferGraphics, slotGrid[0], (byte) 0, 40, 72, false);
            drawShortcutRow(Game.bufferGraphics, slotGrid[1], (byte) 1, 40, 92, false);
        }

        if (tabIndex == 1) {
            Game.bagGrid.paint(Game.bufferGraphics);
        } else if (inEquipMode) {
            UiRenderer.drawButtonWithLabel(Game.bufferGraphics, 34, 91, 170, 20, 200, true,
                    -1476395008, Game.getString(615));
            UiRenderer.drawButton(Game.bufferGraphics, 34, 28 + 15 + 68, 170, 90, 200, true,
                    -1476395008);
            // Clips drawing to the list box so icons stay inside it; the clip is widened back to
            // the full 240 by 320 screen after the loop.
            StringUtil.clipTo(Game.bufferGraphics, 40 - 4, 28 + 15 + 73, 166, 80);

            // pageIndex << 3 is the first visible index, and the 32 cells are the 4 visible rows
            // of 8. With pageIndex 2, the cells show indices 16 to 47, and index 27 is k 11, drawn
            // at column 3 of the second visible row, x 40 + 60 + 1 = 101, y 138.
            int idx = pageIndex << 3;
            for (int k = 0; k < 32; k++) {
                int index = idx + k;
                if (index < visibleItems.length) {
                    InventoryItem item = visibleItems[index];
                    if (item != null) {
                        Game.drawSpriteFrame(SpriteCache.getSprite(ContactEntry.ICON_SPRITE), Game.bufferGraphics,
                                item.icon, 40 + (k % 8) * 20 + 1,
                                28 + 15 + 74 + (k / 8) * 20 + 1, 0);
                    }
                }
                // Cell frames are drawn for the list's 64 cells, the 8 rows of the scroll bar, on
                // any page.
                if (index < 64) {
                    UiRenderer.drawSlot(Game.bufferGraphics, 40 + (k % 8) * 20,
                            28 + 15 + 74 + (k / 8) * 20);
                }
            }

            StringUtil.clipTo(Game.bufferGraphics, 0, 0, 240, 320);
        } else {
            // The shortcut-mode list serves tabs 0 and 2 with the same page arithmetic, at origin
            // (33, 171).
            int idx = pageIndex << 3;
            for (int k = 0; k < 32; k++) {
                int index = idx + k;
                if (tabIndex == 0) {
                    if (index < visibleItems.length) {
                        InventoryItem item = visibleItems[index];
                        if (item != null) {
                            Game.drawSpriteFrame(SpriteCache.getSprite(ContactEntry.ICON_SPRITE), Game.bufferGraphics, item.icon,
                                    28 + 5 + 0 + (k % 8) * 20 + 1,
                                    28 + 143 + (k / 8) * 20 + 1, 0);
                        }
                    }
                } else if (tabIndex == 2) { // skill tab
                    if (index < skillIds.length) {
                        Game.drawSpriteFrame(SpriteCache.getSprite(ContactEntry.ICON_SPRITE), Game.bufferGraphics, 70 + skillIds[index],
                                28 + 5 + 0 + (k % 8) * 20 + 1,
                                28 + 143 + (k / 8) * 20 + 1, 0);
                    }
                }
                if (index < 64) {
                    UiRenderer.drawSlot(Game.bufferGraphics, 28 + 5 + 0 + (k % 8) * 20,
                            28 + 143 + (k / 8) * 20);
                }
            }
        }

        // cursorSize is the width of UI sprite frame 150; it sets the cursor size and the spacing
        // of the equip-mode slots.
        int cursorSize = Game.uiSprites.frameWidth(150);
        int[] rect = new int[4];
        Game.uiSprites.getFrameRect(18, 0, rect, 0);
        // When the slot row does not have focus, every slot except the selected one is shaded, so
        // the target slot stands out while the list is in use.
        if (panelState != 0) {
            Game.setColor(0x80000000);
            if (inEquipMode) {
                // Equip-mode slots are spaced by the sprite width plus 2, the same spacing
                // handleGridTouch uses for its hit boxes.
                int offset = Game.uiSprites.frameWidth(150) + 2;
                Game.drawCursor(Game.bufferGraphics, 40 + (selectedSlot % 8) * offset,
                        67 + (selectedSlot / 8) * offset, cursorSize,
                        cursorSize);
                for (int k = 0; k < 8; k++) {
                    if (k != selectedSlot) {
                        Game.drawBox(Game.bufferGraphics, 40 + (k % 8) * offset,
                                67 + (k / 8) * offset, cursorSize, cursorSize);
                    }
                }
            } else {
                // selection
                UiRenderer.drawSlotFrameOption(Game.bufferGraphics, 40 + (selectedSlot % 8) * 20,
                        72 + (selectedSlot / 8) * 20, 18, 18, false);
                // Shortcut mode shades 16 boxes over two rows at a fixed 20-pixel pitch.
                for (int k = 0; k < 16; k++) {
                    Game.setColor(0x80000000);
                    if (k != selectedSlot) {
                        Game.drawBox(Game.bufferGraphics, 40 + (k % 8) * 20,
                                72 + (k / 8) * 20, 18, 18);
                    }
                }
            }
        } else {
            // When the slot row has focus, the list area is shaded instead.
            Game.setColor(0x80000000);
            if (inEquipMode) {
                Game.drawBox(Game.bufferGraphics, 40, 101 + 16, 158, 78);
            } else {
                Game.drawBox(Game.bufferGraphics, 33, 142 + 28 + 1, 158, 78);
            }
        }

        TextDraw.setColors(Game.bufferGraphics, 16179625, -13032703, -1);
        TextDraw.setColors(Game.bufferGraphics, -4426732, -13032703, 4);
        // The hint line is shown in every shortcut-mode frame, and in equip mode only while the
        // slot row has focus.
        if (inEquipMode && panelState == 0) {
            TextDraw.drawText(Game.bufferGraphics, Game.getText(1452), 120, 320 - Game.uiSprites.frameHeight(201) + 2 + 2, 1);
        } else if (!inEquipMode) {
            TextDraw.drawText(Game.bufferGraphics, Game.getText(645), 120, 320 - Game.uiSprites.frameHeight(201) + 2 + 2, 1);
        }
        // This sets repaintState to 0 once the frame has been composed. Code that sets it afterwards
        // triggers the next repaint.
        Game.repaintState = 0;
        g2.setClip(0, 0, 240, 320);
        g2.drawImage(Game.bufferImage, 0, 0, 0);

        // Tabs are drawn on g after the buffer copy, and only in shortcut mode.
        if (!inEquipMode) {
            int buttonCount = labelIds.length;
            String[] buttonNames = new String[buttonCount];
            for (int k = 0; k < buttonNames.length; k++) {
                buttonNames[k] = Game.getText(0, labelIds[k]);
            }
            UiRenderer.drawTabs(g2, 28 + 181, 33, 28 + 135 - Game.uiSprites.frameHeight(209), 6, 3,
                    tabIndex, buttonNames, 0x10);
        }

        TextDraw.setColors(g2, 16179625, 16179625, -1);
        String desc = "";
        if (inEquipMode) {
            desc = getDetailText();
        } else {
            if (panelState == 0) {
                // Decodes the selected slot. Tags are tested in the order 0x80000000, 0x40000000,
                // 0x20000000, and the id is the low 28 bits. Skill names use text 348 + 2 * id, so
                // skill 3 shows text 354; skill ids outside 0 to 15 leave desc empty.
                int s = slotGrid[selectedSlot / 8][selectedSlot % 8];
                if (s != -1 && s != 0) {
                    if ((s & 0x80000000) != 0) {
                        int id = s & 0x0FFFFFFF;
                        InventoryItem item = InventoryItem.find(id);
                        if (item != null) {
                            desc = item.name;
                        }
                    } else if ((s & 0x40000000) != 0) {
                        int pid = s & 0x0FFFFFFF;
                        ContactEntry p = Game.bagGrid.findById(pid);
                        if (p != null) {
                            desc = p.name;
                        }
                    } else if ((s & 0x20000000) != 0) {
                        int sid = s & 0x0FFFFFFF;
                        if (sid < 16 && sid >= 0) {
                            desc = Game.getText(0, 348 + (sid << 1));
                        }
                    }
                }
            } else if (panelState == 1) {
                desc = "";
            } else {
                // With the list focused, the line names what the list cursor points at; tab 1
                // shows the summary kept by GoodsGrid.
                switch (tabIndex) {
                case 0: { // item tab
                    if (itemCursor < visibleItems.length) {
                        InventoryItem item = visibleItems[itemCursor];
                        if (item != null) {
                            desc = item.name;
                        }
                    }
                }
                    break;
                case 1: // contact tab
                    desc = GoodsGrid.summaryLine;
                    break;
                case 2: { // skill tab
                    if (itemCursor < skillIds.length) {
                        int sid = skillIds[itemCursor];
                        if (sid >= 0) {
                            desc = Game.getText(0, 348 + (sid << 1));
                        }
                    }
                }
                    break;
                }
            }
        }
        // Equip mode wraps the text at 176 pixels into a scrolling panel, while shortcut mode
        // shows it as one titled line.
        if (inEquipMode) {
            UiRenderer.drawPanelNoAlpha(g2, 25, 207, 186, 80, false, null, true);
            TextDraw.setColors(g2, -597591, -13032703, 4);
            UiRenderer.drawScrollingWrappedText(g2, desc, TextLayout.wrapLines(desc, 176), 30, 212, 186, 70, 5,
                    16, false);
        } else {
            UiRenderer.drawTitledBox(g2, 30, 28 + 87, 180, 21, desc);
        }

        // The cursor is not drawn while the tab bar has focus.
        if (panelState != 1) {
            Game.drawCursor(g2, Game.cursorX, Game.cursorY, cursorWidth, 18);
        }
        if (stage == 1) {
            UiRenderer.drawDialogResettingCounter(g, Game.getText(1069), menuLabels, menuCursor, 28 + 107, true,
                    Game.getString(227), true);
        } else if (stage == 2) {
            GoodsGrid.paintDetail(g, 0, 0, -1, true);
        } else if (stage == 3) { // Display item info panel
            UiRenderer.drawPanelNoAlpha(g, 40, 28 + 86, 160, 92, false, null, true);
            // The item shown is the selected shortcut or worn item while the slot row has focus,
            // or the list item under the cursor on tab 0; otherwise curEquip stays 0.
            int curEquip = 0;
            if (panelState == 0) {
                curEquip = slotGrid[selectedSlot / 8][selectedSlot % 8] & 0x0FFFFFFF;
                if (inEquipMode) {
                    curEquip = equippedItems[selectedSlot] & 0x0FFFFFFF;
                }
            } else if (panelState == 2 && tabIndex == 0) {
                curEquip = visibleItems[itemCursor].id;
            }
            // InventoryItem.find can return null for a cleared worn slot. The next line then dereferences
            // it.
            InventoryItem item = InventoryItem.find(curEquip);
            // Until the description arrives, text 266 plus an ellipsis is shown, and a request is
            // sent again on every frame that finds description null.
            String info = Game.getString(266) + "...";
            if (item.description != null) {
                info = item.description;
            } else {
                Game.connection.requestDescription(0, item.id);
            }
            TextDraw.setColors(g2, -4426732, -13032703, 4);
            UiRenderer.drawScrollingWrappedText(g2, info, TextLayout.wrapLines(info, 150), 40 + 5, 28 + 91, 150, 82, 6,
                    16, false);
        } else if (stage == 4) { // Display skill info panel
            UiRenderer.drawPanelNoAlpha(g, 40, 28 + 52, 160, 160, false, null, true);
            int sid = 0;
            if (panelState == 0) {
                sid = slotGrid[selectedSlot / 8][selectedSlot % 8] & 0x0FFFFFFF;
            } else if (panelState == 2 && tabIndex == 2) {
                sid = skillIds[itemCursor];
            }
            // Skill info uses the text right after the skill's name text: id 6 gives 361 here and
            // 360 for the name.
            String info = Game.getText(0, 349 + (sid << 1));
            TextDraw.setColors(g, -4426732, -13032703, 4);
            UiRenderer.drawScrollingWrappedText(g, info, TextLayout.wrapLines(info, 150), 45, 28 + 57, 150, 160 - 10, 11,
                    16, false);
        }
    }

    /**
     * Stage 0 is the main screen, 1 the save/cancel menu, 2 the goods dialog, 3 item info and 4
     * skill info. Most branches set repaintState to 3 because paint clears it after each frame.
     */
    public static void update() {
        switch (stage) {
        case 0: { // main
            // Pound and star step tabIndex down and up with wraparound (pound on tab 0 gives 2)
            // and reset the list cursor. Neither works in equip mode.
            if (Game.isKeyPressed(Game.MASK_POUND) && !inEquipMode) {
                itemCursor = 0;
                tabIndex = --tabIndex < 0 ? 2 : tabIndex;
                Game.repaintState = 3;
            } else if (Game.isKeyPressed(Game.MASK_STAR) && !inEquipMode) {
                itemCursor = 0;
                tabIndex = ++tabIndex > 2 ? 0 : tabIndex;
                Game.repaintState = 3;
            } else if (Game.isKeyPressed(1)) {
                if (inEquipMode) {
                    tabIndex = 0;
                    equippedItems[selectedSlot] = 0; // remove
                    return;
                }
                if (panelState == 0) {
                    int slotvalue = slotGrid[selectedSlot / 8][selectedSlot % 8];
                    if (inEquipMode) {
                        slotvalue = equippedItems[selectedSlot];
                    }
                    // Both -1 and 0 count as an empty slot and open nothing.
                    if (slotvalue != -1 && slotvalue != 0) {
                        if ((slotvalue & 0x80000000) != 0) {
                            int id = slotvalue & 0x0FFFFFFF;
                            InventoryItem item = InventoryItem.find(id);
                            if (item != null) {
                                setStage(3); // item
                            }
                        } else if ((slotvalue & 0x40000000) != 0) {
                            int pid = slotvalue & 0x0FFFFFFF;
                            // Stage 2 opens only once focusItem is set and showDetail has run,
                            // because paint's stage 2 branch draws GoodsGrid's detail.
                            GoodsGrid.focusItem = Game.bagGrid.findById(pid);
                            if (GoodsGrid.focusItem != null) {
                                GoodsGrid.showDetail(false, null, null);
                                setStage(2); // goods grid
                            }
                        } else if ((slotvalue & 0x20000000) != 0) {
                            setStage(4); // skill
                        }
                    }
                } else if (panelState == 2 && tabIndex == 1) {
                    if (GoodsGrid.focusItem != null) {
                        GoodsGrid.showDetail(false, null, null);
                        setStage(2); // goods grid
                    }
                } else if (panelState == 2 && tabIndex == 0) {
                    if (itemCursor < visibleItems.length) {
                        InventoryItem item = visibleItems[itemCursor];
                        if (item != null) {
                            setStage(3); // item
                        }
                    }
                } else if (panelState == 2 && tabIndex == 2) {
                    if (itemCursor < skillIds.length) {
                        setStage(4); // skill
                    }
                }
                // break leaves stage 0 for this tick, so no navigation or touch handling runs
                // alongside the key that opened an overlay.
                break;
            }
            if (panelState == 0) {
                handleInput();
            } else if (panelState == 1) {
                // The tab bar uses a 48-pixel cursor placed over the tab at x 39 + tabIndex *
                // (tabWidth + 6), y 163 - tabHeight. With a 50-pixel tab, tab 2 sits at x 151.
                cursorWidth = 48;
                int tabHeight;
                int tabWidth;
                if (Game.isKeyPressed(Game.MASK_LEFT)) {
                    tabIndex = --tabIndex < 0 ? 2 : tabIndex;
                    Game.repaintState = 3;
                    tabHeight = Game.uiSprites.frameHeight(209);
                    tabWidth = Game.uiSprites.frameWidth(209);
                    Game.setCursor(39 + tabIndex * (tabWidth + 6),
                            163 - tabHeight);
                } else if (Game.isKeyPressed(Game.MASK_RIGHT)) {
                    tabIndex = ++tabIndex > 2 ? 0 : tabIndex;
                    Game.repaintState = 3;
                    tabHeight = Game.uiSprites.frameHeight(209);
                    tabWidth = Game.uiSprites.frameWidth(209);
                    Game.setCursor(39 + tabIndex * (tabWidth + 6),
                            163 - tabHeight);
                } else if (Game.isKeyPressed(Game.MASK_DOWN)) {
                    // Down moves focus into the list with the cursor and page reset. Tab 1 hands
                    // focus to Game.bagGrid; the other tabs keep the tab cursor until the list
                    // branch places it on the next tick.
                    panelState = 2;
                    itemCursor = 0;
                    pageIndex = 0;
                    if (tabIndex == 1) {
                        Game.bagGrid.updateFocus();
                        cursorWidth = 18;
                    } else {
                        Game.repaintState = 3;
                        tabHeight = Game.uiSprites.frameHeight(209);
                        tabWidth = Game.uiSprites.frameWidth(209);
                        Game.setCursor(39 + tabIndex * (tabWidth + 6),
                                163 - tabHeight);
                    }
                } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                    // Right soft hands focus back to the slot row.
                    panelState = 0;
                    itemCursor = selectedSlot;
                    Game.repaintState = 3;
                } else {
                    tabHeight = Game.uiSprites.frameHeight(209);
                    tabWidth = Game.uiSprites.frameWidth(209);
                    Game.setCursor(39 + tabIndex * (tabWidth + 6),
                            163 - tabHeight);
                }
            } else if (panelState == 2) {
                cursorWidth = 18;
                // Up leaves the list only from its first row, where itemCursor is below 8. Equip
                // mode has no tab bar, so it goes straight back to the slot row.
                if (Game.isKeyPressed(Game.MASK_UP) && itemCursor < 8) {
                    if (inEquipMode) {
                        panelState = 0;
                    } else {
                        panelState = 1;
                    }
                    Game.repaintState = 3;
                } else {
                    // set when a message was shown or the panel was left
                    boolean handled = false;
                    if (Game.isKeyPressed(Game.MASK_FIRE) || Game.confirmTap) {
                        boolean changed = false;
                        if (tabIndex == 1) {
                            ContactEntry p = Game.bagGrid.itemAt(itemCursor);
                            if (p != null) {
                                // An entry of kind 1 or kind 128 is refused with text 1065; any
                                // other entry is stored in the selected shortcut slot as
                                // 0x40000000 | id.
                                boolean notEquip = p != null
                                        && !p.isKind((short) 1);
                                boolean notInSlots = notEquip
                                        && !p.isKind((short) 128);
                                if (!notEquip || !notInSlots) {
                                    Game.showStatus(Game.getText(1065));
                                    handled = true;
                                } else {
                                    slotGrid[selectedSlot / 8][selectedSlot % 8] = (0x40000000 | p.id);
                                    changed = true;
                                }
                            }
                        } else if (tabIndex == 0) {
                            if (itemCursor >= 0 && itemCursor < visibleItems.length) {
                                InventoryItem item = visibleItems[itemCursor];
                                if (item != null) {
                                    if (inEquipMode) {
                                        // Equip mode refuses item 3001 and bound items with text
                                        // 1066.
                                        if (item.id == 3001
                                                || item.isBound()) {
                                            Game.showStatus(Game.getText(1066));
                                            handled = true;
                                        } else {
                                            equippedItems[selectedSlot] = (0x80000000 | item.id);
                                            // An item can be worn in one slot only: any other slot
                                            // holding the same tagged value is cleared. Moving a
                                            // worn item from slot 2 to slot 5 leaves slot 2 at 0.
                                            for (int i = 0; i < equippedItems.length; i++) {
                                                if (i != selectedSlot && equippedItems[i] == equippedItems[selectedSlot]) {
                                                    equippedItems[i] = 0;
                                                }
                                            }
                                            changed = true;
                                        }
                                    } else if (item.quantity != 0) {
                                        slotGrid[selectedSlot / 8][selectedSlot % 8] = (0x80000000 | item.id);
                                        changed = true;
                                    } else {
                                        Game.showStatus(Game.getText(1067));
                                        handled = true;
                                    }
                                }
                            }
                        } else if (tabIndex == 2) {
                            if (itemCursor >= 0 && itemCursor < skillIds.length) {
                                int sid = skillIds[itemCursor];
                                if (sid >= 0) {
                                    slotGrid[selectedSlot / 8][selectedSlot % 8] = (0x20000000 | sid);
                                    changed = true;
                                }
                            }
                        }
                        // A stored value returns focus to the slot row and marks the key as
                        // handled, so the list cursor does not also move on this tick.
                        if (changed) {
                            panelState = 0;
                            itemCursor = selectedSlot;
                            Game.repaintState = 3;
                            handled = true;
                        }
                    } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                        panelState = 0;
                        itemCursor = selectedSlot;
                        Game.repaintState = 3;
                        handled = true;
                    }
                    // Navigation runs only when the key did not store, refuse or leave. On tab 1,
                    // Game.bagGrid moves its own cursor and itemCursor copies it back.
                    if (!handled) {
                        if (tabIndex == 1) {
                            Game.bagGrid.moveCursor();
                            itemCursor = Game.bagGrid.cursor;
                        } else {
                            if (Game.isKeyPressed(Game.MASK_UP)) {
                                // Up and down move by a row of 8, and left and right move by 1.
                                // scrollLeft and scrollRight then clamp the cursor to 0 through 63
                                // and keep the page in view.
                                itemCursor -= 8;
                                scrollLeft();
                            } else if (Game.isKeyPressed(Game.MASK_DOWN)) {
                                Game.repaintState = 3;
                                itemCursor += 8;
                                scrollRight();
                            } else if (Game.isKeyPressed(Game.MASK_LEFT)) {
                                itemCursor--;
                                scrollLeft();
                            } else if (Game.isKeyPressed(Game.MASK_RIGHT)) {
                                itemCursor++;
                                scrollRight();
                            }
                            // it is the page-relative cell: itemCursor 21 with pageIndex 1 gives
                            // 13, which is column 5, row 1, placing the shortcut-mode cursor at
                            // (133, 191).
                            int it = itemCursor - (pageIndex << 3);
                            if (inEquipMode) {
                                int k = itemCursor - (pageIndex << 3);
                                Game.setCursor(40 + (k % 8) * 20, 28 + 15 + 74
                                        + (k / 8) * 20);
                            } else {
                                Game.setCursor(33 + (it % 8) * 20, 28
                                        + 143 + (it / 8) * 20);
                            }
                        }

                        // The scroll bar gets pageIndex * 20, the pixel offset of the top visible
                        // row at 20 pixels per row.
                        Game.updateScrollBar(cursorBuf, cursorFlagBuf, 13, pageIndex * 20);
                    }
                }
            }

            // Touch input goes to the focused list or grid, or to the slot row while it has focus;
            // the tab taps below apply in both cases in shortcut mode.
            if (panelState != 0) {
                if (!inEquipMode) {
                    if (tabIndex == 1) {
                        int left = Game.bagGrid.originX;
                        int top = Game.bagGrid.originY;
                        if (Game.isAreaTouched(left, top, 20 * Game.bagGrid.columns,
                                20 * Game.bagGrid.rows)) {
                            // Touch cells are 20 by 20. The hit index counts from the grid's first
                            // visible row. A tap on the cell that is already selected sets
                            // tapConfirmed instead of reselecting it.
                            int row = (Game.pressY - top) / 20;
                            int col = (Game.pressX - left) / 20;
                            // With scrollRow 2 and 4 columns, a tap on row 1, column 3 gives 8 + 4
                            // + 3 = 15; a tap past slotCount - 1 leaves the cursor where it was.
                            int index = Game.bagGrid.scrollRow * Game.bagGrid.columns
                                    + row * Game.bagGrid.columns + col;
                            if (index <= Game.bagGrid.slotCount - 1) {
                                if (Game.bagGrid.cursor == index) {
                                    Game.tapConfirmed = true;
                                } else {
                                    Game.bagGrid.cursor = index;
                                }
                            }
                            Game.bagGrid.updateFocus();
                            Game.repaintState = 3;
                        }
                    } else if (Game.isAreaTouched(33, 170, 160, 80)) {
                        // Shortcut-mode list taps map to an absolute index: a tap at (75, 195) on
                        // page 1 is row 1, column 2, so index 8 + 8 + 2 = 18. A second tap on the
                        // same cell sets tapConfirmed.
                        int row = (Game.pressY - 170) / 20;
                        int col = (Game.pressX - 33) / 20;
                        int index = (pageIndex << 3) + (row << 3) + col;
                        if (itemCursor == index) {
                            Game.tapConfirmed = true;
                        } else {
                            itemCursor = index;
                        }
                        Game.repaintState = 3;
                    }
                } else {
                    scrollBar.handleInput();
                    // pageIndex comes from the scroll bar and is clamped to 0 or more. The touch
                    // then maps the row and column onto the visible rows.
                    if ((pageIndex = scrollBar.position) < 0) {
                        pageIndex = 0;
                    }
                    if (Game.isAreaTouched(40, 117, 160, 80)) {
                        int row = (Game.pressY - 117) / 20;
                        int col = (Game.pressX - 40) / 20;
                        int index = (pageIndex << 3) + (row << 3) + col;
                        if (itemCursor == index) {
                            Game.tapConfirmed = true;
                        } else {
                            itemCursor = index;
                        }
                        UiRenderer.marqueeOffset = 13;
                        Game.repaintState = 3;
                    }
                }
            } else if (!inEquipMode) {
                // Slot-row taps in shortcut mode. The upper hit boxes start at y 72 and the lower
                // ones one sprite width plus 2 below; the lower row is searched only if no upper
                // box was hit, and lower box k selects slot k + 8.
                int[] rect = new int[4];
                int size = Game.uiSprites.frameWidth(150);
                Game.uiSprites.getFrameRect(18, 0, rect, 0);
                int[][] rects = Game.tabHitAreas(8, 40, 72, size, size, 2);
                int[][] lowerRects = Game.tabHitAreas(8, 40,
                        size + 72 + 2, size, size, 2);
                // confirmTap is cleared before the slot taps are read. tapConfirmed carries a second
                // tap on the same slot instead.
                Game.confirmTap = false;
                boolean touched = false;
                for (int k = 0; k < 8; k++) {
                    if (Game.isTouched(rects[k])) {
                        if (selectedSlot == k) {
                            Game.tapConfirmed = true;
                        } else {
                            selectedSlot = k;
                        }
                        Game.repaintState = 3;
                        touched = true;
                        break;
                    }
                }
                if (!touched) {
                    for (int k = 0; k < 8; k++) {
                        if (Game.isTouched(lowerRects[k])) {
                            if (selectedSlot == k + 8) {
                                Game.tapConfirmed = true;
                            } else {
                                selectedSlot = k + 8;
                            }
                            Game.repaintState = 3;
                            break;
                        }
                    }
                }
            } else {
                handleGridTouch();
            }
            // Tab taps use three 50 by 21 boxes starting at (46, 140). Tapping the current tab
            // does nothing; a new tab requests a repaint, and tab 1 also focuses Game.bagGrid.
            if (!inEquipMode) {
                int[][] rects = null;
                rects = Game.tabHitAreas(3, 46, 28 + 112, 50, 21, 0);
                for (int k = 0; k < 3; k++) {
                    if (Game.isTouched(rects[k])) {
                        if (tabIndex != k) {
                            if (inEquipMode) {
                                tabIndex = 0;
                            } else {
                                tabIndex = k;
                            }
                            if (tabIndex == 1) {
                                Game.bagGrid.updateFocus();
                            }
                            Game.repaintState = 3;
                        }
                        break;
                    }
                }
            }
            // Cleared at the end of each stage 0 tick that reaches here, so one tap confirms at
            // most once.
            Game.confirmTap = false;
            break;
        }
        case 1: { // menu
            // Menu taps: tapping another option moves the cursor there, and tapping the
            // highlighted one sets tapConfirmed.
            int count = menuLabels.length;
            int touched = Game.touchedOption(count, 0);
            if (touched != -1) {
                if (touched == menuCursor) {
                    Game.tapConfirmed = true;
                } else {
                    menuCursor = touched;
                    Game.repaintState = 3;
                }
            }

            // Up and down wrap around the options, so with two options, up from 0 gives 1.
            int i = count - 1;
            if (Game.isKeyPressed(Game.MASK_UP)) {
                menuCursor = menuCursor - 1 < 0 ? i : menuCursor - 1;
            }
            if (Game.isKeyPressed(Game.MASK_DOWN)) {
                menuCursor = menuCursor + 1 > i ? 0 : menuCursor + 1;
            }
            if (Game.isKeyPressed(196608)) {
                // Save: equip mode applies the worn items locally, sends equippedItems and goes
                // back; shortcut mode sends slotGrid and leaves.
                if (menuCursor == 0) {
                    if (inEquipMode) {
                        panelState = 0;
                        itemCursor = selectedSlot;
                        InventoryItem.applyEquipped();
                        Game.connection
                                .saveEquipped(equippedItems);
                        Game.goBack();
                    } else {
                        Game.connection
                                .saveShortcuts(slotGrid);
                        Game.leaveShortcuts();
                    }
                } else {
                    // Discard: shortcut mode restores the snapshot from init before leaving, and
                    // equip mode leaves without sending anything.
                    if (!inEquipMode) {
                        for (int k = 0; k < 8; k++) {
                            slotGrid[0][k] = savedSlotGrid[0][k];
                            slotGrid[1][k] = savedSlotGrid[1][k];
                        }
                        Game.leaveShortcuts();
                    } else {
                        panelState = 0;
                        itemCursor = selectedSlot;
                        Game.goBack();
                    }
                    Game.repaintState = 3;
                }
            } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                // Right soft closes the menu without choosing and returns to stage 0 with the
                // cursor on save.
                menuCursor = 0;
                setStage(0);
            }
            Game.confirmTap = false;
            break;
        }
        case 2: {
            // The goods detail scrolls on each tick and closes on right soft, on the 196608 key
            // mask or on a back tap.
            GoodsGrid.scrollDetail(false);
            if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isKeyPressed(196608)
                    || Game.isBackTapped()) {
                setStage(0);
            }
            break;
        }
        // Item info has no input of its own and falls through to the skill-info case, so both
        // close on the same keys.
        case 3: { // item info panel
        }
        case 4: {
            if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isKeyPressed(196608)
                    || Game.isBackTapped()) {
                setStage(0);
            }
            break;
        }
        }
    }

    /**
     * Draws a row of 8 slots at fixed 29-pixel steps from x 8. Slot k's content goes at 8 + 29k +
     * 1 (slot 3 at 96), and its frame at 8 + 29k - 5 with size 30.
     */
    public static void drawSlotRow(Graphics g, int[] slots, byte type,
            int startX, int startY, boolean showBars, boolean showIcons) {
        long time = Game.currentTime();
        if (showIcons) {
            // cell border
            int[] rect = new int[4];
            Game.uiSprites.getFrameRect(18, 0, rect, 0);
            g.setColor(0x00FFFFFF);
            for (int k = 0; k < 8; k++) {
                UiRenderer.drawRoundedFrame(g, 8 + k * 29 - 5, startY - 5, 31 - 1, 31 - 1);
            }
        }
        for (int k = 0; k < 8; k++) {
            // -1 marks an unused slot; such a cell keeps only its frame.
            if (slots[k] == -1) {
                continue;
            }
            drawSlot(g, k, type, slots, 8 + k * 28 + 1 + k + 0, startY + 1, time,
                    showBars, showIcons);
        }
    }

    /**
     * Draws a shortcut row with icons and no bars at x 40, the x that paint and handleInput use
     * for slot cells.
     */
    private static void drawShortcutRow(Graphics g, int[] slots, byte type,
            int startX, int startY, boolean showBars) {
        drawSlotRowSized(g, slots, type, 40, startY, false, true);
    }

    public static void drawSlotRowSized(Graphics g, int[] slots, byte type,
            int startX, int startY, boolean showBars, boolean showIcons) {
        // Time is read once, so every slot in the row is shaded against the same moment.
        long time = Game.currentTime();

        // Slot pitch is 20 pixels on screen 59 and 18 elsewhere; with pitch 18, slot 4 from x 40
        // puts its content at 40 + 72 + 1 = 113.
        int gap = 20;
        if (Game.currentScreen() != 59) {
            gap = 18;
        }
        if (showIcons) {
            // cell border
            int[] rect = new int[4];
            Game.uiSprites.getFrameRect(18, 0, rect, 0);
            g.setColor(0x00FFFFFF);
            for (int k = 0; k < 8; k++) {
                UiRenderer.drawStyledBox(g, startX + k * gap, startY, 18, 18, 199,
                        -1, 5658709, -1, -1, false,
                        -1);
            }
        }
        for (int k = 0; k < 8; k++) {
            if (slots[k] == -1) {
                continue;
            }
            drawSlot(g, k, type, slots, startX + k * gap + 1, startY + 1, time,
                    showBars, showIcons);
        }
    }

    /**
     * showBars draws the cooldown shading and the mode bars; showIcons draws the icon, and the
     * slot number even when no bar runs.
     */
    private static void drawSlot(Graphics g, int k, byte type, int[] slots,
            int x, int y, long time, boolean showBars, boolean showIcons) {

        // skillType, skillValue and skillMax describe an optional level bar. duration and start
        // describe a cooldown; they stay 0 when the slot matches no tag, which draws no shading.
        int skillType = 0;
        int skillValue = 0;
        int skillMax = 0;
        long duration = 0, start = 0;
        // The slot's tag decides where the icon and cooldown come from; an item or entry that is
        // not found draws nothing and leaves the cooldown at 0.
        if ((slots[k] & 0x80000000) != 0) {
            int id = (slots[k] & 0x0FFFFFFF);
            InventoryItem item = InventoryItem.find(id);
            if (item != null) {
                if (showIcons) {
                    item.drawIcon(g, x, y, false);
                }
                if (item.hasCooldown()) {
                    duration = item.cooldown;
                } else {
                    // Items without their own cooldown use the shared InventoryItem.defaultCooldown for
                    // the shading bar.
                    duration = InventoryItem.defaultCooldown;
                }
                start = item.lastUse;
            }
        } else if ((slots[k] & 0x40000000) != 0) {
            int pid = (slots[k] & 0x0FFFFFFF);
            ContactEntry p = Game.bagGrid.findById(pid);
            if (p != null) {
                if (showIcons) {
                    p.drawCount(g, x, y, Game.bagGrid.countById(p.id), false,
                            true);
                }
                // Goods entries carry their own cooldown and start time, and the icon shows the
                // bag's current count for that id.
                duration = p.cooldown;
                start = p.cooldownStart;
            }
        } else if ((slots[k] & 0x20000000) != 0) {
            if (showIcons) {
                Game.drawSpriteFrame(SpriteCache.getSprite(ContactEntry.ICON_SPRITE), g, 70 + (slots[k] & 0x0FFFFFFF), x, y, 0);
            }
            // Skill 10 is fully shaded while Game.toggleEnabled is off. Skill 8 follows
            // Settings.cycleMode: 0 draws nothing; 1 gives a half bar because 2 of 4 units remain,
            // 18 * 2 / 4 = 9 pixels; 2 gives a full bar.
            if ((slots[k] & 0x0FFFFFFF) != 10 || Game.toggleEnabled) {
                if ((slots[k] & 0x0FFFFFFF) == 8) {
                    switch (Settings.cycleMode) {
                    case 0:
                        duration = 0;
                        start = time;
                        break;

                    case 1:
                        duration = 4;
                        start = time - 2;
                        break;

                    case 2:
                        duration = 100000;
                        start = time;
                        break;
                    }
                }
            } else {
                duration = 100000;
                start = time;
            }

            // Skill 13 shows a level bar from the player's pickup mode: mode 1 gives value 0 and
            // mode 2 gives value 2 of 2. Mode 0 leaves skillType at 0, so the cooldown path is
            // used.
            if ((slots[k] & 0x0FFFFFFF) == 13) {
                if (Game.player.pickupMode > 0) {
                    skillType = 1;
                    skillMax = 2;
                    if (Game.player.pickupMode == 1) {
                        skillValue = 0;
                    } else {
                        skillValue = 2;
                    }
                }
            }
        }
        // Callers pass positions one pixel inside the cell, so x and y step back to the cell
        // corner before the bars are drawn.
        x--;
        y--;
        if (showBars) {
            if (skillType != 0) {
                int barMax = skillMax, barVal = skillValue;
                int fullHeight = 18;
                // The bar length is value * 18 / max, so 2 of 2 gives 18 and 0 gives nothing. Only
                // rows where row - length is even are drawn, giving a striped fill: length 18
                // draws rows 0, 2 and so on up to 16, nine lines.
                int length = barVal * fullHeight / barMax;
                if (length > 0 && length <= fullHeight) {
                    int startX = x;
                    int startY = y - 2;
                    Game.setColor(0x80000000);
                    for (int row = 0; row < length; row++) {
                        if ((row - length) % 2 == 0) {
                            Game.drawBox(g, startX, startY
                                    + (18 - length) + row, 18, 1);
                        }
                    }
                }
            } else {

                drawTimerBar(g, x, y - 2, time, start, duration);
            }
        }
        y = y - 3;
        // The slot number is drawn whenever icons are shown; otherwise it appears only while a
        // cooldown runs or a level bar is above 0.
        if (showIcons || ((duration > 0 && time - start < duration)
                || (skillType != 0 && skillValue > 0))) {
            int idx = k + 1;
            // In equip mode, row type 1 is numbered 9 to 16 instead of 1 to 8.
            if (inEquipMode && type == 1) {
                idx += 8;
            }

            // Font 30 is used for the number only; font 1 is restored so later text is unaffected.
            TextDraw.setFont(30);
            TextDraw.drawText(g, idx + "", x + 1, y + 1, 0);
            TextDraw.setFont(1);
        }
    }

    /**
     * Shades the part of the cooldown that remains, growing up from the bottom of an 18-pixel
     * cell. With duration 100 and 25 elapsed, the bar is 18 * 75 / 100 = 13 pixels. A duration of
     * 0 or less, or elapsed time past duration, draws nothing.
     */
    public static void drawTimerBar(Graphics g, int startX, int startY,
            long time, long start, long duration) {
        // timer
        if (duration <= 0) {
            return;
        }
        // With elapsed negative, the length exceeds 18 and the range check below draws nothing:
        // duration 4 and elapsed -2 give 18 * 6 / 4 = 27.
        int elapsed = (int) (time - start);
        if (elapsed > duration) {
            return;
        }
        int length = (int) (18L * (duration - elapsed) / duration);
        if (length > 0 && length <= 18) {
            Game.setColor(0x80000000);
            Game.drawBox(g, startX, startY + (18 - length), 18, length);
        }
    }

    /**
     * Draws the equip-mode slot row: each worn item's icon at x 40 + 20i, y 68, then the slot
     * number 1 to 8 in every cell, empty or not, then the 8 cell frames on top.
     */
    public static void drawItemInfo(Graphics g, String title) {
        UiRenderer.drawTitledBox(g, 30, 28 + 12, 180, 21, title);
        int[] rect = new int[4];

        for (int i = 0; i < equippedItems.length; i++) {
            int x = 40 + i % 8 * 20 + rect[0];
            if ((equippedItems[i] & 0x80000000) != 0) {
                int id = (equippedItems[i] & 0x0FFFFFFF);
                InventoryItem item = InventoryItem.find(id);
                if (item != null) {
                    item.drawIcon(g, x + 1, 68, false);
                }
            }
            TextDraw.setFont(30);
            TextDraw.drawText(g, (i + 1) + "", x + 2, 68 + 1, 0);
            TextDraw.setFont(1);
        }
        for (int i = 0; i < 8; i++) {
            UiRenderer.drawStyledBox(g, 40 + i * 20, 67, 18, 18, 199, -1,
                    5658709, -1, -1, false, -1);
        }
    }

    /**
     * Builds the equip-mode description for the selected worn item while the slot row has focus,
     * or for the item under the list cursor on tab 0. While the description is missing, the result
     * is text 266 plus an ellipsis and a request is sent on each call; once it is present, the
     * result is "^g" + name + ":^g" + description. With no item, the result is empty.
     */
    public static String getDetailText() {
        String desc = "";
        InventoryItem item = null;
        if (panelState == 0) {
            int slotvalue = slotGrid[selectedSlot / 8][selectedSlot % 8];
            int id = slotvalue & 0x0FFFFFFF;
            if (inEquipMode) {
                id = equippedItems[selectedSlot] & 0x0FFFFFFF;
            }
            item = InventoryItem.find(id);
        } else if (panelState == 2 && tabIndex == 0) {
            if (visibleItems != null && itemCursor < visibleItems.length) {
                item = visibleItems[itemCursor];
            }
        }
        if (item != null) {
            desc = Game.getString(266) + "...";
            if (item.description != null) {
                String subDesc = item.description;
                String replacedDesc = Strings.replace(subDesc, "\n", "\n");
                if (replacedDesc == "" || replacedDesc == null) {
                    replacedDesc = item.description;
                }
                desc = "^g" + item.name + ":^g"
                        + replacedDesc;
            } else {
                Game.connection.requestDescription(0, item.id);
            }
        }
        return desc;
    }

    public static void handleInput() {
        cursorWidth = 18;
        // When locked, the down key only clears Game.guideActive. In unlocked shortcut mode, up
        // and down jump one row of 8 inside 0 to 15, so slot 3 goes down to 11, and up from slot 3
        // stays at 3.
        if (isLocked) {
            if (Game.isKeyPressed(Game.MASK_DOWN)) {
                Game.guideActive = false;
            }
        } else if (!inEquipMode) {
            if (Game.isKeyPressed(Game.MASK_UP)) {
                if (selectedSlot - 8 >= 0) {
                    selectedSlot -= 8;
                }
            } else if (Game.isKeyPressed(Game.MASK_DOWN)) {
                if (selectedSlot + 8 < 16) {
                    selectedSlot += 8;
                }
            }
        }
        // Left stops at 0 and right at the last slot, which is 15 in shortcut mode and 7 in equip
        // mode; this runs even when locked.
        if (Game.isKeyPressed(Game.MASK_LEFT)) {
            selectedSlot = --selectedSlot < 0 ? 0 : selectedSlot;
        } else if (Game.isKeyPressed(Game.MASK_RIGHT)) {
            if (!inEquipMode) {
                selectedSlot = ++selectedSlot >= 16 ? 15 : selectedSlot;
            } else {
                selectedSlot = ++selectedSlot >= 8 ? 7 : selectedSlot;
            }
        }
        if (!isLocked) {
            // Fire or a confirm tap opens the list with its cursor at 0. On tab 1 the method
            // returns right after Game.bagGrid.updateFocus, skipping the confirmTap reset and the
            // cursor placement at the end.
            if (Game.isKeyPressed(Game.MASK_FIRE) || Game.confirmTap) {
                panelState = 2;
                itemCursor = 0;
                Game.repaintState = 3;
                if (tabIndex == 1) {
                    Game.bagGrid.updateFocus();
                    cursorWidth = 18;
                    return;
                }
                Game.confirmTap = false;
            } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                Game.repaintState = 3;
                setStage(1);
                menuCursor = 0;
                Game.keyDelay = 3;
            }
        } else {
            // When locked, fire or a confirm tap calls Game.setState(59), unlocks, and rebuilds
            // the item list, which switches to equip mode.
            if (Game.isKeyPressed(Game.MASK_FIRE) || Game.confirmTap) {
                Game.setState(59);
                isLocked = false;
                setStage(0);
                rebuildItemList();
            }
            Game.confirmTap = false;
        }
        if (Game.hasPointer()) {
            UiRenderer.marqueeOffset = 13;
            UiRenderer.scrollOffset = -1 * UiRenderer.marqueeOffset;
        }
        // Cursor rows match paint: equip slots sit at y 67, and shortcut slots at y 72 with the
        // second row 20 pixels below.
        if (inEquipMode) {
            Game.setCursor(40 + (selectedSlot % 8) * 20, 67 + (selectedSlot / 8) * 20);
        } else {
            Game.setCursor(40 + (selectedSlot % 8) * 20, 72 + (selectedSlot / 8) * 20);
        }
    }

    /**
     * Keeps the list cursor and page valid after a move up or left. A negative cursor becomes 0 on
     * page 0, and a cursor above the top visible row scrolls up by one: pageIndex 2 with
     * itemCursor 15, which is row 1, becomes page 1.
     */
    private static void scrollLeft() {
        if (itemCursor < 0) {
            itemCursor = 0;
            pageIndex = 0;
        }
        int row = itemCursor / 8;
        if (row < pageIndex) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
        }
    }

    /**
     * Clamps the cursor to 63, the last cell of the scroll bar's 8 rows, on the last page. If the
     * cursor's row is below the 4 visible rows, it scrolls down one row.
     */
    private static void scrollRight() {
        if (itemCursor >= 64) {
            itemCursor = 63;
            pageIndex = 4;
        }
        // With pageIndex 0 and itemCursor 33, row 4 is past the visible rows 0 to 3, so the page
        // becomes 1.
        int row = itemCursor / 8;
        if (row >= pageIndex + 4) {
            if (row < 8) {
                Game.repaintState = 3;
                pageIndex++;
                if (pageIndex > 4) {
                    pageIndex = 4;
                }
            }
        }
    }

    /**
     * Copies the bag count for itemId into the matching detailPanel entry, narrowed to short. It
     * returns true in all cases, including when detailPanel is null or holds no such entry.
     */
    public static boolean syncCount(int itemId) {
        if (detailPanel != null) {
            short number = (short) Game.bagGrid.countById(itemId);
            ContactEntry p = detailPanel.findById(itemId);
            if (p != null) {
                p.count = number;
            }
        }
        return true;
    }

    /**
     * Equip-mode slot taps. The hit boxes repeat paint's layout of one row of 8 at x 40 + i *
     * (size + 2), y 67; with an 18-pixel frame, slot 3 starts at x 100. A tap on a new slot
     * selects it, a tap on the current one sets tapConfirmed, and the return value tells whether
     * any box was hit.
     */
    public static boolean handleGridTouch() {
        int[][] rects;
        int size;
        int[] rect = new int[4];
        size = Game.uiSprites.frameWidth(150);
        Game.uiSprites.getFrameRect(18, 0, rect, 0);
        rects = new int[8][4];
        for (int i = 0; i < 8; i++) {
            rects[i][0] = 40 + (i % 8) * (size + 2);
            rects[i][1] = 67 + (i / 8) * (size + 2);
            rects[i][2] = size;
            rects[i][3] = rects[i][2];
        }
        Game.confirmTap = false;
        for (int k = 0; k < 8; k++) {
            if (Game.isTouched(rects[k])) {
                UiRenderer.marqueeOffset = 13;
                if (selectedSlot == k) {
                    Game.tapConfirmed = true;
                } else {
                    selectedSlot = k;
                }
                Game.repaintState = 3;
                return true;
            }
        }
        return false;
    }
}
