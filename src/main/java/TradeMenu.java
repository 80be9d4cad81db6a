/*
 * Runs a full-screen menu for player lists, party and guild tabs, ticket tabs and market listings,
 * all in static state. Each frame, update() reads keys and touches and paint() draws; both switch
 * first on state (0 list, 1 option popup, 2 yes/no confirm, 3 rank list, 4 goods detail) and then
 * on mode, which picks the list shown. In the list state, key and tab input change mode, cursor or
 * page, and new pages are asked for through Game.connection. openSelected picks the option ids for
 * the highlighted row and opens the popup, which updateOptions drives. executeOption or a
 * confirmed dialog then sends the chosen action. optionIds, optionLabels, selectedRow and
 * selectedPlayer are shared by all these steps, so optionIds must be set before state becomes 1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TradeMenu {

    /**
     * Compared with the id passed to showOptions when checkId is true. It is cleared to 0 whenever
     * showOptions runs while Game.currentScreen() is 8.
     */
    public static int selectionId;
    /**
     * Set by showOptions. Cleared by reset, by executeOption and by the right soft key in
     * updateOptions.
     */
    public static boolean popupOpen = false;
    /**
     * When true, openSelected records the row's player and reopens the popup with the optionIds
     * and optionLabels already in place, skipping the per-mode choice. The right soft key in the
     * list state clears it.
     */
    public static boolean optionsOnly = false;
    public static Button[] choices;
    /**
     * 0 is the normal list. In mode 0, 1 and 2 swap the player options for subMode1Options or
     * subMode2Options, and paintOptions draws a reward dialog instead. Any non-zero value blocks
     * tab stepping with message 405 or 406. Options 203 and 204 reset it to 0.
     */
    private static int subMode = 0;
    /**
     * Which list is shown. Modes 0 to 2 are the trade tabs, 6 uses the party members, 7 the guild
     * tabs and 15 the ticket tabs. 8, 9 and 10 are server lists, 11, 13 and 14 are market lists,
     * and 12 is a single listing. The right soft key sets -1, and paintList and handleTouch then
     * return early.
     */
    public static byte mode = 0;
    /**
     * The market list (11, 13 or 14) that mode 12 goes back to with the right soft key. Option 121
     * reloads it, and a confirmed buyout also reloads it for 11 and 14.
     */
    public static byte prevMode = 0;
    /**
     * Rows for the local modes, indexed across pages. The Vector is shared rather than copied:
     * modes 0 and 1 alias list, 6 Game.partyMembers and 7 Game.guildMembers. The null removal in
     * loadPage therefore edits those Vectors themselves.
     */
    private static Vector entries = new Vector();
    /**
     * Rows of the one server page now shown. Rows are read by on-page index, not by pageIndex *
     * rows. reset and loadPage(true) set it to null before a new request, and readers check for
     * null.
     */
    public static Vector list = new Vector();
    /**
     * 0 list, 1 option popup, 2 yes/no confirm, 3 rank sub-list, 4 goods detail. paint, update and
     * updateOptions all branch on it.
     */
    public static int state;
    /**
     * Rows per page, indexed by mode, so its 16 entries cover modes 0 to 15. A negative mode must
     * never reach an index into it. Every value is 7, matching the 7 rows passed to the list and
     * market requests.
     */
    public static final int[] pageRows = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
    /**
     * Tab index within guildTabIds in mode 7 and within ticketTabIds in mode 15. The trade-tab
     * touch in handleTouch also sets it. Key moves wrap, e.g. at 0 a left step gives 3 in mode 7.
     */
    public static byte cursor = 0;
    /**
     * Tab highlighted by drawPagedList. In modes 7 and 15 it copies cursor. In the trade layout it
     * copies mode, so tab position n is lit for mode n.
     */
    private static byte savedCursor = 0;
    static final int[] listTabIds = {1417, 1418, 1419};
    /**
     * Six trade tabs. handleTouch maps 84, 86 and 447 to modes 0, 1 and 2. 448 to 450 only show
     * message 404 and leave the mode as it was.
     */
    private static int[] tradeTabIds = {84, 86, 447, 448, 449, 450};
    /**
     * Guild tabs. 56 is the member list and 55 a grid of cells fetched 10 per page. 53 and 1268
     * show scrolling text and take no row selection.
     */
    private static int[] guildTabIds = {56, 53, 1268, 55};
    /**
     * Ticket tabs. 432 is a server list (type 101). 433, 434 and 435 show ticketText, ticketNote
     * and ticketExtra.
     */
    private static int[] ticketTabIds = {432, 433, 434, 435};
    /**
     * Each ticket text stays null until fetched. The matching request is sent while its tab is
     * selected and the value is still null.
     */
    public static String ticketText = null;
    public static String ticketNote = null;
    public static String ticketExtra = null;
    /**
     * Decides whether a confirm on tab 433 calls claimTicket. It also changes the argument given
     * to that tab's message box (470 instead of -1).
     */
    public static boolean ticketClaimable = false;
    /**
     * Drawn after text 1414 on the last row of tab 433.
     */
    public static int count;

    /**
     * Option arrays for the popup. Each ends with 44, which executeOption treats as plain close.
     * The label loops prefix that last entry with "0.", so number key 0 reaches it. mode11Options
     * is used on a market search row, detailOptions in mode 12 unless prevMode is 13.
     */
    private static int[] mode11Options = {121, 122, 123, 124, 125, 126, 127, 128, 341, 438, 44};
    private static int[] detailOptions = {121, 123, 124, 44};
    /**
     * Used for rows of mode 13. detailOptionsMode13 is used when mode 12 was opened from mode 13,
     * and carries 129, which cancels the listing.
     */
    private static int[] mode13Options = {122, 128, 129, 44};
    private static int[] detailOptionsMode13 = {121, 129, 44};
    private static int[] mode14Options = {122, 123, 124, 128, 44};
    /** What a market page with no listings offers: search, selling, refresh and close. */
    private static int[] marketListOptions = {341, 438, 128, 44};
    /**
     * Party option sets, chosen in openSelected by whether the row is the player and whether
     * Game.player.isLeader().
     */
    private static int[] partySelfLeaderOptions = {106, 107, 44};
    private static int[] partySelfOptions = {106, 44};
    private static int[] partyMemberLeaderOptions = {94, 95, 104, 105, 106, 107, 120, 44};
    private static int[] partyMemberOptions = {94, 95, 106, 120, 44};
    /**
     * Mode 0 rows with subMode 0. The scroll-input path in update also uses it and runs its first
     * id, 94, directly.
     */
    static final int[] playerOptions = {94, 95, 113, 96, 118, 44};
    private static int[] mode1Options = {94, 114, 44};
    private static int[] subMode1Options = {204, 44};
    private static int[] subMode2Options = {203, 44};
    /**
     * Guild option sets, chosen in openSelected by Game.player.rank and, for ranks 2 and 3, by the
     * target's rank.
     */
    private static int[] guildLeaderOptions = {94, 95, 96, 112, 108, 109, 119, 44};
    private static int[] guildViceOptions = {94, 95, 96, 109, 108, 119, 44};
    private static int[] guildElderOptions = {94, 95, 96, 108, 119, 44};
    private static int[] guildMemberOptions = {94, 95, 96, 119, 44};
    private static int[] guildSelfLeaderOptions = {110, 426, 44};
    private static int[] guildSelfOptions = {111, 44};
    /**
     * Options for rows of modes 8 and 9.
     */
    private static int[] listOptions = {94, 95, 96, 116, 44};

    /**
     * optionIds and optionLabels are parallel arrays indexed by selectedRow. Every opener fills
     * both before setting state 1, except setOptions, which leaves a null label for ids of 484 and
     * above.
     */
    public static int[] optionIds;
    public static String[] optionLabels;
    /**
     * Row within the popup, confirm or rank list. It is separate from Game.selectedRow, which is
     * the highlighted list row.
     */
    private static int selectedRow;
    /**
     * Target of the option actions. It is set from the list row, from openFor, or to Game.player
     * for the guild text tabs and option 426.
     */
    public static Settings selectedPlayer;
    /**
     * Read only by option 89, where an itemId of -1 shows message 182 instead of using an item.
     */
    public static ContactEntry selectedTarget;
    /**
     * targetIds and extraInfo are passed through to sendOption in the default case of
     * executeOption.
     */
    public static int[] targetIds;
    public static int extraInfo;
    /**
     * Rank titles for state 3, filled by option 108.
     */
    private static String[] subLabels;
    /**
     * Which confirm dialog is open (1 to 9). showConfirm sets it and updateOptions acts on it.
     */
    private static int popupKind;
    private static String popupTitle;
    /**
     * True after openFor. paintList then draws Game.paintSubPanel instead of a list, and the list
     * state closes the menu.
     */
    private static boolean inSubPanel;

    static {
        popupKind = 0;
        inSubPanel = false;
    }

    public static void setSubMode(int value) {
        subMode = value;
    }

    /**
     * Switches lists without a server request: state goes back to the list and loadPage(false)
     * rebinds entries and paging for the new mode.
     */
    public static void setMode(byte value) {
        mode = value;
        state = 0;
        loadPage(false);
    }

    /**
     * Drops the current server page and any open popup. The list readers all test list for null,
     * so nothing is drawn until new rows arrive.
     */
    public static void reset() {
        list = null;
        state = 0;
        popupOpen = false;
        optionsOnly = false;
    }

    /**
     * The list is painted under each popup, so states 1 to 3 show the dialog over the current
     * page. State 4 draws only the goods detail.
     */
    public static void paint(Graphics graphics) {
        switch (state) {
            case 0:
                paintList(graphics);
                return;
            case 1:
                paintList(graphics);
                paintOptions(graphics);
                return;
            case 2: {
                paintList(graphics);
                String[] buttons = {Game.getText(0, 4), Game.getText(0, 44)};
                // showConfirm starts selectedRow at 1, the second button. updateOptions acts only
                // when the confirmed row is not 1, so confirming without moving does nothing.
                UiRenderer.drawDialogResettingCounter(graphics, popupTitle, buttons, selectedRow, 100, true, Game.getText(0, 177), true);
                return;
            }
            case 3:
                paintList(graphics);
                UiRenderer.drawOptionsDialog(graphics, subLabels, 135, selectedRow, true, true);
                return;
            case 4:
                GoodsGrid.paintDetail(graphics, 0, 0, -1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the popup with whatever optionIds are already set, so a caller must set them first:
     * updateOptions reads optionIds.length. With checkId the call is ignored unless id equals
     * selectionId.
     */
    public static void showOptions(int id, boolean checkId) {
        if (checkId && id != selectionId) {
            return;
        }

        if (Game.currentScreen() == 8) {
            selectionId = 0;
        }

        selectedRow = 0;
        state = 1;
        popupOpen = true;
    }

    /**
     * Per-frame input handler. In the list state it handles leaving, opening a row, tabs and
     * touches, and then paging. The other states hand off to updateOptions or the goods detail.
     */
    public static void update() {
        switch (state) {
            case 0:
                // The single-listing view only returns to prevMode through setMode, which sends no
                // request, or opens its options on mask 196608, the mask that also runs an option
                // in updateOptions.
                if (mode == 12) {
                    if (!Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                        if (Game.isKeyPressed(196608)) {
                            openSelected();
                        }
                        break;
                    }
                    setMode(prevMode);
                } else {
                    // After a popup opened by openFor is dismissed, state is back to 0 and this
                    // closes the whole menu instead of showing a list.
                    if (inSubPanel) {
                        Game.closeMenu();
                        break;
                    }

                    // Leaving sets mode to -1 so nothing is painted or indexed by mode. Screen 1
                    // is re-entered through setState, and any other screen through goBack.
                    if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                        mode = -1;
                        subMode = 0;
                        if (Game.currentScreen() != 1) {
                            Game.goBack();
                        } else {
                            Game.setState(Game.currentScreen());
                        }

                        if (optionsOnly) {
                            optionsOnly = false;
                        }
                    } else if (Game.isKeyPressed(196608)) {
                        openSelected();
                    } else if (Game.isAreaTouched(70 - Game.uiSprites.frameWidth(38), 295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
                        Game.pendingKey = Game.MASK_STAR;
                    } else if (Game.isAreaTouched(170, 295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
                        Game.pendingKey = Game.MASK_POUND;
                    }

                    // Server-paged and market lists use a fixed grid of 7 row hit areas. The first
                    // tap on a row highlights it, and a second tap on the highlighted row opens
                    // it.
                    if (mode == 8 || mode == 9 || mode == 6 || mode == 10 || mode == 11 || mode == 13 || mode == 14) {
                        int[][] rects = Game.rowHitAreas(7, 120, 68, 210, 30, 0);
                        Game.tapConfirmed = false;

                        for (int i = 0; i < 7; ++i) {
                            if (Game.isTouched(rects[i])) {
                                // tapConfirmed records that this tap was used, so the same touch
                                // is not handled a second time as a confirm.
                                if (Game.selectedRow == i) {
                                    openSelected();
                                    Game.tapConfirmed = true;
                                } else {
                                    Game.selectedRow = i;
                                }

                                Game.repaintState = 3;
                                break;
                            }
                        }
                    } else if (mode == 7) {
                        // In mode 7, key mask 4112 steps cursor back and 8256 steps it forward,
                        // both wrapping over the four guild tabs. Example: cursor 3 plus 8256
                        // gives 0.
                        handleTouch();
                        if (Game.isKeyPressed(4112)) {
                            if (cursor > 0) {
                                --cursor;
                            } else {
                                cursor = (byte) (guildTabIds.length - 1);
                            }

                            Game.repaintState = 3;
                        } else if (Game.isKeyPressed(8256)) {
                            if (cursor < guildTabIds.length - 1) {
                                ++cursor;
                            } else {
                                cursor = 0;
                            }

                            Game.repaintState = 3;
                        }

                        savedCursor = cursor;
                        // Any key move that ends on tab 55 asks for grid page 0 with 10 cells.
                        // Touch selection of that tab is handled in handleTouch.
                        if ((Game.isKeyPressed(8256) || Game.isKeyPressed(4112)) && guildTabIds[cursor] == 55) {
                            Game.connection.requestGridPage(0, 10);
                            Game.showLoading();
                        }
                    } else if (mode == 15) {
                        handleTouch();
                        // Mode 15 uses the same wrapping cursor over the ticket tabs. The upper
                        // bound is taken from guildTabIds; both arrays have 4 entries, so the
                        // range is 0 to 3 either way.
                        if (Game.isKeyPressed(4112)) {
                            if (cursor > 0) {
                                --cursor;
                            } else {
                                cursor = (byte) (ticketTabIds.length - 1);
                            }

                            Game.repaintState = 3;
                        } else if (Game.isKeyPressed(8256)) {
                            if (cursor < guildTabIds.length - 1) {
                                ++cursor;
                            } else {
                                cursor = 0;
                            }

                            Game.repaintState = 3;
                        }

                        savedCursor = cursor;
                        // A ticket text is requested while its tab is selected and the stored
                        // value is still null. Once a reply fills it, no further request is made.
                        if (ticketTabIds[cursor] == 433) {
                            if (ticketText == null) {
                                Game.connection.requestTicketText();
                            }
                        } else if (ticketTabIds[cursor] == 434) {
                            if (ticketNote == null) {
                                Game.connection.requestTicketNote();
                            }
                        } else if (ticketTabIds[cursor] == 435 && ticketExtra == null) {
                            Game.connection.requestTicketExtra();
                        }
                    } else {
                        handleTouch();
                        switch (mode) {
                            // A row from the scroll input skips the popup. optionIds becomes
                            // playerOptions and selectedRow 0, so executeOption runs id 94 on that
                            // row. If Game.selectedRow is past entries or the row is null, update
                            // returns before the tab and paging code.
                            case 0: {
                                int row;
                                if ((row = UiRenderer.handleScrollInput()) != -1) {
                                    selectedRow = 0;
                                    optionIds = playerOptions;
                                    Settings item;
                                    if (Game.selectedRow < entries.size() && (item = (Settings) entries.elementAt(Game.selectedRow)) != null) {
                                        selectedPlayer = item;
                                        executeOption();
                                        break;
                                    }

                                    return;
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        // Tab stepping through modes 0 to 5. Key 4112, or a touch at x 0, moves
                        // down while mode > 0. Key 8256, or a touch on the fifth tab slot at 6 + 4
                        // * (tabWidth + 6), moves up while mode < 5. For modes 3 to 5, loadPage
                        // finds no list type and only rebuilds the local page.
                        int tabHeight = Game.uiSprites.frameHeight(209);
                        int tabWidth = Game.uiSprites.frameWidth(209);
                        if (!Game.isKeyPressed(4112) && !Game.isAreaTouched(0, 27, tabHeight >> 1, tabHeight)) {
                            if ((Game.isKeyPressed(8256) || Game.isAreaTouched(6 + 4 * (tabWidth + 6), 27, tabHeight >> 1, tabHeight)) && mode < 5) {
                                if (subMode != 0) {
                                    Game.showMessage(Game.getText(0, subMode == 1 ? 405 : 406));
                                    break;
                                }

                                ++mode;
                                loadPage(true);
                            }
                        } else if (mode > 0) {
                            if (subMode != 0) {
                                Game.showMessage(Game.getText(0, subMode == 1 ? 405 : 406));
                                break;
                            }

                            --mode;
                            loadPage(true);
                        }

                        savedCursor = mode;
                    }

                    // updatePaging may change Game.pageIndex. When it does for a server-paged
                    // view, the new page is requested with the new index and the old index is
                    // restored below. Views that page locally return before that restore, so their
                    // new index stays; tab 56 is an example.
                    int savedPage;
                    pageRequest: {
                        if (mode == 7) {
                            // Only tabs 55 and 56 page. Tab 56 pages its local entries. Tab 55
                            // asks for 10 grid cells of the new page.
                            if (guildTabIds[cursor] != 55 && guildTabIds[cursor] != 56) {
                                return;
                            }

                            savedPage = Game.pageIndex;
                            Game.updatePaging(true, true);
                            if (savedPage == Game.pageIndex || guildTabIds[cursor] != 55) {
                                return;
                            }

                            Game.connection.requestGridPage(Game.pageIndex, 10);
                        } else {
                            // Ticket tab 432 pages as server list type 101, 7 rows per page.
                            if (mode == 15) {
                                if (ticketTabIds[cursor] != 432) {
                                    return;
                                }

                                savedPage = Game.pageIndex;
                                Game.updatePaging(true, true);
                                if (savedPage == Game.pageIndex) {
                                    return;
                                }

                                Game.connection.requestList(101, Game.pageIndex, 7);
                            } else {
                                savedPage = Game.pageIndex;
                                Game.updatePaging(true, true);
                                if (savedPage == Game.pageIndex || mode != 8 && mode != 1 && mode != 0 && mode != 9 && mode != 2 && mode != 10 && mode != 11 && mode != 13 && mode != 14) {
                                    return;
                                }

                                // Mode to list type: 8 gives 0, 9 gives 1, 0 gives 2, 1 gives 3, 2
                                // gives 4 and 10 gives 100. Mode 11 repeats the stored MarketData
                                // query for the page. 13 and 14 have their own requests.
                                int pageNum = Game.pageIndex;
                                if (mode == 8) {
                                    Game.connection.requestList(0, pageNum, 7);
                                } else if (mode == 9) {
                                    Game.connection.requestList(1, pageNum, 7);
                                } else if (mode == 1) {
                                    Game.connection.requestList(3, pageNum, 7);
                                } else if (mode == 0) {
                                    Game.connection.requestList(2, pageNum, 7);
                                } else if (mode == 2) {
                                    Game.connection.requestList(4, pageNum, 7);
                                } else if (mode == 10) {
                                    Game.connection.requestList(100, pageNum, 7);
                                } else if (mode == 11) {
                                    Game.connection.requestMarket(MarketData.queryCategory, MarketData.queryGrade, MarketData.queryLevel, MarketData.queryKind, pageNum, 7, MarketData.queryMinPrice, MarketData.queryMaxPrice, MarketData.queryKeyword, MarketData.querySort, -1);
                                } else if (mode == 13) {
                                    Game.connection.requestOwnListings(pageNum, 7);
                                } else {
                                    if (mode != 14) {
                                        break pageRequest;
                                    }

                                    Game.connection.requestWatchedListings(pageNum, 7);
                                }
                            }

                            Game.showLoading();
                        }
                    }

                    // the shown page stays until the requested one arrives
                    Game.pageIndex = savedPage;
                }
                return;
            case 1:
                updateOptions();
                return;
            case 2:
                updateOptions();
                return;
            case 3:
                updateOptions();
                return;
            case 4:
                // The goods detail closes on mask 393216 or on a back or confirm tap, clearing
                // Game.popup. Otherwise it keeps scrolling the detail.
                if (!Game.isKeyPressed(393216) && !Game.isBackTapped() && !Game.isConfirmTapped()) {
                    GoodsGrid.scrollDetail(false);
                    break;
                }

                Game.popup = 0;
                state = 0;
                return;
            default:
                break;
        }
    }

    /**
     * With request true and mode 0, 1 or 2, it drops list, clears Game's list and asks for page 0
     * of 7 rows, returning before the local setup. entries and paging are left as they were.
     * Otherwise it leaves the sub panel and sets paging for the mode: page size only for
     * server-paged modes, and nothing for mode 12.
     */
    private static void loadPage(boolean request) {
        Game.repaintState = 3;
        if (request) {
            int listType = -1;
            switch (mode) {
                case 0:
                    listType = 2;
                    break;
                case 1:
                    listType = 3;
                    break;
                case 2:
                    listType = 4;
                    break;
                default:
                    break;
            }

            if (listType != -1) {
                list = null;
                Game.clearList();
                Game.connection.requestList((byte) listType, 0, 7);
                Game.showLoading();
                return;
            }
        }

        inSubPanel = false;
        if (mode == 8 || mode == 9 || mode == 15 || mode == 10 || mode == 11 || mode == 13 || mode == 14) {
            Game.pageSize = pageRows[mode];
            return;
        }

        if (mode == 12) {
            return;
        }

        // Binds entries to the Vector for the mode. Modes 6 and 7 also set up scrolling and a
        // ScrollList of 30-pixel rows at 13, 70. Other modes keep the previous entries.
        switch (mode) {
            case 0:
            case 1:
                entries = list;
                break;
            case 6:
                entries = Game.partyMembers;
                Game.setupScroll(760, 160, Game.partyTotal, Game.partyRows, false);
                new ScrollList(13, 70, 210, 30, entries.size(), pageRows[mode], 2);
                break;
            case 7:
                entries = Game.guildMembers;
                Game.setupScroll(entries.size(), pageRows[mode], 760, 160, false);
                new ScrollList(13, 70, 210, 30, entries.size(), pageRows[mode], 2);
                break;
            default:
                break;
        }

        // Removes null rows in place while counting the others. i-- makes the loop look again at
        // the index that the next element shifted into. Example: [a, null, b] removes at i = 1,
        // steps back to 0, then tests b at 1, and nonNull ends at 2.
        int nonNull = 0;
        for (int i = 0; i < entries.size(); ++i) {
            if (entries.elementAt(i) != null) {
                ++nonNull;
            } else {
                entries.removeElementAt(i--);
            }
        }

        // Guild members are sorted across their whole range each time the page is loaded.
        if (entries.size() != 0 && mode == 7) {
            StringUtil.sort(entries, 0, entries.size() - 1, 0);
        }

        // Modes 0, 1 and 7 only set rows per page. Other local modes also pass the count of
        // non-null entries to setupPaging.
        if (mode != 1 && mode != 0 && mode != 7) {
            Game.setupPaging(nonNull, pageRows[mode]);
        } else {
            Game.pageSize = pageRows[mode];
        }
    }

    /**
     * Draws the list state. The frame is built in Game.bufferImage: title, tabs or header, and
     * rows. The buffer is then copied to graphics, and the pager and scroll list are drawn on top.
     */
    private static void paintList(Graphics graphics) {
        if (inSubPanel) {
            Game.paintSubPanel();
            return;
        }

        if (mode < 0) {
            return;
        }

        // Mode 12 shows one listing, picked by Game.selectedRow from the parallel MarketData
        // arrays. That index has to be within the arrays for the current page.
        if (mode == 12) {
            UiRenderer.drawMessageBox(graphics, true, 4, 5, Game.getString(458));
            TextDraw.setColors(graphics, -4426732, -13032703, 4);
            TextDraw.drawText(graphics, Game.getString(459), 30, 50, 0);
            TextDraw.drawText(graphics, Game.getString(460), 30, 70, 0);
            TextDraw.drawText(graphics, Game.getString(461), 30, 90, 0);
            TextDraw.drawText(graphics, Game.getString(462), 30, 110, 0);
            TextDraw.drawText(graphics, Game.getString(463), 30, 130, 0);
            TextDraw.drawText(graphics, Game.getString(464), 30, 150, 0);
            int labelWidth = TextDraw.stringWidth(Game.getText(459));
            ContactEntry.drawItemIcon(graphics, labelWidth + 30, 50, MarketData.iconIds[Game.selectedRow], MarketData.iconLevels[Game.selectedRow], MarketData.iconCounts[Game.selectedRow], false, true, 0);
            TextDraw.setColors(graphics, ContactEntry.qualityColors[MarketData.qualities[Game.selectedRow]], -10663380, 4);
            TextDraw.drawText(graphics, MarketData.itemNames[Game.selectedRow], labelWidth + 46, 50, 0);
            TextDraw.setColors(graphics, 16179625, -10663380, -1);
            TextDraw.drawText(graphics, "^x" + MarketData.sellerNames[Game.selectedRow] + "^t", 30 + TextDraw.stringWidth(Game.getText(460)), 70, 0);
            // Seconds are widened to long before multiplying, so a long time such as 3,000,000 s
            // gives 3,000,000,000 ms without passing int's limit.
            TextDraw.drawText(graphics, StringUtil.formatTime(MarketData.remainingSeconds[Game.selectedRow] * 1000L), 30 + TextDraw.stringWidth(Game.getText(461)), 90, 0);
            TextDraw.drawText(graphics, "" + MarketData.quantities[Game.selectedRow], 30 + TextDraw.stringWidth(Game.getText(462)), 110, 0);
            TextDraw.drawText(graphics, "" + MarketData.prices[Game.selectedRow], 30 + TextDraw.stringWidth(Game.getText(463)), 130, 0);
            String buyout = "" + MarketData.buyoutPrices[Game.selectedRow];
            // A buyout price of 0 shows text 173 instead of the number, as the market rows below
            // do.
            if (MarketData.buyoutPrices[Game.selectedRow] == 0) {
                buyout = Game.getString(173);
            }

            TextDraw.drawText(graphics, buyout, 30 + TextDraw.stringWidth(Game.getText(464)), 150, 0);
            return;
        }

        // Modes 0 to 5, 7 and 15 use the tabbed layout. Modes 6, 8, 9, 10, 11, 13 and 14 use a
        // titled panel with a fixed column header.
        Game.bufferGraphics.setClip(0, 0, 240, 320);
        if (mode != 8 && mode != 9 && mode != 10 && mode != 6 && mode != 14 && mode != 13 && mode != 11) {
            if (mode == 7) {
                UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, 5, Game.getString(51));
            } else if (mode == 15) {
                if (ticketTabIds[cursor] == 433) {
                    if (ticketClaimable) {
                        UiRenderer.drawMessageBox(Game.bufferGraphics, true, 470, 5, Game.getText(0, 457));
                    } else {
                        UiRenderer.drawMessageBox(Game.bufferGraphics, true, -1, 5, Game.getText(0, 457));
                    }
                } else {
                    UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, 5, Game.getText(0, 457));
                }
            } else {
                UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, 5, Game.getString(39));
            }

            // Guild tab labels come from getString. Ticket and trade labels come from getText with
            // table 0.
            String[] labels;
            if (mode == 7) {
                labels = new String[guildTabIds.length];
                for (int i = 0; i < labels.length; ++i) {
                    labels[i] = Game.getString(guildTabIds[i]);
                }
            } else if (mode == 15) {
                labels = new String[ticketTabIds.length];
                for (int i = 0; i < labels.length; ++i) {
                    labels[i] = Game.getText(0, ticketTabIds[i]);
                }
            } else {
                labels = new String[tradeTabIds.length];
                for (int i = 0; i < labels.length; ++i) {
                    labels[i] = Game.getText(0, tradeTabIds[i]);
                }
            }

            UiRenderer.drawPagedList(Game.bufferGraphics, 209, 6, 27, 230, 260, 6, 4, savedCursor, labels, 16);
            // Column headers depend on the selected tab. The guild text tabs 53 and 1268 show a
            // single centred line instead, and only when guild members are loaded.
            if (mode == 7) {
                if (guildTabIds[cursor] == 55) {
                    TextDraw.setColors(Game.bufferGraphics, 16179625, 0, -1);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(613), 15, 55, 0);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(279), 130, 55, 0);
                    TextDraw.drawText(Game.bufferGraphics, Game.getLabel(258), 170, 55, 0);
                } else if (guildTabIds[cursor] == 56 && Game.guildMembers.size() > 0) {
                    TextDraw.setColors(Game.bufferGraphics, 16179625, 0, -1);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(454), 15, 55, 0);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(292), 150, 55, 0);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(488), 175, 55, 0);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(279), 200, 55, 0);
                } else if (guildTabIds[cursor] == 53 && Game.guildMembers.size() > 0) {
                    TextDraw.setColors(Game.bufferGraphics, 16179625, 0, -1);
                    TextDraw.drawText(Game.bufferGraphics, "^x" + MenuScreen.labelB + "^t", 118, 55, 1);
                } else if (guildTabIds[cursor] == 1268 && Game.guildMembers.size() > 0) {
                    TextDraw.setColors(Game.bufferGraphics, 16179625, 0, -1);
                    TextDraw.drawText(Game.bufferGraphics, Game.getText(0, 178), 118, 55, 1);
                }
            } else if (mode == 15) {
                if (ticketTabIds[cursor] == 432) {
                    TextDraw.setColors(Game.bufferGraphics, 16179625, 0, -1);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(454), 15, 55, 0);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(292), 150, 55, 0);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(279), 175, 55, 0);
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(455), 200, 55, 0);
                } else if (ticketTabIds[cursor] == 433) {
                    TextDraw.setColors(Game.bufferGraphics, 16179625, 0, -1);
                    TextDraw.drawText(Game.bufferGraphics, Game.getText(0, 178), 118, 55, 1);
                }
            } else {
                TextDraw.setColors(Game.bufferGraphics, 16179625, 0, -1);
                TextDraw.drawText(Game.bufferGraphics, Game.getString(454), 15, 55, 0);
                TextDraw.drawText(Game.bufferGraphics, Game.getString(292), 150, 55, 0);
                TextDraw.drawText(Game.bufferGraphics, Game.getString(279), 175, 55, 0);
                TextDraw.drawText(Game.bufferGraphics, Game.getString(282), 200, 55, 0);
            }
        } else {
            String title = Game.getText(0, 87);
            if (mode == 9) {
                title = Game.getString(222);
            } else if (mode == 2) {
                title = Game.getString(446);
            } else if (mode == 10) {
                title = Game.getString(447);
            } else if (mode == 6) {
                title = Game.getString(47);
            } else if (mode == 14 || mode == 13 || mode == 11) {
                title = Game.getString(449);
            }

            UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, 5, title);
            UiRenderer.drawPanelNoAlpha(Game.bufferGraphics, 10, 27, 220, 260, false, "", false);
            UiRenderer.drawButton(Game.bufferGraphics, 10, 27, 220, 30, 200, true, 1207959552);
            TextDraw.setColors(Game.bufferGraphics, 16179625, 0, -1);
            if (mode != 14 && mode != 13 && mode != 11) {
                TextDraw.drawText(Game.bufferGraphics, Game.getString(454), 26, 35, 0);
                TextDraw.drawText(Game.bufferGraphics, Game.getString(292), 126, 35, 0);
                if (mode != 6) {
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(282), 196, 35, 0);
                }

                if (mode == 10) {
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(448), 166, 35, 0);
                } else {
                    TextDraw.drawText(Game.bufferGraphics, Game.getString(279), 166, 35, 0);
                }
            } else {
                TextDraw.drawText(Game.bufferGraphics, Game.getString(450), 26, 35, 0);
                TextDraw.drawText(Game.bufferGraphics, Game.getString(451), 166, 35, 0);
            }
        }

        // renderRows draws into the buffer, which is then copied to the screen. repaintState is
        // cleared because the frame is now complete.
        renderRows(Game.bufferGraphics, 13, 70);
        Game.repaintState = 0;
        graphics.drawImage(Game.bufferImage, 0, 0, 0);
        // The pager and scroll list are skipped when there is nothing to page. Local modes check
        // entries, except guild tab 55, whose cells come from MenuScreen. Server lists check list,
        // and market modes check MarketData.listingIds.
        if (mode != 8 && mode != 9 && mode != 10 && mode != 15 && mode != 11 && mode != 13 && mode != 14) {
            if ((mode != 7 || guildTabIds[cursor] != 55) && entries.size() == 0) {
                return;
            }
        } else if (mode != 11 && mode != 13 && mode != 14) {
            if (list == null || list.size() == 0) {
                return;
            }
        } else if (MarketData.listingIds == null || MarketData.listingIds.length == 0) {
            return;
        }

        // The pager is hidden on the guild text tabs and on ticket tabs other than 432, since
        // those pages hold scrolling text instead of rows.
        if ((mode != 7 || guildTabIds[cursor] != 53 && guildTabIds[cursor] != 1268) && (mode != 15 || ticketTabIds[cursor] == 432)) {
            TextDraw.setColors(graphics, 16179625, 0, -1);
            Game.drawPager(graphics, 0, 0, true, 0, true, -1, -1, -1);
        }

        UiRenderer.drawScrollList(graphics);
    }

    /**
     * Draws one page of rows, or one of the text pages, inside a clip of 211 by 30 * rows + 1
     * pixels from 13, 70; for 7 rows that is 211 by 211. paintList passes Game.bufferGraphics as
     * canvas, so the calls here that name bufferGraphics directly draw on the same image.
     */
    private static void renderRows(Graphics canvas, int left, int top) {
        int[] saved = UiRenderer.saveClip(canvas);
        int rowCount = pageRows[mode];
        canvas.setClip(13, 70, 211, 30 * rowCount + 1);

        // An empty party list, or an empty guild list on any tab but 55, shows a dialog (text 110
        // or 111) instead of rows and returns.
        if (entries.size() == 0) {
            if (mode == 6) {
                Game.drawDialog(canvas, Game.getLabel(177), Game.getText(2, 110));
                return;
            }

            if (mode == 7 && guildTabIds[cursor] != 55) {
                Game.drawDialog(canvas, Game.getLabel(177), Game.getText(2, 111));
                return;
            }
        }

        if (mode == 7 && guildTabIds[cursor] == 53) {
            // Guild info is one newline-joined string of labels and MenuScreen values, wrapped to
            // 210 pixels and scrolled in the full 30 * rows height.
            String detail = Game.getString(621) + MenuScreen.labelA + "\n" + Game.getString(622) + Game.guildMembers.size() + "/" + MenuScreen.valueB + "\n" + Game.getString(623) + MenuScreen.valueC + "\n" + Game.getString(625) + MenuScreen.cellHeight + "\n" + Game.getString(598) + MenuScreen.cellWidth + "\n" + Game.getString(627) + MenuScreen.valueD + "\n" + Game.getString(629) + "^x" + MenuScreen.labelC + "^t";
            TextDraw.setColors(canvas, 16179625, 0, 4);
            UiRenderer.drawScrollingWrappedText(canvas, detail, TextLayout.wrapLines(detail, 210), 13, 70, 210, 30 * rowCount, 30 * rowCount / 13, 4, false);
            return;
        }

        if (mode == 7 && guildTabIds[cursor] == 1268) {
            String detail = "^x" + MenuScreen.labelD + "^t";
            TextDraw.setColors(canvas, 16179625, 0, 4);
            UiRenderer.drawScrollingWrappedText(canvas, detail, TextLayout.wrapLines(detail, 210), 13, 70, 210, 30 * rowCount, 30 * rowCount / 13, 4, false);
            return;
        }

        // Tab 433 gives its last row to the count line. For 7 rows the text area is 30 * 6 = 180
        // pixels high, and the count is drawn at y 70 + 180 = 250.
        if (mode == 15 && ticketTabIds[cursor] != 432) {
            String detail = null;
            int detailH = 30 * rowCount;
            if (ticketTabIds[cursor] == 433) {
                detail = "^x" + ticketText + "^t";
                TextDraw.drawText(canvas, Game.getText(1414) + ": " + count, 13, 70 + 30 * (rowCount - 1));
                detailH = 30 * (rowCount - 1);
            } else if (ticketTabIds[cursor] == 434) {
                detail = ticketNote;
            } else if (ticketTabIds[cursor] == 435) {
                detail = ticketExtra;
            }

            if (detail != null) {
                TextDraw.setColors(canvas, 16179625, 0, 4);
                UiRenderer.drawScrollingWrappedText(canvas, detail, TextLayout.wrapLines(detail, 210), 13, 70, 210, detailH, 30 * (rowCount - 1) / 13, 4, false);
            }

            return;
        }

        UiRenderer.drawGridBox(Game.bufferGraphics, 13, 70, 210, 30 * rowCount, rowCount);

        // Local lists take their row from entries at pageIndex * rows + row; e.g. page 2, row 3
        // gives 17. Server lists, modes 0 and 1 included, hold only the current page, so they use
        // list at row.
        for (int row = 0; row < rowCount; ++row) {
            int itemIndex = Game.pageIndex * rowCount + row;
            if (mode == 0 || mode == 1) {
                itemIndex = row;
            }

            Settings item = null;
            if (mode != 8 && mode != 9 && mode != 2 && mode != 10 && mode != 1 && mode != 0 && mode != 15) {
                if (itemIndex >= 0 && itemIndex < entries.size()) {
                    item = (Settings) entries.elementAt(itemIndex);
                }
            } else if (list != null && list.size() > 0 && row < list.size()) {
                item = (Settings) list.elementAt(row);
            }

            TextDraw.setColors(Game.bufferGraphics, 16179625, -3066322, -1);
            if (mode == 7) {
                // Grid cells come from MenuScreen.getGridCell for the current page and row. A null
                // cell leaves the row blank.
                if (guildTabIds[cursor] == 55) {
                    Cell cell;
                    if ((cell = MenuScreen.getGridCell(Game.pageIndex, row)) != null) {
                        int y = 70 + row * 30 + 15;
                        TextDraw.setFont(0);
                        TextDraw.drawText(canvas, cell.name, 15, y, 2);
                        TextDraw.setFont(1);
                        TextDraw.drawText(canvas, cell.count + "", 130, y, 2);
                        TextDraw.drawText(canvas, cell.current + "/" + cell.max, 170, y, 2);
                    }
                } else if (item != null) {
                    int y = 70 + row * 30 + 15;
                    TextDraw.setColors(canvas, 16179625, 0, 4);
                    // Offline members (online 0) are drawn in grey 7237230. The grey check follows
                    // each colour change because every setColors call replaces the last one.
                    if (item.online == 0) {
                        TextDraw.setColors(canvas, 7237230, 0, 4);
                    }

                    TextDraw.setFont(0);
                    TextDraw.drawText(canvas, item.name, 15, y, 2);
                    int nameWidth = TextDraw.stringWidth(item.name);
                    TextDraw.setFont(1);
                    // Ranks 1 to 5 add the rank name in full-width brackets after the name,
                    // coloured by rank. Other rank values show no rank text.
                    if (item.rank > 0 && item.rank <= 5) {
                        String rankName = Strings.rankNames[item.rank];
                        if (item.rank == 1) {
                            TextDraw.setColors(canvas, 16773120, -16777216, 4);
                        } else if (item.rank == 2) {
                            TextDraw.setColors(canvas, 16773120, -16777216, 4);
                        } else if (item.rank == 3) {
                            TextDraw.setColors(canvas, -16757082, -16777216, 4);
                        } else if (item.rank == 4) {
                            TextDraw.setColors(canvas, -16728815, -16777216, 4);
                        } else if (item.rank == 5) {
                            TextDraw.setColors(canvas, 16179625, 0, 4);
                        }

                        if (item.online == 0) {
                            TextDraw.setColors(canvas, 7237230, 0, 4);
                        }

                        TextDraw.drawText(canvas, "（" + rankName + "）", nameWidth + 15, y, 2);
                    }

                    TextDraw.setColors(canvas, 16179625, 0, 4);
                    if (item.online == 0) {
                        TextDraw.setColors(canvas, 7237230, 0, 4);
                    }

                    TextDraw.drawText(canvas, item.level + "", 200, y, 2);
                    TextDraw.setColors(canvas, 8794902, 0, 4);
                    if (item.online == 0) {
                        TextDraw.setColors(canvas, 7237230, 0, 4);
                    }

                    TextDraw.setColors(canvas, 16179625, 0, 4);
                    if (item.online == 0) {
                        TextDraw.setColors(canvas, 7237230, 0, 4);
                    }

                    TextDraw.drawText(canvas, "" + item.contribution, 175, y, 2);
                    Game.paintPlayerIcon(canvas, item, 150, y - 15, 1);
                }
            } else if (mode != 8 && mode != 9 && mode != 10 && mode != 6) {
                if (mode != 11 && mode != 14 && mode != 13) {
                    if (item != null) {
                        int y = 70 + row * 30 + 15;
                        TextDraw.setFont(0);
                        TextDraw.drawText(canvas, item.name, 15, y, 2);
                        TextDraw.setFont(1);
                        Game.paintPlayerIcon(canvas, item, 150, 70 + row * 30 + 1, 2);
                        TextDraw.drawText(canvas, item.level + Game.getText(0, 70), 175, y, 2);
                        int statusId = item.online == 0 ? 264 : 263;
                        // Ticket rows show the row's note in the last column instead of the online
                        // status.
                        if (mode == 15) {
                            TextDraw.drawText(canvas, item.note, 200, y, 2);
                        } else {
                            TextDraw.drawText(canvas, Game.getText(0, statusId), 200, y, 2);
                        }
                    }
                } else if (row < MarketData.listingIds.length) {
                    ContactEntry.drawItemIcon(canvas, 26, 73 + row * 30, MarketData.iconIds[row], MarketData.iconLevels[row], MarketData.iconCounts[row], false, true, 0);
                    TextDraw.setColors(canvas, ContactEntry.qualityColors[MarketData.qualities[row]], -10663380, 4);
                    int[] lines = TextLayout.wrapLines(MarketData.itemNames[row], 69);
                    TextLayout.drawTextLinesAt(canvas, MarketData.itemNames[row], lines, 42, 73 + row * 30, 0, -1, 0);
                    TextDraw.setColors(canvas, 16750080, -10663380, 4);
                    TextDraw.drawText(canvas, Game.getString(456), 126, 73 + row * 30, 0);
                    TextDraw.drawText(canvas, "" + MarketData.prices[row], 126 + TextDraw.stringWidth(Game.getText(456)), 73 + row * 30, 0);
                    String buyout = "" + MarketData.buyoutPrices[row];
                    if (MarketData.buyoutPrices[row] == 0) {
                        buyout = Game.getString(173);
                    }

                    TextDraw.drawText(canvas, Game.getString(457), 126, 73 + row * 30 + 13, 0);
                    TextDraw.drawText(canvas, buyout, 126 + TextDraw.stringWidth(Game.getText(457)), 73 + row * 30 + 13, 0);
                }
            } else if (item != null) {
                TextDraw.setFont(0);
                TextDraw.drawText(canvas, item.name, 26, 73 + row * 30 + 15, 2);
                TextDraw.setFont(1);
                Game.paintPlayerIcon(canvas, item, 126, 73 + row * 30 + 1, 2);
                int y = 73 + row * 30 + 15;
                TextDraw.setColors(canvas, 16179625, 0, -1);
                TextDraw.drawText(canvas, item.level + "", 166, y, 2);
                String extra = "";
                // Modes 6 and 8 show the relation text (0, 1 or 2; any other value leaves it
                // empty). Modes 9 and 10 show online status instead. Mode 6 puts it in brackets
                // right after the name.
                if (mode != 9 && mode != 2 && mode != 10) {
                    if (item.relation == 0) {
                        extra = Game.getString(465);
                    } else if (item.relation == 1) {
                        extra = Game.getText(0, 175);
                    } else if (item.relation == 2) {
                        extra = Game.getText(0, 174);
                    }
                } else {
                    extra = Game.getText(0, item.online == 0 ? 264 : 263);
                }

                if (mode == 6) {
                    TextDraw.drawText(canvas, "(" + extra + ")", 26 + Game.font.stringWidth(item.name), y, 2);
                } else {
                    TextDraw.drawText(canvas, extra, 196, y, 2);
                }
            }
        }

        UiRenderer.restoreClip(canvas, saved);
        // The frame is skipped on the guild text tabs, which have no selectable rows.
        if (mode != 7 || guildTabIds[cursor] != 53 && guildTabIds[cursor] != 1268) {
            // The highlight frame follows Game.selectedRow on the current page. A negative index
            // is drawn on row 0.
            int highlightY = Game.selectedRow < 0 ? 70 : 70 + Game.selectedRow * 30;
            UiRenderer.drawRoundedFrame(canvas, 14, highlightY, 209, 30);
        }
    }

    /**
     * Sets the popup ids from outside, labelling them "1.", "2." and so on from 1, with no "0."
     * entry. Example: {94, 44} gives "1." and "2.". Ids of 484 or more get a null label.
     */
    public static void setOptions(int[] ids) {
        optionIds = ids;
        optionLabels = new String[ids.length];

        for (byte index = 0; index < optionIds.length; ++index) {
            if (optionIds[index] < 484) {
                optionLabels[index] = (index + 1) + "." + Game.getText(0, optionIds[index]);
            }
        }
    }

    /**
     * Works out what the highlighted row opens. Guild and ticket tabs act at once, market rows
     * choose a market option set, and player rows choose options by mode, subMode and rank. All
     * set state 1 with labels numbered from 1 and the last marked "0.".
     */
    private static void openSelected() {
        int index = Game.selectedRow;
        // The guild member tab indexes entries across pages: page 1, row 2 with 7 rows gives index
        // 9.
        if (mode == 7 && guildTabIds[cursor] == 56) {
            index = Game.pageIndex * pageRows[mode] + Game.selectedRow;
        } else if (mode == 7 && guildTabIds[cursor] == 55) {
            // Grid tab 55 offers 342 to every rank. Rank 0 also gets 256, which donates to the
            // highlighted cell.
            if (Game.player.rank == 0) {
                MenuScreen.buttonIds = new int[] {342, 256, 44};
            } else {
                MenuScreen.buttonIds = new int[] {342, 44};
            }

            if ((optionIds = MenuScreen.buttonIds) != null) {
                int length;
                optionLabels = new String[length = optionIds.length];
                for (int i = 0; i < length; ++i) {
                    optionLabels[i] = i == length - 1 ? "0." + Game.getText(0, optionIds[i]) : (i + 1) + "." + Game.getText(0, optionIds[i]);
                }

                state = 1;
                return;
            }
        } else if (mode == 7 && guildTabIds[cursor] == 53 || mode == 7 && guildTabIds[cursor] == 1268) {
            if (entries.size() != 0) {
                selectedPlayer = Game.player;
                Game.connection.sendCommand(426);
            }

            return;
        }

        // The ticket's claim needs no row of the list.
        if (mode == 15 && ticketTabIds[cursor] == 433) {
            if (ticketClaimable) {
                Game.connection.claimTicket();
            }

            return;
        }

        Settings item = null;
        // Local and market modes are handled here. Server-list modes 2, 8, 9, 10 and 15 take their
        // row from list in the branch below.
        if (mode != 8 && mode != 9 && mode != 2 && mode != 10 && mode != 15) {
            if (mode != 11 && mode != 12 && mode != 13 && mode != 14) {
                if (index >= entries.size()) {
                    return;
                }

                item = (Settings) entries.elementAt(index);
            } else {
                // A market list with no listings on the page offers the options that need none.
                if (mode != 12 && MarketData.listingIds != null && MarketData.listingIds.length == 0) {
                    openOptions(marketListOptions);
                    return;
                }

                // Market modes check only that the selection is inside listingIds. The options act
                // later on Game.selectedRow.
                if (MarketData.listingIds == null || MarketData.listingIds.length == 0 || index >= MarketData.listingIds.length) {
                    return;
                }

                // Market popups start on the first option. Modes 11, 13 and 14 record themselves
                // in prevMode, so the detail view and the buy and buyout actions know which list
                // to return to or reload.
                selectedRow = 0;
                switch (mode) {
                    case 11:
                        prevMode = mode;
                        optionIds = mode11Options;
                        break;
                    case 12:
                        if (prevMode == 13) {
                            optionIds = detailOptionsMode13;
                            break;
                        }

                        optionIds = detailOptions;
                        break;
                    case 13:
                        prevMode = mode;
                        optionIds = mode13Options;
                        break;
                    case 14:
                        prevMode = mode;
                        optionIds = mode14Options;
                        break;
                    default:
                        break;
                }

                if (optionIds != null) {
                    int length;
                    optionLabels = new String[length = optionIds.length];
                    for (int i = 0; i < length; ++i) {
                        optionLabels[i] = i == length - 1 ? "0." + Game.getText(0, optionIds[i]) : (i + 1) + "." + Game.getText(0, optionIds[i]);
                    }

                    state = 1;
                }
            }
        } else if (list != null && Game.selectedRow < list.size()) {
            item = (Settings) list.elementAt(Game.selectedRow);
            if (mode == 15) {
                if (ticketTabIds[cursor] == 432) {
                    selectedPlayer = item;
                    Game.connection.sendCommand(460);
                    return;
                }

                if (ticketTabIds[cursor] == 433 && ticketClaimable) {
                    Game.connection.claimTicket();
                }

                return;
            }

            if (item != null && item.id == Game.player.id) {
                return;
            }
        }

        if (item == null) {
            return;
        }

        // From here the row is a player: selectedPlayer records it, and the popup starts on its
        // first option unless a case below says otherwise.
        selectedPlayer = item;
        selectedRow = 0;
        if (optionsOnly) {
            state = 1;
            return;
        }

        switch (mode) {
            case 0:
                // subMode 1 and 2 start on row 1, the closing option 44, so confirming without
                // moving sends no goods.
                if (subMode == 0) {
                    optionIds = playerOptions;
                } else if (subMode == 1) {
                    optionIds = subMode1Options;
                    selectedRow = 1;
                } else if (subMode == 2) {
                    optionIds = subMode2Options;
                    selectedRow = 1;
                }
                break;
            case 1:
                optionIds = mode1Options;
                break;
            // Modes 2 and 10 reopen the popup with optionIds left as they are.
            case 2:
            case 10:
                state = 1;
                return;
            case 6:
                if (item.id == Game.player.id) {
                    if (Game.player.isLeader()) {
                        optionIds = partySelfLeaderOptions;
                    } else {
                        optionIds = partySelfOptions;
                    }
                } else if (Game.player.isLeader()) {
                    optionIds = partyMemberLeaderOptions;
                } else {
                    optionIds = partyMemberOptions;
                }
                break;
            case 7:
                if (item.id == Game.player.id) {
                    if (Game.player.rank == 1) {
                        optionIds = guildSelfLeaderOptions;
                    } else {
                        optionIds = guildSelfOptions;
                    }
                } else {
                    // Player rank 1 gets the full set. Rank 2 gets guildViceOptions unless the
                    // target is rank 1. Rank 3 gets guildElderOptions only for targets ranked
                    // above 3. Ranks 4 and 5 get member options. Any other rank keeps the previous
                    // optionIds.
                    switch (Game.player.rank) {
                        case 1:
                            optionIds = guildLeaderOptions;
                            break;
                        case 2:
                            if (item.rank != 1) {
                                optionIds = guildViceOptions;
                            } else {
                                optionIds = guildMemberOptions;
                            }
                            break;
                        case 3:
                            if (item.rank > 3) {
                                optionIds = guildElderOptions;
                            } else {
                                optionIds = guildMemberOptions;
                            }
                            break;
                        case 4:
                        case 5:
                            optionIds = guildMemberOptions;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
            case 9:
                optionIds = listOptions;
                break;
            default:
                break;
        }

        if (optionIds != null) {
            int length;
            optionLabels = new String[length = optionIds.length];
            for (int i = 0; i < length; ++i) {
                optionLabels[i] = i == length - 1 ? "0." + Game.getText(0, optionIds[i]) : (i + 1) + "." + Game.getText(0, optionIds[i]);
            }

            state = 1;
        }
    }

    /**
     * Runs optionIds[selectedRow] for selectedPlayer. The popup is closed first, so only cases
     * that set state again (108, and those calling showConfirm) leave a dialog open. Cases that
     * break instead of return end with showLoading.
     */
    private static void executeOption() {
        state = 0;
        popupOpen = false;
        switch (optionIds[selectedRow]) {
            case 44:
                state = 0;
                return;
            case 88:
                MessageCenterScreen.viewMode = 4;
                return;
            case 89:
                if (selectedTarget.itemId == -1) {
                    Game.showMessage(Game.getString(182));
                    return;
                }

                Game.connection.useItem(selectedPlayer.id, selectedTarget.itemId, selectedTarget.stamp);
                break;
            case 90:
                // Option 90 is refused on message tab 5 with no entries, and on tab 2 below player
                // level 10.
                if (MessageCenterScreen.currentTab == 5 && (MessageCenterScreen.entries == null || MessageCenterScreen.entries.length <= 0)) {
                    Game.showMessage(Game.getString(180));
                    return;
                }

                if (MessageCenterScreen.currentTab == 2 && Game.player.level < 10) {
                    Game.showMessage(Game.getString(181));
                    return;
                }

                ActionDispatch.dispatch((byte) 14);
                MessageCenterScreen.returnTab = MessageCenterScreen.currentTab;
                return;
            case 92:
                MessageCenterScreen.viewMode = 0;
                return;
            case 94:
                // Options that act on another player check for the player's own id first and show
                // a message instead; option 94 opens the player's own info instead.
                if (selectedPlayer.id == Game.player.id) {
                    Game.openSelfInfo(1, true);
                    return;
                }

                Game.connection.requestPlayerInfo(selectedPlayer.id);
                Game.setWait(3);
                return;
            case 95:
                if (selectedPlayer.id == Game.player.id) {
                    Game.showMessage(Game.getString(178));
                    return;
                }

                MessageCenterScreen.returnTab = MessageCenterScreen.currentTab;
                MessageCenterScreen.currentTab = 5;
                ActionDispatch.dispatchWithId((byte) 14, selectedPlayer.id);
                return;
            case 96:
                if (selectedPlayer.id == Game.player.id) {
                    Game.showMessage(Game.getString(186));
                    return;
                }

                Game.connection.addFriend(selectedPlayer.id);
                return;
            case 97:
                if (selectedPlayer.id == Game.player.id) {
                    Game.showMessage(Game.getString(183));
                    return;
                }

                Game.connection.blockPlayer(selectedPlayer.id);
                return;
            case 98:
                if (selectedPlayer.id == Game.player.id) {
                    Game.showMessage(Game.getString(184));
                    return;
                }

                Game.connection.reportPlayer(selectedPlayer.id);
                return;
            case 99: {
                int playerId = Game.player.id;
                int targetId = selectedPlayer.id;
                // Team invite and removal do nothing when the target is the player.
                if (playerId != targetId) {
                    Game.connection.inviteToTeam(playerId, targetId);
                    Game.closeMenu();
                }
                return;
            }
            case 100:
                // A trade needs unlock 16 and a player that Settings.isBusy() does not report as
                // busy. The request is then sent for both players and the menu steps back.
                if (!Game.isUnlocked(16)) {
                    Game.showMessage(Game.getLabel(316));
                    return;
                }

                if (Settings.isBusy()) {
                    Game.showMessage(Game.getString(471));
                    return;
                }

                Game.connection.requestTrade(Game.player, selectedPlayer);
                Game.closeMenu();
                Game.showMessage(Game.getLabel(304));
                Game.goBack();
                return;
            case 101: {
                // Option 101 applies only when Game.target is kind 0. With a shop set on that
                // target, it sends the invite and steps back. Otherwise it only shows status 472.
                if (!Game.target.isKind0()) {
                    return;
                }

                ShopScreen shop;
                if ((shop = ((Settings) Game.target).shop) != null) {
                    Game.setState(30);
                    Game.connection.sendMountInvite(selectedPlayer.id, -1);
                    Game.showNoticeTimed(Game.getLabel(304), true);
                    Game.goBack();
                    return;
                }

                Game.setState(30);
                Game.showStatus(Game.getText(472));
                return;
            }
            case 102:
                if (selectedPlayer.id == Game.player.id) {
                    Game.showMessage(Game.getString(186));
                    return;
                }

                Game.closeMenu();
                Game.connection.followPlayer(selectedPlayer.id);
                Game.showNoticeTimed(Game.getLabel(304), true);
                Game.goBack();
                return;
            case 103:
                if (selectedPlayer.id == Game.player.id) {
                    Game.showMessage(Game.getString(185));
                    return;
                }

                CallUiState.name = selectedPlayer.name;
                CallUiState.selectedId = selectedPlayer.id;
                Game.openScreen(63);
                return;
            case 104: {
                if (Game.inBattle) {
                    Game.showNoticeTimed(Game.getString(469), true);
                    Game.closeMenu();
                    return;
                }

                int playerId = Game.player.id;
                int targetId = selectedPlayer.id;
                if (playerId != targetId) {
                    Game.connection.removeFromTeam(targetId);
                    Game.showStatus(Game.getText(470));
                    Game.closeMenu();
                }
                return;
            }
            case 105:
                if (Game.player.isLeader()) {
                    showConfirm(6);
                    return;
                }

                Game.showMessage(Game.getString(466));
                return;
            case 106:
                if (Game.inBattle) {
                    Game.showMessage(Game.getString(468));
                    return;
                }

                if (Settings.inTeam()) {
                    showConfirm(7);
                    return;
                }

                // The second inTeam test is reached only when the first was false, so the message
                // always shows here.
                if (!Settings.inTeam()) {
                    Game.showMessage(Game.getText(0, 172));
                }
                return;
            case 107:
                if (Game.inBattle) {
                    Game.showMessage(Game.getString(467));
                    return;
                }

                if (Settings.inTeam() && Game.player.isLeader()) {
                    showConfirm(8);
                    return;
                }

                if (!Settings.inTeam()) {
                    Game.showMessage(Game.getText(0, 172));
                }
                return;
            case 108:
                // Opens the rank list with 5 - rank titles starting at the player's own rank.
                // Example: rank 2 gives 3 titles (2, 3, 4). updateOptions sends selectedRow + rank
                // + 1, so row 0 sets rank 3. A player rank above 5 would make the array size
                // negative.
                selectedRow = 0;
                state = 3;
                subLabels = new String[5 - Game.player.rank];
                for (int i = 0; i < subLabels.length; ++i) {
                    subLabels[i] = Strings.rankTitles[Game.player.rank + i];
                }
                return;
            case 109:
                showConfirm(2);
                return;
            case 110:
                showConfirm(3);
                return;
            case 111:
                showConfirm(4);
                return;
            case 112:
                showConfirm(1);
                return;
            case 113:
                showConfirm(5);
                return;
            case 114:
                // Removing an entry reloads page 0 of the current trade tab through
                // loadPage(true).
                Game.connection.removeEntry(selectedPlayer.id);
                loadPage(true);
                return;
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
                // Options 115 to 120 go to the server as commands carrying the option id itself.
                Game.connection.sendCommand(optionIds[selectedRow]);
                return;
            case 121: {
                // Market actions use Game.selectedRow as a position in the current page's
                // MarketData arrays.
                int listingId = MarketData.listingIds[Game.selectedRow];
                Game.connection.buyListing(listingId);
                // the list it was bought from reloads after the buy's reply, as after a buyout
                loadMarket(prevMode);
                return;
            }
            case 122:
                // The detail view records the list it came from so the right soft key returns
                // there.
                prevMode = mode;
                setMode((byte) 12);
                return;
            case 123:
                // Buying or bidding on one's own listing is refused with message 1487, matched by
                // seller name.
                if (MarketData.sellerNames[Game.selectedRow].equals(Game.player.name)) {
                    Game.showMessage(Game.getString(1487));
                    return;
                }

                ActionDispatch.dispatch((byte) 54);
                return;
            case 124:
                if (MarketData.sellerNames[Game.selectedRow].equals(Game.player.name)) {
                    Game.showMessage(Game.getString(1487));
                    return;
                }

                showConfirm(9);
                return;
            case 125:
            case 126:
            case 127:
                // Options 125 to 127 rerun the stored query from page 0, passing the option id as
                // the last argument. The other market queries here pass -1 there.
                Game.connection.requestMarket(MarketData.queryCategory, MarketData.queryGrade, MarketData.queryLevel, MarketData.queryKind, 0, 7, MarketData.queryMinPrice, MarketData.queryMaxPrice, MarketData.queryKeyword, MarketData.querySort, optionIds[selectedRow]);
                break;
            case 128:
                // Refreshes page 0 of the current market list. In other modes only the loading
                // screen shows.
                if (mode == 11) {
                    Game.connection.requestMarket(MarketData.queryCategory, MarketData.queryGrade, MarketData.queryLevel, MarketData.queryKind, 0, 7, MarketData.queryMinPrice, MarketData.queryMaxPrice, MarketData.queryKeyword, MarketData.querySort, -1);
                } else if (mode == 14) {
                    Game.connection.requestWatchedListings(0, 7);
                } else if (mode == 13) {
                    Game.connection.requestOwnListings(0, 7);
                }

                Game.showLoading();
                return;
            case 129:
                // Cancels the highlighted listing of the current page, then asks for page 0 of
                // one's own listings.
                Game.showLoading();
                Game.connection.cancelListing(MarketData.listingIds[Game.selectedRow]);
                Game.connection.requestOwnListings(0, 7);
                return;
            case 203:
                // Both goods options pass GoodsGrid's focused item and quantity to selectedPlayer,
                // then leave the menu and clear subMode.
                Game.connection.sendGoods(GoodsGrid.focusItem.id, GoodsGrid.quantity, selectedPlayer.id, 1);
                Game.closeMenu();
                Game.goBack();
                subMode = 0;
                return;
            case 204:
                Game.connection.giveGoods(GoodsGrid.focusItem.id, GoodsGrid.quantity, selectedPlayer.id);
                Game.closeMenu();
                Game.goBack();
                subMode = 0;
                return;
            case 256:
                // Grid options act on the cell at the current page and highlighted row, and do
                // nothing when there is none.
                if (MenuScreen.getGridCell(Game.pageIndex, Game.selectedRow) == null) {
                    return;
                }
                Game.connection.donateCell(MenuScreen.getGridCell(Game.pageIndex, Game.selectedRow).id);
                Game.showStatus(Game.getText(600));
                return;
            case 341:
                ActionDispatch.dispatch((byte) 19);
                Game.openSocial(54);
                return;
            case 438:
                // Selling: one's own listings come up under the bag (item window 9), whose option
                // 438 puts the chosen goods on the market.
                loadMarket(13);
                Game.openItemWindow(9);
                return;
            case 342:
                if (MenuScreen.getGridCell(Game.pageIndex, Game.selectedRow) == null) {
                    return;
                }
                Game.showLoading();
                Game.connection.enterCell(MenuScreen.getGridCell(Game.pageIndex, Game.selectedRow).id);
                return;
            case 343:
                Game.openScreen(36);
                return;
            case 421:
                Game.openHall();
                return;
            case 422:
                Game.openSocial(61);
                return;
            case 424:
                Game.connection.sendEvent(10090);
                return;
            case 426:
                selectedPlayer = Game.player;
                Game.connection.sendCommand(426);
                return;
            case 428:
                Game.openMenu(12);
                return;
            case 459:
                return;
            // Any other id goes to the server. Modes 2 and 10 send packet 3400 with the player,
            // list type 4 or 100, the option id and the row count. Other modes send the option
            // with extraInfo and targetIds.
            default: {
                int listType = 0;
                if (mode == 2) {
                    listType = 4;
                } else if (mode == 10) {
                    listType = 100;
                }

                if (listType == 0) {
                    Game.connection.sendOption(selectedPlayer.id, extraInfo, optionIds[selectedRow], targetIds);
                    break;
                }

                Game.connection.sendPacket(3400, new int[] {selectedPlayer.id, listType, optionIds[selectedRow], pageRows[mode]});
                break;
            }
        }

        Game.showLoading();
    }

    /**
     * Both reward dialogs draw optionIds rather than optionLabels, titled with text 473 or 474
     * formatted with the player's name. Any other case draws the numbered labels.
     */
    public static void paintOptions(Graphics graphics) {
        if (subMode != 0 && mode == 0) {
            if (subMode == 1) {
                UiRenderer.drawRewardDialog(graphics, StringUtil.format(Game.getString(473), selectedPlayer.name), optionIds, selectedRow, 135, true, Game.getString(239), true);
                return;
            }

            if (subMode == 2) {
                UiRenderer.drawRewardDialog(graphics, StringUtil.format(Game.getString(474), selectedPlayer.name), optionIds, selectedRow, 135, true, Game.getString(239), true);
            }
            return;
        }

        UiRenderer.drawOptionsDialog(graphics, optionLabels, 135, selectedRow, true, true);
    }

    /**
     * Drives states 1 to 3. Row count comes from optionIds, subLabels for the rank list, or 2 for
     * the confirm. Number keys pick directly in the popup, touch selects then confirms, up and
     * down wrap, mask 196608 confirms and the right soft key closes.
     */
    public static void updateOptions() {
        int length = optionIds.length;
        if (state == 3) {
            length = subLabels.length;
        }

        if (state == 2) {
            length = 2;
        } else {
            int key;
            // Number keys pick an option directly in state 1. Key 1 is row 0. numberKey() - 1 is
            // used for keys 1 to 9, and key 0 picks the last row, whose label reads "0.".
            if (state == 1 && (key = Game.numberKey() == 0 ? length - 1 : Game.numberKey() - 1) >= 0 && key < length) {
                selectedRow = key;
                executeOption();
                return;
            }
        }

        int touched;
        // A touch on a new option only moves the highlight. A touch on the highlighted one sets
        // Game.tapConfirmed.
        if ((touched = Game.touchedOption(length, 0)) != -1) {
            if (selectedRow == touched) {
                Game.tapConfirmed = true;
            } else {
                selectedRow = touched;
                Game.repaintState = 3;
            }
        }

        if (Game.isKeyPressed(Game.MASK_UP)) {
            // Wraps at both ends: with 4 options, up from row 0 gives 3 and down from row 3 gives
            // 0.
            selectedRow = selectedRow - 1 < 0 ? length - 1 : selectedRow - 1;
            return;
        }

        if (Game.isKeyPressed(Game.MASK_DOWN)) {
            selectedRow = selectedRow + 1 > length - 1 ? 0 : selectedRow + 1;
            return;
        }

        if (Game.isKeyPressed(196608)) {
            if (state == 1) {
                executeOption();
                return;
            }

            if (state == 3) {
                // The rank list sends the chosen rank as row + player rank + 1, matching the
                // titles option 108 put in subLabels.
                if (selectedPlayer != null) {
                    Game.connection.setGuildRank(selectedPlayer.id, Game.player.guildId, selectedRow + Game.player.rank + 1);
                }

                state = 0;
                return;
            }

            // Row 1 is the cancel button. Only row 0 runs the action for popupKind.
            if (state == 2) {
                if (selectedRow != 1) {
                    switch (popupKind) {
                        case 1:
                            Game.connection.setGuildRank(selectedPlayer.id, Game.player.guildId, 1);
                            state = 0;
                            return;
                        case 2:
                            // Setting rank 0 is refused for the player's own row, but the status
                            // and menu close happen either way.
                            if (Game.player.id != selectedPlayer.id) {
                                Game.connection.setGuildRank(selectedPlayer.id, Game.player.guildId, 0);
                            } else {
                                Game.showMessage(Game.getString(479));
                            }

                            Game.showStatus(Game.getText(470));
                            Game.closeMenu();
                            return;
                        // 3 is the leader's own option 110, 4 a member's own 111: the leader
                        // disbands, a member leaves.
                        case 3:
                            Game.connection.disbandGuild();
                            state = 0;
                            return;
                        case 4:
                            Game.connection.leaveGuild();
                            state = 0;
                            return;
                        case 5:
                            Game.connection.deleteFriend(selectedPlayer.id);
                            // After deleting a friend, list type 2 is fetched again from page 0,
                            // the list that mode 0 shows.
                            Game.clearList();
                            Game.connection.requestList(2, 0, pageRows[0]);
                            Game.showLoading();
                            state = 0;
                            return;
                        case 6:
                            Game.connection.transferLeader(selectedPlayer.id);
                            state = 0;
                            return;
                        case 7:
                            Game.connection.acceptInvite();
                            Game.closeMenu();
                            state = 0;
                            return;
                        case 8:
                            Game.connection.rejectInvite();
                            Game.closeMenu();
                            state = 0;
                            return;
                        case 9:
                            // A buyout price of 0 shows message 480 instead of bidding. The source
                            // list is reloaded for prevMode 11 or 14. From 13 nothing is
                            // requested, but the loading screen still shows.
                            if (MarketData.buyoutPrices[Game.selectedRow] == 0) {
                                Game.showMessage(Game.getString(480));
                            } else {
                                Game.connection.bidListing(MarketData.listingIds[Game.selectedRow], MarketData.buyoutPrices[Game.selectedRow]);
                            }

                            if (prevMode == 11) {
                                Game.connection.requestMarket(MarketData.queryCategory, MarketData.queryGrade, MarketData.queryLevel, MarketData.queryKind, 0, 7, MarketData.queryMinPrice, MarketData.queryMaxPrice, MarketData.queryKeyword, MarketData.querySort, -1);
                            } else if (prevMode == 14) {
                                Game.connection.requestWatchedListings(0, 7);
                            }

                            Game.showLoading();
                            state = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }

                // Any confirm on row 1 just returns to the list.
                state = 0;
            }
        } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
            state = 0;
            popupOpen = false;
        }
    }

    /** Opens the option popup with ids, the last one labelled "0.". */
    private static void openOptions(int[] ids) {
        selectedRow = 0;
        optionIds = ids;
        optionLabels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Same numbering as openSelected: {341, 438, 128, 44} gives labels "1.", "2.", "3."
            // and "0.".
            optionLabels[i] = (i == ids.length - 1 ? 0 : i + 1) + "." + Game.getText(0, ids[i]);
        }

        state = 1;
    }

    /**
     * Asks for page 0 of market list m: 11 the stored search, 13 one's own listings, 14 the
     * watched ones. Its reply opens the list.
     */
    static void loadMarket(int m) {
        if (m == 13) {
            Game.connection.requestOwnListings(0, 7);
        } else if (m == 14) {
            Game.connection.requestWatchedListings(0, 7);
        } else {
            Game.connection.requestMarket(MarketData.queryCategory, MarketData.queryGrade, MarketData.queryLevel, MarketData.queryKind, 0, 7, MarketData.queryMinPrice, MarketData.queryMaxPrice, MarketData.queryKeyword, MarketData.querySort, -1);
        }

        Game.showLoading();
    }

    /**
     * Opens the yes/no dialog for kind, starting on the cancel row 1. The title depends on kind,
     * and kinds 1 and 2 join two texts. The action runs later in updateOptions.
     */
    private static void showConfirm(int kind) {
        popupKind = kind;
        state = 2;
        selectedRow = 1;
        switch (popupKind) {
            case 1:
                popupTitle = Game.getText(0, 168) + Game.getText(0, 170);
                return;
            case 2:
                popupTitle = Game.getText(0, 168) + Game.getText(0, 169);
                return;
            case 3:
                popupTitle = Game.getText(0, 326);
                return;
            case 4:
                popupTitle = Game.getText(0, 327);
                return;
            case 5:
                popupTitle = Game.getText(0, 312);
                return;
            case 6:
                popupTitle = Game.getString(475);
                return;
            case 7:
                popupTitle = Game.getString(476);
                return;
            case 8:
                popupTitle = Game.getString(477);
                return;
            case 9:
                popupTitle = Game.getString(478);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the option popup for an item from outside this menu. inSubPanel makes paintList draw
     * the sub panel behind it, and makes the list state close the menu. A null item only clears
     * selectedPlayer.
     */
    public static void openFor(Settings item, int[] ids) {
        selectedPlayer = item;
        if (item == null) {
            return;
        }

        inSubPanel = true;
        Game.setState(72);
        selectedRow = 0;
        optionIds = ids;
        int length;
        optionLabels = new String[length = ids.length];

        for (int i = 0; i < length; ++i) {
            // Labels here are all numbered from 1. Number key 0 still picks the last option in
            // updateOptions.
            optionLabels[i] = "" + (i + 1) + "." + Game.getText(0, optionIds[i]);
        }

        state = 1;
    }

    /**
     * Handles tab touches for the current layout, then row touches. A tab touch returns at once.
     * The guild text tabs and non-list ticket tabs also return before the row code, as they have
     * no rows.
     */
    private static void handleTouch() {
        int[][] rects;
        if (mode == 7) {
            rects = Game.tabHitAreas(guildTabIds.length, 13, 27, 50, 20, 6);
        } else if (mode == 15) {
            rects = Game.tabHitAreas(ticketTabIds.length, 13, 27, 50, 20, 6);
        } else {
            rects = Game.tabHitAreas(tradeTabIds.length, 13, 27, 50, 20, 6);
        }

        Game.tapConfirmed = false;
        if (mode == 7) {
            for (byte index = 0; index < guildTabIds.length; ++index) {
                if (Game.isTouched(rects[index])) {
                    Game.repaintState = 3;
                    cursor = index;
                    // Touching tab 55 asks for grid page 0 of 10 cells. Touching 56 reruns
                    // setMode(7) to rebuild and resort the member page.
                    if (guildTabIds[index] == 55) {
                        Game.connection.requestGridPage(0, 10);
                        Game.showLoading();
                        return;
                    }

                    if (guildTabIds[index] == 56) {
                        setMode((byte) 7);
                    }

                    return;
                }
            }

            if (guildTabIds[cursor] == 53 || guildTabIds[cursor] == 1268) {
                return;
            }
        } else if (mode == 15) {
            for (byte index = 0; index < ticketTabIds.length; ++index) {
                if (Game.isTouched(rects[index])) {
                    Game.repaintState = 3;
                    cursor = index;
                    // Touching a ticket tab fetches its text only while it is still null.
                    if (ticketTabIds[cursor] == 433) {
                        if (ticketText == null) {
                            Game.connection.requestTicketText();
                            return;
                        }
                    } else if (ticketTabIds[cursor] == 434) {
                        if (ticketNote == null) {
                            Game.connection.requestTicketNote();
                            return;
                        }
                    } else if (ticketTabIds[cursor] == 435 && ticketExtra == null) {
                        Game.connection.requestTicketExtra();
                    }

                    return;
                }
            }

            if (ticketTabIds[cursor] != 432) {
                return;
            }
        } else {
            for (byte index = 0; index < tradeTabIds.length; ++index) {
                if (Game.isTouched(rects[index])) {
                    Game.repaintState = 3;
                    // Tabs 448 to 450 return before cursor or mode change. The others set mode,
                    // move the highlight and request page 0 of the new list.
                    switch (tradeTabIds[index]) {
                        case 84:
                            mode = 0;
                            break;
                        case 86:
                            mode = 1;
                            break;
                        case 447:
                            mode = 2;
                            break;
                        case 448:
                        case 449:
                        case 450:
                            Game.showMessage(Game.getText(0, 404));
                            return;
                        default:
                            break;
                    }

                    cursor = index;
                    loadPage(true);
                    return;
                }
            }
        }

        // Checked before indexing pageRows by mode, which would fail for -1.
        if (mode < 0) {
            return;
        }

        int row;
        if (mode == 6) {
            // Party rows use their own hit grid of 32-pixel rows from 25, 100. Other modes use the
            // 30-pixel grid at 13, 70.
            row = Game.touchedRow(pageRows[mode], 25, 100, 190, 32);
        } else {
            row = Game.touchedRow(pageRows[mode], 13, 70, 210, 30);
        }

        // The first tap highlights a row. A tap on the highlighted row opens it and marks the tap
        // as used.
        if (row != -1) {
            if (Game.selectedRow == row) {
                openSelected();
                Game.tapConfirmed = true;
                return;
            }

            Game.selectedRow = row;
            Game.repaintState = 3;
        }
    }
}
