/*
 * Runs a quest log screen as a small state machine: screenState picks what paint draws and how
 * handleInput reacts each frame, and setState is the only code that changes it, also resetting the
 * repaint flag, the choice highlight and per-state paging or trade mode. The main path goes from
 * the quest list (0) to a menu of the selected quest's targets and options (1), then to a travel
 * menu (2) whose walk or transfer entries end in openEntry, Game.walkTo or a Game.connection
 * request. State 6 feeds the same travel menu from a paged list of notices and markers, and state
 * 10 offers travel for Quest.tracker. Static fields carry selections between states, notably
 * questIndex, selectedQuest, targetIndex, placeIndex, optionCursor and travelFrom, which records
 * where the travel menu was entered from. Most painters redraw static layers into
 * Game.bufferGraphics only when Game.repaintState asks for it, then copy Game.bufferImage to the
 * screen and draw the live parts on top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every field and every method except the constructor is static, so all instances share one screen
 * state and one set of selections.
 */
public final class QuestScreen {
    static {
        // A Button is built once when the class loads and the reference is dropped at once, so
        // only the effects of its constructor remain.
        new Button(201, 202);
    }

    /**
     * Text ids of the entries of the quest option menu (state 11)
     */
    private static int[] optionTextIds = { 184, 185, 187, 186, 44 };

    /**
     * Cursor of the option menus
     */
    private static int optionCursor = 0;

    /**
     * Selected quest index in the list
     */
    static int questIndex = 0;

    /**
     * Selected notice or marker index
     */
    static int placeIndex = 0;

    /**
     * Selected target index of the current quest
     */
    private static int targetIndex = 0;

    /**
     * State that opened the travel menu (1, 6 or 10)
     */
    static int travelFrom = 0;

    static short[] s_pos;

    /**
     * Current screen state
     */
    private static int screenState = 0;

    private static int[] s_reward_btn = new int[] { 188, 189, 44 };

    private static int[] s_repmenu_btn = new int[] { 191, 190, 44 };

    /**
     * Labels of the travel menu
     */
    static String[] travelLabels = { Game.getText(743), Game.getText(744), Game.getText(252) };

    /**
     * Currently selected quest entry
     */
    private static Quest selectedQuest = null;

    /**
     * Labels of the menu shown for the selected quest
     */
    private static String[] questMenuLabels = null;

    /**
     * Lines of the quest list
     */
    static String[] questLines = null;

    /**
     * Quest shown by the quest detail screen (state 12)
     */
    public static Quest dialogQuest = new Quest();

    /**
     * Last argument sent when the shown quest is accepted
     */
    public static byte acceptFlag = 1;

    public static int sel_mount = -1;

    /**
     * Top y of the entry lists on the detail screen. paintMessage resets entriesY to it, and the
     * literal 213 in the scroll check of state 12 has the same value.
     */
    private static final int DESC_Y = 213;

    /**
     * paintEntries stops after this many drawn rows for each list it is given, so choices and
     * extras each show at most three rows.
     */
    private static final int VISIBLE_ENTRIES = 3;

    /**
     * Y position of the scrolling entry lists of the detail screen
     */
    private static int entriesY = DESC_Y;

    /**
     * True once the entry lists of the detail screen overflow the panel
     */
    private static boolean entriesOverflow = false;

    /**
     * Highlighted entry of the choice list of the detail screen
     */
    public static int choiceIndex = -1;

    /**
     * Instances keep no state of their own, so constructing one only moves the shared screen back
     * to the quest list.
     */
    public QuestScreen() {
        setState(0);
    }

    /**
     * Switches the screen to the given state and prepares it
     * @param newState the new state
     */
    public static void setState(int newState) {
        // screenState is assigned only here, so every transition goes through the resets below.
        screenState = newState;
        // The paging total counts notices plus the markers that are non-null and not hidden. For
        // example, 4 notices and 3 markers with one hidden give 6 entries, which fit on a single
        // page of 10.
        if (newState == 6) {
            // only markers that are still present are listed
            int count = 0;
            for (int i = 0; i < ItemBase.markers.size(); i++) {
                MapUnit item;
                if ((item = (MapUnit) ItemBase.markers.elementAt(i)) != null && !item.isHidden()) {
                    count++;
                }
            }
            // The page size of 10 matches the 10 rows that paint draws per page in state 6 and the
            // 10 hit rows that handleInput checks there.
            Game.setupPaging(count + Quest.notices.size(), 10);
        } else if (newState == 0) {
            // Entering the list clears questIndex, so the list always reopens at its first quest
            // and paintList picks that quest as selectedQuest.
            TradeMenu.mode = 0;
            questIndex = 0;

            for (int i = 0; i < Quest.allQuests.size(); ++i)
                Quest.allQuests.elementAt(i);

        } else if (newState == 9) {
            // State 9 switches TradeMenu.mode to 1, where the quest list uses 0.
            TradeMenu.mode = 1;

            for (int i = 0; i < Quest.listedQuests.size(); ++i) {
                Quest.listedQuests.elementAt(i);
            }
        }

        // A value of 3 satisfies both kinds of check that the painters use. Most of them rebuild
        // their buffer when repaintState is not 0, but paintDetail and the notice page rebuild
        // only when it equals 3.
        Game.repaintState = 0x3;

        // Clearing the highlight on every transition means the accept dialog never opens with a
        // choice already picked.
        choiceIndex = -1;
    }

