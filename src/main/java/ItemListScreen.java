/*
 * Shows a tabbed list chosen by TradeMenu.listTabIds[TradeMenu.cursor]. Tab 1417 shows ownedItems
 * and tab 1418 shows storedItems; both hold instances of this class as rows with a name, count,
 * colours and id. Tab 1419 shows the parallel string vectors entryLabels and entryDetails. paint
 * and update both switch on the static mode: mode 1 draws and drives the list, and mode 2 draws
 * and drives an option popup over it through handleOptions. The static cursor and scrollTop are
 * shared by both paths, and update asks Game.connection.requestList for tabs 1418 and 1419 while
 * their vector is still null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ItemListScreen {
    /**
     * Row text; drawn in color with shadowColor, and compared with Game.player.name before option
     * 106 selects the row.
     */
    public String name;

    /**
     * Drawn as the right-hand column at x 165 of an item row.
     */
    public int count;

    public int color;

    public int shadowColor;

    /**
     * Sent to Game.connection.removeItem or selectItem when the popup acts on this row.
     */
    public int id;

    /**
     * Rows of tab 1417; when the vector is null, paint draws no header, footer or rows for that
     * tab.
     */
    public static Vector ownedItems = null;

    public static Vector storedItems = null;

    /**
     * Labels of tab 1419, read by index together with entryDetails, so both vectors must have the
     * same length; its size gives that tab's row count.
     */
    public static Vector entryLabels = null;

    public static Vector entryDetails = null;

    /**
     * Drawn after the footer label on tab 1419 in place of the player name.
     */
    public static int entryTotal;

    /**
     * 1 is the list and 2 is the option popup; for any other value, paint and update do nothing.
     */
    private static int mode = 0;

    /**
     * Absolute index into the current tab's vector, not a slot on screen.
     */
    public static int cursor = 0;

    /**
     * Index of the first visible row; four rows show at once, so slots 0 to 3 hold rows scrollTop
     * to scrollTop+3.
     */
    public static int scrollTop = 0;

    /**
     * Index into the option array shown in the popup; setMode resets it to 0.
     */
    private static int optionIndex = 0;

    /**
     * Option codes of tab 1417, matched in handleOptions: 106 selects the row, 94 removes it and
     * 101 only closes the popup.
     */
    private static int[] ownedOptions = { 106, 94, 101};

    private static int[] storedOptions = { 94, 101};

    /**
     * Set by update in mode 1 to the vector of the current tab, and used to bound cursor moves and
     * fire.
     */
    private static Vector currentList = new Vector();

    /**
     * Resetting optionIndex keeps a leftover index from going past a shorter option array;
     * repaintState 3 forces a full redraw on the next paint.
     */
    public static void setMode(int mode) {
        ItemListScreen.mode = mode;
        optionIndex = 0;
        Game.tapConfirmed = false;
        Game.repaintState = 3;
    }

    /** True while mode 2, the option popup, shows over the list. */
    static boolean optionsOpen() {
        return mode == 2;
    }

    public static void paint(Graphics g) {
        switch (mode) {
            case 1:
                UiRenderer.drawMessageBox(g, true, 4, 5, Game.getText(558));

                // The tab labels are rebuilt on every paint from listTabIds, so the tabs always
                // follow that array's order.
                String[] s = new String[TradeMenu.listTabIds.length];
                for (int i = 0; i < s.length; i++) {
                    s[i] = Game.getText(TradeMenu.listTabIds[i]);
                }

                // Draws the tabs, highlighting TradeMenu.cursor.
                UiRenderer.drawPagedList(g, 209, 20, 30, 200, 260, 15, 4,
                        TradeMenu.cursor, s, 16);

                int maxItem = 4;

                int itemWidth = 180;
                int itemHeight = 39;
                int offX = 30;
                int offY = 90;
                // Defaults to a single 0 entry; tab 1419 passes two entries set to 1 to
                // drawSegmentBar instead.
                int[] flag = {0};
                Vector list = new Vector();
                // A tab id that matches none of the three cases keeps the empty new Vector, so the
                // header and footer still draw with no rows.
                if (TradeMenu.listTabIds[TradeMenu.cursor] == 1418) {
                    list = storedItems;
                } else if (TradeMenu.listTabIds[TradeMenu.cursor] == 1417) {
                    list = ownedItems;
                } else if (TradeMenu.listTabIds[TradeMenu.cursor] == 1419) {
                    flag = new int[2];
                    flag[0] = 1;
                    flag[1] = 1;
                    list = entryLabels;
                }

                if (list != null) {

                    // Draw header
                    TextDraw.setColors(g, -4426732, -13032703, 4);
                    // Tab 1419 draws different column headers at the same two x positions, 75 and
                    // 165.
                    if (TradeMenu.listTabIds[TradeMenu.cursor] == 1419) {
                        TextDraw.drawString(g, Game.getText(1421), 75,
                                83, 3);
                        TextDraw.drawString(g, Game.getText(505), 165, 83, 3);

                    } else {
                        TextDraw.drawString(g, Game.getText(31), 75, 83,
                                3);
                        TextDraw.drawString(g, Game.getText(1421), 165, 83, 3);

                    }
                    String moneyLabel = Game.getText(561) + ": ";
                    if (TradeMenu.listTabIds[TradeMenu.cursor] == 1419) {
                        moneyLabel = Game.getText(1422) + ": ";
                    }

                    TextDraw.drawString(g, moneyLabel,
                            65, 270, 2);

                    // Tab 1419 shows entryTotal after the label; the item tabs show the player's
                    // name with its own colours.
                    if (TradeMenu.listTabIds[TradeMenu.cursor] == 1419) {
                        TextDraw.drawString(g, entryTotal + "",
                                65 + TextDraw.stringWidth(moneyLabel), 270, 2);
                    } else {

                        UiRenderer.drawTextWithShadow(g,
                                Game.player.name,
                                65 + TextDraw.stringWidth(moneyLabel), 270, Game.player.nameColor,
                                Game.player.nameShadowColor, 2);
                    }

                    // Draw scroll arrows
                    int rowCount = list.size();

                    // Arrows appear only from four rows up; advance steps the sprite each paint,
                    // and the down arrow sits at 90 + 4*39 + 30 = 276.
                    if (list.size() >= 4) {
                        Game.arrowSprite.advance();
                        Game.arrowSprite.drawWithFlags(
                                g, 120, 90, 2);
                        Game.arrowSprite.drawWithFlags(
                                g, 120, 90 + (4 * 39) + 30, 0);

                    }
                    // Draw Item

                    StringUtil.clipTo(g, 30, 90, 181, 150 + 7);

                    // Height uses the larger of rowCount and 4, so a short list still gets four
                    // slots; for example 2 rows give height 39*4 = 156 with 4 segments.
                    UiRenderer.drawSegmentBar(
                            g, offX, offY, itemWidth, itemHeight
                            * (rowCount > maxItem ? rowCount : maxItem), rowCount > maxItem ? rowCount : maxItem,
                            flag);
                    // Walks the four visible slots; the cursor frame is drawn before the bounds
                    // check, so it still shows when the cursor's slot is past the last row.
                    for (int i = scrollTop;i < scrollTop + maxItem;i++) {
                        if (cursor == i) {

                            UiRenderer.drawRoundedFrame(
                                    g, offX,
                                    offY + itemHeight * (i - scrollTop),
                                    itemWidth, itemHeight);
                        }

                        if (i >= list.size())
                         break;

                        if (TradeMenu.listTabIds[TradeMenu.cursor] == 1419) {

                            TextDraw.setColors(g, -4426732, -13032703, 4);
                            // Row text is centred on the slot: y = 90 + (i - scrollTop)*39 + 19,
                            // so i = 5 with scrollTop = 3 gives 187.
                            TextDraw.drawString(g, (String) entryLabels
                                    .elementAt(i), 75,
                                    offY + (i - scrollTop) * itemHeight
                                    + 19, 3);
                            // Draw name
                            g.setClip(offX, 90, 178, 157);
                            // Only the selected row calls drawBouncingText, passing the detail's
                            // pixel width and a y raised by 7; the other rows use plain drawString
                            // at the same x.
                            if (i == cursor) {
                                UiRenderer.drawBouncingText(
                                        g, (String) entryDetails
                                        .elementAt(i),
                                        TextDraw
                                        .stringWidth((String) entryDetails
                                        .elementAt(i)),
                                        121, offY + (i - scrollTop)
                                        * itemHeight + 19 - 7, 90,
                                        13);
                            } else {
                                TextDraw.drawString(g, (String) entryDetails
                                        .elementAt(i), 121, offY
                                        + (i - scrollTop) * itemHeight
                                        + 19, 2);
                            }

                            // Clears the narrower clip set for each 1419 row before the next row.
                            StringUtil.resetClip(g);
                        } else {

                            ItemListScreen entry = (ItemListScreen)list
                                    .elementAt(i);
                            // Draw number
                            TextDraw.setColors(g, -4426732, -13032703, 4);
                            TextDraw.drawString(g, entry.count + "", 165,
                                    offY + (i - scrollTop) * itemHeight
                                    + 19, 3);
                            UiRenderer.drawTextWithShadow(g,
                                    entry.name, offX, offY + (i
                                    - scrollTop) * itemHeight + 19,
                                    entry.color, entry.shadowColor, 2);

                        }
                    }
                    // Drops the list-area clip so the back button below is not cut off.
                    StringUtil.resetClip(g);
                }

                // DRAW BACK BT
                TradeMenu.choices[0].drawCaptionAt(g, 84, 294, Game
                        .getText(1420));
                Game.repaintState = 0;
                break;

            case 2:
                // The popup exists only for the two item tabs; on tab 1419 mode 2 draws nothing.
                if (TradeMenu.listTabIds[TradeMenu.cursor] == 1418) {
                    ItemListScreen
                            .paintOptions(g, storedOptions);
                } else if (TradeMenu.listTabIds[TradeMenu.cursor] == 1417) {
                    ItemListScreen
                            .paintOptions(g, ownedOptions);
                }
                break;
        }
    }

    public static void update() {
        int i;
        switch (mode) {
            case 1:
                // Must run before any input below, because every cursor bound uses currentList.
                if (TradeMenu.listTabIds[TradeMenu.cursor] == 1417) {
                    currentList = ownedItems;
                } else if (TradeMenu.listTabIds[TradeMenu.cursor] == 1418) {
                    currentList = storedItems;
                } else if (TradeMenu.listTabIds[TradeMenu.cursor] == 1419) {
                    currentList = entryLabels;
                }

                // Cleared each frame; only a second tap on the already selected row sets it again.
                Game.tapConfirmed = false;
                int maxItem = 4;
                int offX = 30;
                int offY = 90;
                int itemWidth = 180;
                int itemHeight = 39;

                // Hit areas use the same geometry as paint, so slot i covers y 90 + 39*i.
                int[][] ir = Game.listHitAreas(maxItem, offY, itemWidth, itemHeight,
                        0);

                // Touch rows
                for (i = 0; i < maxItem; i++) {
                    if (Game.isTouched(ir[i])) {
                        // The first tap on a row moves the cursor there, and a tap on the selected
                        // row confirms it; for example scrollTop 2 with slot 1 tapped sets cursor
                        // 3.
                        if (cursor == i + scrollTop) {
                            if (cursor < currentList.size()) {
                                Game.tapConfirmed = true;
                            }
                        } else {
                            if (i + scrollTop < currentList.size()) {
                                cursor = i + scrollTop;
                            }
                        }
                    }
                }
                // Touch TAB

                ir = Game.tabHitAreas(TradeMenu.listTabIds.length, 35,
                        25, 50, 25, 15);

                for (i = 0; i < TradeMenu.listTabIds.length; i++) {
                    if (Game.isTouched(ir[i])) {
                        // Changing tab always starts at the top of the new list.
                        TradeMenu.cursor = (byte) i;
                        cursor = 0;
                        scrollTop = 0;
                        // Every branch returns, so a tab tap ends this frame; a missing 1418 or
                        // 1419 list is requested, and a loaded one builds a ScrollList with its
                        // size.
                        if (TradeMenu.listTabIds[i] == 1418 && storedItems == null) {
                            Game.connection.requestList(1);
                            return;
                        } else if (TradeMenu.listTabIds[i] == 1419 && entryLabels == null) {
                            Game.connection.requestList(2);
                            return;
                        } else if (TradeMenu.listTabIds[i] == 1417 && ownedItems != null) {
                            new ScrollList(offX, offY, itemWidth, itemHeight,
                                    ownedItems.size(), maxItem, 2);
                            return;
                        } else if (TradeMenu.listTabIds[i] == 1418 && storedItems != null) {
                            new ScrollList(offX, offY, itemWidth, itemHeight,
                                    storedItems.size(), maxItem, 2);
                            return;
                        } else if (TradeMenu.listTabIds[i] == 1419 && entryLabels != null) {
                            new ScrollList(offX, offY, itemWidth, itemHeight,
                                    entryLabels.size(), maxItem, 2);
                            return;
                        } else {
                            return;
                        }
                    }
                }

                if (TradeMenu.choices[0].updateAt(84, 294)) {
                    // With no player name an alert shows; otherwise selectItem(-1) is sent.
                    if (Game.player.name == null) {
                        Game
                                .showAlert(Game
                                        .getText(1492));
                        break;
                    }
                    Game.connection.selectItem(-1);

                    return;
                }
                // Taps on the arrow areas set pendingKey to the same codes the up and down
                // branches below test.
                if (Game.isAreaTouched(120, 70, 16, 20))// up

                {
                    Game.pendingKey = 16388;

                }
                if (Game.isAreaTouched(120, 246, 16, 20))// down
                {
                    Game.pendingKey = 33024;

                }

                // Leaving nulls all four vectors, so the next visit finds tabs 1418 and 1419
                // unloaded and requests them again.
                if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {

                    // goBack
                    Game.goBack();
                    // release all


                    ItemListScreen. ownedItems = null;
                    ItemListScreen. storedItems = null;
                    ItemListScreen. entryLabels = null;
                    ItemListScreen. entryDetails = null;
                    break;
                }

                else if (Game.isKeyPressed(196640)
                        || Game.isKeyPressed(196608) || Game.tapConfirmed) { // fire

                    // On the 1419 tab, fire sets TradeMenu.selectedPlayer to the player rather than
                    // opening the option popup.
                    if (TradeMenu.listTabIds[TradeMenu.cursor] == 1419) {
                        TradeMenu.selectedPlayer = Game.player;

                    }
                    else if (cursor < currentList.size()) {
                        setMode(2);
                    }

                } else if (Game.isKeyPressed(16388)) {
                    // Up wraps from the first row to the last with the window at its end: 10 rows
                    // give cursor 9 and scrollTop 6, and 2 rows give cursor 1 and scrollTop 0.
                    if (cursor > 0) {
                        cursor--;
                        if (cursor < scrollTop) {
                            scrollTop--;
                        }
                    } else {
                        cursor = currentList.size() - 1;
                        scrollTop = currentList.size() - 4;
                        if (scrollTop < 0)
                            scrollTop = 0;
                    }
                } else if (Game.isKeyPressed(33024)) {
                    // Down past the last row wraps to the top of the list.
                    if (cursor < currentList.size() - 1) {
                        cursor++;
                        if (cursor >= scrollTop + maxItem) {
                            scrollTop++;
                        }
                    } else {
                        scrollTop = 0;
                        cursor = 0;
                    }
                } else if (Game.isKeyPressed(4112)) {
                    // left
                    if (TradeMenu.cursor > 0) {
                        TradeMenu.cursor--;

                    }
                    scrollTop = 0;
                    cursor = 0;
                } else if (Game.isKeyPressed(8256)) {

                    // right
                    if (TradeMenu.cursor < 2) {
                        TradeMenu.cursor++;

                    }
                    scrollTop = 0;
                    cursor = 0;
                }
                // A tab whose vector is still null is requested, and the frame ends before the
                // scroll checks below.
                if (TradeMenu.listTabIds[TradeMenu.cursor] == 1418) {
                    if (storedItems == null) {
                        Game.connection.requestList(1);
                        return;
                    }
                }

                else if (TradeMenu.listTabIds[TradeMenu.cursor] == 1419) {

                    if (entryLabels == null) {
                        Game.connection.requestList(2);
                        return;
                    }
                }
                // When the cursor sits one row below the window and is not the last row, the
                // window moves down and the frame ends, so the check after it waits a frame.
                if (cursor != currentList.size() - 1
                        && cursor == scrollTop + 4) {
                    scrollTop++;
                    return;
                }
                // Keeps one row visible above the cursor unless it is on row 0; cursor 3 with
                // scrollTop 3 becomes scrollTop 2.
                if (cursor != 0 && cursor == scrollTop) {
                    scrollTop--;

                }

                break;
            case 2:
                // Each item tab passes its own option array together with the vector that cursor
                // indexes.
                if (TradeMenu.listTabIds[TradeMenu.cursor] == 1418) {
                    handleOptions(storedOptions, storedItems);
                } else if (TradeMenu.listTabIds[TradeMenu.cursor] == 1417) {
                    handleOptions(ownedOptions, ownedItems);
                }
                break;

        }

    }

    /**
     * Redraws only when repaintState is nonzero, then clears it; handleOptions sets it to 3 at the
     * end of every call.
     */
    private static void paintOptions(Graphics g, int[] options) {
        if (Game.repaintState != 0) {
            UiRenderer.drawNumberedOptions(
                    g, 2, options, 135, optionIndex, true, true);
            Game.repaintState = 0;
        }

    }

    /**
     * Runs the action picked from option codes p for the row at cursor in list. list must be
     * loaded and have a row at cursor when fire is pressed.
     */
    private static void handleOptions(int[] p, Vector list) {
        int val;
        // Touch follows the same two-tap rule as the list: the first tap picks an option and a
        // second tap on it confirms.
        if ((val = Game.touchedOption(p.length, 0)) != -1) {
            if (optionIndex == val) {
                Game.tapConfirmed = true;
            } else {

                optionIndex = val;
                Game.repaintState = 3;
            }
        }
        if (Game.isKeyPressed(196640)
                || Game.isKeyPressed(196608) || Game.tapConfirmed) {

            ItemListScreen entry = (ItemListScreen)list
                    .elementAt(cursor);
            if (entry != null) {
                // Each handled code returns to mode 1 through setMode, which resets optionIndex
                // and forces a full redraw.
                switch (p[optionIndex]) {
                    case 94:
                        Game.connection.removeItem(entry.id);
                        setMode(1);
                        break;
                    case 106:
                        // Selection is sent only when there is no player name or it differs from
                        // the row's name; the popup closes in either case.
                        if (Game.player.name == null
                                || !Game.player.name.equals(entry.name)) {
                            Game.connection.selectItem(entry.id);
                        }
                        setMode(1);
                        break;
                    // Neither option array holds 1420, so this branch runs only if one of them is
                    // given that code.
                    case 1420:
                        setMode(1);
                        if (Game.player.name != null) {

                            Game.connection.selectItem(-1);
                        } else {
                            Game
                                    .showAlert(Game
                                            .getText(1492));
                        }
                        
                        break;
                    case 101:
                        setMode(1);
                        break;
                    default:
                        break;
                }
            }
        } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
            // goBack
            setMode(1);

        } else if (Game.isKeyPressed(16388)) {
            // Counts the current tab's array rather than p, which match for both callers; with 3
            // options, up from 0 wraps to 2.
            int count = 0;

            if (TradeMenu.listTabIds[TradeMenu.cursor] == 1418) {
                count = storedOptions.length;
            } else if (TradeMenu.listTabIds[TradeMenu.cursor] == 1417) {
                count = ownedOptions.length;
            }

            optionIndex--;
            if (optionIndex < 0) {
                optionIndex = count - 1;
            }
        } else if (Game.isKeyPressed(33024)) {

            int count = 0;
            if (TradeMenu.listTabIds[TradeMenu.cursor] == 1418) {
                count = storedOptions.length;
            } else if (TradeMenu.listTabIds[TradeMenu.cursor] == 1417) {
                count = ownedOptions.length;
            }
            optionIndex++;
            if (optionIndex >= count) {
                optionIndex = 0;
            }
        }

        // Set every frame, so paintOptions redraws the popup on every paint while it is open.
        Game.repaintState = 3;
    }

}
