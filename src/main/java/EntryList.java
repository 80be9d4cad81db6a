/*
 * A single, statically held table screen with paged rows, a per-row detail pane and a pop-up
 * option menu. The caller sets listType, calls setLayout with headers and relative column weights,
 * adds rows with addRow or addEntry, then calls refresh so Game can page the rows four at a time.
 * After that the game loop calls paint and handleInput. The state field switches between browsing
 * rows (0) and the option menu (1), while mode picks the tab strip, the icon column and how a
 * confirmed option is carried out. All of this state is shared with Game through static fields, so
 * only one list can be open at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds no instance state; every member is static, so the constructor is never needed to use the
 * list.
 */
public final class EntryList {

    /**
     * Selects the variant. 0 is the bag with inventory tabs, 4 uses Game's filter tabs and summary
     * lines, 5 uses tabLabelsAlt and shows gold, 1 has no icon column, and 2, 3 and 5 draw sprite
     * icons from a numeric cell.
     */
    public static int mode;

    /**
     * Taken from headers.length in setLayout; every row passed to addEntry must have exactly this
     * many values.
     */
    public static int columnCount;

    /**
     * Holds MessageEntry rows in insertion order; paging indexes straight into it.
     */
    public static Vector entries = new Vector();

    /**
     * Holds columnCount + 1 x boundaries, so column i spans columnX[i] to columnX[i + 1].
     */
    private static int[] columnX;

    /**
     * Holds relative weights, not pixels; they are turned into pixels through totalWidth / sum of
     * weights.
     */
    private static int[] columnWidths;

    private static String[] headers;

    /**
     * Caption passed to the message box frame in paintPage.
     */
    public static String title;

    /**
     * Sent unchanged with every sendListAction call from the option menu.
     */
    public static int targetId;

    /**
     * Chooses the geometry in setLayout and which request fetches a missing detail, so it must be
     * set before setLayout is called.
     */
    public static int listType;

    public static int tabIndex;

    public static String[] tabLabels;

    public static String[] tabLabelsAlt;

    /**
     * Bag tab captions for mode 0; showTab installs them, and their order matches the category
     * numbers of InventoryItem.
     */
    private static String[] bagTabs = {Game.getString(0, 243),
        Game.getString(0, 5),};

    /**
     * 0 while browsing rows, 1 while the option dialog is open; paint and handleInput both branch
     * on it.
     */
    public static int state;

    /**
     * Parallel to menuItems. Entry k is the action code for menu option k, and in modes 1, 2, 3
     * and 5 a zero code sends nothing.
     */
    public static int[] actionCodes;

    public static String[] menuItems;

    /**
     * Highlighted option in the dialog, reset to 0 each time the menu opens.
     */
    private static int menuIndex;

    public static int originX = 0;

    public static int originY = 0;

    private static int totalWidth = 0;

    public static int rowHeight = 0;

    /**
     * The bag item picked when the menu opened in mode 0; the bag actions in state 1 act on it.
     */
    private static InventoryItem selectedItem;

    public EntryList() {
    }

    /**
     * Empties the rows and the menu and title, but leaves columnCount, columnX and columnWidths as
     * they were.
     */
    public static void clear() {
        entries.removeAllElements();
        headers = null;
        actionCodes = null;
        menuItems = null;
        title = null;
    }

