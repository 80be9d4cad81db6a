import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuestScreen {
    static {
        new Button(201, 202);
    }

    /**
     * Text ids of the entries of the quest option menu (state 11)
     */
    private static int[] f_pos_mode = { 184, 185, 187, 186, 44 };

    /**
     * Cursor of the option menus
     */
    private static int f_pos_ind = 0;

    /**
     * Selected quest index in the list
     */
    static int g_quest_ind = 0;

    /**
     * Selected notice or marker index
     */
    static int g_getmosnter_ind = 0;

    /**
     * Selected effect index of the current quest
     */
    private static int g_getitem_ind = 0;

    /**
     * State that opened the travel menu (1, 6 or 10)
     */
    static int f_getmonster_mode = 0;

    static short[] s_pos;

    /**
     * Current screen state
     */
    private static int f_mount_ind = 0;

    private static int[] s_reward_btn = new int[] { 188, 189, 44 };

    private static int[] s_repmenu_btn = new int[] { 191, 190, 44 };

    /**
     * Labels of the travel menu
     */
    static String[] f_btn = { Game.getText(743), Game.getText(744), Game.getText(252) };

    /**
     * Currently selected quest entry
     */
    private static Quest g_curMonsterInfo = null;

    /**
     * Labels of the menu shown for the selected quest
     */
    private static String[] f_btns = null;

    /**
     * Lines of the quest list
     */
    static String[] f_str100s = null;

    /**
     * Quest shown by the quest detail screen (state 12)
     */
    public static Quest m_pos = new Quest();

    /**
     * Last argument sent when the shown quest is accepted
     */
    public static byte rtf = 1;

    public static int sel_mount = -1;

    private static final int DESC_Y = 213;

    private static final int VISIBLE_BUMPS = 3;

    /**
     * Y position of the scrolling entry lists of the detail screen
     */
    private static int saf = DESC_Y;

    /**
     * True once the entry lists of the detail screen overflow the panel
     */
    private static boolean vn = false;

    /**
     * Highlighted entry of the choice list of the detail screen
     */
    public static int focus_mount = -1;

    public QuestScreen() {
        setState(0);
    }

    /**
     * Switches the screen to the given state and prepares it
     * @param ind the new state
     */
    public static void setState(int ind) {
        f_mount_ind = ind;
        if (ind == 6) {
            // only markers that are still present are listed
            int count = 0;
            // Removed markers are not counted, so the page count only covers notices and markers
            // that are still present.
            for (int i = 0; i < ItemBase.markers.size(); i++) {
                MapUnit item;
                if ((item = (MapUnit) ItemBase.markers.elementAt(i)) != null && !item.isHidden()) {
                    count++;
                }
            }
            // There are 10 rows per page. The total is the notices followed by the present
            // markers.
            Game.setupPaging(count + Quest.notices.size(), 10);
        } else if (ind == 0) {
            TradeMenu.mode = 0;
            g_quest_ind = 0;

            for (int i = 0; i < Quest.allQuests.size(); ++i)
                Quest.allQuests.elementAt(i);

        } else if (ind == 9) {
            TradeMenu.mode = 1;

            for (int i = 0; i < Quest.listedQuests.size(); ++i) {
                Quest.listedQuests.elementAt(i);
            }
        }

        // Each state change requests a full redraw (3), and the choice highlight is cleared.
        Game.repaintState = 0x3;

        focus_mount = -1;
    }

    /**
    * Draws the current state
    * @param g
    */
    public static void paint(Graphics g) {

        switch (f_mount_ind) {
        case 0:
            paintList(g);

            return;

        case 1:
            paintList(g);

            if (g_curMonsterInfo != null) {
                Vector effects = g_curMonsterInfo.rewards;

                // The effects come first and are followed by three fixed entries: 183, 189 and 44.
                // handleInput relies on this order through length - 3, length - 2 and length - 1.
                f_btns = new String[effects.size() + 3];

                for (int i = 0; i < effects.size(); i++) {
                    ItemEntry effect = (ItemEntry) effects.elementAt(i);
                    f_btns[i] = effect.name;
                }

                f_btns[f_btns.length - 1] = Game.getText(0, 44);
                f_btns[f_btns.length - 2] = Game.getText(0, 189);
                f_btns[f_btns.length - 3] = Game.getText(0, 183);

                UiRenderer.drawOptionsDialog(g, f_btns, 145, f_pos_ind, true, true);
                Game.drawMenuFooter(g, f_btns.length);
            }

            return;

        case 2:
            paintHeader(g);

            return;

        case 4:
            // The clip limits the message box to the bottom strip (y 295..320) before the full
            // screen is restored for the prompt.
            g.setClip(0, 295, 240, 25);
            UiRenderer.drawMessageBox(g, true, -1, 5, Game.getText(734));
            g.setClip(0, 0, 240, 320);
            UiRenderer.drawInfoBox(g, Game.getText(735), 150, 60, true, Game.getText(0, 177), true);
            return;

        case 5:
            paintHeader(g);
            Game.drawDialog(g, Game.getText(0, 177), Game.getText(0, 192));
            return;

        case 6:
            // The static part of the notice page is rebuilt only when redrawFlag is 3. The rows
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

            // Row i is absolute: page * 10 + row. The first notices.size() rows are notices, and
            // the later rows index markers at i - notices.size(). A removed or missing marker
            // leaves its row blank.
            for (int i = Game.pageIndex * 10, index = Quest.notices.size(); i < Game.pageIndex * 10 + 10; i++) {
                if (i - Game.pageIndex * 10 == Game.selectedRow)
                    UiRenderer.drawRoundedFrame(g, 27, 65 + (Game.selectedRow) * 20, 185, 20);

                String s = "";
                int ico = -1;
                if (i < Quest.notices.size()) {
                    ItemEntry Ib = (ItemEntry) Quest.notices.elementAt(i);

                    if (Ib != null) {
                        if ("".equals(Ib.name)) {
                            s = Game.getText(1494);
                        } else {

                            s = "【" + Ib.name + "】";
                        }
                    }

                } else {
                    // markers follow the notices
                    MapUnit mu;
                    // The bound uses the full marker count, including removed ones, while paging
                    // counts only present ones.
                    if (i < Quest.notices.size() + ItemBase.markers.size()
                            && (mu = (MapUnit) ItemBase.markers.elementAt(
                                    i - index)) != null
                            && !mu.isHidden()) {
                        s = mu.name;

                        switch (mu.kind) {
                        case 0:
                            Game.uiSprites.setPalette(0);
                            ico = 64;

                            break;
                        case 1:
                            Game.uiSprites.setPalette(0);
                            ico = 63;

                            break;
                        case 2:
                            ico = 179;

                            break;
                        case 4:
                            ico = 178;
                            break;
                        default:
                            break;
                        }
                    }
                }

                TextDraw.setStyle(g, 16179625, 0, -1);
                TextDraw.drawText(g, s, 57, 65 + (i - Game.pageIndex * 10) * 20 + 4);
                if (ico != -1) {
                    Game.uiSprites.drawFrame(g, ico, 37,
                            65 + (i - Game.pageIndex * 10) * 20 + 4, 0);
                }
                Game.uiSprites.setPalette(0);

            }

            Game.drawPager(g, 27, 65, false, 1, true, -1, -1, -1);

            return;

        case 7:
            paintList(g);
            Game.drawDialog(g, Game.getText(0, 177), Game.getText(0, 282));
            return;

        case 8:
            paintList(g);
            UiRenderer.drawDialogResettingCounter(g, Game.getText(0, 313), Game.confirmOptions, f_pos_ind, 100, true,
                    Game.getText(0, 177), true);

            return;

        case 9:
            paintDetail(g);

            return;

        case 10: {
            g.setClip(0, 0, 240, 320);
            Game.repaintState = 0;

            String name = null;
            String xyz = Game.getText(760);
            String temp;
            // low 16 bits: quest type, high bits: status flag
            int pgtype = Quest.tracker.typeInfo & 0xFFFF;
            int isGetItem = Quest.tracker.typeInfo >> 16;
            name = Quest.getTypeName(pgtype, true);
            if (isGetItem == 1) {
                xyz = Quest.tracker.statusValue + Game.getText(763);
            }
            temp = Game.getText(764) + Quest.tracker.title + "\n";
            temp += Game.getText(765) + name + "\n";
            if (isGetItem == 1) {
                temp += Game.getText(766) + "^r" + xyz + "^r" + "\n";
            } else {
                temp += Game.getText(766) + "^g" + xyz + "^g" + "\n";
            }
            temp += "NPC:" + Quest.tracker.npcName + "\n";

            temp += Game.getText(767) + Quest.tracker.description + "\n";
            temp += Game.getText(768) + "\n";

            if (Quest.tracker.rewardPrimary != 0) {
                // A value of -1 is printed as the text 250 instead of a number, and 0 hides the
                // line. Other values are printed as they are.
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
            UiRenderer.drawDialogResettingCounter(g, temp, f_btn, Game.optionIndex, 120, false, "", true);

            return;
        }

        case 11:
            UiRenderer.drawOptionsDialog(g, new String[] { Game.getText(0, 184), Game.getText(0, 185),
                    Game.getText(0, 187), Game.getText(0, 186), Game.getText(0, 44) },
                    145, f_pos_ind, true, true);

            return;

        case 12: {
            Quest info = m_pos;

            int wid = 4;
            int state = info.status;
            // The layout code (wid) depends on renderFlags: 2, 3, 4 and 8 give -1, 1 gives 181, 0
            // gives 182, and anything else keeps 4.
            if (state == 2 ||
                    state == 3 ||
                    state == 4 ||
                    state == 8) {
                wid = -1;
            } else if (state == 1) {
                wid = 181;
            } else if (state == 0) {
                wid = 182;
            }

            // The frame is drawn into the buffer only after a redraw request. The buffer is then
            // copied on every frame and the scrolling text is drawn over it.
            if (Game.repaintState != 0) {
                String s = "";
                if (Settings.talkNpc != null) {
                    s = Settings.talkNpc.name;
                }

                UiRenderer.drawMessageBoxStyled(Game.bufferGraphics, true, wid, 5, s, true);
                Game.drawHeading(Game.bufferGraphics, Game.getText(771));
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

            if (state == 2 ||
                    state == 3) {
                TextDraw.setStyle(g, 16179625, -13870883, -1);
                if (info.description != null) {
                    UiRenderer.drawScrollingWrappedText(g, info.description, TextLayout.wrapLines(info.description, 170), 35, 63,
                            170, 102, 8, 16, false);
                }

                Quest questPos = Quest.findById(info.id);
                if (questPos != null) {
                    UiRenderer.drawScrollingWrappedText(g, questPos.description, TextLayout.wrapLines(questPos.description, 170),
                            35, 213, 170, 65, 8, 16, false);
                }
            } else if (state == 1 || state == 4 || state == 0 || state == 8) {
                TextDraw.setStyle(g, 16179625, -13870883, -1);

                String prev3 = null;
                prev3 = info.description;
                // The position suffix is shown only when posX is nonzero. It prints posY before
                // posX.
                if (info.dataA != 0) {
                    prev3 += Game.getText(751) + info.dataB + "/" + info.dataA;
                }
                UiRenderer.drawScrollingWrappedText(g, prev3, TextLayout.wrapLines(prev3, 170), 35, 63, 170,
                        102, 8, 16, false);
                g.setClip(30, 211, 180, 69);

                // saf is the scrolling start. paintMessage resets it to DESC_Y whenever the buffer
                // is redrawn.
                int y = saf;
                y = paintEntries(info.listA, g, y, 386);
                y = paintEntries(info.listB, g, y, 383);
                TextDraw.setStyle(g, 16179625, -13870883, -1);

                if (info.valueA != 0) {
                    String s;
                    // Any negative value shows text 250 here, not only -1.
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

                // vn latches once the content has ever reached past 283. It is cleared only by
                // paintMessage or by closing with back.
                if (!vn && y > 283) {
                    vn = true;
                }
                if (vn) {
                    g.setClip(0, 0, 240, 320);
                    TextDraw.setStyle(g, -983184, -13870883, -1);
                    TextDraw.drawTextAnchored(g, Game.getText(226), 120, 315, 33);
                }
                // scroll the entry lists while the key is held, restarting at the bottom
                if (Game.isKeyHeld(1024)) {
                    // While the key is held, the lists move up 4 pixels per frame. Once the bottom
                    // (y) has passed above the panel top at 213, they restart at 288, just below
                    // the clip at 211..280, and scroll in again.
                    if (y < 213) {
                        saf = 288;
                    } else {
                        saf -= 4;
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
        if (!Game.isReady()) {
            return;
        }

        switch (f_mount_ind) {
        case 0:
            Game.handleListKeys();
            if (Game.isKeyPressed(196608) || Game.tapConfirmed
                    || Game.isConfirmTapped()) {
                Game.repaintState = 1;
                if (Quest.allQuests == null || Quest.allQuests.size() == 0) {
                    break;
                }
                // The quest is the one at g_quest_ind, as paintList shows it.
                if ((g_curMonsterInfo = (Quest) Quest.allQuests.elementAt(
                        g_quest_ind)) != null) {
                    Game.onMenuSelect(0);
                    setState(1);
                }
                break;
            }

            if (Game.isKeyPressed(262144) || Game.isBackTapped()) {
                Game.repaintState = 1;
                Game.closeScreen();
                g_quest_ind = 0;
                break;
            }

            if (Game.isKeyPressed(16388)) {
                if (g_quest_ind > 0) {
                    g_quest_ind--;
                    UiRenderer.scrollOffset = -15;
                    Game.repaintState = 3;
                }
            } else if (Game.isKeyPressed(33024)) {
                if (f_str100s != null && g_quest_ind < f_str100s.length - 1) {
                    g_quest_ind++;
                    UiRenderer.scrollOffset = -15;
                    Game.repaintState = 3;
                }
            } else if (Game.isKeyPressed(1)) {
                Game.connection.requestQuestInfo(0);
            }
            break;

        case 1: {
            int length;
            moveSelection(length = f_btns.length, 0);
            wrapCursor(length);
            if (Game.isKeyPressed(196640)) {
                Game.onMenuSelect(f_pos_ind);

                // the last three entries are options, 188/189/44, the rest are effects
                if (f_pos_ind >= 0
                        && f_pos_ind < length - 3) {
                    g_getitem_ind = f_pos_ind;
                    f_pos_ind = 0;
                    f_getmonster_mode = 1;
                    setState(2);
                } else if (f_pos_ind == length - 3) {
                    f_pos_ind = 0;
                    setState(11);
                } else if (f_pos_ind == length - 2) {
                    f_pos_ind = 0;
                    setState(8);
                } else if (f_pos_ind == length - 1) {
                    f_pos_ind = 0;
                    setState(0);
                }

            } else if (Game.isKeyPressed(262144)) {
                Game.onMenuBack();
                f_pos_ind = 0;
                setState(0);
            }

            break;
        }

        case 2:
            Game.handleOptionKeys();
            if (Game.isKeyPressed(16388)) {
                if (Game.optionIndex > 0) {
                    Game.optionIndex--;
                } else {
                    // The travel menu always has three entries, matching f_btn, so the wrap bound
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
                if (Game.isKeyPressed(262144) || Game.isBackTapped()) {
                    Game.onMenuBack();
                    Game.onMenuBack();
                    Game.repaintState = 1;
                    // Back returns to whichever state opened the travel menu, as recorded in
                    // f_getmonster_mode.
                    if (f_getmonster_mode == 1) {
                        setState(0);
                    } else if (f_getmonster_mode == 6) {
                        setState(6);
                    } else if (f_getmonster_mode == 10) {
                        setState(10);
                    }
                }
                break;
            }

            Game.onMenuSelect(Game.optionIndex);

            Game.repaintState = 1;
            switch (Game.optionIndex) {
            case 0:
                if (Game.tracePending) {
                    Game.tracePending = false;
                }
                if (f_getmonster_mode == 1) {
                    if (g_quest_ind >= 0
                            && g_quest_ind < Quest.allQuests.size()
                            && g_curMonsterInfo != null) {
                        // Travelling to an effect needs flag 1048576 and at least one notice.
                        // Otherwise the screen closes with message 740.
                        if (Game.hasOption(1048576)
                                && Quest.notices.size() != 0) {
                            ItemEntry effect = (ItemEntry) g_curMonsterInfo.rewards.elementAt(g_getitem_ind);

                            if (effect != null) {
                                Game.stopMoving();
                                enterItem(effect);
                                g_quest_ind = 0;
                            }
                            break;
                        }

                        Game.closeScreen();
                        Game.showMessage(Game.getText(740));
                        return;
                    }
                    break;
                }
                // The tracker's target is walked to on the current map or requested from the
                // server otherwise. A map id of 0 only adds message 742; the request is still sent
                // afterwards.
                if (f_getmonster_mode == 10) {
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

                    ItemEntry effect = (ItemEntry) g_curMonsterInfo.rewards.elementAt(g_getitem_ind);
                    Game.connection.requestMove((short) effect.amount,
                            Quest.tracker.mapId,
                            Quest.tracker.posX,
                            Quest.tracker.posY);
                    break;
                }
                if (f_getmonster_mode == 6) {
                    int st = 0;
                    int sat = 0;
                    int ty = -1;
                    // The selected index below the notice count picks a notice. Anything above
                    // picks a marker, offset by the notice count.
                    if (g_getmosnter_ind < Quest.notices.size()) {
                        ItemEntry Ib = (ItemEntry) Quest.notices.elementAt(g_getmosnter_ind);

                        if (Ib != null) {
                            g_getmosnter_ind = 0;
                            Game.gotoActive = true;
                            ty = Ib.type;
                            st = Ib.posX;
                            sat = Ib.posY;
                            Game.targetName = Ib.name;
                        }
                    } else {
                        // Indexes past the notices address markers directly by offset. This counts
                        // removed markers too, unlike the count above.
                        ItemBase ib = (ItemBase) ItemBase.markers.elementAt(
                                g_getmosnter_ind - Quest.notices.size());
                        if (ib != null) {
                            g_getmosnter_ind = 0;
                            Game.gotoActive = true;

                            ty = ib.mapId;
                            st = ib.posX;
                            sat = ib.posY;
                            Game.targetName = ib.name;
                        }
                    }
                    Game.closeScreen();
                    Game.stopMoving();
                    Settings.resetTrace();
                    // walkTo is called even when no entry was found. In that case it receives map
                    // -1 at 0,0.
                    Game.walkTo(ty, st, sat);
                    // Setting the trace mode after resetTrace keeps the reset from clearing it.
                    Settings.traceMode = 1;
                    g_quest_ind = 0;
                }
                break;

            case 1: {
                int tar = -1;
                int ehp = 0;
                int emp = 0;

                if (f_getmonster_mode == 6) {
                    // For a notice, option 1 only shows message 736 and closes, with no transfer.
                    if (g_getmosnter_ind < Quest.notices.size()) {
                        ItemEntry Ib = (ItemEntry) Quest.notices.elementAt(g_getmosnter_ind);
                        if (Ib != null) {
                            Game.closeScreen();
                            Game.showMessage(Game.getText(736));
                            return;
                        }
                    } else {
                        ItemBase ib = (ItemBase) ItemBase.markers.elementAt(
                                g_getmosnter_ind - Quest.notices.size());
                        if (ib != null) {
                            g_getmosnter_ind = 0;
                            Game.gotoActive = true;
                            tar = ib.mapId;
                            ehp = ib.posX;
                            emp = ib.posY;
                        }
                    }
                } else if (f_getmonster_mode == 1) {
                    if (g_quest_ind >= 0
                            && g_quest_ind < Quest.allQuests.size()
                            && g_curMonsterInfo != null) {
                        // For a quest, transfer is refused with message 737 unless iconIndex is 5,
                        // or it equals both the home area and the player's area.
                        if (g_curMonsterInfo.category != 5
                                && (g_curMonsterInfo.category != Game.player.homeRegion
                                        || g_curMonsterInfo.category != Game.player.areaId)) {
                            Game.closeScreen();
                            Game.showMessage(Game.getText(737));
                            return;
                        }

                        ItemEntry effect = (ItemEntry) g_curMonsterInfo.rewards.elementAt(g_getitem_ind);
                        tar = effect.type;
                        ehp = effect.posX;
                        emp = effect.posY;
                    }
                } else if (f_getmonster_mode == 10) {
                    tar = Quest.tracker.mapId;
                    ehp = Quest.tracker.posX;
                    emp = Quest.tracker.posY;
                }
                // -1 means no target was found. 0 means the target has no map, which is reported
                // with text 738.
                if (tar != -1) {
                    if (tar == 0) {
                        Game.closeScreen();
                        Game.showMessage(Game.getText(738));
                        return;
                    }

                    Game.player.stopAction();
                    Settings.autoFight = false;
                    Game.stopMoving();
                    Game.waitingTransfer = true;
                    // The quest id is always taken from g_curMonsterInfo, including in modes 6 and
                    // 10.
                    Game.connection.requestTransfer(g_curMonsterInfo.id,
                            Quest.tracker.npcIndex, tar, ehp, emp);
                    Game.closeScreen();

                    if (Game.closeOnTransfer) {
                        Game.goBack();
                    }

                    g_quest_ind = 0;
                    break;
                }

                // When no target was found, the screen goes back to where the menu was opened from
                // and message 739 is shown.
                if (f_getmonster_mode == 6) {
                    setState(f_getmonster_mode);
                } else {
                    setState(0);
                }
                Game.showMessage(Game.getText(739));
                break;
            }

            case 2:
                if (f_getmonster_mode == 1) {
                    setState(0);
                } else if (f_getmonster_mode == 6) {
                    setState(6);
                } else if (f_getmonster_mode == 10) {
                    setState(10);
                }

                break;

            default:
                break;
            }

            // The cursor and pointer confirmation are cleared so that the next menu opened does
            // not act on this input.
            Game.optionIndex = 0x0;
            Game.tapConfirmed = false;

            break;

        case 4:
            handleCancel();
            return;

        case 5:
            handleCancel();
            return;

        case 6: {
            Game.tapConfirmed = false;

            int nds[][] = Game.listHitAreas(10, 65,
                    185, 20, 0);
            // The pointer logic matches the menus: the first tap on a row selects it and a second
            // tap on the same row confirms.
            for (int i = 0; i < 10; i++) {
                if (Game.isTouched(nds[i])) {
                    if (Game.selectedRow == i) {
                        Game.tapConfirmed = true;

                    } else {
                        Game.selectedRow = i;
                    }
                }
            }

            if (Game.isKeyPressed(196640)) {
                // This converts the page and row into an absolute index into the combined
                // notices-then-markers sequence.
                g_getmosnter_ind = Game.pageIndex * 10 + Game.selectedRow;
                int index = 0;
                for (int i = 0; i < ItemBase.markers.size(); i++) {
                    MapUnit mu;
                    if ((mu = (MapUnit) ItemBase.markers.elementAt(i)) != null
                            && !mu.isHidden() && i == g_getmosnter_ind - Quest.notices.size()) {
                        index = i + 1;
                    }
                }

                // Confirmation is accepted only if the index falls within the notices plus the
                // markers up to the selected one, when it is present. Otherwise the screen stays on
                // the list.
                if (g_getmosnter_ind
                        < Quest.notices.size()
                        + index) {
                    f_getmonster_mode = 6;
                    setState(2);
                }

            } else if (Game.isKeyPressed(262144)) {
                Game.closeScreen();
            } else {
                // Taps on the two pager arrows at y 295 are turned into simulated key codes, which
                // handlePaging then processes.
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
            if (Game.isKeyPressed(262144)) {
                setState(0);
            }

            return;

        case 8:
            moveSelection(2, 0);
            wrapCursor(2);
            if (Game.isKeyPressed(196608)) {
                switch (f_pos_ind) {
                case 0:
                    if (g_quest_ind >= 0
                            && g_quest_ind < Quest.allQuests.size()) {
                        Quest.allQuests.size();
                        Quest quest;
                        if ((quest = g_curMonsterInfo) != null) {
                            // Only hidden quests can be dropped. Any other quest shows message 770
                            // and stays.
                            if (!quest.isHidden()) {
                                Game.showMessage(Game.getText(770));
                                return;
                            }
                            // After the drop request, every local copy with the same id is removed
                            // from allQuests.
                            Game.connection.requestDropQuest(quest.id);
                            if (Quest.allQuests.size() > 0) {
                                for (int i = 0; i < Quest.allQuests.size(); i++) {
                                    Quest qi = (Quest) Quest.allQuests.elementAt(i);
                                    if (qi.id == quest.id) {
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
                    f_pos_ind = 0;

                    setState(0);

                    return;
                default:
                    return;
                }

            } else {
                if (Game.isKeyPressed(262144)) {
                    f_pos_ind = 0;
                    setState(0);
                }
            }

            return;

        case 9: {
            // Rows are 19 high starting at y 70. A second tap on the selected row confirms it.
            int lid = Game.touchedRow(10, 18, 70, 205, 19);
            if (lid != -1) {
                if (Game.selectedRow == lid) {
                    Game.tapConfirmed = true;
                } else {
                    Game.selectedRow = lid;
                    Game.repaintState = 3;
                }
            }

            if (Game.isKeyPressed(262144)) {
                setState(0);
                g_quest_ind = 0;
            } else if (!Game.isKeyPressed(196640)
                    && !Game.isKeyPressed(196608)) {
                if (Game.isAreaTouched(70 - Game.uiSprites.frameWidth(38),
                        295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
                    Game.pendingKey = 4112;
                } else if (Game.isAreaTouched(170, 295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
                    Game.pendingKey = 8256;
                }
            } else {
                // Confirming on the pending list requests the info of the selected quest by its
                // record id, when the index is within the list.
                int size = Quest.listedQuests.size();

                if (g_quest_ind >= 0 && g_quest_ind < size) {
                    ListRecord ew = (ListRecord) Quest.listedQuests.elementAt(g_quest_ind);
                    Game.connection.requestQuestInfo(ew.id);
                }
            }

            Game.updatePaging(false, true);
            Game.repaintState = 3;

            return;
        }

        case 10: {
            Game.tapConfirmed = false;
            int hit;
            if ((hit = Game.touchedOption(f_btn.length, 0)) != -1) {
                if (Game.optionIndex == hit) {
                    Game.tapConfirmed = true;
                } else {
                    Game.optionIndex = hit;
                }
            }
            // Back skips all handling and falls through to the list of pending quests (state 9).
            // Option 2 reaches the same place.
            if (!Game.isKeyPressed(262144)) {
                if (Game.isKeyPressed(16388)) {
                    if (Game.optionIndex > 0) {
                        Game.optionIndex--;
                    } else {
                        Game.optionIndex = f_btn.length - 1;
                    }
                    Game.repaintState = 3;
                    return;
                }
                if (Game.isKeyPressed(33024)) {
                    if (Game.optionIndex < f_btn.length - 1) {
                        Game.optionIndex++;
                    } else {
                        Game.optionIndex = 0;
                    }
                    Game.repaintState = 3;
                    return;
                }
                if (!Game.isKeyPressed(196640) && !Game.isKeyPressed(196608)) {
                    return;
                }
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
                    // effect's npcId instead.
                    Game.connection.requestMove((short) Quest.tracker.npcIndex,
                            Quest.tracker.mapId,
                            Quest.tracker.posX,
                            Quest.tracker.posY);
                    return;
                case 1: {
                    short questId = Quest.tracker.questId;
                    byte npcIndex = Quest.tracker.npcIndex;
                    short tar = Quest.tracker.mapId;
                    short ehp = Quest.tracker.posX;
                    short emp = Quest.tracker.posY;

                    if (tar != -1) {
                        if (tar == 0) {
                            Game.closeScreen();
                            Game.showMessage(Game.getText(738));
                            return;
                        }

                        Game.player.stopAction();
                        Settings.autoFight = false;
                        Game.stopMoving();
                        Game.waitingTransfer = true;

                        Game.connection.requestTransfer(questId, npcIndex, tar, ehp, emp);
                        Game.closeScreen();

                        if (Game.closeOnTransfer) {
                            Game.goBack();
                        }

                        g_quest_ind = 0;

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

            setState(9);
            return;
        }

        case 11: {
            int length;
            moveSelection(length = f_pos_mode.length, 0);
            wrapCursor(length);
            if (Game.isKeyPressed(262144)) {
                setState(0);
                f_pos_ind = 0;
                break;
            }
            if (Game.isKeyPressed(196640)) {
                int count = Quest.allQuests.size();
                Quest quest;
                if (g_quest_ind >= 0 && g_quest_ind < count && (quest = g_curMonsterInfo) != null) {
                    // The action is chosen by the text id stored at the cursor, not by the
                    // position, so f_pos_mode can be reordered.
                    switch (f_pos_mode[f_pos_ind]) {
                    case 44:
                        f_pos_ind = 0;
                        break;
                    case 184:
                        // Action 184 requires the player to be in a team, meaning teamId is
                        // nonzero. Otherwise message 769 is shown.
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
                // Every confirmation returns to the list, including when no quest is selected.
                setState(0);
            }

            return;
        }

        case 12: {
            int state;
            // renderFlags decides the input. 1 accepts directly. 0 needs a choice when the choice
            // list is not empty. 2 and 3 only close, and 7 closes on confirm.
            if ((state = m_pos.status) == 1) {
                if (Game.isKeyPressed(196608) || Game.isConfirmTapped()) {
                    Game.connection.acceptQuest(m_pos.id, state, m_pos.category, rtf);
                    Game.closeScreen();
                }
            } else if (state == 0) {
                // a choice has to be picked from the list before accepting
                int size = m_pos.listA.size();
                // Top of the first choice row. paintEntries drew the heading at saf, moved down 16
                // and drew each highlight box 4 above its row, so this is saf + 12. With saf = 213
                // the first row's hit box starts at 225, then 243, 261. Each row is 18 high,
                // matching the extraList step in paintEntries.
                int top = saf + 15 - 3 - 1;
                for (int i = 0; i < size; i++) {
                    // The hit box starts at x 95 and is 170 wide. It is tested for every list
                    // entry, even though paintEntries draws at most three of them.
                    if (Game.isAreaTouched(95, top + i * 18, 170, 18)) {
                        focus_mount = i;
                    }
                }
                if (Game.isKeyPressed(196608) || Game.isConfirmTapped()) {
                    if (m_pos.listA.size() > 0) {
                        // focus_mount is -1 until a row is tapped; setState resets it on every
                        // state change. Accepting without a choice shows message 387.
                        if (focus_mount == -1) {
                            Game.showMessage(Game.getText(0, 387));
                        } else if (state != 2) {
                            Game.connection.acceptQuest(m_pos.id, state, m_pos.category, rtf);
                            Game.closeScreen();
                        }
                    } else if (state != 2) {
                        Game.connection.acceptQuest(m_pos.id, state, m_pos.category, rtf);
                        Game.closeScreen();
                    }
                }
            } else if (state == 2 || state == 3) {
                if (Game.isKeyPressed(262144) || Game.isBackTapped()) {
                    Game.closeScreen();
                    return;
                }
            } else if (state != 4 && state == 7
                    && (Game.isKeyPressed(196608) || Game.isConfirmTapped())) {
                Game.closeScreen();
            }

            if (Game.isKeyPressed(262144) || Game.isBackTapped()) {
                Game.closeScreen();
                // vn is cleared so that the next opening of the detail screen does not show the
                // scroll hint straight away.
                vn = false;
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
        if (Game.isKeyPressed(262144) || Game.isBackTapped()) {
            setState(2);
        }
    }

    /**
     * Draws the travel menu
     * @param g
     */
    private static void paintHeader(Graphics g) {
        g.setClip(0, 0, 240, 320);

        if (Game.repaintState != 0) {
            int i = 0;
            if ((i = f_mount_ind) == 5) {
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
        UiRenderer.drawStringList(Game.bufferGraphics, f_btn, 70, 185, 100, 21, false);

        g.drawImage(Game.bufferImage, 0, 0, 0);

        TextDraw.setStyle(g, 16179625, -0x1, -1);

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

        if (Game.repaintState != 0) {
            int i = 0;
            // The frame style without the extra button is used when the list is empty, or in
            // states 4, 5 and 7.
            if ((i = f_mount_ind) != 5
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

            // The footer text sits just above the bottom, offset from the height of sprite frame
            // 201.
            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(747), 120,
                    320 - Game.uiSprites.frameHeight(201) + 2 + 3,
                    1);
            Game.repaintState = 0;
        }

        g.drawImage(Game.bufferImage, 0, 0, 0);

        // An empty quest list draws only the frame, and f_str100s keeps its previous content.
        if (m == 0) {
            return;
        }

        // The list text is rebuilt on every paint. f_str100s.length is what bounds moving down in
        // the list.
        f_str100s = new String[m];
        for (int i = 0; i < m; i++) {
            Quest info = null;

            if ((info = (Quest) Quest.allQuests.elementAt(i))
                    != null) {
                f_str100s[i] = Quest.getTypeName(info.state, false);

                if (!info.completed)
                {
                    f_str100s[i] +=
                            info.canComplete() ?
                                    Game.getText(201) :
                                    Game.getText(200);
                } else
                {
                    f_str100s[i] += Game.getText(203);
                }

                f_str100s[i] +=
                        info.title;
            }
        }

        // If the index is out of range, nothing more is drawn and g_curMonsterInfo keeps its
        // previous quest.
        if (g_quest_ind < 0
                || g_quest_ind >= m) {
            return;
        }

        // This picks by g_quest_ind counted from the front, so the quest detailed here is whatever
        // sits at that position in sortedQuests.
        g_curMonsterInfo = (Quest) Quest.allQuests.elementAt(g_quest_ind);

        if (g_curMonsterInfo != null) {
            UiRenderer.drawScrollableStringList(g, f_str100s, 35, 60,
                    172, 20, false, true, g_quest_ind);

            String prev3 = Game.getText(750) +
                    g_curMonsterInfo.description;
            // The same rule as on the detail screen applies: a zero posX means no position, and
            // the pair is printed as posY/posX.
            if (g_curMonsterInfo.dataA != 0) {
                prev3 += Game.getText(751) + g_curMonsterInfo.dataB + "/" + g_curMonsterInfo.dataA;
            }

            for (int i = 0; i < g_curMonsterInfo.requirements.size(); i++) {
                QuestRequirement ew = (QuestRequirement) g_curMonsterInfo.requirements.elementAt(i);
                // Only kinds 0, 1 and 2 add a line. Any other requirement kind is silently left
                // out.
                if (ew.type == 0) {
                    prev3 += Game.getText(752) +
                            ew.name +
                            "]:" + ew.count +
                            "/" + ew.required;
                } else if (ew.type == 1
                        || ew.type == 2) {
                    // the shown count is capped at the required amount
                    int ev = ew.required;
                    int drc = ew.count;
                    // A requirement of kind 1 or 2 never shows more than its required amount.
                    // Example: 7 collected of 5 shows "5/5". Kind 0 shows the raw count.
                    if (drc >= ev) {
                        drc = ev;
                    }
                    prev3 += Game.getText(753) +
                            ew.name +
                            "]:" + drc +
                            "/" + ev;
                }
            }

            prev3 += Game.getText(754);

            if (g_curMonsterInfo.valueA != 0)
            {
                // Here too, negative values show text 250 and zero values are omitted.
                if (g_curMonsterInfo.valueA < 0) {
                    prev3 += "\n" + Game.getText(1073) + ":" +
                            Game.getText(250);
                } else {
                    prev3 += "\n" + Game.getText(1073) + ":" +
                            g_curMonsterInfo.valueA;
                }
            }

            if (g_curMonsterInfo.valueB != 0)
            {
                if (g_curMonsterInfo.valueB < 0) {
                    prev3 += "\n" + Game.getText(487) + ":" +
                            Game.getText(250);
                } else {
                    prev3 += "\n" + Game.getText(487) + ":" +
                            g_curMonsterInfo.valueB;
                }
            }

            if (g_curMonsterInfo.valueC != 0) {
                if (g_curMonsterInfo.valueC < 0) {
                    prev3 += "\n" + Game.getText(494) + ":" + Game.getText(250);

                } else {
                    prev3 += "\n" + Game.getText(494) + ":" + g_curMonsterInfo.valueC;
                }
            }

            if (g_curMonsterInfo.valueD != 0)
            {
                if (g_curMonsterInfo.valueD < 0) {
                    prev3 += "\n" + Game.getText(488) + ":" +
                            Game.getText(250);
                } else {
                    prev3 += "\n" + Game.getText(488) + ":" +
                            g_curMonsterInfo.valueD;
                }
            }

            if (g_curMonsterInfo.valueE != 0) {
                if (g_curMonsterInfo.valueE < 0) {
                    prev3 += "\n" + Game.getText(486) + ":" +

                            Game.getText(250);
                } else {
                    prev3 += "\n" + Game.getText(486) + ":" +

                            g_curMonsterInfo.valueE;
                }
            }

            if (g_curMonsterInfo.valueF != 0)
            {
                if (g_curMonsterInfo.valueF < 0) {
                    prev3 += "\n" + Game.getText(490) + ":" +
                            Game.getText(250);
                } else {
                    prev3 += "\n" + Game.getText(490) + ":" +
                            g_curMonsterInfo.valueF;
                }
            }

            if (g_curMonsterInfo.valueG != 0) {
                if (g_curMonsterInfo.valueG < 0) {
                    prev3 += "\n" + Game.getText(496) + ":" + Game.getText(250);
                } else {
                    prev3 += "\n" + Game.getText(496) + ":" + g_curMonsterInfo.valueG;
                }
            }

            int cut = 0;

            // the text is cut at the first '@'
            for (int i = 0; i < g_curMonsterInfo.listB.size(); i++) {
                prev3 += "\n" + (String) g_curMonsterInfo.listB.elementAt(i);

                // The cut is checked after each appended extra, so an '@' anywhere drops it and
                // everything after it. Later extras are still appended to the shortened text and
                // can be cut again.
                cut = prev3.indexOf("@");

                if (cut != -1) {
                    prev3 = prev3.substring(0, cut);
                }
            }

            UiRenderer.drawScrollingWrappedText(g, prev3, TextLayout.wrapLines(prev3, 168), 33, 170, 180, 110,
                    8, 16, false);
        }

    }

    /**
     * Draws the current page of pending quests
     * @param g
     */
    private static void paintDetail(Graphics g) {
        // The page is drawn into the buffer only on a full redraw (3). handleInput sets 3 on every
        // frame of this state.
        if (Game.repaintState == 3) {
            g.setClip(0, 0, 240, 320);

            UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, 43, Game.getText(755));

            UiRenderer.drawButton(Game.bufferGraphics, 30, 30, 180, 20, 200, true, -1476395008);

            TextDraw.setStyle(Game.bufferGraphics, -4426732, -13032703, 0x4);

            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(757), 33, 36, 0);
            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(279), 63, 36, 0);
            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(282), 94, 36, 0);
            TextDraw.drawTextAnchored(Game.bufferGraphics, Game.getText(758), 126, 36, 0);

            UiRenderer.drawPanelNoAlpha(Game.bufferGraphics, 18, 70, 205, 191, false, "", false);
            TextDraw.setStyle(Game.bufferGraphics, 16179625, 16772818, -1);

            int[] showPage = new int[] { 1, 0 };
            UiRenderer.drawSegmentBar(Game.bufferGraphics, 18, 70, 205, 190, 10, showPage);

            int m = Quest.listedQuests.size();

            // f is the first absolute index on the page. Up to 10 rows are drawn, each 19 pixels
            // below the last, starting at y 75.
            int f = Game.pageIndex * Game.pageSize;

            ListRecord ew;
            // The selection is refreshed from the pager before the highlight is drawn at 70 +
            // (selected - f) * 19.
            g_quest_ind = Game.getSelectedIndex();

            for (int i = f; i < f + 10 && i < m; i++) {
                if ((ew = (ListRecord) Quest.listedQuests.elementAt(i)) == null) {
                    continue;
                }

                int x = i - f;

                String cs = "" + ew.amount;
                String xval = ew.detail;
                // low 16 bits: quest type, high bits: status flag
                int wd = ew.typeInfo & 0xFFFF;
                int lt = ew.typeInfo >> 0x10;
                String rw4 = Game.getText(760);
                String name = Quest.getTypeName(wd, true);
                if (lt == 1) {
                    rw4 = Game.getText(761);
                }

                Game.bufferGraphics.setColor(-4426732);
                TextDraw.drawTextAnchored(Game.bufferGraphics, name, 33, 75 + x * 19, 0);
                if (lt != 1) {
                    Game.bufferGraphics.setColor(1157649);
                    TextDraw.drawTextAnchored(Game.bufferGraphics, rw4, 94, 75 + x * 19, 0);

                    Game.bufferGraphics.setColor(-4426732);
                    TextDraw.drawTextAnchored(Game.bufferGraphics, cs, 63, 75 + x * 19, 0);

                } else {
                    Game.bufferGraphics.setColor(11145489);
                    TextDraw.drawTextAnchored(Game.bufferGraphics, rw4, 94, 75 + x * 19, 0);

                    Game.bufferGraphics.setColor(-4426732);
                    TextDraw.drawTextAnchored(Game.bufferGraphics, cs, 63, 75 + x * 19, 0);
                }

                TextDraw.drawTextAnchored(Game.bufferGraphics, xval, 126, 75 + x * 19, 0);
            }

            UiRenderer.drawRoundedFrame(Game.bufferGraphics, 18,
                    70 + (g_quest_ind - f) * 19, 205, 19);
            Game.repaintState = 0;
        }

        g.drawImage(Game.bufferImage, 0, 0, 0);
        Game.drawPager(g, 0, 0, false, 0, true, -1, -1, -1);
    }

    /**
     * Moves the menu cursor up or down, wrapping around at both ends
     * @param length the length of the menu
     */
    private static void wrapCursor(int length) {
        int last = length - 1;
        if (Game.isKeyPressed(16388)) {
            // The cursor wraps: up from 0 goes to the last entry and down from the last goes to 0.
            // length must be at least 1.
            f_pos_ind = (f_pos_ind - 1 < 0 ? last : f_pos_ind - 1);
        } else if (Game.isKeyPressed(33024)) {
            f_pos_ind = (f_pos_ind + 1 > last ? 0 : f_pos_ind + 1);
        }
    }

    /**
     * Moves the menu cursor to the entry hit by the pointer; a hit on the current entry confirms it
     * @param count the length of the menu
     * @param offset not used
     */
    private static void moveSelection(int count, int offset) {
        int len = 0;
        if ((len = Game.touchedOption(count, 0)) != -1) {
            // A tap on the already selected entry confirms it instead of moving. The offset
            // argument is ignored and 0 is always passed.
            if (f_pos_ind
                    == len) {
                Game.tapConfirmed = true;
                return;
            }

            f_pos_ind = len;
            Game.repaintState = 0x3;
        }
    }

    /**
     * Draws the panels of the quest detail screen with the given caption and resets its scrolling
     * @param g
     * @param message
     */
    private static void paintMessage(Graphics g, String message) {
        UiRenderer.drawPanelNoAlpha(g, 30, 58, 180, 120, false, "", false);
        UiRenderer.drawButton(g, 30, 183, 180, 20, 200, true, -1476395008);
        TextDraw.setStyle(g, -4426732, -13032703, 4);
        TextDraw.drawTextAnchored(g, message, 120, 193, 0x3);
        // Each full redraw of the panels also restarts the scrolling and the overflow hint.
        saf = DESC_Y;
        vn = false;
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
        if (entries != null && entries.size() > 0) {
            int size = entries.size();
            TextDraw.setStyle(g, 16179625, -13870883, -1);

            TextDraw.drawTextAnchored(g, Game.getText(0, track),
                    35, y, 0x0);
            y += 16;
            TextDraw.setStyle(g, -983184, -13870883, -1);

            // No more than VISIBLE_BUMPS entries are drawn per list. Null or empty entries are
            // skipped and do not count toward that limit.
            for (int i = 0; i < size && n < VISIBLE_BUMPS; i++) {
                String s = null;
                if ((s = (String) entries.
                        elementAt(i)) == null || s.equals("")) {
                    continue;
                }
                // Only the choice list gets a highlight box, and only for the entry picked with
                // the pointer in handleInput.
                if (entries == m_pos.listA && i == focus_mount) {
                    UiRenderer.drawStyledBox(g, 30,
                            y - 3 - 1, 170, 18, 199, 1644306, 1640201, 9668973, 5658709, true, -1738007531);
                }

                TextDraw.setStyle(g, -983184, -13870883, -0x1);

                // Each entry must have the form "name@number@number". If either '@' is missing,
                // indexOf returns -1 and substring throws. If a part is not an integer,
                // Integer.valueOf throws NumberFormatException.
                int b_v = s.indexOf("@");
                String itname = s.substring(0, b_v);
                String prev3 = s.substring(b_v + 1);

                b_v = prev3.indexOf("@");
                String xs = prev3.substring(0, b_v);
                String yu = prev3.substring(b_v + 1);

                int xt = Integer.valueOf(xs).intValue();
                int yt = Integer.valueOf(yu).intValue();

                // The first number after the name is passed as the fifth argument and the second
                // as the fourth, so the order of the two values is swapped here.
                ContactEntry.drawItemIcon(g, 70, y - 3, yt, xt, 1, false, false, 0);
                TextDraw.drawTextAnchored(g, itname, 88, y, 0x0);

                // Choice rows are 18 high so they line up with the hit boxes tested in
                // handleInput. Other lists use 15.
                if (entries == m_pos.listA) {
                    y += 18;

                } else {
                    y += 15;

                }
                n++;
            }
        }

        return y;
    }

    /**
     * Travels to the target of the given entry
     * @param ew 
     */
    public static void enterItem(ItemEntry ew) {
        Game.targetName = ew.name;
        openEntry(ew.type, ew.amount, ew.posX, ew.posY, ew.style);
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
        Game.closeScreen();

        Settings.resetTrace();

        // The trace mode is set after resetTrace, so the reset does not clear it.
        Settings.traceMode = mode;

        if (mapId == Game.currentMap) {
            // In action states 4 and 7 the target is only stored in Settings and nothing moves. A
            // current-map target is stored before the map 0 check.
            if (Game.player.actionState != 4
                    && Game.player.actionState != 7) {
                Game.walkTo(mapId, posX, posY);
                return;
            }
            Settings.pendingMap = mapId;
            Settings.pendingNpc = npcId;
            Settings.pendingX = posX;
            Settings.pendingY = posY;
            return;
        }
        // A target with map id 0 on another map stops here with message 742, and no request is
        // sent.
        if (mapId == 0)
        {
            Game.showMessage(Game.getText(742));
            return;

        }

        if (Game.player.actionState != 4
                && Game.player.actionState != 7) {
            // The ids and coordinates are narrowed to short for the request. Values outside
            // -32768..32767 wrap around.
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
