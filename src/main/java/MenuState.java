/*
 * Runs the character-slot and server-selection menus as a static state machine: update() reads
 * keys and taps for the current state and moves between states through setState, while paint()
 * draws the matching screen. The three slots hold Settings records, with an id of -1 treated as
 * empty. From the slot list a player opens per-slot options, enters the game, confirms a deletion,
 * or fills in a creation form whose choices feed createPreview and then
 * Game.connection.createCharacter. The server list picks a ServerInfo, and connect turns it into a
 * socket URL and opens a new connection. Shared fields such as cursor, selectedSlot, initDone and
 * pickedValue carry choices between states and across frames.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuState {
    public static String label = "";
    /**
     * One-shot guard for states 4, 6 and 7, which do their request only while this is false and
     * then set it; it is cleared before moving into state 7 and after a delete request.
     */
    public static boolean initDone;
    /**
     * When false, paintSlots draws only the empty slot frames and skips names, levels and
     * character sprites; connect sets it back to false.
     */
    public static boolean showDetails = false;
    /**
     * Gender on the creation form, 0 or 1; taps store the box index, and both 4112 and 8256 flip
     * it.
     */
    private static byte selectedGender;
    /**
     * Byte copy of selectedRow, changed in step with it; paint uses it for highlight offsets and
     * to pick the class name and description.
     */
    private static byte selectedRowByte;
    /**
     * Second two-valued choice on the creation form; it is copied into pickedValue when the form
     * is submitted.
     */
    public static byte selectedToggle;
    /**
     * Highlighted option in the state 1 and state 9 option lists; moveCursor wraps it and
     * touchCursor sets it from taps.
     */
    private static int cursor;
    /**
     * Slot under the selection frame, 0 to 2; it indexes slots and slotEnabled and is the slot
     * number sent with createCharacter.
     */
    private static int selectedSlot;
    /**
     * The delete confirmation writes 1 into the deleted slot's entry.
     */
    static byte[] slotEnabled = new byte[]{1, 1, 1};
    /**
     * Focused row of the creation form: 1 gender, 2 job cell, 3 toggle, 4 name field; the step
     * masks keep it within 1 to 4.
     */
    private static int focusRow = 1;
    public static ServerInfo currentServer;
    /**
     * The three character slots; an id of -1 marks a slot as empty throughout update and paint.
     */
    public static Settings[] slots = new Settings[]{new Settings(), new Settings(), new Settings()};
    public static int[] slotIds = new int[]{-1, -1, -1};
    public static int pendingIndex = 0;
    /**
     * Slot chosen for entering the game or for the state 6 delete; copied from selectedSlot when a
     * filled slot is confirmed.
     */
    public static int activeSlot;
    /**
     * Job index for the new character; the form's key handling wraps it within 0 to 3.
     */
    private static int selectedRow;
    static String nameInput;
    /**
     * Current menu state; change it through setState so the preview and the repaint flag follow.
     */
    private static int state = 0;
    /**
     * Text ids of the options shown for a filled slot, in the order update case 1 handles them.
     */
    private static int[] slotOptions = new int[]{162, 163, 164};
    /**
     * Options for an empty slot: index 0 starts creation and index 1 returns to the slot list.
     */
    private static int[] emptySlotOptions = new int[]{158, 164};
    private static String message = "";
    private static Settings previewCharacter;
    /**
     * Indexed by ServerInfo.status in paintServerList, so a status must be 0 to 3 to have a
     * colour.
     */
    private static int[] rowColors = new int[]{10813440, 16750080, 48401, 16711926};
    /**
     * Also indexed by ServerInfo.status, giving the label drawn after each server name.
     */
    private static int[] labelIds = new int[]{298, 299, 300, 301};
    /**
     * Index into Game.serverList of the highlighted server, moved by keys and taps in state 13 and
     * read by paintServerList for the highlight and scrolling.
     */
    static int listIndex;
    /** The first server row the list shows. */
    static int listTop;
    /**
     * Shared choice value: in state 19 an index into Game.choiceIds, on form submission the toggle
     * value, and in state 18 the active slot's home region.
     */
    public static byte pickedValue;
    /**
     * Set to true by connect once the new connection has been opened.
     */
    public static boolean connected;
    /**
     * Id of the server last passed to connect.
     */
    public static int serverId;
    public static boolean useAltHost = false;

    static {
        int[] slotLayout = {15, 10, 1, 15, 15, 15};
        int[] actionIds = {42, 30, 43};
        int[] emptyActionIds = {29, 43};
        String[] slotTexts = {Game.getString(0, 34), Game.getString(0, 34), Game.getString(0, 34)};
    }

    public MenuState() {
        int[][] rectsA = new int[][]{{23, 47, 192, 19, 9919524, 9919524}, {23, 97, 192, 19, 9919524, 9919524}};
        int[][] rectsB = new int[][]{{30, 62, 57, 106, 16577506, 11637914}, {91, 62, 57, 106, 16577506, 11637914}, {152, 62, 57, 106, 16577506, 11637914}, {38, 181, 161, 18, 16577506, 14145495}, {38, 204, 161, 18, 16577506, 14145495}, {38, 227, 161, 18, 16577506, 14145495}, {38, 251, 161, 18, 16577506, 14145495}};
        int[][] rectsC = new int[][]{{75, 150, 90, 25, 16642254, 16642254}, {75, 175, 90, 25, 16642254, 16642254}, {75, 200, 90, 25, 16642254, 16642254}};
    }

    /**
     * Clears session-level data (message and notice lists, queued events, shop items, quests) and
     * marks the session and call UI inactive. With keepSlot the slot selection returns to the slot
     * last entered and sound 0 plays.
     */
    public static void reset(boolean keepSlot) {
        Game.sessionActive = false;
        CallUiState.active = false;
        MessageCenterScreen.clearLists();
        MessageCenterScreen.clearNoticeLists();
        Game.eventQueue.removeAllElements();
        ShopScreen.items.removeAllElements();
        Quest.clearAll();
        if (keepSlot) {
            selectedSlot = activeSlot;
            SoundManager.play(0);
        }
    }

    /**
     * Every state change goes through here. Leaving the creation form (state 5) drops the preview
     * character, and repaintState 3 asks the painters to rebuild the screen, which paintServerList
     * checks before redrawing its back buffer.
     */
    public static void setState(int state) {
        MenuState.state = state;
        if (state != 5) {
            previewCharacter = null;
        }
        Game.repaintState = 3;
    }

    /**
     * Stores the character id as the last one played, shows progress and asks the connection to
     * select that id, then registers the record in ItemBase.instances and makes it
     * Game.currentCharacter. The index argument is not read.
     */
    public static void enterGame(Settings item, int index) {
        LoginScreen.lastPlayed[1] = item.id;
        NetworkHelper.syncRecord(true, 5);
        Game.showProgress(7);
        Game.connection.selectCharacter(item.id, -1);
        ItemBase.instances.addElement(item);
        Game.currentCharacter = item;
        // A pending list left from earlier is emptied; the step is skipped when the list was never
        // created.
        if (Game.pendingItems != null) {
            Game.pendingItems.removeAllElements();
        }
    }

    /**
     * Called once per frame and handles input only for the current state. In the slot list a move
     * key ends the frame's handling, so a move and a confirm never both apply in the same frame.
     */
    public static void update() {
        switch (state) {
            case 0: {
                int numSlots = 3;
                int slotW = 222;
                int slotH = 78;
                // One extra rect beyond the slots holds the bottom button.
                int[][] sRects = new int[numSlots + 1][4];
                sRects[0][2] = slotW;
                sRects[0][3] = slotH;
                sRects[0][0] = 10;
                sRects[0][1] = 37;
                int si = 1;
                while (si < numSlots) {
                    sRects[si][2] = sRects[0][2];
                    sRects[si][3] = sRects[0][3];
                    sRects[si][0] = sRects[0][0];
                    // Slots stack downward 90 pixels apart (78 high plus a 12-pixel gap), so y is
                    // 37, 127 and 217, all at x 10 and 222 wide.
                    sRects[si][1] = sRects[si - 1][1] + slotH + 12;
                    ++si;
                }
                int buttonW = Game.uiSprites.frameWidth(211);
                int buttonH = Game.uiSprites.frameHeight(211);
                // The button is centred on (120, 307) using frame 211's size; a frame 60 wide
                // gives x = 120 - 30 = 90.
                sRects[numSlots][0] = 120 - (buttonW >> 1);
                sRects[numSlots][1] = 307 - (buttonH >> 1);
                sRects[numSlots][2] = buttonW;
                sRects[numSlots][3] = buttonH;
                boolean slotClicked = Game.isTouched(sRects[numSlots]);
                // The button acts on the selected slot directly. A filled slot goes to state 7,
                // setting the same fields the options menu would on the way. An empty one starts
                // creation without showing the state 9 menu.
                if (slotClicked) {
                    if (slots[selectedSlot].id != -1) {
                        activeSlot = selectedSlot;
                        MenuState.setState(1);
                        cursor = 0;
                        NetworkHelper.syncRecord(false, 2);
                        Game.showWaiting();
                        initDone = false;
                        // initDone is cleared first so state 7 runs enterGame on the next update.
                        MenuState.setState(7);
                    } else {
                        // Creation starts with a random job; createPreview reduces it modulo 4.
                        int randomJob = GameBase.randomInt(0, 4);
                        selectedRowByte = (byte)randomJob;
                        selectedRow = selectedRowByte;
                        focusRow = 1;
                        cursor = 0;
                        createPreview();
                        Game.connection.beginCreate();
                    }
                }
                // tapConfirmed is rebuilt each frame. The first tap on a slot selects it, and a
                // tap on the already selected slot confirms it like the confirm key.
                Game.tapConfirmed = false;
                int si2 = 0;
                while (si2 < numSlots) {
                    if (Game.isTouched(sRects[si2])) {
                        if (selectedSlot == si2) {
                            Game.tapConfirmed = true;
                        } else {
                            selectedSlot = si2;
                        }
                        Game.repaintState = 3;
                        break;
                    }
                    ++si2;
                }
                // 16388 moves to the previous slot with wrap, so from slot 0 it goes to slot 2;
                // 33024 below goes forward, from slot 2 to slot 0.
                if (Game.isKeyPressed(16388)) {
                    if (selectedSlot > 0) {
                        --selectedSlot;
                    } else {
                        selectedSlot = numSlots - 1;
                    }
                    break;
                }
                if (Game.isKeyPressed(33024)) {
                    if (selectedSlot < numSlots - 1) {
                        ++selectedSlot;
                    } else {
                        selectedSlot = 0;
                    }
                    break;
                }
                // Confirming an empty slot offers the state 9 menu. On a filled slot it stores
                // activeSlot and opens the state 1 options.
                if (Game.isKeyPressed(196608) || Game.tapConfirmed || Game.isConfirmTapped()) {
                    if (slots[selectedSlot].id == -1) {
                        cursor = 0;
                        MenuState.setState(9);
                    } else {
                        activeSlot = selectedSlot;
                        MenuState.setState(1);
                        cursor = 0;
                        NetworkHelper.syncRecord(false, 2);
                        if (slotEnabled[selectedSlot] == 0) {
                        }
                    }
                } else if (Game.isKeyPressed(262144) || Game.isBackTapped()) {
                    // Back leaves the menus through goBack, which also drops the connection.
                    goBack();
                }
                break;
            }
            case 1: {
                int itemCount = slotOptions.length;
                // Taps are read before keys, so a tap on the highlighted option sets tapConfirmed
                // and confirms in the same frame.
                MenuState.touchCursor(itemCount, 0);
                MenuState.moveCursor(itemCount);
                // Option indices match slotOptions: 0 enters the game, 1 opens the delete
                // confirmation in state 10 with "no" preselected, and 2 returns to the slot list.
                if (Game.isKeyPressed(196608) || Game.tapConfirmed) {
                    if (cursor == 0) {
                        Game.showWaiting();
                        initDone = false;
                        MenuState.setState(7);
                    } else if (cursor == 1) {
                        MenuState.setState(10);
                        GoodsGrid.subCursor = 1;
                        cursor = 0;
                    } else if (cursor == 2) {
                        MenuState.setState(0);
                    }
                } else if (Game.isKeyPressed(262144)) {
                    cursor = 0;
                    MenuState.setState(0);
                }
                break;
            }
            case 7: {
                // Runs once per entry: enterGame sends the select request, then the menu drops
                // back to state 0 and pending quest notices are cleared.
                if (!initDone) {
                    MenuState.enterGame(slots[activeSlot], -1);
                    initDone = true;
                    MenuState.setState(0);
                    Quest.notices.removeAllElements();
                }
                break;
            }
            case 8: {
                break;
            }
            case 4: {
                // The list request is sent once; while it waits, only the back key is read.
                if (!initDone) {
                    Game.showProgress(7);
                    Game.connection.requestList(0);
                    initDone = true;
                }
                if (Game.isKeyPressed(262144)) {
                    MenuState.goBack();
                }
                break;
            }
            case 15: {
                // Both waiting states show a message in paint and move to the server list when
                // 393216 is pressed.
                MenuState.enterList();
                break;
            }
            case 16: {
                MenuState.enterList();
                break;
            }
            case 5: {
                // Hit boxes for the creation form: gender boxes at x 70 and 141, y 48; job cells
                // 41 wide at x 70, 111, 152 and 193, y 93; the toggle boxes at y 135; the name
                // field below them. With gap 0, neighbouring boxes touch.
                int gap = 0;
                int boxW = 71;
                int boxH = 20;
                int boxY = 48;
                int boxY2 = 135;
                int[][] genderRects = new int[][]{{70, boxY, boxW, boxH}, {70 + boxW + gap, boxY, boxW, boxH}};
                int[][] typeRects = new int[][]{{70, boxY2, boxW, boxH}, {70 + boxW + gap, boxY2, boxW, boxH}};
                int rowTop = 93;
                int cellW = 41;
                int[][] rowRects = new int[][]{{70, rowTop, cellW, boxH}, {70 + cellW + gap, rowTop, cellW, boxH}, {70 + cellW * 2 + gap, rowTop, cellW, boxH}, {70 + cellW * 3 + gap, rowTop, cellW, boxH}};
                int[] nameRect = new int[]{23, 162, 195, 25};
                Game.tapConfirmed = false;
                // only the first tapped area is handled
                taps: {
                    int gi = 0;
                    while (gi < 2) {
                        if (Game.isTouched(genderRects[gi])) {
                            selectedGender = (byte)gi;
                            MenuState.createPreview();
                            Game.repaintState = 3;
                            focusRow = 1;
                            break taps;
                        }
                        ++gi;
                    }
                    int ai = 0;
                    while (ai < 4) {
                        if (Game.isTouched(rowRects[ai])) {
                            // Tapping the current job only moves the focus. A new job rebuilds the
                            // preview and sets UiRenderer.scrollOffset to -35, as every job change
                            // on this form does.
                            if (selectedRow != ai) {
                                selectedRow = ai;
                                selectedRowByte = (byte)ai;
                                MenuState.createPreview();
                                UiRenderer.scrollOffset = -35;
                            }
                            Game.repaintState = 3;
                            focusRow = 2;
                            break taps;
                        }
                        ++ai;
                    }
                    int ti = 0;
                    while (ti < 2) {
                        if (Game.isTouched(typeRects[ti])) {
                            selectedToggle = (byte)ti;
                            Game.repaintState = 3;
                            focusRow = 3;
                            break taps;
                        }
                        ++ti;
                    }
                    if (Game.isTouched(nameRect)) {
                        // A tap on the name field while it already has focus counts as a confirm,
                        // which the focusRow 4 branch below turns into action 10.
                        if (focusRow == 4) {
                            Game.tapConfirmed = true;
                        } else {
                            // When the name field takes focus, a job outside 1 to 3 is set to 0
                            // and the preview is rebuilt.
                            if (selectedRow <= 0 || selectedRow > 3) {
                                selectedRow = 0;
                                selectedRowByte = 0;
                                MenuState.createPreview();
                                UiRenderer.scrollOffset = -35;
                            }
                            Game.repaintState = 3;
                            focusRow = 4;
                        }
                    }
                }
                // The step masks move focus between rows without wrapping, so focus stays at 1 or
                // 4 at the ends.
                if (Game.isKeyPressed(16388)) {
                    if (focusRow > 1) {
                        --focusRow;
                    }
                    Game.repaintState = 3;
                } else if (Game.isKeyPressed(33024)) {
                    if (focusRow < 4) {
                        ++focusRow;
                    }
                    Game.repaintState = 3;
                }
                if (focusRow != 0) {
                    if (focusRow == 1) {
                        if (Game.isKeyPressed(4112)) {
                            // Both masks flip the two-valued gender, so the direction pressed does
                            // not matter.
                            selectedGender = (byte)(selectedGender == 0 ? 1 : 0);
                            MenuState.createPreview();
                        } else if (Game.isKeyPressed(8256)) {
                            selectedGender = (byte)(selectedGender == 0 ? 1 : 0);
                            MenuState.createPreview();
                        }
                    } else if (focusRow == 2) {
                        // Job wraps over 0 to 3: stepping back from 0 gives 3 and forward from 3
                        // gives 0. selectedRow and selectedRowByte move together.
                        if (Game.isKeyPressed(4112)) {
                            if (selectedRow > 0) {
                                --selectedRow;
                                --selectedRowByte;
                            } else {
                                selectedRow = 3;
                                selectedRowByte = 3;
                            }
                            MenuState.createPreview();
                            UiRenderer.scrollOffset = -35;
                            Game.repaintState = 3;
                        } else if (Game.isKeyPressed(8256)) {
                            if (selectedRow < 3) {
                                ++selectedRow;
                                ++selectedRowByte;
                            } else {
                                selectedRow = 0;
                                selectedRowByte = 0;
                            }
                            MenuState.createPreview();
                            UiRenderer.scrollOffset = -35;
                            Game.repaintState = 3;
                        }
                    } else if (focusRow == 3) {
                        if (Game.isKeyPressed(4112)) {
                            selectedToggle = (byte)(selectedToggle == 0 ? 1 : 0);
                        } else if (Game.isKeyPressed(8256)) {
                            selectedToggle = (byte)(selectedToggle == 0 ? 1 : 0);
                        }
                    } else if (focusRow == 4) {
                        // Dispatching action 10 ends this frame's handling with break, so the
                        // submit and back checks below wait for a later frame.
                        if (Game.isKeyPressed(65536) || Game.tapConfirmed) {
                            ActionDispatch.dispatch((byte)10);
                            break;
                        }
                        // A name longer than 10 characters, or one containing '^' (char 94) or a
                        // space (32), is discarded with a message. '^' starts the ^x and ^t codes
                        // that paint puts around the name.
                        if (nameInput != null) {
                            if (nameInput.length() > 10) {
                                nameInput = null;
                                message = Game.getText(288);
                                Game.showMessage(message);
                            } else if (nameInput.indexOf(94) != -1 || nameInput.indexOf(32) != -1) {
                                nameInput = null;
                                message = Game.getText(289);
                                Game.showMessage(message);
                            }
                        }
                    }
                }
                // Submitting needs a name. The toggle goes out as pickedValue together with
                // gender, job, slot and name; without a name only text 290 is shown.
                if (Game.isKeyPressed(131072) || Game.isConfirmTapped()) {
                    if (nameInput != null) {
                        Game.showWaiting();
                        initDone = false;
                        pickedValue = selectedToggle;
                        Game.connection.createCharacter(selectedGender, selectedRow, pickedValue, selectedSlot, nameInput);
                        Game.showProgress(5);
                    } else {
                        message = Game.getText(290);
                        Game.showMessage(message);
                    }
                }
                // Backing out drops the typed name, so the field is empty the next time the form
                // is drawn.
                if (Game.isKeyPressed(262144) || Game.isBackTapped()) {
                    nameInput = null;
                    MenuState.setState(0);
                }
                break;
            }
            case 6: {
                // The delete request for the active slot is sent once per entry into this state.
                if (!initDone) {
                    Game.connection.deleteCharacter(slots[activeSlot].id);
                    initDone = true;
                }
                break;
            }
            case 9: {
                // Empty-slot menu: option 0 starts creation the same way the bottom button does in
                // state 0.
                int optionCount = emptySlotOptions.length;
                MenuState.touchCursor(optionCount, 0);
                MenuState.moveCursor(optionCount);
                if (Game.isKeyPressed(196608) || Game.tapConfirmed) {
                    if (cursor == 0) {
                        int c = GameBase.randomInt(0, 4);
                        selectedRowByte = (byte)c;
                        selectedRow = selectedRowByte;
                        focusRow = 1;
                        cursor = 0;
                        MenuState.createPreview();
                        Game.connection.beginCreate();
                    } else if (cursor == 1) {
                        MenuState.setState(0);
                        cursor = 0;
                    }
                } else if (Game.isKeyPressed(262144)) {
                    MenuState.setState(0);
                    cursor = 0;
                }
                break;
            }
            case 10: {
                // The yes/no prompt uses GoodsGrid.subCursor in Game.confirmOptions order: 0
                // deletes and 1 cancels. Only the 196608 mask confirms here.
                int confirmCount = Game.confirmOptions.length;
                GoodsGrid.pointerMenu(confirmCount, 0);
                GoodsGrid.moveMenuCursor(confirmCount);
                if (Game.isKeyPressed(196608)) {
                    if (GoodsGrid.subCursor == 0) {
                        // Deletes slots[selectedSlot], which case 1 made equal to activeSlot.
                        // initDone is cleared and the record synced before returning to the list
                        // behind a waiting screen.
                        Game.connection.deleteCharacter(slots[selectedSlot].id);
                        initDone = false;
                        slotEnabled[selectedSlot] = 1;
                        NetworkHelper.syncRecord(true, 2);
                        MenuState.setState(0);
                        GoodsGrid.subCursor = 0;
                        Game.showWaiting();
                    } else if (GoodsGrid.subCursor == 1) {
                        MenuState.setState(0);
                        GoodsGrid.subCursor = 0;
                    }
                } else if (Game.isKeyPressed(262144)) {
                    MenuState.setState(0);
                    cursor = 0;
                    GoodsGrid.subCursor = 0;
                }
                break;
            }
            case 11: {
                if (Game.isDialogDone()) {
                    MenuState.setState(0);
                }
            }
            case 13: {
                if (Game.isKeyPressed(262144)) {
                    MenuState.goBack();
                    break;
                }
                // While Game.connection is set, the list takes no input beyond back, so connect is
                // not reached again until the connection is gone.
                if (Game.connection != null) break;
                // touchedRow gives the tapped visible row or -1; rows sit 16 pixels apart, as
                // paintServerList draws them.
                int slot = Game.touchedRow(6, 45, 130, 156, 16);
                // The rows shown start at the top paintServerList scrolled to.
                if (slot != -1 && Game.serverList.size() > 6) {
                    slot += listTop;
                }
                if (slot != -1) {
                    // A second tap on the highlighted server confirms it.
                    if (listIndex == slot) {
                        Game.tapConfirmed = true;
                    } else {
                        listIndex = slot;
                    }
                }
                // A step back that lands on a null separator takes one more step, unless that
                // would leave index 0. From index 3 with entry 2 null, the result is 1.
                if (Game.isKeyPressed(16384) && listIndex > 0) {
                    --listIndex;
                    if (listIndex > 0 && Game.serverList.elementAt(listIndex) == null) {
                        --listIndex;
                    }
                }
                // The upper bound is size - 1 before the increment. If the skip over a null lands
                // past the end, it is not taken.
                if (Game.isKeyPressed(32768) && listIndex < Game.serverList.size() - 1) {
                    ++listIndex;
                    if (listIndex < Game.serverList.size() - 1 && Game.serverList.elementAt(listIndex) == null) {
                        ++listIndex;
                    }
                }
                // Null entries are never joined. A full server shows text 295 instead of
                // connecting.
                if (Game.isKeyPressed(196608) || Game.tapConfirmed || Game.isConfirmTapped()) {
                    ServerInfo server = (ServerInfo)Game.serverList.elementAt(listIndex);
                    if (server != null) {
                        if (server.isFull()) {
                            Game.showMessage(Game.getText(295));
                        } else {
                            NetworkHelper.syncRecord(true, 5);
                            MenuState.connect(server);
                            showDetails = false;
                        }
                    }
                }
                break;
            }
            case 18: {
                // Shows the active slot's home region, overwriting pickedValue every frame; back
                // returns to the slot list.
                pickedValue = slots[activeSlot].homeRegion;
                if (Game.isKeyPressed(262144) || Game.isBackTapped()) {
                    MenuState.setState(0);
                }
                break;
            }
            case 19: {
                // Region choice for a new character: pickedValue indexes Game.choiceIds and wraps,
                // so with 3 choices stepping back from 0 gives 2 and stepping forward from 2 gives
                // 0.
                byte total = Game.choiceCount;
                if (Game.isKeyPressed(16388)) {
                    pickedValue = pickedValue - 1 < 0 ? (byte)(total - 1) : (byte)(pickedValue - 1);
                } else if (Game.isKeyPressed(33024)) {
                    pickedValue = pickedValue + 1 > total - 1 ? (byte)0 : (byte)(pickedValue + 1);
                }
                if (Game.isKeyPressed(262144) || Game.isBackTapped()) {
                    MenuState.setState(0);
                    nameInput = null;
                    break;
                }
                if (Game.isKeyPressed(196608) || Game.tapConfirmed || Game.isConfirmTapped()) {
                    // The chosen region id, not its index, is sent in place of the form's toggle,
                    // and the stored name is then cleared.
                    Game.connection.createCharacter(selectedGender, selectedRow, Game.choiceIds[pickedValue], selectedSlot, nameInput);
                    nameInput = null;
                    Game.showProgress(5);
                    break;
                }
                // A tap moves the choice. A tap on the current choice sets tapConfirmed, which
                // sends the request in the same frame.
                byte tapped = (byte)Game.touchedOption(total, 0);
                if (tapped != -1) {
                    if (pickedValue == tapped) {
                        Game.tapConfirmed = true;
                    } else {
                        pickedValue = tapped;
                        Game.repaintState = 3;
                    }
                }
                if (Game.tapConfirmed) {
                    Game.connection.createCharacter(selectedGender, selectedRow, Game.choiceIds[pickedValue], selectedSlot, nameInput);
                    nameInput = null;
                    Game.showProgress(5);
                }
            }
        }
    }

    /**
     * Shared by states 15 and 16: mask 393216 opens the server list and asks Game to refresh it.
     */
    private static void enterList() {
        if (Game.isKeyPressed(393216)) {
            MenuState.setState(13);
            Game.refreshServerList();
        }
    }

    /**
     * Wraps cursor over 0 to count-1: with 3 options, stepping back from 0 gives 2 and forward
     * from 2 gives 0.
     */
    private static void moveCursor(int count) {
        int last = count - 1;
        if (Game.isKeyPressed(16388)) {
            cursor = cursor - 1 < 0 ? last : cursor - 1;
        } else if (Game.isKeyPressed(33024)) {
            cursor = cursor + 1 > last ? 0 : cursor + 1;
        }
    }

    /**
     * Draws the current state. States without their own case (0, 4, 6, 7, 8, 18) show only the
     * slot list, and states 1, 9, 10 and 11 draw a menu or dialog over it.
     */
    static void paint(Graphics graphics) {
        switch (state) {
            case 10: {
                MenuState.paintSlots(graphics);
                // The slots stay visible under the delete question, and the dialog highlights
                // GoodsGrid.subCursor, which update case 10 moves.
                UiRenderer.drawDialogResettingCounter(graphics, Game.getText(0, 168) + Game.getText(0, 30), Game.confirmOptions, GoodsGrid.subCursor, 100, true, Game.getText(0, 177), true);
                break;
            }
            case 19: {
                MenuState.paintServerPick(graphics);
                break;
            }
            case 13: {
                MenuState.paintServerList(graphics);
                break;
            }
            case 15: {
                Game.showMessage(Game.getText(291));
                break;
            }
            case 16: {
                Game.showMessage(Game.getText(266) + "...");
                break;
            }
            case 5: {
                Graphics screen = graphics;
                Graphics canvas = Game.bufferGraphics;
                // The title box is drawn with 4 instead of -1 while the name field has focus or
                // holds text.
                if (focusRow == 4 || nameInput != null) {
                    UiRenderer.drawMessageBox(canvas, true, 4, 5, Game.getString(0, 158));
                } else {
                    UiRenderer.drawMessageBox(canvas, true, -1, 5, Game.getString(0, 158));
                }
                UiRenderer.drawTitledBox(screen, 30, 192, 180, 20, "");
                TextDraw.setStyle(screen, -4426732, -13032703, 4);
                TextDraw.drawText(canvas, Game.getText(294), 120, 30, 1);
                TextDraw.drawText(canvas, Game.getText(0, 150), 120, 74, 1);
                TextDraw.drawText(canvas, Game.getText(0, 149), 120, 118, 1);
                Game.uiSprites.setPalette(0);
                if (focusRow == 1) {
                    // Highlight x follows the choice: gender 0 at 96 and 1 at 146 (110 + g*50 -
                    // 14); job cells start at 88 and step 35; the toggle sits at 92 or 142.
                    UiRenderer.drawButton(screen, 110 + selectedGender * 50 - 14, 49, 28, 17, 199, false, -395174377);
                }
                if (focusRow == 2) {
                    UiRenderer.drawButton(screen, 90 + selectedRowByte * 35 - 2, 90, 25, 25, 199, false, -395174377);
                }
                if (focusRow == 3) {
                    UiRenderer.drawButton(screen, 110 + selectedToggle * 50 - 18, 137, 37, 17, 199, false, -395174377);
                }
                canvas.setColor(16770473);
                TextDraw.drawText(canvas, Game.getText(0, 33), 110, 52, 1);
                TextDraw.drawText(canvas, Game.getText(0, 32), 160, 52, 1);
                canvas.setColor(16770473);
                TextDraw.drawText(canvas, Game.getText(150), 110, 140, 1);
                TextDraw.drawText(canvas, Game.getText(151), 160, 140, 1);
                // Marker frames use the same spacing as the highlights, offset into each box.
                Game.uiSprites.drawFrame(canvas, 65, 110 + selectedGender * 50 + 10, 55, 0);
                Game.uiSprites.drawFrame(canvas, 65, 90 + selectedRowByte * 35 + 10 + 10, 108, 0);
                Game.uiSprites.drawFrame(canvas, 65, 110 + selectedToggle * 50 + 10 + 5, 140, 0);
                // Class name and description come from the job: jobs 0, 1, 2 and 3 use name texts
                // 152 to 155 and descriptions 277, 278, 276 and 279. The defaults are job 2's, so
                // any other value shows those.
                String classDescription = Game.getString(0, 276);
                String className = Game.getString(0, 154);
                if (selectedRowByte == 2) {
                    classDescription = Game.getString(0, 276);
                    className = Game.getString(0, 154);
                } else if (selectedRowByte == 0) {
                    classDescription = Game.getString(0, 277);
                    className = Game.getString(0, 152);
                } else if (selectedRowByte == 1) {
                    classDescription = Game.getString(0, 278);
                    className = Game.getString(0, 153);
                } else if (selectedRowByte == 3) {
                    classDescription = Game.getString(0, 279);
                    className = Game.getString(0, 155);
                }
                int ci = 0;
                while (ci < 4) {
                    // Job icons are frames 8, 10, 12 and 14 of sprite 15, one per cell 35 pixels
                    // apart.
                    SpriteCache.getSprite(15).drawFrame(screen, 8 + (ci << 1), 90 + ci * 35, 93, 0);
                    ++ci;
                }
                TextDraw.setStyle(screen, -4426732, -13032703, 4);
                TextDraw.drawText(canvas, Game.getText(1315) + ":", 90, 197, 1);
                TextDraw.drawText(canvas, className, 150, 197, 1);
                TextDraw.setStyle(screen, 16179625, 16777215, -1);
                int[] lines = TextLayout.wrapLines(classDescription, 180);
                UiRenderer.drawScrollingWrappedText(screen, classDescription, lines, 30, 220, 190, 80, 6, 0, false);
                String nickname = "";
                if (nameInput != null) {
                    // The name is wrapped in the same ^x and ^t markup that paintSlots puts around
                    // slot names.
                    nickname = "^x" + nameInput + "^t";
                }
                UiRenderer.drawLabeledField(screen, 24, 162, 128, 26, 3, Game.getString(0, 268) + ":", nickname, focusRow == 4);
                // The preview exists only while the form is open, because setState drops it when
                // leaving state 5.
                if (previewCharacter != null) {
                    previewCharacter.setActive(true);
                    previewCharacter.draw(screen, 50, 120, true);
                    break;
                }
                break;
            }
            case 11: {
                MenuState.paintSlots(graphics);
                Game.drawDialog(graphics, Game.getText(0, 177), Game.getText(0, 274));
                break;
            }
            case 1: {
                MenuState.paintSlots(graphics);
                MenuState.paintList(graphics, slotOptions);
                break;
            }
            case 9: {
                MenuState.paintSlots(graphics);
                MenuState.paintList(graphics, emptySlotOptions);
                break;
            }
            default: {
                MenuState.paintSlots(graphics);
            }
        }
    }

    private static void paintList(Graphics graphics, int[] items) {
        UiRenderer.drawNumberedOptions(graphics, 0, items, 110, cursor, false, true);
    }

    /**
     * Draws the three slot frames at the positions update case 0 hit-tests (y 37, 127, 217) and
     * labels the bottom button by whether the selected slot is filled; slot contents follow only
     * when showDetails is set.
     */
    private static void paintSlots(Graphics graphics) {
        int i = 0;
        int w = 222;
        int h = 78;
        int slotY = h + 12;
        int[] bounds = new int[4];
        UiRenderer.drawMessageBox(graphics, true, 4, 5, Game.getString(0, 157));
        TextDraw.setStyle(graphics, -4426732, -13032703, 4);
        Game.uiSprites.getFrameRect(211, 1, bounds, 0);
        if (slots[selectedSlot].id != -1) {
            // The label's y comes from the offset of frame 211's rect, taken from getFrameRect, so
            // it sits on the button drawn at y 307.
            TextDraw.drawText(graphics, Game.getText(0, 162), 120, 307 + bounds[1] - 8, 1);
        } else {
            TextDraw.drawText(graphics, Game.getText(0, 158), 120, 307 + bounds[1] - 8, 1);
        }
        for (i = 0; i < 3; ++i) {
            UiRenderer.drawLabeledField(graphics, 10, 37 + i * slotY, w, h, 0, null, null, selectedSlot == i);
        }
        if (showDetails) {
            String[] labels = new String[]{Game.getString(0, 437), Game.getString(0, 159), Game.getString(0, 160), Game.getString(0, 161), Game.getText(293)};
            String[][] values = new String[3][labels.length];
            int si = 0;
            while (si < 3) {
                values[si][0] = "^x" + slots[si].name + "^t";
                values[si][1] = String.valueOf(slots[si].level);
                // Job index maps to name texts 152 to 155, the same texts the creation form shows.
                values[si][2] = Game.getString(0, 152 + slots[si].job);
                values[si][3] = Strings.names[slots[si].regionIndex];
                values[si][4] = slots[si].title;
                // Only filled slots draw a character and text rows; the selected one plays its
                // selected animation and the others play idle.
                if (slots[si].id != -1) {
                    slots[si].setActive(true);
                    if (selectedSlot == si) {
                        slots[si].setAnimation(slots[si].getSelectedAnimation());
                    } else {
                        slots[si].setAnimation(slots[si].getIdleAnimation());
                    }
                    slots[si].draw(graphics, 65, 95 + si * slotY, false);
                    int fi = 0;
                    while (fi < labels.length) {
                        // the name row is drawn without a label
                        if (labels[fi] == Game.getString(0, 437)) {
                            TextDraw.setStyle(graphics, 16777215, -13032703, -1);
                            // Rows step down by the label's line height within each 90-pixel slot.
                            // The name row sits 10 pixels higher and starts at x 121 because it
                            // has no label.
                            TextDraw.drawText(graphics, values[si][fi], 78 + 43, 47 + fi * TextDraw.lineHeight(labels[fi]) + si * slotY - 10);
                        } else {
                            TextDraw.setStyle(graphics, -4426732, -13032703, 4);
                            TextDraw.drawText(graphics, labels[fi], 78 + 40, 47 + fi * TextDraw.lineHeight(labels[fi]) + si * slotY);
                            TextDraw.setStyle(graphics, 16777215, -13032703, -1);
                            // The value starts after the label's measured width, so longer labels
                            // push their values right.
                            TextDraw.drawText(graphics, values[si][fi], 78 + 43 + TextDraw.stringWidth(labels[fi]), 47 + fi * TextDraw.lineHeight(labels[fi]) + si * slotY);
                        }
                        ++fi;
                    }
                } else {
                    TextDraw.setStyle(graphics, -4426732, -13032703, 4);
                    TextDraw.drawText(graphics, Game.getText(0, 158), 65, 95 + si * slotY, 1);
                }
                if (selectedSlot == si) {
                    // Resets the clip to the full 240 by 320 screen after the selected slot is
                    // drawn.
                    graphics.setClip(0, 0, 240, 320);
                }
                ++si;
            }
        }
    }

    /**
     * Leaves the menu: resets the cursor and slot selection and closes any open connection before
     * switching Game to state 5. The connection is then released and Game.connection cleared, so a
     * later connect starts without one.
     */
    public static void goBack() {
        Game.leaveMenu();
        cursor = 0;
        selectedSlot = 0;
        if (Game.connection != null) {
            Game.connection.close(0, false);
        }
        Game.setState(5);
        Game.resetView();
        if (Game.connection != null) {
            Game.connection.release();
            Game.connection = null;
        }
    }

    /**
     * Builds a fresh level-1 preview from the form. The job is selectedRow % 4 (5 gives 1), the
     * appearance is selectedGender, and the player sprite and part go into parts 0 and 7.
     */
    public static void createPreview() {
        previewCharacter = null;
        Settings item = new Settings();
        item.init("NB", 1, (byte)(selectedRow % 4), (byte)0);
        item.appearance = selectedGender;
        item.setPart(0, Game.PLAYER_SPRITE);
        item.setPart(7, Game.PLAYER_PART);
        previewCharacter = item;
    }

    private static void paintServerList(Graphics graphics) {
        // The static frame is rebuilt into the back buffer only when repaintState is 3, then the
        // flag is cleared; every frame blits the buffer and draws the rows over it.
        if (Game.repaintState == 3) {
            String txt = Game.getString(0, 165);
            int yStartSubtitle = 75;
            int totalWidth = 160;
            int totalHeight = 29;
            Game.clearBuffer(Game.bufferGraphics);
            UiRenderer.drawMessageBox(Game.bufferGraphics, false, 4, 5, txt);
            UiRenderer.drawButton(Game.bufferGraphics, 40, yStartSubtitle, totalWidth, totalHeight, 220, true, -1476395008);
            TextDraw.setColors(Game.bufferGraphics, -4426732, -13032703, 4);
            TextDraw.drawText(Game.bufferGraphics, Game.getText(613), 45, yStartSubtitle + totalHeight / 2, 2);
            TextDraw.drawText(Game.bufferGraphics, Game.getText(282), 170, yStartSubtitle + totalHeight / 2, 2);
            UiRenderer.drawPanelNoAlpha(Game.bufferGraphics, 40, yStartSubtitle + totalHeight + 18, 160, 169, false, null, true);
            Game.repaintState = 0;
        }
        graphics.drawImage(Game.bufferImage, 0, 0, 0);
        int itemH = 16;
        int visibleItems = 6;
        int top = 0;
        // The 6-row window scrolls only as far as it takes to keep the selected row in it, so a
        // tap on a row picks the server drawn there and a second tap confirms it.
        if (Game.serverList.size() > visibleItems) {
            // With listTop 0 and listIndex 7, the window moves to 2 so rows 2 to 7 show; moving
            // back to index 1 then sets listTop to 1.
            listTop = listIndex < listTop ? listIndex : listIndex > listTop + visibleItems - 1 ? listIndex - visibleItems + 1 : listTop;
            top = listTop;
        }
        int i = 0;
        // Stops at the list end when fewer rows remain, and null entries leave a blank row. Row i
        // is drawn at y 128 + 16i.
        while (i < visibleItems && i + top < Game.serverList.size()) {
            if (Game.serverList.elementAt(i + top) != null) {
                if (i + top == listIndex) {
                    UiRenderer.drawSlotFrameOption(graphics, 42, 45 + 83 + i * itemH, 156, itemH, true);
                    TextDraw.setStyle(graphics, 15880461, -13032703, 4);
                } else {
                    TextDraw.setStyle(graphics, -4426732, -13032703, 4);
                }
                // status selects both the label colour and the label text, so it must stay within
                // 0 to 3.
                byte kind = ((ServerInfo)Game.serverList.elementAt(i + top)).status;
                TextDraw.drawText(graphics, ((ServerInfo)Game.serverList.elementAt(i + top)).name, 45, 45 + 83 + i * itemH + 2);
                TextDraw.setStyle(graphics, rowColors[kind], -13032703, 4);
                TextDraw.drawText(graphics, Game.getLabel(labelIds[kind]), 38 + 132 + 0, 45 + 83 + i * itemH + 2);
            }
            ++i;
        }
        int arrowWidth = Game.uiSprites.frameHeight(94);
        Game.arrowSprite.advance();
        // 240 - arrowWidth >> 1 parses as (240 - arrowWidth) >> 1 because subtraction binds
        // tighter, which centres the arrows on the 240-wide screen; one arrow is at y 125 with
        // flag 2 and one at 288 with flag 0.
        Game.arrowSprite.drawWithFlags(graphics, 240 - arrowWidth >> 1, 125, 2);
        Game.arrowSprite.drawWithFlags(graphics, 240 - arrowWidth >> 1, 288, 0);
    }

    /**
     * Redraws the back buffer on every call, unlike paintServerList. It then lists region names
     * from Strings.names by Game.choiceIds and shows the description text at
     * choiceIds[pickedValue] + 344 for the highlighted choice.
     */
    private static void paintServerPick(Graphics graphics) {
        String msg = Game.getString(0, 165);
        UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, 5, msg);
        Game.uiSprites.drawFrame(Game.bufferGraphics, 40, 240 - Game.uiSprites.frameWidth(40) >> 1, 75, 0);
        Game.uiSprites.drawFrame(Game.bufferGraphics, 39, 0, 0, 0);
        UiRenderer.drawPanelNoAlpha(Game.bufferGraphics, 40, 180, 160, 80, false, null, true);
        Game.repaintState = 0;
        graphics.drawImage(Game.bufferImage, 0, 0, 0);
        TextDraw.setStyle(graphics, -4426732, -13032703, 4);
        TextDraw.drawText(graphics, Game.getText(296), 120, 84, 1);
        int cnt = Game.choiceCount;
        String[] elements = new String[cnt];
        int i = 0;
        while (i < cnt) {
            elements[i] = Strings.names[Game.choiceIds[i]];
            ++i;
        }
        UiRenderer.drawChoiceDialog(graphics, elements, -40, 135, pickedValue, true, false);
        String regionText = Game.getString(0, Game.choiceIds[pickedValue] + 344);
        int w = 150;
        int[] lines = TextLayout.wrapLines(regionText, w);
        UiRenderer.drawScrollingWrappedText(graphics, regionText, lines, 45, 185, 150, 70, 5, 0, false);
    }

    /**
     * Linear search of Game.serverList that skips null separators and returns the first server
     * with a matching id, or null when the list is missing or has no match.
     */
    public static ServerInfo findServer(int id) {
        if (Game.serverList == null) {
            return null;
        }
        int i = 0;
        while (i < Game.serverList.size()) {
            ServerInfo server = (ServerInfo)Game.serverList.elementAt(i);
            if (server != null && server.id == id) {
                return server;
            }
            ++i;
        }
        return null;
    }

    /**
     * A null server is ignored. Otherwise it builds a socket URL from the server's host and port,
     * records the server and its id, and opens a new connection.
     */
    public static void connect(ServerInfo server) {
        if (server == null) {
            return;
        }
        currentServer = server;
        Game.serverUrl = "socket://" + currentServer.host + ":" + Integer.toString(currentServer.port) + "";
        serverId = server.id;
        // With Game.useProxy set, the proxy host and port replace the direct ones in the URL.
        if (Game.useProxy) {
            if (useAltHost) {
                Game.serverUrl = "socket://" + currentServer.proxyHost + ":" + Integer.toString(currentServer.proxyPort) + "";
            } else {
                Game.serverUrl = "socket://" + currentServer.proxyHost + ":" + Integer.toString(currentServer.proxyPort) + "";
            }
        }
        // A new LoadCallback becomes Game.connection and is opened on the chosen URL; while it is
        // set, state 13 ignores list input.
        Game.connection = new LoadCallback();
        Game.connection.open(Game.serverUrl, true);
        connected = true;
        Game.showProgress(7);
    }

    /**
     * Maps a tap to an option index. A tap on the current option sets tapConfirmed, and any other
     * tap moves the cursor and forces a redraw. The column argument is not read.
     */
    private static void touchCursor(int row, int column) {
        int value;
        if ((value = Game.touchedOption(row, 0)) != -1) {
            if (cursor == value) {
                Game.tapConfirmed = true;
            } else {
                cursor = value;
                Game.repaintState = 3;
            }
        }
    }
}