    /**
    * Draws the current state
    * @param g
    */
    public static void paint(Graphics g) {

        // State 3 and any state above 12 reach the default branch and draw nothing.
        switch (screenState) {
        case 0:
            paintList(g);

            return;

        case 1:
            paintList(g);

            // selectedQuest is refreshed by the paintList call just above whenever questIndex is
            // in range, so the menu always follows the highlighted list row.
            if (selectedQuest != null) {
                Vector targets = selectedQuest.targets;

                // The targets come first and are followed by three fixed entries: 183, 189 and 44.
                // handleInput relies on this order through length - 3, length - 2 and length - 1.
                questMenuLabels = new String[targets.size() + 3];

                for (int i = 0; i < targets.size(); i++) {
                    ItemEntry target = (ItemEntry) targets.elementAt(i);
                    questMenuLabels[i] = target.name;
                }

                questMenuLabels[questMenuLabels.length - 1] = Game.getText(0, 44);
                questMenuLabels[questMenuLabels.length - 2] = Game.getText(0, 189);
                questMenuLabels[questMenuLabels.length - 3] = Game.getText(0, 183);

                // The labels are rebuilt on every frame. handleInput in state 1 reads
                // questMenuLabels.length, so it depends on this branch having run at least once
                // with a non-null selectedQuest.
                UiRenderer.drawOptionsDialog(g, questMenuLabels, 145, optionCursor, true, true);
                Game.drawMenuFooter(g, questMenuLabels.length);
            }

            return;

        case 2:
            paintHeader(g);

            return;

        // Back from this message screen goes to the travel menu through handleCancel.
        case 4:
            // The clip limits the message box to the bottom strip from y 295 to 320. It is then
            // opened again to the full 240x320 screen before the info box is drawn.
            g.setClip(0, 295, 240, 25);
            UiRenderer.drawMessageBox(g, true, -1, 5, Game.getText(734));
            g.setClip(0, 0, 240, 320);
            UiRenderer.drawInfoBox(g, Game.getText(735), 150, 60, true, Game.getText(0, 177), true);
            return;

        // The travel menu stays visible under this dialog, and back returns to state 2 through
        // handleCancel.
        case 5:
            paintHeader(g);
            Game.drawDialog(g, Game.getText(0, 177), Game.getText(0, 192));
            return;

        case 6:
            // The static part of the notice page is rebuilt only when repaintState is 3. The rows
            // are drawn directly on every frame.
            if (Game.repaintState == 3) {
                Graphics buffer;
                UiRenderer.drawMessageBox(buffer = Game.bufferGraphics, true, 4, 5, Game.getText(0, 221));
                TextDraw.setStyle(buffer, 16179625, 16777215, -1);
                UiRenderer.drawTitledBox(Game.bufferGraphics, 27, 33, 185, 21, Game.getText(0, 222));
                UiRenderer.drawPanelNoAlpha(buffer, 20, 60, 200, 210, false, "", false);
                UiRenderer.drawGridBox(buffer, 27, 65, 185, 200, 10);
                Game.repaintState = 0;
            }
            g.setClip(0, 0, 240, 320);
            g.drawImage(Game.bufferImage, 0, 0, 0);

            // index holds the number of notices, so screen rows past the notices map to marker i -
            // index. For example, with 4 notices, page 1 runs i from 10 to 19, which shows markers
            // 6 to 15.
            for (int i = Game.pageIndex * 10, index = Quest.notices.size(); i < Game.pageIndex * 10 + 10; i++) {
                // The highlight is drawn at selectedRow on the 20-pixel rows that start at y 65,
                // the same grid as the touch areas in handleInput.
                if (i - Game.pageIndex * 10 == Game.selectedRow)
                    UiRenderer.drawRoundedFrame(g, 27, 65 + (Game.selectedRow) * 20, 185, 20);

                // Rows past the end of both lists keep the empty text and the -1 icon, so they
                // draw as blank rows.
                String s = "";
                int icon = -1;
                if (i < Quest.notices.size()) {
                    ItemEntry notice = (ItemEntry) Quest.notices.elementAt(i);

                    if (notice != null) {
                        // A notice with an empty name shows text 1494. Any other name is shown
                        // between the 【 】 brackets.
                        if ("".equals(notice.name)) {
                            s = Game.getText(1494);
                        } else {

                            s = "【" + notice.name + "】";
                        }
                    }

                } else {
                    // markers follow the notices
                    MapUnit unit;
                    // The first check keeps the marker index in range. A null or hidden marker
                    // leaves its row blank instead of closing the gap, so rows keep their absolute
                    // positions.
                    if (i < Quest.notices.size() + ItemBase.markers.size()
                            && (unit = (MapUnit) ItemBase.markers.elementAt(
                                    i - index)) != null
                            && !unit.isHidden()) {
                        s = unit.name;

                        // Kinds 0 and 1 reset the sprite palette before picking a frame. Kind 2
                        // and kind 4 pick a frame without that reset, and every other kind shows
                        // no icon.
                        switch (unit.kind) {
                        case 0:
                            Game.uiSprites.setPalette(0);
                            icon = 64;

                            break;
                        case 1:
                            Game.uiSprites.setPalette(0);
                            icon = 63;

                            break;
                        case 2:
                            icon = 179;

                            break;
                        case 4:
                            icon = 178;
                            break;
                        default:
                            break;
                        }
                    }
                }

                TextDraw.setStyle(g, 16179625, 0, -1);
                // Text starts at x 57, to the right of the icon column at x 37. Row 2 of a page,
                // for example, draws at y 65 + 40 + 4 = 109.
                TextDraw.drawText(g, s, 57, 65 + (i - Game.pageIndex * 10) * 20 + 4);
                if (icon != -1) {
                    Game.uiSprites.drawFrame(g, icon, 37,
                            65 + (i - Game.pageIndex * 10) * 20 + 4, 0);
                }
                // The palette is reset after every row, so a palette change made for one icon
                // never carries over to the next row.
                Game.uiSprites.setPalette(0);

            }

            Game.drawPager(g, 27, 65, false, 1, true, -1, -1, -1);

            return;

        // This dialog has no action of its own, and handleInput only lets the back key return to
        // the list.
        case 7:
            paintList(g);
            Game.drawDialog(g, Game.getText(0, 177), Game.getText(0, 282));
            return;

        // This is the drop confirmation over the list. handleInput in state 8 treats it as two
        // entries, where cursor 0 drops the quest and cursor 1 cancels.
        case 8:
            paintList(g);
            UiRenderer.drawDialogResettingCounter(g, Game.getText(0, 313), Game.confirmOptions, optionCursor, 100, true,
                    Game.getText(0, 177), true);

            return;

        // Draws the paged list of Quest.listedQuests that handleInput state 9 works with.
        case 9:
            paintDetail(g);

            return;

        // The tracker summary is built again as a string and drawn straight to g on every frame,
        // so no buffered layer is used here.
        case 10: {
            g.setClip(0, 0, 240, 320);
            Game.repaintState = 0;

            String name = null;
            String statusText = Game.getText(760);
            String temp;
            // low 16 bits: quest type, high bits: status flag
            int questType = Quest.tracker.typeInfo & 0xFFFF;
            int collectFlag = Quest.tracker.typeInfo >> 16;
            name = Quest.getTypeName(questType, true);
            // With collectFlag 1 the default text 760 is replaced by statusValue followed by text
            // 763.
            if (collectFlag == 1) {
                statusText = Quest.tracker.statusValue + Game.getText(763);
            }
            temp = Game.getText(764) + Quest.tracker.title + "\n";
            temp += Game.getText(765) + name + "\n";
            // The status is wrapped in ^r markers when collectFlag is 1 and in ^g markers
            // otherwise, so the text renderer styles the two cases differently.
            if (collectFlag == 1) {
                temp += Game.getText(766) + "^r" + statusText + "^r" + "\n";
            } else {
                temp += Game.getText(766) + "^g" + statusText + "^g" + "\n";
            }
            temp += "NPC:" + Quest.tracker.npcName + "\n";

            temp += Game.getText(767) + Quest.tracker.description + "\n";
            temp += Game.getText(768) + "\n";

            // Each reward or stat line follows the same rule: 0 leaves the line out, -1 shows text
            // 250 in place of a number, and any other value is printed. For example, statAttack 12
            // gives text 487 followed by ":12". Only the rewardPrimary line has no colon.
            if (Quest.tracker.rewardPrimary != 0) {
                if (Quest.tracker.rewardPrimary == -1)
                    temp += Game.getText(603) + Game.getText(250) + "\n";
                else
                    temp += "" + Game.getText(603) + Quest.tracker.rewardPrimary + "\n";
            }

            if (Quest.tracker.statAttack != 0) {
                if (Quest.tracker.statAttack == -1)
                    temp += Game.getText(487) + ":" + Game.getText(250) + "\n";
                else
                    temp += "" + Game.getText(487) + ":" + Quest.tracker.statAttack + "\n";
            }

            if (Quest.tracker.statResist != 0) {
                if (Quest.tracker.statResist == -1)
                    temp += Game.getText(494) + ":" + Game.getText(250) + "\n";
                else
                    temp += "" + Game.getText(494) + ":" + Quest.tracker.statResist + "\n";
            }

            if (Quest.tracker.statSpeed != 0) {
                if (Quest.tracker.statSpeed == -1)
                    temp += Game.getText(488) + ":" + Game.getText(250) + "\n";
                else
                    temp += "" + Game.getText(488) + ":" + Quest.tracker.statSpeed + "\n";
            }

            if (Quest.tracker.rewardSecondary != 0) {
                if (Quest.tracker.rewardSecondary == -1)
                    temp += Game.getText(604) + ":" + Game.getText(250) + "\n";
                else
                    temp += "" + Game.getText(604) + ":" + Quest.tracker.rewardSecondary + "\n";
            }

            if (Quest.tracker.statLuck != 0) {
                if (Quest.tracker.statLuck == -1)
                    temp += Game.getText(490) + ":" + Game.getText(250) + "\n";
                else
                    temp += "" + Game.getText(490) + ":" + Quest.tracker.statLuck + "\n";
            }

            if (Quest.tracker.statHeal != 0) {
                if (Quest.tracker.statHeal == -1)
                    temp += Game.getText(496) + ":" + Game.getText(250) + "\n";
                else
                    temp += "" + Game.getText(496) + ":" + Quest.tracker.statHeal + "\n";
            }
            // The three travelLabels use Game.optionIndex as their cursor, which handleInput in
            // state 10 moves and acts on.
            UiRenderer.drawDialogResettingCounter(g, temp, travelLabels, Game.optionIndex, 120, false, "", true);

            return;
        }

        // The labels come from the same text ids, in the same order, as optionTextIds, so the
        // cursor position that handleInput in state 11 looks up matches the entry drawn here.
        case 11:
            UiRenderer.drawOptionsDialog(g, new String[] { Game.getText(0, 184), Game.getText(0, 185),
                    Game.getText(0, 187), Game.getText(0, 186), Game.getText(0, 44) },
                    145, optionCursor, true, true);

            return;

        case 12: {
            Quest info = dialogQuest;

            int leftKey = 4;
            int state = info.status;
            // The left soft key (leftKey) depends on status: 2, 3, 4 and 8 give -1, 1 gives 181, 0
            // gives 182, and anything else keeps 4.
            if (state == 2 ||
                    state == 3 ||
                    state == 4 ||
                    state == 8) {
                leftKey = -1;
            } else if (state == 1) {
                leftKey = 181;
            } else if (state == 0) {
                leftKey = 182;
            }

            // The buffer is rebuilt on any repaint request. Because paintMessage runs during that
            // rebuild, each request also sends the entry scroll back to DESC_Y and clears the
            // overflow hint.
            if (Game.repaintState != 0) {
                String s = "";
                // The title is the name of the NPC being talked to, or empty when there is none.
                if (Settings.talkNpc != null) {
                    s = Settings.talkNpc.name;
                }

                UiRenderer.drawMessageBoxStyled(Game.bufferGraphics, true, leftKey, 5, s, true);
                Game.drawHeading(Game.bufferGraphics, Game.getText(771));
                // Statuses 1, 4, 8 and 0 get caption 772, and 2 and 3 get caption 633. Any other
                // status draws no panels and no caption.
                if (state == 1
                        || state == 4
                        || state == 8
                        || state == 0) {
                    paintMessage(Game.bufferGraphics, Game.getText(772));
                } else {
                    if (state == 2
                            || state == 3) {
                        paintMessage(Game.bufferGraphics, Game.getText(633));
                    }
                }

                Game.repaintState = 0;
                Game.bufferGraphics.setColor(0);
            }

            g.drawImage(Game.bufferImage, 0, 0, 0);

            // Statuses 2 and 3 show the offered description in the upper panel. If Quest.findById
            // finds a logged quest with the same id, its description goes in the lower panel at y
            // 213, and that panel stays empty otherwise.
            if (state == 2 ||
                    state == 3) {
                TextDraw.setStyle(g, 16179625, -13870883, -1);
                if (info.description != null) {
                    UiRenderer.drawScrollingWrappedText(g, info.description, TextLayout.wrapLines(info.description, 170), 35, 63,
                            170, 102, 8, 16, false);
                }

                Quest logged = Quest.findById(info.id);
                if (logged != null) {
                    UiRenderer.drawScrollingWrappedText(g, logged.description, TextLayout.wrapLines(logged.description, 170),
                            35, 213, 170, 65, 8, 16, false);
                }
            } else if (state == 1 || state == 4 || state == 0 || state == 8) {
                TextDraw.setStyle(g, 16179625, -13870883, -1);

                String text = null;
                text = info.description;
                // When dataA is nonzero, progress is appended as dataB/dataA. For example, dataB 3
                // and dataA 10 add text 751 followed by "3/10".
                if (info.dataA != 0) {
                    text += Game.getText(751) + info.dataB + "/" + info.dataA;
                }
                UiRenderer.drawScrollingWrappedText(g, text, TextLayout.wrapLines(text, 170), 35, 63, 170,
                        102, 8, 16, false);
                // The clip matches the lower panel, so rows that scroll above or below it are cut
                // off.
                g.setClip(30, 211, 180, 69);

                // entriesY is the scrolling start. paintMessage resets it to DESC_Y whenever the buffer
                // is redrawn.
                int y = entriesY;
                // Choices come first under heading 386, then extras under heading 383. Each call
                // returns the y below its rows, and an empty or null list leaves y unchanged and
                // takes no space.
                y = paintEntries(info.choices, g, y, 386);
                y = paintEntries(info.extras, g, y, 383);
                TextDraw.setStyle(g, 16179625, -13870883, -1);

                // Each nonzero value adds a 15-pixel line, and a negative value shows text 250
                // instead of the number. The lines are drawn in the order A, B, C, D, F, G, E, not
                // in letter order.
                if (info.valueA != 0) {
                    String s;
                    if (info.valueA < 0) {
                        s = Game.getText(0, 380) + Game.getText(250);
                    } else {
                        s = Game.getText(0, 380) + info.valueA;
                    }
                    TextDraw.drawTextAnchored(g, s, 35, y, 0);
                    y += 15;
                }
                if (info.valueB != 0) {
                    String s;
                    if (info.valueB < 0) {
                        s = Game.getText(0, 381) + Game.getText(250);
                    } else {
                        s = Game.getText(0, 381) + info.valueB;
                    }
                    TextDraw.drawTextAnchored(g, s, 35, y, 0);
                    y += 15;
                }
                if (info.valueC != 0) {
                    String s;
                    if (info.valueC < 0) {
                        s = Game.getText(0, 382) + Game.getText(250);
                    } else {
                        s = Game.getText(0, 382) + info.valueC;
                    }
                    TextDraw.drawTextAnchored(g, s, 35, y, 0);
                    y += 15;
                }
                if (info.valueD != 0) {
                    String s;
                    if (info.valueD < 0) {
                        s = Game.getText(0, 384) + Game.getText(250);
                    } else {
                        s = Game.getText(0, 384) + info.valueD;
                    }
                    TextDraw.drawTextAnchored(g, s, 35, y, 0);
                    y += 15;
                }
                if (info.valueF != 0) {
                    String s;
                    if (info.valueF < 0) {
                        s = Game.getText(0, 385) + Game.getText(250);
                    } else {
                        s = Game.getText(0, 385) + info.valueF;
                    }
                    TextDraw.drawTextAnchored(g, s, 35, y, 0);
                    y += 15;
                }
                if (info.valueG != 0) {
                    String s;
                    if (info.valueG < 0) {
                        s = Game.getText(496) + ":" + Game.getText(250);
                    } else {
                        s = Game.getText(496) + ":" + info.valueG;
                    }
                    TextDraw.drawTextAnchored(g, s, 35, y, 0);
                    y += 15;
                }
                if (info.valueE != 0) {
                    String s;
                    if (info.valueE < 0) {
                        s = Game.getText(486) + ":" + Game.getText(250);
                    } else {
                        s = Game.getText(486) + ":" + info.valueE;
                    }
                    TextDraw.drawTextAnchored(g, s, 35, y, 0);
                    y += 15;
                }

                // entriesOverflow latches once the content has ever reached past 283. It is cleared only by
                // paintMessage or by closing with back.
                if (!entriesOverflow && y > 283) {
                    entriesOverflow = true;
                }
                if (entriesOverflow) {
                    g.setClip(0, 0, 240, 320);
                    TextDraw.setStyle(g, -983184, -13870883, -1);
                    TextDraw.drawTextAnchored(g, Game.getText(226), 120, 315, 33);
                }
                // scroll the entry lists while the key is held, restarting at the bottom
                if (Game.isKeyHeld(Game.MASK_STAR)) {
                    // y is the bottom of the content. For example, with two choices and nothing
                    // else, y = entriesY + 16 + 36. The scroll moves entriesY down by 4 per frame
                    // from 213 to 161, where y is still 213, then to 157, where y is 209 and below
                    // the limit, so entriesY jumps to 288.
                    if (y < 213) {
                        entriesY = 288;
                    } else {
                        entriesY -= 4;
                    }
                }
            }
            return;
        }

        default:
            break;
        }
    }