    /**
     * Linear scan that returns the first row whose id matches, so with duplicate ids the earlier
     * row wins; returns null when nothing matches.
     */
    public static MessageEntry findEntry(int entryKey) {
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            MessageEntry entry = null;
            entry = (MessageEntry) entries.elementAt(i);
            if ((entry != null) && (entry.id == entryKey)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The geometry comes from the listType field, not from the arguments. A listType not listed
     * keeps the previous origin, width and row height. Widths must sum to more than zero, or the
     * division below throws ArithmeticException.
     */
    public static void setLayout(String[] headers, int[] widths, int listMode) {
        switch (listType) {
            case 1:
            case 2:
            case 3:
            case 4:
                totalWidth = 174;
                rowHeight = 19;
                originX = 31;
                originY = 86;
                break;
            case 6:
                totalWidth = 174;
                rowHeight = 19;
                originX = 31;
                originY = 86;
                break;
            // The later assignments overwrite the first four, so listType 20 ends up with the same
            // geometry as the other cases, and it also forces state back to browsing.
            case 20:
                originX = Game.uiSprites.frameWidth(207) + 23;
                originY = -37;
                totalWidth = 213;
                rowHeight = 54;
                totalWidth = 174;
                rowHeight = 19;
                originX = 31;
                originY = 86;
                state = 0;
                break;
            case 25:
                totalWidth = 174;
                rowHeight = 19;
                originX = 31;
                originY = 86;
                break;
        }
        columnCount = headers.length;

        // A length mismatch is logged and the layout is left unchanged, apart from columnCount,
        // which was already updated.
        if (widths.length != columnCount) {
            StringUtil.log("row incorrect" + columnCount);
            return;
        }
        columnWidths = widths;
        mode = listMode;

        EntryList.headers = headers;

        columnX = new int[columnCount + 1];

        int totalWeight = 0;
        // 计算总宽度；
        for (int i = 0; i < widths.length; i++) {
            totalWeight += widths[i];
        }
        // 每个相对宽度对应的宽度
        int step = totalWidth / totalWeight;
        // 小数计算出来剩下的剩余
        int remainingWidth = totalWidth % totalWeight;
        // The remainder is spread evenly across the columns, and what is left of that division is
        // dropped. For example, weights {2,2,1} with totalWidth 174 give step 34, remainder 4 and
        // eachGap 1, so columnX is 31, 100, 169, 204.
        int eachGap = remainingWidth / columnCount;
        int cursor = originX;

        columnX[0] = cursor;

        // Each boundary adds its column's weight times step plus eachGap. For example, weights
        // {3,2,1} give step 29 and eachGap 0, so columnX is 31, 118, 176, 205.
        for (int i = 1; i < columnCount + 1; i++) {
            cursor += widths[i - 1] * step + eachGap;
            columnX[i] = cursor;
        }


    }

    public static void addRow(String[] values, int targetId) {
        addEntry(values, targetId, null);
    }

    /**
     * Rows whose value count differs from columnCount are logged and dropped. name becomes the
     * row's detail text, which the detail pane shows instead of requesting it.
     */
    public static void addEntry(String[] values, int targetId, String name) {
        if (values.length != columnCount) {
            StringUtil.log("LINE DOES NOT MATCH!" + values.length);
            return;
        }
        MessageEntry entry = null;
        entry = new MessageEntry();

        entry.values = values;
        entry.id = targetId;
        entry.detail = name;
        entries.addElement(entry);

    }

    /**
     * Mode 0, the bag list: shows tab sel of its tabs, the goods of category sel (the bag reply
     * calls it again for the open tab).
     */
    public static void showTab(int sel) {
        // Always reinstalls bagTabs, so the tab strip reflects the bag even if another list set
        // tabLabels.
        tabLabels = bagTabs;
        tabIndex = sel;
        // Switching tabs rebuilds the list from InventoryItem.all, keeping visible items
        // whose category equals the new tab index, with the three columns name,
        // count and value, and the item description as detail.
        entries.removeAllElements();
        InventoryItem item = null;

        for (int i = 0; i < InventoryItem.all.size(); i += 1) {
            item = (InventoryItem) InventoryItem.all.elementAt(i);
            if ((item != null)
                    && (!item.isHidden())
                    && (item.category == tabIndex)) {
                // Concatenating with "" turns the numbers into text. The row id is the item id, so
                // paint and handleInput can look the item up again with InventoryItem.find.
                addEntry(new String[]{"" + (item.name),
                    "" + (item.quantity), "" + (item.value)}, item.id, item.description);
            }
        }
        // repaintState 3 makes paintPage redraw the tab strip and headers into the back buffer for
        // the new tab.
        Game.repaintState = 3;
        EntryList.refresh();
    }

    /**
     * Recomputes the page count for the current rows at four per page; call it after rows change
     * so the pager and arrows stay correct.
     */
    public static void refresh() {
        Game.setupPaging(entries.size(), 4);
    }

    /**
     * State 1 draws the normal page first and then puts the option dialog on top, so the list
     * stays visible behind it.
     */
    public static void paint(Graphics g) {
        switch (state) {
            case 0:
                paintPage(g);
                return;
            case 1:
                paintPage(g);
                // 绘制右键菜单
                UiRenderer.drawOptionsDialog(g, menuItems, 135,
                        menuIndex, true, true);
                break;
            default:
                break;
        }
    }// end paint

    /**
     * Static chrome is drawn onto the shared back buffer only while Game.repaintState is non-zero;
     * the buffer is then copied to the screen every frame and the rows, icons and texts are drawn
     * over it on g, so anything drawn here must go to bufferGraphics or it is lost on the next
     * copy.
     */
    private static void paintPage(Graphics g) {
        if (Game.repaintState != 0) {
            UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, 5, title);

            // The panels start 35 pixels down, below the message box title.
            int basePanelY = 35;

            if (mode == 0) {
                UiRenderer.drawTabs(Game.bufferGraphics, 209, 10, basePanelY,
                        205 + 10, 250, 6, tabIndex, tabLabels,
                        16);
            } else if (mode == 1) {
                // mode 1 draws no panel here
            } else if (mode == 4) {
                UiRenderer.drawTabs(Game.bufferGraphics, 209, 10, basePanelY,
                        205 + 10, 250, 3, Game.filterIndex, Game.filterLabels,
                        16);

                // The three sub-types draw the same four summary lines at y 182, 200, 218 and 236,
                // each with a Game text followed by Game.summaryTexts[0..3].
                int iLine = 0;
                switch (Game.listSubType) {
                    case 0:
                        TextDraw.setColors(Game.bufferGraphics,
                                16179625, 16772818,
                                -1);

                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1293) + Game.summaryTexts[0],
                                TextDraw.stringWidth(Game.getText(1293) + Game.summaryTexts[0]), 24 + 5, 182,
                                190, 13);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1294) + Game.summaryTexts[1],
                                TextDraw.stringWidth(Game.getText(1294) + Game.summaryTexts[1]), 24 + 5, 200,
                                190, 13);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1295) + Game.summaryTexts[2],
                                TextDraw.stringWidth(Game.getText(1295) + Game.summaryTexts[2]), 24 + 5, 218,
                                190, 13);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1296) + Game.summaryTexts[3],
                                TextDraw.stringWidth(Game.getText(1296) + Game.summaryTexts[3]), 24 + 5, 236,
                                190, 13);
                        break;
                    case 2:
                        TextDraw.setColors(Game.bufferGraphics,
                                16179625, 16772818,
                                -1);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1293) + Game.summaryTexts[0],
                                TextDraw.stringWidth(Game.getText(1293) + Game.summaryTexts[0]), 24 + 5, 182,
                                190, 13);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1294) + Game.summaryTexts[1],
                                TextDraw.stringWidth(Game.getText(1294) + Game.summaryTexts[1]), 24 + 5, 200,
                                190, 13);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1295) + Game.summaryTexts[2],
                                TextDraw.stringWidth(Game.getText(1295) + Game.summaryTexts[2]), 24 + 5, 218,
                                190, 13);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1296) + Game.summaryTexts[3],
                                TextDraw.stringWidth(Game.getText(1296) + Game.summaryTexts[3]), 24 + 5, 236,
                                190, 13);

                        break;
                    case 3:
                        TextDraw.setColors(Game.bufferGraphics,
                                16179625, 16772818,
                                -1);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1293) + Game.summaryTexts[0],
                                TextDraw.stringWidth(Game.getText(1293) + Game.summaryTexts[0]), 24 + 5, 182,
                                190, 13);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1294) + Game.summaryTexts[1],
                                TextDraw.stringWidth(Game.getText(1294) + Game.summaryTexts[1]), 24 + 5, 200,
                                190, 13);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1295) + Game.summaryTexts[2],
                                TextDraw.stringWidth(Game.getText(1295) + Game.summaryTexts[2]), 24 + 5, 218,
                                190, 13);
                        UiRenderer.drawBouncingText(Game.bufferGraphics, Game.getText(1296) + Game.summaryTexts[3],
                                TextDraw.stringWidth(Game.getText(1296) + Game.summaryTexts[3]), 24 + 5, 236,
                                190, 13);
                        break;
                    default:
                        break;
                }
            } else if (mode == 5) {
                UiRenderer.drawTabs(Game.bufferGraphics, 209, 10, basePanelY,
                        205 + 10, 250, 6, tabIndex,
                        tabLabelsAlt, 16);
            } else {
                // The modes not listed here draw a plain panel that starts below the tab sprite's
                // height, because they have no tab strip.
                int begin = 0;
                begin = Game.uiSprites.frameHeight(209);
                UiRenderer.drawPanelNoAlpha(Game.bufferGraphics, 10, begin + basePanelY,
                        215, 250
                        - begin, false, "", false);
            }
            // This only sets colours on g; the header text below draws to the buffer with the
            // colours set next.
            TextDraw.setColors(g, -4426732, -13032703, 4);

            if (mode != 4) {
                if ((mode != 0) && (mode != 5)) {
                    UiRenderer.drawPanelNoAlpha(Game.bufferGraphics, 10, 35,
                            205 + 10, 250, false, "", false);
                }
                TextDraw.setColors(Game.bufferGraphics, -5041, -6924519, 4);
            }
            // paint header
            for (int i = 0; i < columnCount; i++) {
                int headX = columnX[i]
                        + (columnX[i + 1] - columnX[i]) / 2;
                TextDraw.drawString(Game.bufferGraphics, headers[i], headX, 29 + 32, 1);
            }
            // The segment bar spans four rows, matching the four rows drawn per page below.
            UiRenderer.drawSegmentBar(Game.bufferGraphics, originX, originY, totalWidth, rowHeight * 4, 4,
                    columnWidths);

            Game.bufferGraphics.drawRect(23, 90 + 23 + 65, 194, 72);

            // 选中行
            UiRenderer.drawRoundedFrame(Game.bufferGraphics, columnX[0], originY + Game.selectedRow * 19,
                    totalWidth, 19);
        }

        // The buffer is copied on every frame, whether or not the chrome was redrawn, so
        // everything drawn after this line is drawn fresh each frame.
        g.drawImage(Game.bufferImage, 0, 0, 0);

        int selectedIndex = Game.getSelectedIndex();

        TextDraw.setColors(g,
                16179625, 16772818,
                -1);
        // The pager reads as 1-based, for example "2/3" for pageIndex 1.
        if (Game.pageCount > 0) {
            TextDraw.drawText(g, (Game.pageIndex + 1) + "/" + Game.pageCount, 120,
                    295, 1);
        }
        if (Game.pageCount > 1) {
            Game.arrowSprite.advance();
            Game.arrowSprite.drawWithFlags(g, 120, 90, 2);
            Game.arrowSprite.drawWithFlags(g, 120,
                    159, 0);
        }
        // The icon column is column 0, or column 1 in mode 4. Mode 1 never draws icons, so all of
        // its columns are drawn as text.
        int iconColumn = 0;
        if (mode == 4) {
            iconColumn = 1;
        }
        int iconY = 0;
        for (int i = 0; i < 4; i++) {
            MessageEntry entry = null;
            int index = 0;
            // Rows past the end of entries on the last page are simply left blank.
            index = Game.pageIndex * Game.pageSize + i;

            if (index >= entries.size()) {
                continue;
            }

            entry = (MessageEntry) entries.elementAt(index);
            if (entry == null) {
                continue;
            }

            for (int j = 0; j < columnCount; j++) {
                if ((j == iconColumn) && (mode != 1)) {
                    iconY = 86 + i * 19 + 2;

                    if (mode == 0) {
                        InventoryItem item = null;
                        item = InventoryItem.find(entry.id);

                        if (item != null) {
                            item.drawIcon(g, 45, iconY, true);
                        }

                    } else if (mode == 2) {
                        // In modes 2 to 5 the icon cell holds a frame number as text, so a
                        // non-numeric value makes parseInt throw NumberFormatException during
                        // paint.
                        int value = Integer.parseInt(entry.values[j], 10);
                        Game.drawSpriteFrame(SpriteCache.getSprite(ContactEntry.ICON_SPRITE),
                                g, value, 45, iconY, 0);
                    } else if (mode == 3) {
                        iconY = 86 + i * 19 + 2;
                        int value = Integer.parseInt(entry.values[j], 10);
                        SpriteCache.getSprite(27).drawFrame(
                                g, value, 38, iconY, 0);


                    } else if (mode == 4) {

                        // In mode 4 the icon is centred in its column, 10 pixels left of the
                        // midpoint, and uses frame value + 8 of sprite 15.
                        int iconX = columnX[j]
                                + (columnX[j + 1] - columnX[j]) / 2 - 10;
                        int value = Integer.parseInt(entry.values[j]);
                        SpriteCache.getSprite(15).drawFrame(g, value
                                + 8, iconX, iconY, 0);

                    } else if (mode == 5) {
                        int value = Integer.parseInt(entry.values[j], 10);
                        Game.drawSpriteFrame(SpriteCache.getSprite(33),
                                g, value, 45, iconY, 0);
                    }
                } else {
                    // The first column of mode 4 sub-types 0, 2 and 3 uses font 0 in a single
                    // colour; all other text cells use font 1 with the outlined colours.
                    if ((j == 0) && (mode == 4)
                            && ((Game.listSubType == 0) || (Game.listSubType == 3) || (Game.listSubType == 2))) {

                        TextDraw.setFont(0);
                        g.setColor(16772818);
                    } else {
                        TextDraw.setFont(1);

                        TextDraw.setColors(g,
                                16179625, 16772818,
                                -1);
                    }

                    int totalWeight = 0;
                    for (int k = 0; k < columnWidths.length; k++) {
                        totalWeight += columnWidths[k];
                    }
                    if (totalWeight == 0) {
                        return;
                    }
                    // The remainder divided by totalWeight is always 0, so step equals setLayout's
                    // step. A cell's width is weight times step, without eachGap.
                    int step = totalWidth / totalWeight
                            + (totalWidth % totalWeight) / totalWeight;

                    int columnWidth = columnWidths[j] * step;
                    // The selected row scrolls text that is too long inside the cell. Other rows
                    // are clipped to the cell, left-aligned if the text overflows and centred if
                    // it fits.
                    if (Game.selectedRow == i) {
                        UiRenderer.drawBouncingText(g, entry.values[j],
                                TextDraw.stringWidth(entry.values[j]), columnX[j],
                                86 + i * 19 + 2 + 3, columnWidth, 13);
                    } else {
                        g.setClip(columnX[j], 86 + i
                                * 19 + 2 - 2, columnWidth, 19);

                        if (TextDraw.stringWidth(entry.values[j]) > columnWidth) {
                            TextDraw.drawString(g, entry.values[j],
                                    columnX[j], 86 + i * 19
                                    + 2 + 3, 0);
                        } else {
                            TextDraw.drawString(g, entry.values[j], columnX[j]
                                    + (columnWidth >> 1), 86
                                    + i * 19 + 2 + 3, 1);
                        }
                        g.setClip(0, 0, 264, 264);
                    }
                }
            }
        }// end for

        g.setClip(0, 0, 240, 320);

        // 添加描述部分；

        if (mode == 5) {
            UiRenderer.drawLabeledText(g, Game.player.gold
                    + (int) Game.player.bonusMoney, 14, 155 - 140,
                    260, 100, true, false);
            UiRenderer.drawLabeledText(g, Settings.shopHint, 2,
                    155 - 40, 260, 100,
                    true, false);
        } else {
            UiRenderer.drawLabeledText(g, Settings.topHint, 13, 155 - 140,
                    260, 100, true, false);
            UiRenderer.drawLabeledText(g, Settings.bottomHint, 9,
                    155 - 40, 260, 100,
                    true, false);
        }

        // No detail is drawn when the previous screen is 83.
        if (Game.previousScreen() != 83) {
            if (selectedIndex < 0) {
                return;
            }

            if (selectedIndex >= entries.size()) {
                return;
            }

            MessageEntry entry = null;
            entry = (MessageEntry) entries.elementAt(selectedIndex);
            if (entry == null) {
                return;
            }

            // Placeholder used while a row has no detail. The request below is issued again on
            // each paint for as long as the detail stays null.
            String text = Game.getText(266) + "...";

            if (entry.detail != null) {
                text = entry.detail;
            } else {
                // listType 25 fetches details through requestDetail; every other type uses
                // requestEntryInfo with the list type and row id.
                if (listType == 25) {
                    Game.connection.requestDetail(entry.id, 0);
                } else {
                    Game.connection.requestEntryInfo(listType, entry.id);
                }
            }
            UiRenderer.drawScrollingWrappedText(g, text,
                    TextLayout.wrapLines(text, 190), 17 + 10, 155 + 25, 190,
                    75 - 7, 5, 16, false);
            // The heading is drawn only when the talk NPC shows on the map and is the NPC Game is
            // currently talking to.
            if ((Settings.talkNpc != null)
                    && (Settings.talkNpc.showsOnMap())) {
                if (Settings.talkNpc.id == Game.talkNpcId) {
                    Game.drawHeading(g, Settings.talkNpc.name);
                }
            }
        }
    }

    public static void handleInput() {
        switch (state) {
            case 0: {
                int t = 0;
                // The hit box uses 174 by 19, the same width and row height that every layout case
                // in setLayout sets.
                t = Game.touchedRow(4, originX, originY, 174, 19);
                if (t != -1) {
                    // A second tap on the already selected row counts as a confirm; a first tap
                    // only moves the selection and forces a redraw.
                    if (Game.selectedRow == t) {
                        Game.tapConfirmed = true;
                    } else {
                        Game.selectedRow = t;
                        Game.repaintState = 3;
                    }
                }
                if (Game.isKeyPressed(196608)) {
                    MessageEntry entry = null;
                    // The guard prevents an index past the end of entries when the page has fewer
                    // than four rows.
                    if ((Game.getSelectedIndex() < entries.size())
                            && ((entry = (MessageEntry) entries.elementAt(Game.getSelectedIndex())) != null)) {
                        if (EntryList.mode == 0) {
                            selectedItem = InventoryItem.find(entry.id);
                            if (selectedItem == null) {
                                return;
                            }

                            // Item 3001 and bound items get a four-option menu. Other items get
                            // eight options, which add the extra actions in the middle, with the
                            // same closing option last.
                            if ((selectedItem.id == 3001) || (selectedItem.isBound())) {
                                menuItems = new String[4];
                                menuItems[0] = Game.getString(0, 399);
                                menuItems[1] = Game.getString(0, 243);
                                menuItems[2] = Game.getString(0, 456);
                                menuItems[3] = Game.getString(0, 5);
                            } else {
                                menuItems = new String[8];
                                menuItems[0] = Game.getString(0, 399);
                                menuItems[1] = Game.getString(0, 243);
                                menuItems[2] = Game.getString(0, 400);
                                menuItems[3] = Game.getString(0, 401);
                                menuItems[4] = Game.getString(0, 402);
                                menuItems[5] = Game.getString(0, 456);
                                menuItems[6] = Game.getString(0, 462);
                                menuItems[7] = Game.getString(0, 5);
                            }

                        }
                        // In modes other than 0, menuItems must have been set by whoever filled
                        // the list; with no menu the confirm only records the focus row.
                        if (menuItems != null) {
                            state = 1;
                        }
                        Game.setFocusRow(Game.selectedRow);
                        menuIndex = 0;
                    }
                } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                    // Closing also clears the rows and the menu, so a reopened list has to be
                    // filled again.
                    clear();
                    Game.repaintState = 1;
                    Game.closeList();
                    Game.setFocusRow(-1);
                }

                if (EntryList.mode == 0) {
                    // sel is the touched tab or -1. A key step overrides it with wraparound: with
                    // two tabs, stepping left from tab 0 lands on tab 1.
                    int sel = -1, oldTab = tabIndex;

                    sel = UiRenderer.hitTabs(209, 10, 35,
                            6, tabIndex, tabLabels.length, 16);
                    if (Game.isKeyPressed(4112)) {
                        tabIndex -= 1;
                        if (tabIndex < 0) {
                            tabIndex = tabLabels.length - 1;
                        }
                        sel = tabIndex;
                    } else if (Game.isKeyPressed(8256)) {
                        tabIndex += 1;
                        if (tabIndex > tabLabels.length - 1) {
                            tabIndex = 0;
                        }
                        sel = tabIndex;
                    }

                    if (sel != -1) {
                        // Returning here when the tab did not change also skips the arrow touch
                        // tests and Game.handleListInput for this call.
                        if (oldTab == sel) {
                            return;
                        }
                        showTab(sel);
                    }
                } else if (EntryList.mode == 2) {
                    // mode 2 has no tab switching
                } else if (EntryList.mode == 4) {

                    int sel = -1;

                    if (Game.isKeyPressed(4112)) {
                        Game.filterIndex -= 1;
                        if (Game.filterIndex < 0) {
                            Game.filterIndex = Game.filterLabels.length - 1;
                        }
                        sel = Game.filterIndex;
                    } else if (Game.isKeyPressed(8256)) {
                        Game.filterIndex += 1;
                        if (Game.filterIndex > Game.filterLabels.length - 1) {
                            Game.filterIndex = 0;
                        }
                        sel = Game.filterIndex;
                    }
                    if (sel != -1) {
                        Game.filterIndex = sel;
                        // The server is sent a 1-based filter number, so filterIndex 0 is sent as
                        // 1; the data and paging are then refreshed.
                        Game.connection.requestFilter((byte) (Game.filterIndex + 1));
                        Game.refreshData();
                        EntryList.refresh();
                        Game.repaintState = 3;
                    }
                } else if (EntryList.mode == 5) {
                    int oldTab = tabIndex, sel = UiRenderer.hitTabs(209, 10,
                            35, 6,
                            tabIndex, EntryList.tabLabelsAlt.length, 16);
                    if (Game.isKeyPressed(4112)) {
                        tabIndex -= 1;
                        if (tabIndex < 0) {
                            tabIndex = EntryList.tabLabelsAlt.length - 1;
                        }
                        sel = tabIndex;
                    } else if (Game.isKeyPressed(8256)) {
                        tabIndex += 1;
                        if (tabIndex > EntryList.tabLabelsAlt.length - 1) {
                            tabIndex = 0;
                        }
                        sel = tabIndex;
                    }
                    if (sel != -1) {
                        if (oldTab == sel) {
                            return;
                        }
                        tabIndex = sel;
                        // The shop page id is shopBaseId plus 1000 per tab. For example, a base of
                        // 5000 and tab 2 request 7000.
                        Game.connection.requestDetail(Game.shopBaseId
                                + tabIndex * 1000, 1);
                        Game.repaintState = 3;
                        EntryList.refresh();
                    }
                }

                // Touching just above the rows or just below the fourth row stores a key code in
                // Game.pendingKey.
                if (Game.isAreaTouched(120,
                        originY - 20, 16, 20)) {
                    Game.pendingKey = 16388;
                }
                if (Game.isAreaTouched(120,
                        originY + 4 * rowHeight, 16, 20)) {
                    Game.pendingKey = 33024;
                }
                // Game.handleListInput handles the key-driven row and page movement after the
                // touch and tab handling above.
                Game.handleListInput(false, true, false);
                return;
            }
            case 1:
                int option = 0;

                // The option count from menuItems is passed to Game.touchedOption, which returns
                // the touched option or -1.
                option = menuItems.length;

                if ((option = Game.touchedOption(option, 0)) != -1) {
                    if (menuIndex == option) {
                        // 选择确定；
                        Game.tapConfirmed = true;
                    } else {
                        menuIndex = option;
                        Game.repaintState = 3;
                    }
                }

                option = menuItems.length;

                // 右键菜单选项的索引边界；
                option -= 1;

                // Up and down wrap around. With four options, option is 3, so pressing up from 0
                // goes to 3 and pressing down from 3 goes to 0.
                if (Game.isKeyPressed(Game.MASK_UP)) {
                    menuIndex = menuIndex - 1 < 0 ? option : menuIndex - 1;
                } else if (Game.isKeyPressed(Game.MASK_DOWN)) {
                    menuIndex = menuIndex + 1 > option ? 0 : menuIndex + 1;
                }
                // 选项动作；
                if (Game.isKeyPressed(196608)) {
                    // These modes hand the chosen action code straight to the server together with
                    // the row id and Game.focusRow.
                    if ((mode == 1) || (mode == 2) || (mode == 3) || (mode == 5)) {
                        MessageEntry entry = null;
                        entry = (MessageEntry) entries.elementAt(Game.getSelectedIndex());
                        if ((entry != null) && (actionCodes[menuIndex] != 0)) {
                            Game.connection.sendListAction(targetId,
                                    listType, entry.id,
                                    actionCodes[menuIndex],
                                    Game.focusRow);
                        }
                    } else if (mode == 0) {
                        if ((menuItems != null) && (menuItems.length >= 2)
                                && (menuIndex >= 0) && (menuIndex < menuItems.length)) {
                            // The chosen label is matched against the same Game.getString entries
                            // that built the menu. A label that matches no branch, such as the
                            // closing option, only closes the menu.
                            String intent = menuItems[menuIndex];
                            if (intent == Game.getString(0, 243)) {
                                clear();
                                Game.setState(59);
                                EquipScreen.enter(true);
                            } else if (intent == Game.getString(0, 400)) {
                                Game.setState(59);
                                EquipScreen.init(false, true, false);
                            } else if (intent == Game.getString(0, 401)) {
                                // The state only changes when the item is already marked, so this
                                // option can only unmark it and tell the server.
                                if (selectedItem.isMarked()) {
                                    selectedItem.setMarked(!(selectedItem.isMarked()));
                                    Game.connection.sendUnmark(selectedItem.id);
                                }
                            } else if (intent == Game.getString(0, 399)) {

                                if (selectedItem == null) {
                                    return;
                                }

                                // For these action states the item is only queued in
                                // Settings.pendingItem, and only if the player's level is high
                                // enough and the item is usable.
                                if ((Game.player.actionState != 0)
                                        && (Game.player.actionState != 7)) {
                                    if (selectedItem.requiredLevel <= Game.player.level) {
                                        if (!selectedItem.isUnusable()) {
                                            Settings.pendingItem = selectedItem;
                                        }
                                    }
                                } else if (InventoryItem.canGive(selectedItem)
                                        && (Game.tradeTargets.size() != 0)) {
                                    InventoryItem.giveItemId = selectedItem.id;
                                    InventoryItem.giveTo(Settings.talkNpc);
                                    Game.setState(71);
                                } else {

                                    if (selectedItem.hasContents()) {
                                        GoodsGrid.openConfirm(Game.getText(481), 21, selectedItem.id);
                                    } else {
                                        Game.player.useItem(selectedItem);
                                    }
                                }
                            } else if (intent == Game.getString(0, 402)) {
                                Game.connection.sendOrganize();
                            } else if (intent == Game.getString(0, 456)) {
                                // The whole stack is discarded, passing the item's full quantity,
                                // and the data is then refreshed.
                                Game.connection.sendDiscard(selectedItem.id,
                                        selectedItem.quantity);
                                Game.refreshData();
                            } else if (intent == Game.getString(0, 462)) {
                                Game.connection.sendDestroy(selectedItem.id);
                                Game.refreshData();
                            }
                        }

                    } else if (mode == 4) {

                        MessageEntry entry = null;

                        entry = (MessageEntry) entries.elementAt(Game.getSelectedIndex());

                        // Mode 4 acts on the action code, not the label. Code 1 depends on
                        // Game.listSubType, and code 2 opens info, with the player's own row
                        // showing the self info page instead.
                        switch (actionCodes[menuIndex]) {
                            case 1:
                                if (Game.listSubType == 0) {
                                    // Sub-types 0 and 2 send Game.selectedRow, which is the row
                                    // within the page, instead of the focus row the other modes
                                    // send.
                                    Game.connection.sendListAction(targetId,
                                            listType, entry.id,
                                            actionCodes[menuIndex],
                                            Game.selectedRow);
                                } else if (Game.listSubType == 2) {
                                    Game.connection.sendListAction(targetId,
                                            listType, entry.id,
                                            actionCodes[menuIndex],
                                            Game.selectedRow);
                                } else if (Game.listSubType == 3) {
                                    if (entry.id == Game.player.id) {
                                        Game.openSelfInfo(1, true);
                                        break;
                                    } else {
                                        Game.connection.requestPlayerInfo(entry.id);
                                        Game.setWait(3);

                                        break;
                                    }
                                }
                                break;
                            case 2:
                                if (entry.id == Game.player.id) {
                                    Game.openSelfInfo(1, true);
                                } else {
                                    Game.connection.requestPlayerInfo(entry.id);
                                    Game.setWait(3);

                                }
                                break;
                            case 3:
                                // The player's own row only produces an alert and returns early,
                                // leaving the menu open.
                                if (entry.id == Game.player.id) {
                                    Game.showAlert(Game.getText(183));
                                    return;
                                }
                                Game.connection.sendRelationRequest(entry.id);
                                break;
                            case 4:
                                if (entry.id == Game.player.id) {

                                    Game.showAlert(Game.getText(178));
                                    return;
                                }
                                // The message centre remembers its current tab in returnTab before
                                // switching to tab 5, then dispatches action 14 for the row's id.
                                MessageCenterScreen.returnTab = MessageCenterScreen.currentTab;
                                MessageCenterScreen.currentTab = 5;
                                ActionDispatch.dispatchWithId((byte) 14,
                                        entry.id);

                                break;
                            default:
                                break;
                        }
                    }
                    // Every other confirm path closes the menu and goes back to browsing with a
                    // full redraw.
                    Game.repaintState = 3;
                    state = 0;
                    return;
                } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                    // Cancel closes only the menu and keeps the rows.
                    Game.repaintState = 3;
                    state = 0;
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server for the selected row's detail only when it is missing; an empty list or a
     * null row does nothing.
     */
    public static void requestSelected() {
        if (entries.size() == 0) {
            return;
        }
        MessageEntry entry = null;
        entry = (MessageEntry) entries.elementAt(Game.getSelectedIndex());
        if (entry == null) {
            return;
        }
        if (entry.detail == null) {
            Game.connection.requestEntryInfo(listType, entry.id);
        }
    }

}