    /**
     * Handles key and pointer input for the current state
     */
    public static void handleInput() {
        // Until Game.isReady reports true, no key or touch is handled in any state.
        if (!Game.isReady()) {
            return;
        }

        switch (screenState) {
        case 0:
            Game.handleListKeys();
            // Confirming moves to state 1 only when the list is non-empty and the element at
            // questIndex is not null. Otherwise it only requests a repaint.
            if (Game.isKeyPressed(196608) || Game.tapConfirmed
                    || Game.isConfirmTapped()) {
                Game.repaintState = 1;
                // repaintState 1 is set before this check, so even an empty list gets its buffer
                // redrawn.
                if (Quest.allQuests == null || Quest.allQuests.size() == 0) {
                    break;
                }
                // The quest is the one at questIndex, as paintList shows it.
                if ((selectedQuest = (Quest) Quest.allQuests.elementAt(
                        questIndex)) != null) {
                    Game.onMenuSelect(0);
                    setState(1);
                }
                break;
            }

            // Back leaves the quest log and clears questIndex, so the next opening starts at the
            // first quest.
            if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isBackTapped()) {
                Game.repaintState = 1;
                Game.closeScreen();
                questIndex = 0;
                break;
            }

            // 16388 decrements questIndex and 33024 increments it. Both set scrollOffset to -15
            // and ask for a full repaint, and neither wraps around.
            if (Game.isKeyPressed(16388)) {
                if (questIndex > 0) {
                    questIndex--;
                    UiRenderer.scrollOffset = -15;
                    Game.repaintState = 3;
                }
            } else if (Game.isKeyPressed(33024)) {
                // The lower bound comes from questLines, which paintList builds. Before the first
                // paint with quests, questLines is null and this key does nothing.
                if (questLines != null && questIndex < questLines.length - 1) {
                    questIndex++;
                    UiRenderer.scrollOffset = -15;
                    Game.repaintState = 3;
                }
            } else if (Game.isKeyPressed(1)) {
                Game.connection.requestQuestInfo(0);
            }
            break;

        case 1: {
            int length;
            // A tap on the entry already under the cursor only sets Game.tapConfirmed. The branch
            // below acts only on key mask 196640.
            moveSelection(length = questMenuLabels.length, 0);
            wrapCursor(length);
            // The three fixed entries are found from the end of the list. For example, with 2
            // targets the length is 5: cursor 0 or 1 picks a target and opens the travel menu, 2
            // opens the options menu (11), 3 opens the drop confirmation (8) and 4 returns to the
            // list.
            if (Game.isKeyPressed(196640)) {
                Game.onMenuSelect(optionCursor);

                // the last three entries are options, 188/189/44, the rest are targets
                if (optionCursor >= 0
                        && optionCursor < length - 3) {
                    targetIndex = optionCursor;
                    optionCursor = 0;
                    travelFrom = 1;
                    setState(2);
                } else if (optionCursor == length - 3) {
                    optionCursor = 0;
                    setState(11);
                } else if (optionCursor == length - 2) {
                    optionCursor = 0;
                    setState(8);
                } else if (optionCursor == length - 1) {
                    optionCursor = 0;
                    setState(0);
                }

            } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                // Back from the target menu undoes the onMenuSelect made on the way in and returns
                // to the list with the cursor reset.
                Game.onMenuBack();
                optionCursor = 0;
                setState(0);
            }

            break;
        }

        case 2:
            // Game.handleOptionKeys runs first. The explicit up and down handling below then moves
            // Game.optionIndex with wrap-around and ends the frame.
            Game.handleOptionKeys();
            if (Game.isKeyPressed(16388)) {
                if (Game.optionIndex > 0) {
                    Game.optionIndex--;
                } else {
                    // The travel menu always has three entries, matching travelLabels, so the wrap bound
                    // is 2.
                    Game.optionIndex = 2;
                }
                Game.repaintState = 0x3;
                break;
            }
            if (Game.isKeyPressed(33024)) {
                if (Game.optionIndex < 2) {
                    Game.optionIndex++;
                } else {
                    Game.optionIndex = 0;
                }
                Game.repaintState = 0x3;
                break;
            }
            if (!Game.isKeyPressed(196640) && !Game.tapConfirmed
                    && !Game.isConfirmTapped()) {
                if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isBackTapped()) {
                    // onMenuBack runs twice, which matches the two onMenuSelect calls on the way
                    // from the list through the target menu into this menu.
                    Game.onMenuBack();
                    Game.onMenuBack();
                    Game.repaintState = 1;
                    // Back returns to whichever state opened the travel menu, as recorded in
                    // travelFrom.
                    if (travelFrom == 1) {
                        setState(0);
                    } else if (travelFrom == 6) {
                        setState(6);
                    } else if (travelFrom == 10) {
                        setState(10);
                    }
                }
                break;
            }

            // Confirming acts on Game.optionIndex: 0 walks or moves to the place, 1 requests a
            // transfer, and 2 goes back to the state recorded in travelFrom.
            Game.onMenuSelect(Game.optionIndex);

            Game.repaintState = 1;
            switch (Game.optionIndex) {
            case 0:
                // Any pending trace flag is cleared before the new walk starts.
                if (Game.tracePending) {
                    Game.tracePending = false;
                }
                if (travelFrom == 1) {
                    if (questIndex >= 0
                            && questIndex < Quest.allQuests.size()
                            && selectedQuest != null) {
                        // Travelling to a target needs flag 1048576 and at least one notice.
                        // Otherwise the screen closes with message 740.
                        if (Game.hasOption(1048576)
                                && Quest.notices.size() != 0) {
                            // targetIndex was stored by the target menu. enterItem closes the
                            // screen itself through openEntry.
                            ItemEntry target = (ItemEntry) selectedQuest.targets.elementAt(targetIndex);

                            if (target != null) {
                                Game.stopMoving();
                                enterItem(target);
                                questIndex = 0;
                            }
                            break;
                        }

                        Game.closeScreen();
                        Game.showMessage(Game.getText(740));
                        return;
                    }
                    break;
                }
                // For the tracker, the same map means a local walk. Otherwise a move request is
                // sent with the amount of the selected quest's target as its first argument, and a
                // map id of 0 also shows message 742.
                if (travelFrom == 10) {
                    Game.closeScreen();
                    Game.stopMoving();
                    Settings.resetTrace();
                    if (Quest.tracker.mapId == Game.currentMap) {
                        Game.walkTo(Quest.tracker.mapId, Quest.tracker.posX, Quest.tracker.posY);
                        break;
                    }

                    if (Quest.tracker.mapId == 0) {
                        Game.showMessage(Game.getText(742));
                    }

                    ItemEntry target = (ItemEntry) selectedQuest.targets.elementAt(targetIndex);
                    Game.connection.requestMove((short) target.amount,
                            Quest.tracker.mapId,
                            Quest.tracker.posX,
                            Quest.tracker.posY);
                    break;
                }
                // placeIndex below the notice count picks a notice, whose type field serves as its
                // map id. Otherwise it picks marker placeIndex minus the notice count. If that
                // element is null, the walk still runs with map -1 and zero coordinates.
                if (travelFrom == 6) {
                    int targetX = 0;
                    int targetY = 0;
                    int targetMap = -1;
                    if (placeIndex < Quest.notices.size()) {
                        ItemEntry notice = (ItemEntry) Quest.notices.elementAt(placeIndex);

                        if (notice != null) {
                            placeIndex = 0;
                            Game.gotoActive = true;
                            targetMap = notice.type;
                            targetX = notice.posX;
                            targetY = notice.posY;
                            Game.targetName = notice.name;
                        }
                    } else {
                        ItemBase marker = (ItemBase) ItemBase.markers.elementAt(
                                placeIndex - Quest.notices.size());
                        if (marker != null) {
                            placeIndex = 0;
                            Game.gotoActive = true;

                            targetMap = marker.mapId;
                            targetX = marker.posX;
                            targetY = marker.posY;
                            Game.targetName = marker.name;
                        }
                    }
                    // The screen is closed and movement and tracing are reset before the walk.
                    // traceMode is set to 1 after walkTo, so the walk starts from a cleared trace.
                    Game.closeScreen();
                    Game.stopMoving();
                    Settings.resetTrace();
                    Game.walkTo(targetMap, targetX, targetY);
                    Settings.traceMode = 1;
                    questIndex = 0;
                }
                break;

            case 1: {
                int targetMap = -1;
                int targetX = 0;
                int targetY = 0;

                // A notice cannot be a transfer target: a non-null notice closes the screen with
                // message 736. Markers supply their map and position.
                if (travelFrom == 6) {
                    if (placeIndex < Quest.notices.size()) {
                        ItemEntry notice = (ItemEntry) Quest.notices.elementAt(placeIndex);
                        if (notice != null) {
                            Game.closeScreen();
                            Game.showMessage(Game.getText(736));
                            return;
                        }
                    } else {
                        ItemBase marker = (ItemBase) ItemBase.markers.elementAt(
                                placeIndex - Quest.notices.size());
                        if (marker != null) {
                            placeIndex = 0;
                            Game.gotoActive = true;
                            targetMap = marker.mapId;
                            targetX = marker.posX;
                            targetY = marker.posY;
                        }
                    }
                } else if (travelFrom == 1) {
                    if (questIndex >= 0
                            && questIndex < Quest.allQuests.size()
                            && selectedQuest != null) {
                        // For a quest, transfer is refused with message 737 unless category is 5,
                        // or it equals both the home area and the player's area.
                        if (selectedQuest.category != 5
                                && (selectedQuest.category != Game.player.homeRegion
                                        || selectedQuest.category != Game.player.areaId)) {
                            // For example, a quest of category 3 is allowed only when homeRegion
                            // and areaId are both 3. With areaId 2 it is refused here, whatever
                            // the home region is.
                            Game.closeScreen();
                            Game.showMessage(Game.getText(737));
                            return;
                        }

                        ItemEntry target = (ItemEntry) selectedQuest.targets.elementAt(targetIndex);
                        targetMap = target.type;
                        targetX = target.posX;
                        targetY = target.posY;
                    }
                } else if (travelFrom == 10) {
                    targetMap = Quest.tracker.mapId;
                    targetX = Quest.tracker.posX;
                    targetY = Quest.tracker.posY;
                }
                // -1 means no destination was found and falls through to message 739, and map 0 is
                // refused with message 738. Any other map id starts a transfer.
                if (targetMap != -1) {
                    if (targetMap == 0) {
                        Game.closeScreen();
                        Game.showMessage(Game.getText(738));
                        return;
                    }

                    // The player's action, auto fight and movement are all stopped, and
                    // waitingTransfer is set, before the request is sent.
                    Game.player.stopAction();
                    Settings.autoFight = false;
                    Game.stopMoving();
                    Game.waitingTransfer = true;
                    // The quest id is always taken from selectedQuest, including in modes 6 and
                    // 10.
                    Game.connection.requestTransfer(selectedQuest.id,
                            Quest.tracker.npcIndex, targetMap, targetX, targetY);
                    Game.closeScreen();

                    // When Game.closeOnTransfer is set, Game.goBack runs after the screen has
                    // closed.
                    if (Game.closeOnTransfer) {
                        Game.goBack();
                    }

                    questIndex = 0;
                    break;
                }

                // With no destination, the menu returns to the notice list if it was opened from
                // there and to the quest list otherwise, then shows message 739.
                if (travelFrom == 6) {
                    setState(travelFrom);
                } else {
                    setState(0);
                }
                Game.showMessage(Game.getText(739));
                break;
            }

            case 2:
                // The back entry returns to the same place as the back key, but without the
                // onMenuBack calls.
                if (travelFrom == 1) {
                    setState(0);
                } else if (travelFrom == 6) {
                    setState(6);
                } else if (travelFrom == 10) {
                    setState(10);
                }

                break;

            default:
                break;
            }

            // After a confirmed entry the next travel menu opens at its first entry. Paths that
            // return early, such as the refusal messages, skip these resets.
            Game.optionIndex = 0x0;
            Game.tapConfirmed = false;

            break;

        case 4:
            // States 4 and 5 only react to back, which returns to the travel menu.
            handleCancel();
            return;

        case 5:
            handleCancel();
            return;

        case 6: {
            // tapConfirmed is cleared on every frame here, so a double tap counts only within the
            // frame in which it happens.
            Game.tapConfirmed = false;

            // Ten 20-pixel hit rows start at y 65, the same grid that paint draws. A tap on the
            // selected row confirms it, and a tap on another row selects that row.
            int rowAreas[][] = Game.listHitAreas(10, 65,
                    185, 20, 0);
            for (int i = 0; i < 10; i++) {
                if (Game.isTouched(rowAreas[i])) {
                    if (Game.selectedRow == i) {
                        Game.tapConfirmed = true;

                    } else {
                        Game.selectedRow = i;
                    }
                }
            }

            if (Game.isKeyPressed(196640)) {
                // placeIndex is the absolute index over notices followed by markers. For example,
                // page 1 row 3 gives 13.
                placeIndex = Game.pageIndex * 10 + Game.selectedRow;
                int index = 0;
                // index becomes the marker position plus one only when the marker at placeIndex
                // minus the notice count is present and visible. For example, with 4 notices and
                // placeIndex 6, a visible marker 2 gives 3 and 6 < 7 passes. A hidden one leaves 0
                // and 6 < 4 fails.
                for (int i = 0; i < ItemBase.markers.size(); i++) {
                    MapUnit unit;
                    if ((unit = (MapUnit) ItemBase.markers.elementAt(i)) != null
                            && !unit.isHidden() && i == placeIndex - Quest.notices.size()) {
                        index = i + 1;
                    }
                }

                // Confirmation is accepted only if the index falls within the notices plus the
                // markers up to the selected one, when it is present. Otherwise the screen stays on
                // the list.
                if (placeIndex
                        < Quest.notices.size()
                        + index) {
                    travelFrom = 6;
                    setState(2);
                }

            } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                // Back on the notice list closes the whole screen rather than returning to another
                // state.
                Game.closeScreen();
            } else {
                // Taps on the two pager arrows at y 295 are turned into simulated key codes, which
                // updatePaging then processes.
                if (Game.isAreaTouched(70
                        - Game.uiSprites.frameWidth(38),
                        295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
                    Game.pendingKey = 4112;
                } else if (Game.isAreaTouched(170, 295,
                        Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
                    Game.pendingKey = 8256;
                }

                Game.updatePaging(false, true);
            }

            break;
        }

        case 7:
            // Only back is handled here, and it returns to the quest list.
            if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                setState(0);
            }

            return;

        case 8:
            // The confirmation has two entries, so touch and key wrap both use 2.
            moveSelection(2, 0);
            wrapCursor(2);
            // This state confirms with key mask 196608, where the target and travel menus use
            // 196640.
            if (Game.isKeyPressed(196608)) {
                switch (optionCursor) {
                case 0:
                    if (questIndex >= 0
                            && questIndex < Quest.allQuests.size()) {
                        Quest.allQuests.size();
                        Quest quest;
                        if ((quest = selectedQuest) != null) {
                            // Only a quest that reports isHidden can be dropped. Any other quest
                            // shows message 770 and stays in the log.
                            if (!quest.isHidden()) {
                                Game.showMessage(Game.getText(770));
                                return;
                            }
                            // After the drop request, the local list loses every entry with the
                            // same id, so the list no longer shows the quest even before any
                            // reply.
                            Game.connection.requestDropQuest(quest.id);
                            if (Quest.allQuests.size() > 0) {
                                for (int i = 0; i < Quest.allQuests.size(); i++) {
                                    Quest other = (Quest) Quest.allQuests.elementAt(i);
                                    if (other.id == quest.id) {
                                        // The post-decrement keeps i on the same slot for the next
                                        // pass, so an element shifted into the removed position is
                                        // checked too, and duplicates are removed as well.
                                        Quest.allQuests.removeElementAt(i--);
                                    }
                                }
                            }
                            // the dropped quest's dialog closes on the log
                            setState(0);
                        }
                    }
                    break;
                case 1:
                    optionCursor = 0;

                    setState(0);

                    return;
                default:
                    return;
                }

            } else {
                if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                    optionCursor = 0;
                    setState(0);
                }
            }

            return;

        case 9: {
            // The rows are 19 pixels high from y 70 and 205 wide at x 18, the same grid that
            // paintDetail uses for its highlight. Selecting a new row asks for a full repaint,
            // because paintDetail redraws only on 3.
            int row = Game.touchedRow(10, 18, 70, 205, 19);
            if (row != -1) {
                if (Game.selectedRow == row) {
                    Game.tapConfirmed = true;
                } else {
                    Game.selectedRow = row;
                    Game.repaintState = 3;
                }
            }

            // Back returns to the quest list. setState(0) already clears questIndex, and the
            // explicit reset keeps it at 0 as well.
            if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                setState(0);
                questIndex = 0;
            } else if (!Game.isKeyPressed(196640)
                    && !Game.isKeyPressed(196608)) {
                if (Game.isAreaTouched(70 - Game.uiSprites.frameWidth(38),
                        295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
                    Game.pendingKey = 4112;
                } else if (Game.isAreaTouched(170, 295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
                    Game.pendingKey = 8256;
                }
            } else {
                // questIndex here comes from paintDetail, which copies Game.getSelectedIndex on
                // every rebuild. Either confirm mask requests the info of that listed quest.
                int size = Quest.listedQuests.size();

                if (questIndex >= 0 && questIndex < size) {
                    ListRecord entry = (ListRecord) Quest.listedQuests.elementAt(questIndex);
                    Game.connection.requestQuestInfo(entry.id);
                }
            }

            // Paging runs and a full repaint is requested on every frame, so paintDetail rebuilds
            // its page and refreshes questIndex each time.
            Game.updatePaging(false, true);
            Game.repaintState = 3;

            return;
        }

        case 10: {
            Game.tapConfirmed = false;
            int hit;
            // A tap on the option already under the cursor confirms it, and a tap elsewhere moves
            // the cursor to that option.
            if ((hit = Game.touchedOption(travelLabels.length, 0)) != -1) {
                if (Game.optionIndex == hit) {
                    Game.tapConfirmed = true;
                } else {
                    Game.optionIndex = hit;
                }
            }
            // The back key skips all of this and falls through to setState(9), the same result as
            // picking option 2.
            if (!Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                if (Game.isKeyPressed(16388)) {
                    if (Game.optionIndex > 0) {
                        Game.optionIndex--;
                    } else {
                        Game.optionIndex = travelLabels.length - 1;
                    }
                    Game.repaintState = 3;
                    return;
                }
                if (Game.isKeyPressed(33024)) {
                    if (Game.optionIndex < travelLabels.length - 1) {
                        Game.optionIndex++;
                    } else {
                        Game.optionIndex = 0;
                    }
                    Game.repaintState = 3;
                    return;
                }
                // Without a confirm key nothing more happens in this frame, and the state stays at
                // 10.
                if (!Game.isKeyPressed(196640) && !Game.isKeyPressed(196608)) {
                    return;
                }
                // 0 walks to or moves toward the tracker's NPC, 1 requests a transfer with the
                // tracker's data, and 2 breaks out to state 9.
                switch (Game.optionIndex) {
                case 0:
                    if (Game.tracePending) {
                        Game.tracePending = false;
                    }
                    Game.closeScreen();
                    Game.stopMoving();
                    Settings.resetTrace();
                    Game.targetName = Quest.tracker.npcName;
                    if (Quest.tracker.mapId == Game.currentMap) {
                        Game.walkTo(Quest.tracker.mapId, Quest.tracker.posX, Quest.tracker.posY);
                        return;
                    }

                    if (Quest.tracker.mapId == 0) {
                        Game.showMessage(Game.getText(742));
                    }

                    // This uses the tracker's npcIndex as the npc id. The entry path uses the
                    // target's npcId instead.
                    Game.connection.requestMove((short) Quest.tracker.npcIndex,
                            Quest.tracker.mapId,
                            Quest.tracker.posX,
                            Quest.tracker.posY);
                    return;
                case 1: {
                    // Unlike the travel menu, the quest id here comes from the tracker rather than
                    // from selectedQuest.
                    short questId = Quest.tracker.questId;
                    byte npcIndex = Quest.tracker.npcIndex;
                    short targetMap = Quest.tracker.mapId;
                    short targetX = Quest.tracker.posX;
                    short targetY = Quest.tracker.posY;

                    // As in the travel menu, -1 gives message 739 and 0 gives message 738. Only
                    // another map id sends the transfer.
                    if (targetMap != -1) {
                        if (targetMap == 0) {
                            Game.closeScreen();
                            Game.showMessage(Game.getText(738));
                            return;
                        }

                        Game.player.stopAction();
                        Settings.autoFight = false;
                        Game.stopMoving();
                        Game.waitingTransfer = true;

                        Game.connection.requestTransfer(questId, npcIndex, targetMap, targetX, targetY);
                        Game.closeScreen();

                        if (Game.closeOnTransfer) {
                            Game.goBack();
                        }

                        questIndex = 0;

                        return;
                    }

                    Game.showMessage(Game.getText(739));
                    return;
                }
                case 2:
                    break;
                default:
                    return;
                }
            }

            // Reached by back or by option 2, so the tracker summary always returns to the pending
            // list.
            setState(9);
            return;
        }

        case 11: {
            int length;
            // The cursor wraps over all five option entries, the same count that paint draws for
            // state 11.
            moveSelection(length = optionTextIds.length, 0);
            wrapCursor(length);
            if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                setState(0);
                optionCursor = 0;
                break;
            }
            if (Game.isKeyPressed(196640)) {
                int count = Quest.allQuests.size();
                Quest quest;
                // The action needs questIndex in range and a selected quest. If either is missing,
                // the menu still closes back to the list below.
                if (questIndex >= 0 && questIndex < count && (quest = selectedQuest) != null) {
                    // The action is chosen by the text id stored at the cursor, not by the
                    // position, so optionTextIds can be reordered.
                    switch (optionTextIds[optionCursor]) {
                    case 44:
                        optionCursor = 0;
                        break;
                    case 184:
                        // A teamId of 0 blocks this action with message 769. Otherwise
                        // sendQuestAction is sent with 0 as its first argument and the quest id.
                        if (Game.player.teamId == 0) {
                            Game.showMessage(Game.getText(769));
                            break;
                        }
                        Game.connection.sendQuestAction((byte) 0, quest.id, 0);
                        break;
                    case 185:
                    case 186:
                    case 187:
                        Game.showMessage(Game.getText(0, 404));
                        break;
                    default:
                        break;
                    }
                }
                // Every confirm returns to the quest list, but optionCursor is reset only for
                // entry 44 and for back.
                setState(0);
            }

            return;
        }

        case 12: {
            int state;
            // status decides the input. 1 accepts directly. 0 needs a choice when the choice
            // list is not empty. 2 and 3 only close, and 7 closes on confirm.
            if ((state = dialogQuest.status) == 1) {
                if (Game.isKeyPressed(196608) || Game.isConfirmTapped()) {
                    // The accept request carries the quest id, its status, its category and
                    // acceptFlag, and the screen closes right after.
                    Game.connection.acceptQuest(dialogQuest.id, state, dialogQuest.category, acceptFlag);
                    Game.closeScreen();
                }
            } else if (state == 0) {
                // a choice has to be picked from the list before accepting
                int size = dialogQuest.choices.size();
                // Top of the first choice row. paintEntries drew the heading at entriesY, moved down 16
                // and drew each highlight box 4 above its row, so this is entriesY + 12. With entriesY = 213
                // the first row's hit box starts at 225, then 243, 261. Each row is 18 high,
                // matching the choices step in paintEntries.
                int top = entriesY + 15 - 3 - 1;
                // Each row's hit box starts at x 95 and is 170 wide. If the boxes overlap, the
                // last row that is hit wins.
                for (int i = 0; i < size; i++) {
                    if (Game.isAreaTouched(95, top + i * 18, 170, 18)) {
                        choiceIndex = i;
                    }
                }
                if (Game.isKeyPressed(196608) || Game.isConfirmTapped()) {
                    if (dialogQuest.choices.size() > 0) {
                        // choiceIndex is -1 until a row is tapped; setState resets it on every
                        // state change. Accepting without a choice shows message 387.
                        if (choiceIndex == -1) {
                            Game.showMessage(Game.getText(0, 387));
                        } else if (state != 2) {
                            Game.connection.acceptQuest(dialogQuest.id, state, dialogQuest.category, acceptFlag);
                            Game.closeScreen();
                        }
                    } else if (state != 2) {
                        Game.connection.acceptQuest(dialogQuest.id, state, dialogQuest.category, acceptFlag);
                        Game.closeScreen();
                    }
                }
            } else if (state == 2 || state == 3) {
                // Statuses 2 and 3 only react to back, and the return leaves the general back
                // handling below unused for them.
                if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isBackTapped()) {
                    Game.closeScreen();
                    return;
                }
            } else if (state != 4 && state == 7
                    && (Game.isKeyPressed(196608) || Game.isConfirmTapped())) {
                Game.closeScreen();
            }

            // Back closes the detail screen for any status that has not already returned above.
            if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isBackTapped()) {
                Game.closeScreen();
                // entriesOverflow is cleared so that the next opening of the detail screen does not show the
                // scroll hint straight away.
                entriesOverflow = false;
            }

            break;
        }
        default:
            break;
        }
    }

    /**
     * Returns to the travel menu when back is pressed
     */
    private static void handleCancel() {
        // Used by states 4 and 5. Any other key leaves the state as it is.
        if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isBackTapped()) {
            setState(2);
        }
    }

    /**
     * Draws the travel menu
     * @param g
     */
    private static void paintHeader(Graphics g) {
        g.setClip(0, 0, 240, 320);

        // The static layer is rebuilt on any nonzero repaintState. In state 2 the message box gets
        // 4 and 5 for its key arguments, in state 5 it gets -1 and 5, and in any other state it
        // gets 4 and -1.
        if (Game.repaintState != 0) {
            int i = 0;
            if ((i = screenState) == 5) {
                UiRenderer.drawMessageBox(Game.bufferGraphics, true, -1, 5,
                        Game.getText(0, 188));
            } else if (i == 2) {
                UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4,
                        5, Game.getText(0, 188));
            } else {
                UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4,
                        -0x1, Game.getText(0, 188));
            }

            Game.uiSprites.drawFrame(Game.bufferGraphics, 91, 0, 0, 0);
            UiRenderer.drawTitledBox(Game.bufferGraphics, 27, 33, 185, 21, Game.getText(745));
            UiRenderer.drawTitledBox(Game.bufferGraphics, 27, 139, 185, 21, Game.getText(746));
            Game.repaintState = 0;
        }
        // The labels are drawn into the buffer on every frame, outside the rebuild, so the drawn
        // list stays current even when the static layer is reused.
        UiRenderer.drawStringList(Game.bufferGraphics, travelLabels, 70, 185, 100, 21, false);

        g.drawImage(Game.bufferImage, 0, 0, 0);

        TextDraw.setStyle(g, 16179625, -0x1, -1);

        // The wrapped text 220 is drawn straight to g after the copy, on every frame, because
        // scrolling text changes from frame to frame.
        UiRenderer.drawScrollingWrappedText(g, Game.getText(0, 220), TextLayout.wrapLines(Game.getText(0, 220),
                180), 31, 59, 180, 76, 5, 16, false);
    }

    /**
     * Draws the quest list and the details of the selected quest
     * @param g
     */
    private static void paintList(Graphics g) {
        g.setClip(0, 0, 240, 320);

        int m = Quest.allQuests.size();

        // The left key argument is 4 only while quests exist and the state is not 4, 5 or 7.
        // Otherwise it is -1.
        if (Game.repaintState != 0) {
            int i = 0;
            if ((i = screenState) != 5
                    && i != 4 && m != 0
                    && i != 7) {
                UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4,
                        5, Game.getText(0, 180));
            } else {
                UiRenderer.drawMessageBox(Game.bufferGraphics, true, -0x1,
                        5, Game.getText(0, 180));
            }

            UiRenderer.drawButton(Game.bufferGraphics, 27, 58, 185, 76, 200, false, 1476395008);

            UiRenderer.drawTitledPanelColored(Game.bufferGraphics, 27, 165, 185, 120, false, "", true, 1476395008);

            UiRenderer.drawTitledBox(Game.bufferGraphics, 27, 33, 185, 21, Game.getText(749));
            UiRenderer.drawTitledBox(Game.bufferGraphics, 27, 139, 185, 21, Game.getText(633));

            // The caption sits just above the bottom edge. For example, a frame 201 height of 20
            // puts it at y 320 - 20 + 5 = 305.
            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(747), 120,
                    320 - Game.uiSprites.frameHeight(201) + 2 + 3,
                    1);
            Game.repaintState = 0;
        }

        g.drawImage(Game.bufferImage, 0, 0, 0);

        // An empty quest list draws only the frame, and questLines keeps its previous content.
        if (m == 0) {
            return;
        }

        // The list text is rebuilt on every paint. questLines.length is what bounds moving down in
        // the list.
        questLines = new String[m];
        // Each line is the type name, then a status text, then the title. A null quest leaves its
        // line null.
        for (int i = 0; i < m; i++) {
            Quest info = null;

            if ((info = (Quest) Quest.allQuests.elementAt(i))
                    != null) {
                questLines[i] = Quest.getTypeName(info.state, false);

                // An unfinished quest gets text 201 when canComplete is true and text 200
                // otherwise. A completed quest gets text 203.
                if (!info.completed)
                {
                    questLines[i] +=
                            info.canComplete() ?
                                    Game.getText(201) :
                                    Game.getText(200);
                } else
                {
                    questLines[i] += Game.getText(203);
                }

                questLines[i] +=
                        info.title;
            }
        }

        // If the index is out of range, nothing more is drawn and selectedQuest keeps its
        // previous quest.
        if (questIndex < 0
                || questIndex >= m) {
            return;
        }

        // This picks by questIndex counted from the front, so the quest detailed here is whatever
        // sits at that position in allQuests.
        selectedQuest = (Quest) Quest.allQuests.elementAt(questIndex);

        if (selectedQuest != null) {
            // The list is drawn with questIndex as its highlighted row, and the detail text below
            // belongs to that same quest.
            UiRenderer.drawScrollableStringList(g, questLines, 35, 60,
                    172, 20, false, true, questIndex);

            // The detail text is built up step by step: description, progress, requirements, text
            // 754, then the reward lines and the extras.
            String text = Game.getText(750) +
                    selectedQuest.description;
            if (selectedQuest.dataA != 0) {
                text += Game.getText(751) + selectedQuest.dataB + "/" + selectedQuest.dataA;
            }

            // Type 0 requirements show the raw count. Types 1 and 2 use text 753 with the count
            // capped, and any other type is left out.
            for (int i = 0; i < selectedQuest.requirements.size(); i++) {
                QuestRequirement entry = (QuestRequirement) selectedQuest.requirements.elementAt(i);
                if (entry.type == 0) {
                    text += Game.getText(752) +
                            entry.name +
                            "]:" + entry.count +
                            "/" + entry.required;
                } else if (entry.type == 1
                        || entry.type == 2) {
                    // the shown count is capped at the required amount
                    int ev = entry.required;
                    // For example, count 7 and required 5 show "5/5", while count 3 shows "3/5".
                    int drc = entry.count;
                    if (drc >= ev) {
                        drc = ev;
                    }
                    text += Game.getText(753) +
                            entry.name +
                            "]:" + drc +
                            "/" + ev;
                }
            }

            // In this text any negative reward shows text 250, whereas the tracker summary does so
            // only for exactly -1.
            text += Game.getText(754);

            if (selectedQuest.valueA != 0)
            {
                if (selectedQuest.valueA < 0) {
                    text += "\n" + Game.getText(1073) + ":" +
                            Game.getText(250);
                } else {
                    text += "\n" + Game.getText(1073) + ":" +
                            selectedQuest.valueA;
                }
            }

            if (selectedQuest.valueB != 0)
            {
                if (selectedQuest.valueB < 0) {
                    text += "\n" + Game.getText(487) + ":" +
                            Game.getText(250);
                } else {
                    text += "\n" + Game.getText(487) + ":" +
                            selectedQuest.valueB;
                }
            }

            if (selectedQuest.valueC != 0) {
                if (selectedQuest.valueC < 0) {
                    text += "\n" + Game.getText(494) + ":" + Game.getText(250);

                } else {
                    text += "\n" + Game.getText(494) + ":" + selectedQuest.valueC;
                }
            }

            if (selectedQuest.valueD != 0)
            {
                if (selectedQuest.valueD < 0) {
                    text += "\n" + Game.getText(488) + ":" +
                            Game.getText(250);
                } else {
                    text += "\n" + Game.getText(488) + ":" +
                            selectedQuest.valueD;
                }
            }

            if (selectedQuest.valueE != 0) {
                if (selectedQuest.valueE < 0) {
                    text += "\n" + Game.getText(486) + ":" +

                            Game.getText(250);
                } else {
                    text += "\n" + Game.getText(486) + ":" +

                            selectedQuest.valueE;
                }
            }

            if (selectedQuest.valueF != 0)
            {
                if (selectedQuest.valueF < 0) {
                    text += "\n" + Game.getText(490) + ":" +
                            Game.getText(250);
                } else {
                    text += "\n" + Game.getText(490) + ":" +
                            selectedQuest.valueF;
                }
            }

            if (selectedQuest.valueG != 0) {
                if (selectedQuest.valueG < 0) {
                    text += "\n" + Game.getText(496) + ":" + Game.getText(250);
                } else {
                    text += "\n" + Game.getText(496) + ":" + selectedQuest.valueG;
                }
            }

            int cut = 0;

            // the text is cut at the first '@'
            for (int i = 0; i < selectedQuest.extras.size(); i++) {
                text += "\n" + (String) selectedQuest.extras.elementAt(i);

                // Each extra is cut right after it is appended. For example, extras "Sword@3@12"
                // and "Shield@1@9" leave "...\nSword" and then "...\nSword\nShield". Once an
                // earlier part of the text holds an '@', every later extra is dropped with it.
                cut = text.indexOf("@");

                if (cut != -1) {
                    text = text.substring(0, cut);
                }
            }

            // The text wraps at 168 pixels inside the lower panel, which starts at y 170.
            UiRenderer.drawScrollingWrappedText(g, text, TextLayout.wrapLines(text, 168), 33, 170, 180, 110,
                    8, 16, false);
        }

    }

    /**
     * Draws the current page of pending quests
     * @param g
     */
    private static void paintDetail(Graphics g) {
        // The page is rebuilt only on repaintState 3. handleInput in state 9 asks for that on
        // every frame, so in practice this runs each frame.
        if (Game.repaintState == 3) {
            g.setClip(0, 0, 240, 320);

            UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, 43, Game.getText(755));

            UiRenderer.drawButton(Game.bufferGraphics, 30, 30, 180, 20, 200, true, -1476395008);

            TextDraw.setStyle(Game.bufferGraphics, -4426732, -13032703, 0x4);

            // The column headings sit at x 33, 63, 94 and 126, the same x positions as the type
            // name, amount, status and detail of each row.
            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(757), 33, 36, 0);
            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(279), 63, 36, 0);
            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(282), 94, 36, 0);
            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(758), 126, 36, 0);

            UiRenderer.drawPanelNoAlpha(Game.bufferGraphics, 18, 70, 205, 191, false, "", false);
            TextDraw.setStyle(Game.bufferGraphics, 16179625, 16772818, -1);

            int[] showPage = new int[] { 1, 0 };
            UiRenderer.drawSegmentBar(Game.bufferGraphics, 18, 70, 205, 190, 10, showPage);

            int m = Quest.listedQuests.size();

            // The first row is pageIndex times Game.pageSize, and at most 10 rows are drawn from
            // there, 19 pixels apart from y 75.
            int f = Game.pageIndex * Game.pageSize;

            ListRecord entry;
            // questIndex is overwritten here with the list's selected index, which is the value
            // that handleInput state 9 uses to request quest info.
            questIndex = Game.getSelectedIndex();

            for (int i = f; i < f + 10 && i < m; i++) {
                if ((entry = (ListRecord) Quest.listedQuests.elementAt(i)) == null) {
                    continue;
                }

                int x = i - f;

                String amountText = "" + entry.amount;
                String detail = entry.detail;
                // low 16 bits: quest type, high bits: status flag
                int questType = entry.typeInfo & 0xFFFF;
                int collectFlag = entry.typeInfo >> 0x10;
                String statusText = Game.getText(760);
                String name = Quest.getTypeName(questType, true);
                // collectFlag 1 swaps the status to text 761 and its color from 1157649 to
                // 11145489. The amount and detail columns draw the same way in both cases.
                if (collectFlag == 1) {
                    statusText = Game.getText(761);
                }

                Game.bufferGraphics.setColor(-4426732);
                TextDraw.drawTextAnchored(Game.bufferGraphics, name, 33, 75 + x * 19, 0);
                if (collectFlag != 1) {
                    Game.bufferGraphics.setColor(1157649);
                    TextDraw.drawTextAnchored(Game.bufferGraphics, statusText, 94, 75 + x * 19, 0);

                    Game.bufferGraphics.setColor(-4426732);
                    TextDraw.drawTextAnchored(Game.bufferGraphics, amountText, 63, 75 + x * 19, 0);

                } else {
                    Game.bufferGraphics.setColor(11145489);
                    TextDraw.drawTextAnchored(Game.bufferGraphics, statusText, 94, 75 + x * 19, 0);

                    Game.bufferGraphics.setColor(-4426732);
                    TextDraw.drawTextAnchored(Game.bufferGraphics, amountText, 63, 75 + x * 19, 0);
                }

                TextDraw.drawTextAnchored(Game.bufferGraphics, detail, 126, 75 + x * 19, 0);
            }

            // The highlight is drawn on the row of questIndex relative to the page start, on the
            // same 19-pixel grid as the rows.
            UiRenderer.drawRoundedFrame(Game.bufferGraphics, 18,
                    70 + (questIndex - f) * 19, 205, 19);
            Game.repaintState = 0;
        }

        g.drawImage(Game.bufferImage, 0, 0, 0);
        // The pager is drawn on every frame, on top of the copied page.
        Game.drawPager(g, 0, 0, false, 0, true, -1, -1, -1);
    }

    /**
     * Moves the menu cursor up or down, wrapping around at both ends
     * @param length the length of the menu
     */
    private static void wrapCursor(int length) {
        // For example, with length 5, decrementing from 0 gives 4 and incrementing from 4 gives 0.
        int last = length - 1;
        if (Game.isKeyPressed(16388)) {
            optionCursor = (optionCursor - 1 < 0 ? last : optionCursor - 1);
        } else if (Game.isKeyPressed(33024)) {
            optionCursor = (optionCursor + 1 > last ? 0 : optionCursor + 1);
        }
    }

    /**
     * Moves the menu cursor to the entry hit by the pointer; a hit on the current entry confirms it
     * @param count the length of the menu
     * @param offset not used
     */
    private static void moveSelection(int count, int offset) {
        // Game.touchedOption is called with 0 whatever offset is passed in.
        int touched = 0;
        // A tap on the current entry marks it confirmed and returns without a repaint. A tap on
        // another entry moves the cursor there and asks for a full repaint.
        if ((touched = Game.touchedOption(count, 0)) != -1) {
            if (optionCursor
                    == touched) {
                Game.tapConfirmed = true;
                return;
            }

            optionCursor = touched;
            Game.repaintState = 0x3;
        }
    }

    /**
     * Draws the panels of the quest detail screen with the given caption and resets its scrolling
     * @param g
     * @param message
     */
    private static void paintMessage(Graphics g, String message) {
        // This draws the upper description panel, the caption bar at y 183 and the lower entry
        // panel at y 208, all into the graphics it is given.
        UiRenderer.drawPanelNoAlpha(g, 30, 58, 180, 120, false, "", false);
        UiRenderer.drawButton(g, 30, 183, 180, 20, 200, true, -1476395008);
        TextDraw.setStyle(g, -4426732, -13032703, 4);
        TextDraw.drawTextAnchored(g, message, 120, 193, 0x3);
        // Because this runs only while the detail buffer is rebuilt, each rebuild restarts the
        // entry scroll at the top and hides the overflow hint.
        entriesY = DESC_Y;
        entriesOverflow = false;
        UiRenderer.drawPanelNoAlpha(g, 30, 208, 180, 75, false, "", false);
    }

    /**
     * Draws a heading and up to three entries of the form "name@id@icon"
     * @param entries the entries to draw
     * @param g
     * @param y the y position of the heading
     * @param track text id of the heading
     * @return the y position below the last drawn entry
     */
    private static int paintEntries(Vector entries, Graphics g, int y, int track) {
        int n = 0;
        // A null or empty list draws nothing, not even its heading.
        if (entries != null && entries.size() > 0) {
            int size = entries.size();
            TextDraw.setStyle(g, 16179625, -13870883, -1);

            TextDraw.drawTextAnchored(g, Game.getText(0, track),
                    35, y, 0x0);
            y += 16;
            TextDraw.setStyle(g, -983184, -13870883, -1);

            // No more than VISIBLE_ENTRIES entries are drawn per list. Null or empty entries are
            // skipped and do not count toward that limit.
            for (int i = 0; i < size && n < VISIBLE_ENTRIES; i++) {
                String s = null;
                if ((s = (String) entries.
                        elementAt(i)) == null || s.equals("")) {
                    continue;
                }
                // Only the dialog quest's choices are highlighted, found by identity. choiceIndex
                // is compared with the raw element index, which counts skipped null or empty
                // entries too.
                if (entries == dialogQuest.choices && i == choiceIndex) {
                    UiRenderer.drawStyledBox(g, 30,
                            y - 3 - 1, 170, 18, 199, 1644306, 1640201, 9668973, 5658709, true, -1738007531);
                }

                TextDraw.setStyle(g, -983184, -13870883, -0x1);

                // Each non-empty entry must contain two '@' separators, or substring fails. For
                // example, "Herb@2@45" gives the name "Herb", level 2 and icon 45.
                int at = s.indexOf("@");
                String itemName = s.substring(0, at);
                String text = s.substring(at + 1);

                at = text.indexOf("@");
                String levelText = text.substring(0, at);
                String iconText = text.substring(at + 1);

                // Both numeric fields must parse as integers, or Integer.valueOf throws.
                int level = Integer.valueOf(levelText).intValue();
                int iconId = Integer.valueOf(iconText).intValue();

                ContactEntry.drawItemIcon(g, 70, y - 3, iconId, level, 1, false, false, 0);
                TextDraw.drawTextAnchored(g, itemName, 88, y, 0x0);

                // Choice rows are 18 pixels high, which matches the hit boxes in handleInput state
                // 12. Other lists use 15 pixels.
                if (entries == dialogQuest.choices) {
                    y += 18;

                } else {
                    y += 15;

                }
                n++;
            }
        }

        // The returned y lets the caller place the next list or value line directly below.
        return y;
    }

    /**
     * Travels to the target of the given entry
     * @param entry 
     */
    public static void enterItem(ItemEntry entry) {
        // Game.targetName is set before the travel starts.
        Game.targetName = entry.name;
        // The entry's type is used as the map id, its amount as the NPC id and its style as the
        // trace mode.
        openEntry(entry.type, entry.amount, entry.posX, entry.posY, entry.style);
    }

    /**
     * Travels to the given target: walks there on the current map, otherwise asks the server to move.
     * While the player is in action state 4 or 7 the target is only stored.
     * @param mapId
     * @param npcId
     * @param posX
     * @param posY
     * @param mode
     */
    public static void openEntry(int mapId, int npcId, int posX, int posY, int mode) {
        // The screen is closed and the trace reset before any branch, so even a blocked or refused
        // travel leaves the screen closed.
        Game.closeScreen();

        Settings.resetTrace();

        Settings.traceMode = mode;

        // On the current map the player walks there directly, unless actionState is 4 or 7.
        if (mapId == Game.currentMap) {
            if (Game.player.actionState != 4
                    && Game.player.actionState != 7) {
                Game.walkTo(mapId, posX, posY);
                return;
            }
            // In action state 4 or 7 the target is only stored in the Settings.pending fields and
            // nothing moves yet.
            Settings.pendingMap = mapId;
            Settings.pendingNpc = npcId;
            Settings.pendingX = posX;
            Settings.pendingY = posY;
            return;
        }
        // Map id 0 cannot be travelled to. It only shows message 742, even if the player is in
        // action state 4 or 7.
        if (mapId == 0)
        {
            Game.showMessage(Game.getText(742));
            return;

        }

        // The casts to short keep only the low 16 bits. For example, a map id of 70000 would be
        // sent as 4464.
        if (Game.player.actionState != 4
                && Game.player.actionState != 7) {
            Game.connection.
                    requestMove((short) npcId, (short) mapId, (short) posX, (short) posY);
            return;
        }
        Settings.pendingMap = mapId;
        Settings.pendingNpc = npcId;
        Settings.pendingX = posX;
        Settings.pendingY = posY;
    }

}
