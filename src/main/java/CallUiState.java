/*
 * Static state and input handling for a three-tab mail screen: a paged list of mails (tab 0), a
 * compose form (tab 1) and a read-mail view (tab 2). update() sends input to the active tab and
 * paint() draws it, and both first check `state` for an overlay: 2 is a popup menu, 3 a confirm
 * prompt and 4 a contact list. A popup menu is a row of menuTable put into GoodsGrid.currentMenu,
 * and runAction() runs the picked code, often by choosing `action` and entering state 3. The list
 * reads `mails` directly, so it must be non-null while tab 0 is painted or updated. Server
 * requests go through Game.connection, followed by a loading indicator.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CallUiState {

    /**
     * This class only ever sets this, to false, when the list is left while screen 64 is still
     * open.
     */
    public static boolean active = false;
    /**
     * Overlay mode: 0 none, 2 popup menu, 3 confirm prompt selected by `action`, 4 contact list.
     * Each runAction() call starts by setting it back to 0.
     */
    public static byte state = 0;

    /**
     * Focused compose field, 0..6: 0 recipient, 1 contacts, 2 body, 3 attachment, 4 gold, 5 coins,
     * 6 send, which only keys can reach. Key moves wrap within that range.
     */
    private static byte cursor = 0;
    /**
     * Recipient name and id of the draft. They are filled by a reply (code 136) or a contact pick,
     * and emptied by clearState() and resetMail().
     */
    public static String name = "";
    public static int selectedId = 0;
    /**
     * Wrapped body lines of the draft. Null or empty counts as no body, and submit() rejects it.
     */
    public static String[] lines;
    /**
     * Gold entered in the draft. submit() checks it against Settings.gold and refuses it together
     * with coins.
     */
    public static int gold = 0;
    /**
     * Mail records as '^'-separated strings with five fields: id, sender id, sender name, the
     * column drawn under text 313, and flag bits. The list tab and currentIndex() read it without
     * a null check.
     */
    public static Vector mails = null;
    /**
     * Replacement records that paint() copies into mails, but only while dirty is nonzero.
     */
    public static Vector newMails = null;
    public static int coins = 0;
    /**
     * Passed unchanged to the collect and decline attachment requests.
     */
    public static int amount = 0;
    /**
     * Sender id used by codes 97 and 136 when screen 64 is not open.
     */
    public static int fallbackId = 0;
    /**
     * Flag bits of the mail last marked read by code 132, with bit 1 already cleared. Code 136
     * uses them when screen 64 is not open.
     */
    private static int flags = 0;

    /**
     * Sender name shown on the read-mail view, and the recipient of a reply made without screen
     * 64.
     */
    public static String defaultName = "";
    public static String body = "";

    /**
     * Attachments of the mail being read. attachedItems counts copies of attachedItem. A positive
     * attachedGems makes collecting ask for confirmation first, with that number in the prompt.
     */
    public static int attachedCoins = 0;
    public static byte attachedItems = 0;
    public static ContactEntry attachedItem = null;
    public static int attachedGems = 0;

    /**
     * Which prompt state 3 shows and what its confirm sends: 0 collect, 1 delete this mail, 2 item
     * details (no dialog), 3 decline, 4 delete all.
     */
    private static byte action;
    /**
     * A click on this in updateCompose() opens the contact list exactly as fire on field 1 does,
     * and it is checked in every state.
     */
    private static Button contactsButton = new Button(201, 202);

    static {
        new Button(201, 202);
    }

    /**
     * List-tab page buttons. They step Game.pageIndex by one and stop at the first and last page.
     */
    private static Button pageUpButton = new Button(186, 187);
    private static Button pageDownButton = new Button(188, 189);
    /**
     * x, y, width and height of the last compose field focused by touch. An x of 0 means none, so
     * paintCompose() draws no frame; leaving compose sets it back to 0.
     */
    private static int[] highlightRect = new int[4];

    /**
     * Index into mails saved when a menu opens on the list. currentIndex() uses it on tab 2.
     */
    public static int selectedMail = 0;
    /**
     * The contacts (Settings) the compose form asked for in state 4; null until they arrive. The
     * recipient is picked from them.
     */
    public static Vector contacts;

    /**
     * Popup menu rows of action codes for runAction(). Row 0 is the compose attachment, 1 the list
     * on screen 64, 2 a read mail with an item, 3 the list on screen 79, 4 a read mail without
     * attachments, 5 a read mail with coins. Code 44 has no case, so picking it only closes the
     * menu.
     */
    private static int[][] menuTable = new int[][] {
            {130, 131, 44},
            {132, 136, 97, 133, 137, 44},
            {136, 97, 138, 134, 135, 133, 44},
            {132, 44},
            {136, 97, 133, 44},
            {136, 97, 134, 135, 133, 44}};

    /**
     * 0 list, 1 compose, 2 read mail. The tab switch in update() only moves between 0 and 1.
     */
    public static byte tab = 0;
    /**
     * Highlighted row in the confirm prompt and in the contact list. askContacts() and every
     * state-3 entry reset it to 0.
     */
    private static int subIndex, reserved;
    /**
     * While nonzero, paint() replaces mails with newMails once newMails is set.
     */
    private static int dirty = 0;

    /**
     * Empties the compose draft and the MessageCenterScreen attachment selection, but leaves tab,
     * highlightRect and the overlay state alone; callers reset those themselves.
     */
    public static void clearState() {
        cursor = 0;
        CallUiState.name = "";
        CallUiState.selectedId = 0;
        CallUiState.lines = null;
        CallUiState.gold = 0;
        CallUiState.coins = 0;
        MessageCenterScreen.selectedType = -1;
        MessageCenterScreen.selectedId = -1;
        MessageCenterScreen.selectedLevel = -1;
        MessageCenterScreen.selectedColor = 0;
        MessageCenterScreen.selectedName = "";
        MessageCenterScreen.selectedItemId = -1;
        MessageCenterScreen.selectedKind = -1;
        MessageCenterScreen.selectedCount = 0;
    }

    public static void paintCompose(Graphics g) {
        // The background panel is drawn only when screen 63 is current.
        if (Game.currentScreen() == 63)
            UiRenderer.drawPanelNoAlpha(g, 5, 30, 230, 260, false, "", false);

        TextDraw.setColors(g, -4426732, -13032703, 4);
        Game.uiSprites.drawFrame(g, 218, 150, 60, 16);
        TextDraw.drawText(g, Game.getText(1270), 160, 64);
        g.setFont(Game.font);
        int fontHeight = g.getFont().getHeight();

        int labelGap = 2;

        int infoY = 60;
        UiRenderer.drawLabeledField(g, 10, infoY, 85, 22, labelGap, Game.text(1269),
                "^x" + name + "^t", cursor == 0);

        int bodyX = 10, bodyY = 86, bodyWidth = 210, bodyHeight = 124, maxLines;
        UiRenderer.drawStyledBox(g, bodyX, bodyY, bodyWidth, bodyHeight, 219, -1, 262144, 8351853, 262144, false,
                -1);
        // Body rows per page come from the box height minus 5, divided by the font height. For
        // example 119 / 17 = 7 rows, so 15 lines give 15 / 7 + 1 = 3 pages.
        maxLines = bodyHeight - 5;

        maxLines /= fontHeight;
        if (lines == null) {
            Game.pageCount = 0;
            Game.pageIndex = 0;
        } else
            Game.pageCount = lines.length / maxLines + (lines.length % maxLines == 0 ? 0 : 1);

        for (byte addLine = 0; (addLine < maxLines) && (lines != null); addLine++) {
            if ((lines.length <= addLine + Game.pageIndex * maxLines))
                break;
            StringUtil.drawText(g, 16777215, lines[addLine + Game.pageIndex * maxLines],
                    bodyX + 8, bodyY + 2 + (addLine * fontHeight), 0);
        }
        // The page counter appears only while the body field has focus and there is more than one
        // page.
        if (Game.pageCount > 1 && cursor == 2) {
            String pageNumberText;
            pageNumberText = Game.getText(299) + (Game.pageIndex + 1) + "/"
                    + Game.pageCount + ")";
            UiRenderer.drawCenteredText(g, pageNumberText, bodyX + bodyWidth / 2, 295, 0, 18, 298);
        }

        TextDraw.setColors(g, 10813440, 10813440, -1);
        TextDraw.drawString(g, Game.text(300),
                10, 212, 0);
        int attachX = 10 + TextDraw
                .stringWidth(Game.text(300));
        // The attachment row shows icon, name and "X count" only while the item picker holds a
        // positive count.
        if (MessageCenterScreen.selectedCount > 0) {
            ContactEntry.drawItemIcon(g, attachX + 2, 214,
                    MessageCenterScreen.selectedIcon,
                    MessageCenterScreen.selectedLevel, 1,
                    false, false,
                    MessageCenterScreen.selectedType);
            TextDraw.setColors(g, MessageCenterScreen.selectedColor, MessageCenterScreen.selectedColor, -1);
            TextDraw.drawString(
                    g,
                    MessageCenterScreen.selectedName
                            + 'X' + ' '
                            + MessageCenterScreen.selectedCount,
                    attachX + 3 + 18, 221, 0);
        }

        // Leaves room after each label for sprite frame 47, which is drawn just after the label
        // text.
        int iconGap = Game.uiSprites
                .frameWidth(47) + 5;

        UiRenderer.drawLabeledField(g, 10, 237, 150, 18, iconGap, Game.text(301),
                gold + "", cursor == 4);

        int goldX = 10 + TextDraw
                .stringWidth(Game.text(301));

        Game.uiSprites.drawFrame(g, 47, goldX + 2, 239, 0);

        UiRenderer.drawLabeledField(g, 10, 262, 150, 18, iconGap, Game.text(302),
                CallUiState.coins + "", cursor == 5);

        int atX = 10 + TextDraw
                .stringWidth(Game.text(302));

        Game.uiSprites.drawFrame(g, 47, atX + 2, 264, 0);

        // The highlight frame is drawn after the fields so it sits on top of them.
        if (highlightRect[0] != 0)
            UiRenderer.drawRoundedFrame(g, highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3]);

        // Overlays are painted last so they cover the form.
        if (CallUiState.state == 2) {
            GoodsGrid.paintMenu(g);
        }
        if (state == 4)
            paintContacts(g);

    }

    /**
     * Absolute position of the highlighted row across pages, for example page 2 * 7 rows + row 3 =
     * 17. Returns -1 and logs if it is outside mails, including when mails is empty. A read mail
     * (tab 2) pages its body with the same page, so there it is the mail picked in the list.
     */
    public static int currentIndex() {
        int index = tab == 2 ? selectedMail : Game.pageIndex * Game.pageSize + Game.selectedRow;
        if ((index < 0) || (index >= mails.size())) {
            StringUtil.log(index + " MAIl-INDEXERROR " + mails.size());
            return -1;
        }
        return index;
    }

    /**
     * Recomputes paging for mails at 7 rows per page, the same row count that paint() draws and
     * update() hit-tests.
     */
    public static void refreshList() {
        Game.setupPaging(mails.size(), 7);
    }

    // Mail records are "^"-separated: id, sender id, sender name, second column, flags
    private static void runAction() {
        // Reset first, so any code that sets no new state closes the menu; this is all that code
        // 44 and unknown codes do.
        state = 0;

        switch (GoodsGrid.currentMenu[GoodsGrid.subCursor]) {
            case 97: {
                int playerId;
                // With screen 64 open, the target is the sender field of the selected mail,
                // otherwise fallbackId. Targeting the player's own id shows text 183 and sends
                // nothing.
                if (Game.hasScreen(64)) {
                    String mail[] = StringUtil.split((String) mails.elementAt(currentIndex()), "^", 5);
                    if (Integer.parseInt(mail[1]) == Game.player.id) {
                        Game.showMessage(Game.text(183));
                        return;
                    }
                    playerId = Integer.parseInt(mail[1]);
                } else {
                    if (fallbackId == Game.player.id) {
                        Game.showMessage(Game.text(183));
                        return;
                    }
                    playerId = fallbackId;
                }
                Game.connection.sendPlayerRequest(playerId);
                break;
            }
            // 130 opens the item picker for the draft attachment, and 131 clears that choice.
            case 130:
                MessageCenterScreen.openItemPicker();
                return;
            case 131:
                MessageCenterScreen.resetState();
                return;
            // 132 marks the selected mail read on the client: the flags lose bit 1 (5 becomes 4),
            // the record is rewritten in place, and the mail id goes to the server.
            case 132: {
                String mailSub[] = StringUtil.split((String) mails.elementAt(currentIndex()), "^", 5);
                int flag = Integer.parseInt(mailSub[4]);
                // clear the unread bit
                mailSub[4] = "" + (flag & ~1);
                flags = (flag & ~1);

                mails.setElementAt(StringUtil.join(mailSub), currentIndex());
                Game.connection.sendReadMail(Integer.parseInt(mailSub[0]));
                Game.showLoading();
                if (Game.currentScreen() == 64)
                    break;
            }
            return;
            // 133 asks to delete this mail.
            case 133:
                state = 3;
                subIndex = 0;
                action = 1;
                return;
            // 134 collects attachments. With neither items nor coins it shows text 304. If
            // attachedGems is positive it asks first; otherwise it sends right away.
            case 134:
                if ((attachedItems <= 0) && (attachedCoins <= 0)) {
                    Game.showMessage(Game.text(304));
                    return;
                }
                if (attachedGems > 0) {
                    state = 3;
                    subIndex = 0;
                    action = 0;
                    return;
                }
                Game.connection.sendCollectAttachment(amount);
                Game.showLoading();
                return;
            // 135 declines the attachments after confirmation, with the same empty check as 134.
            case 135:
                if ((attachedItems <= 0) && (attachedCoins <= 0)) {
                    Game.showMessage(Game.text(304));
                    return;
                }
                state = 3;
                subIndex = 0;
                action = 3;
                return;
            // 136 replies. Flag bit 0x40 blocks it with text 303. The recipient comes from the
            // mail when screen 64 is open, else from defaultName and fallbackId; then screen 63
            // opens.
            case 136: {
                String mail[] = StringUtil.split((String) mails.elementAt(currentIndex()), "^", 5);
                int flag;
                if (Game.hasScreen(64)) {
                    flag = Integer.parseInt(mail[4]);
                } else {
                    flag = flags;
                }
                if ((flag & 0x40) != 0) {
                    Game.showMessage(Game.text(303));
                    return;
                }
                if (Game.hasScreen(64)) {
                    name = mail[2];
                    selectedId = Integer.parseInt(mail[1]);
                } else {
                    name = defaultName;
                    selectedId = fallbackId;
                }
                Game.openScreen(63);
                return;
            }
            // 137 asks to delete all mails.
            case 137:
                state = 3;
                subIndex = 0;
                action = 4;
                return;
            // 138 shows item details inside the prompt (action 2). A null description means the
            // details were never fetched; it is set to "" before the request so the request goes
            // out only once.
            case 138:
                GoodsGrid.focusItem = attachedItem;
                GoodsGrid.showDetail(false, null, null);
                if (attachedItem.description == null) {
                    attachedItem.description = "";
                    Game.connection.requestItemInfo(attachedItem.id);
                }
                state = 3;
                subIndex = 0;
                action = 2;
                return;
            default:
                break;
        }

    }

    /**
     * Runs the popup menu: GoodsGrid handles pointer and cursor moves, and number key n picks
     * entry n-1 directly. For example key 3 runs entry 2 if the menu has at least 3 entries.
     */
    private static void handleMenuClick() {
        if (GoodsGrid.currentMenu == null) {
            return;
        }
        int size = GoodsGrid.currentMenu.length;
        GoodsGrid.pointerMenu(size, 0);
        GoodsGrid.moveMenuCursor(size);
        int index = Game.numberKey() - 1;
        if (index >= 0 && index < size) {
            GoodsGrid.subCursor = index;
            runAction();
            return;
        }
        // Mask 196608 runs the highlighted entry, and the right soft key closes the menu without
        // running anything.
        if (Game.isKeyPressed(196608)) {
            runAction();
        } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
            state = 0;
        }
    }

    /**
     * Handles input on the compose tab. A touch on an unfocused field only focuses and highlights
     * it. A touch on the focused field sets tapConfirmed.
     */
    public static void updateCompose() {
        int cnt = 7;
        // touch areas of the fields; the last one is left empty and only reached by keys
        int[][] rectangle = new int[cnt][4];

        // The recipient area starts after its label, at the same x where paintCompose() draws the
        // value.
        rectangle[0][0] = 10 + TextDraw
                .stringWidth(Game.text(1269));
        rectangle[0][1] = 60;
        rectangle[0][2] = 85;
        rectangle[0][3] = 22;

        rectangle[1][0] = 150;
        rectangle[1][1] = 58;
        rectangle[1][2] = 71;
        rectangle[1][3] = 22;

        rectangle[2][0] = 10;
        rectangle[2][1] = 86;
        rectangle[2][2] = 210;
        rectangle[2][3] = 124;

        // The attachment row spans the body width at y 212 and reuses the recipient height of 22.
        rectangle[3][0] = rectangle[2][0];
        rectangle[3][1] = 212;
        rectangle[3][2] = rectangle[2][2];
        rectangle[3][3] = rectangle[0][3];

        rectangle[4][0] = 10 + TextDraw
                .stringWidth(Game.text(301));
        rectangle[4][1] = 237;
        rectangle[4][2] = 150;
        rectangle[4][3] = 18;

        int atX = 10 + TextDraw
                .stringWidth(Game.text(302));
        rectangle[5][0] = atX;
        rectangle[5][1] = 262;
        rectangle[5][2] = 150;
        rectangle[5][3] = 18;

        // Clears the list, asks the server for list 2 from offset 0 with TradeMenu.pageRows[0]
        // rows, and opens the contact list.
        if (CallUiState.contactsButton.isClicked()) {

            Game.clearList();
            Game.connection.requestList(2, 0, TradeMenu.pageRows[0]);
            Game.showLoading();
            askContacts();
        }

        if (CallUiState.state == 2) {
            handleMenuClick();
        } else if (state == 4) {
            pickContact();
        } else {
            // Reset each frame. Only a second tap on the field that already has focus sets it.
            Game.tapConfirmed = false;
            // The first field whose area is touched wins; a tap on a new field only moves focus
            // and the highlight.
            for (int i = 0; i < rectangle.length; i++) {
                if (!Game.isTouched(rectangle[i]))
                    continue;
                if (cursor == i) {
                    Game.tapConfirmed = true;
                } else {
                    for (int x = 0; x < 4; x++)
                        highlightRect[x] = rectangle[i][x];
                    cursor = (byte) i;
                }
                break;
            }

            // Masks 8256 and 4112 move between fields 0 and 1, the two fields on the top row.
            if ((cursor == 0) && Game.isKeyPressed(8256)) {
                cursor++;
            } else if ((cursor == 1) && Game.isKeyPressed(4112)) {
                cursor--;
            }

            // Masks 16388 and 33024 step through fields 0..6 with wrap-around, so stepping back
            // from 0 lands on 6.
            if (Game.isKeyPressed(16388)) {
                cursor--;
                if (cursor < 0) {
                    cursor = 6;
                }
            } else if (Game.isKeyPressed(33024)) {
                cursor++;
                if (cursor >= 7) {
                    cursor = 0;
                }
            } else if (Game.isKeyPressed(65568)) {
                switch (cursor) {
                    case 6:
                        submit();
                        break;
                    case 0:
                        ActionDispatch.dispatch((byte) 24);
                        break;
                    case 1:
                        Game.clearList();
                        Game.connection.requestList(2, 0, TradeMenu.pageRows[0]);
                        Game.showLoading();
                        askContacts();
                        break;
                    case 2:
                        ActionDispatch.dispatch((byte) 25);
                        break;
                    case 4:
                        ActionDispatch.dispatch((byte) 26);
                        break;
                    case 5:
                        ActionDispatch.dispatch((byte) 27);
                        break;
                    // If an attachment is already chosen, the menu in row 0 opens (change or
                    // remove); otherwise the picker opens directly.
                    case 3:
                        if (MessageCenterScreen.selectedCount > 0) {
                            GoodsGrid.subCursor = 0;
                            GoodsGrid.currentMenu = menuTable[0];
                            CallUiState.state = 2;
                        } else
                            MessageCenterScreen.openItemPicker();
                        break;
                }
            } else if (Game.isKeyPressed(Game.MASK_STAR)) {
                Game.pageIndex++;
                if (Game.pageIndex >= Game.pageCount)
                    Game.pageIndex = 0;
            } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                clearState();
                if ((Game.previousScreen() == 64))
                    refreshList();
                tab = 0;
                highlightRect[0] = 0;
                Game.closeScreen();
            } else if (Game.isKeyPressed(196608)) {
                submit();
            }
        }
    }

    /** The contact list opens (state 4) and waits for the contacts just asked for. */
    private static void askContacts() {
        // Clearing contacts makes pickContact() see an empty list and paintContacts() draw nothing
        // until the new contacts are stored.
        contacts = null;
        subIndex = 0;
        state = 4;
    }

    /**
     * The contact list: a tap selects a row, and a tap on it or fire makes it the recipient. Fire on
     * an empty list and back close it.
     */
    private static void pickContact() {
        // n stays 0 while waiting, and the key moves check n first so the modulo never divides by
        // zero. With n = 3, stepping up from 0 gives (0 + 2) % 3 = 2.
        int n = contacts == null ? 0 : contacts.size();
        int touched = Game.touchedOption(n, 0);
        if (touched != -1) {
            if (subIndex == touched) {
                Game.tapConfirmed = true;
            } else {
                subIndex = touched;
                Game.repaintState = 3;
            }
        }
        if (n > 0 && Game.isKeyPressed(16388)) {
            subIndex = (subIndex + n - 1) % n;
        } else if (n > 0 && Game.isKeyPressed(33024)) {
            subIndex = (subIndex + 1) % n;
        } else if (Game.isKeyPressed(196608)) {
            // The selected row is copied into the recipient fields only if the list has entries;
            // either way the list closes.
            if (n > 0) {
                Settings contact = (Settings) contacts.elementAt(subIndex);
                name = contact.name;
                selectedId = contact.id;
            }
            state = 0;
        } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
            state = 0;
        }
    }

    /** The contacts over the compose form, once they have arrived. */
    private static void paintContacts(Graphics g) {
        if (contacts == null)
            return;
        // The row labels are rebuilt from the contact names on every paint.
        String[] names = new String[contacts.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((Settings) contacts.elementAt(i)).name;
        UiRenderer.drawOptionsDialog(g, names, 86, subIndex, true, true);
    }

    /**
     * Order matters: an open menu, then a prompt, take the keys before the read-mail view's own
     * keys.
     */
    public static void updateDetail() {
        if (state == 2) {
            handleMenuClick();
            return;
        }

        if ((3 == CallUiState.state)) {
            updateConfirm();
            return;
        }

        if (Game.isKeyPressed(Game.MASK_STAR)) {
            Game.pageIndex++;
            if (Game.pageIndex >= Game.pageCount) {
                Game.pageIndex = 0;
            }
        } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
            resetMail();
            if ((Game.previousScreen() == 64)
                    || (Game.previousScreen() == 79))
                refreshList();
            Game.closeScreen();
        } else if (Game.isKeyPressed(196608)
                || Game.isAreaTouched(10, 86, 210,
                124)) {

            // Mask 196608 or a tap on the body opens a menu, but only when the previous screen is
            // 64.
            if (Game.previousScreen() == 64) {
                GoodsGrid.subCursor = 0;

                // An item takes precedence over coins. For example, a mail with both gets row 2
                // (details, collect, decline) rather than row 5.
                if (attachedItem != null)
                    GoodsGrid.currentMenu = menuTable[2];
                else if (attachedCoins > 0)
                    GoodsGrid.currentMenu = menuTable[5];
                else
                    GoodsGrid.currentMenu = menuTable[4];
                state = 2;
            }
        }
    }

    private static void updateConfirm() {
        // Item details: mask 196608 or the right soft key closes them, and any other frame scrolls
        // the detail text.
        if (action == 2) {
            if (Game.isKeyPressed(196608)) {
                state = 0;
            } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                state = 0;
            } else
                GoodsGrid.scrollDetail(true);
            return;
        }
        // Options come from Game.confirmOptions. Index 0 sends the request for `action`, and any
        // other index just closes the prompt.
        int cmdCount = Game.confirmOptions.length;
        int touched = Game.touchedOption(cmdCount, 0);
        if (touched != -1) {
            if (subIndex == touched) {
                Game.tapConfirmed = true;
            } else {
                subIndex = touched;
                // A first touch only moves the highlight. repaintState is set so the same touch is
                // not taken as a confirm.
                Game.repaintState = 3;
            }
        }
        if (Game.isKeyPressed(16388)) {
            subIndex--;
            if (subIndex < 0) {
                subIndex = cmdCount - 1;
            }
        } else if (Game.isKeyPressed(33024)) {
            subIndex++;
            if (subIndex > cmdCount - 1) {
                subIndex = 0;
            }
        } else if (Game.isKeyPressed(196608)) {
            if (subIndex == 0) {
                if (action == 0) {
                    Game.connection.sendCollectAttachment(amount);
                } else if (action == 1) {
                    String mail[] = StringUtil.split(
                            (String) mails.elementAt(currentIndex()), "^", 5);
                    Game.connection.sendDeleteMail(Integer
                            .parseInt(mail[0]));
                } else if (action == 3) {
                    Game.connection.sendDeclineAttachment(amount);
                } else if (action == 4) {
                    // After deleting all mails, the mail list is requested again.
                    Game.connection.sendDeleteAllMails();
                    Game.connection.requestMailList();
                }
                // After any confirmed request, the prompt closes and the loading indicator shows.
                state = 0;
                Game.showLoading();
            } else
                state = 0;
        }
    }

    public static void paintDetail(Graphics g) {
        g.setFont(Game.font);
        int fontHeight = g.getFont().getHeight();

        TextDraw.setColors(g, 10813440, 10813440, -1);

        int labelGap = 2;

        int infoY = 60;
        UiRenderer.drawLabeledField(g, 10, infoY, 85, 22, labelGap, Game.text(311),
                "^x" + defaultName + "^t", cursor == 0);

        int bodyX = 10, bodyY = 86, bodyWidth = 210, bodyHeight = 124, maxLines;
        UiRenderer.drawStyledBox(g, bodyX, bodyY, bodyWidth, bodyHeight, 219, -1, 262144, 8351853,
                262144, false, -1);
        maxLines = bodyHeight - 5;

        maxLines /= fontHeight;
        // layout[0] serves as the wrapped line count. Pages are rounded up, so 15 lines at 7 per
        // page give (15 + 6) / 7 = 3.
        int[] layout = TextLayout.wrapLines(body, 197);
        if (body == null) {
            Game.pageCount = 0;
            Game.pageIndex = 0;
        } else
            Game.pageCount = (layout[0] + maxLines - 1) / maxLines;

        TextDraw.setColors(g, 16777215, -13032703, -1);
        // The body is drawn in a 210x116 area showing bodyHeight / fontHeight lines.
        UiRenderer.drawScrollingWrappedText(g, body, layout,
                bodyX + 6, bodyY + 4, 210, 116,
                bodyHeight / g.getFont().getHeight(), 4, false);

        if (Game.pageCount > 1 && cursor == 2) {
            UiRenderer.drawCenteredText(
                    g,
                    Game.text(299)
                            + (Game.pageIndex + 1) + "/"
                            + Game.pageCount + ")",
                    bodyX + bodyWidth / 2,
                    295, 0, 18, 298);
        }

        TextDraw.setColors(g, 10813440, 10813440, -1);
        TextDraw.drawString(g, Game.text(300),
                10, 212, 0);
        int attachX = 10 + TextDraw
                .stringWidth(Game.text(300));
        // Draws the item icon, then its name 18 pixels further right. With more than one copy, the
        // count is drawn after a text rebuilt from the name, "+upgradeLevel" when above 0, and for
        // kind 1 items the time limit with text 321. For example, a name with upgrade 3 becomes
        // name+"+3".
        if (attachedItems > 0) {
            attachedItem.drawIcon(g, attachX, 212, attachedItem.icon,
                    false, true);
            attachX += 18;
            attachedItem.drawName(g, attachX,
                    212, 120,
                    21, 4);

            if (attachedItems > 1) {
                String text = attachedItem.name;
                if (attachedItem.upgradeLevel > 0)
                    text += ("+" + attachedItem.upgradeLevel);
                if (attachedItem.kind == 1
                        && attachedItem.timeLimit > 0)
                    text += (" " + attachedItem.timeLimit
                            + Game.text(321));

                attachX += TextDraw
                        .stringWidth(text);
                // The count uses font 2, and font 1 is restored afterwards.
                TextDraw.setFont(2);
                TextDraw.drawString(g, attachedItems + "", attachX,
                        212, 0);
                TextDraw.setFont(1);
            }
        }

        int iconGap = Game.uiSprites
                .frameWidth(47) + 5;

        // Coin and gem rows share the label, field and frame-47 icon layout used by the compose
        // form.
        int coinsY = 237;
        UiRenderer.drawLabeledField(g, 10, coinsY, 150, 18, iconGap, Game.text(323),
                attachedCoins + "", cursor == 4);

        int coinsIconX = 10 + TextDraw
                .stringWidth(Game.text(323));
        Game.uiSprites.drawFrame(g, 47, coinsIconX + 2, coinsY + 2, 0);

        int gemsY = 262;
        UiRenderer.drawLabeledField(g, 10, gemsY, 150, 18, iconGap, Game.text(322),
                attachedGems + "", cursor == 5);

        int gemsIconX = 10 + TextDraw
                .stringWidth(Game.text(322));
        Game.uiSprites.drawFrame(g, 47, gemsIconX + 2, gemsY + 2, 0);

        if (CallUiState.state == 2) {
            GoodsGrid.paintMenu(g);
        } else if ((3 == CallUiState.state)) {
            paintPrompt(g);
        }
    }

    private static void paintPrompt(Graphics g) {
        String text = "";
        String mail[] = null;
        // Action 2 draws item details in place of a dialog.
        if (action == 2) {
            GoodsGrid.paintDetail(g, 0, 0, -1, true);
            return;
        }

        // The collect prompt puts attachedGems into text 324.
        if (action == 0) {
            text = StringUtil.format(Game.text(324),
                    String.valueOf(attachedGems));
        } else if (action == 1) {
            int flag;
            mail = StringUtil.split((String) mails.elementAt(currentIndex()), "^", 5);
            // Byte.parseByte accepts only -128..127, so the flags field must fit a byte.
            flag = Byte.parseByte(mail[4]);

            // Neither bit 2 nor bit 4 set picks text 326, otherwise text 325; the list tests the
            // same bits for its last column.
            if (((flag & 2) == 0)
                    && ((flag & 4) == 0)) {
                text = Game.text(326);
            } else
                text = Game.text(325);
        } else if (action == 3) {
            text = Game.text(327);
        } else if (action == 4) {
            text = Game.text(328);
        }

        UiRenderer.drawDialogResettingCounter(g, text, Game.confirmOptions, subIndex, 142,
                true, Game.getLabel(177),
                true);
    }

    public static void paint(Graphics g) {
        UiRenderer.drawMessageBox(g, true, 4, 5, Game.text(1254));
        UiRenderer.drawTabs(g, 209, 5, 30, 230, 260, 20,
                CallUiState.tab, new String[] {Game.text(1253),
                        Game.text(1252)},
                16);

        if (tab == 0) {
            // The list is a grid of 7 rows, each 30 pixels high, starting at y 75.
            UiRenderer.drawGridBox(g, 15, 75, 210, 210, 7);
            TextDraw.setColors(g, -4426732, -13032703, 4);

            TextDraw.drawString(g, Game.text(311),
                    25,
                    60, 0);

            TextDraw.drawString(g, Game.text(313),
                    110, 60, 0);

            TextDraw.drawString(g, Game.text(314),
                    185, 60, 0);
            // start is the index in mails of the first row on this page. The selection frame sits
            // at 76 + selectedRow * 30.
            int start = Game.pageIndex * Game.pageSize;
            UiRenderer.drawRoundedFrame(g, 16, 75
                    + Game.selectedRow * 30 + 1, 210 - 2, 30 - 2);

            // Copies newMails into mails in order, parsing each record's flags on the way.
            if (0 != dirty) {
                if (newMails != null) {
                    dirty = 0;
                    int size = 0;
                    mails.removeAllElements();
                    size = newMails.size();
                    for (int i = 0; i < size; i++) {
                        String mail[] = StringUtil.split((String) newMails.elementAt(i), "^", 5);
                        Byte.parseByte(mail[4]);
                        mails.addElement(newMails.elementAt(i));
                    }
                }
            }

            int size = mails.size();
            // Draws up to 7 records from start. For example, page 1 shows mails 7..13 and stops at
            // the end of mails.
            for (int i = 0; i < 7; i++) {
                if ((start + i >= size))
                    break;

                int flag;
                String mailRef[] = StringUtil.split((String) mails.elementAt(start + i), "^", 5);
                flag = Byte.parseByte(mailRef[4]);
                // unread mails use a different colour
                if ((flag & 1) != 0) {
                    TextDraw.setColors(g, 48401,
                            16179625, -1);
                } else {
                    TextDraw.setColors(g,
                            16179625, 16179625, -1);
                }
                String name = mailRef[2];
                // Mails whose sender id is the player's own id show text 315 instead of a name.
                if (Integer.parseInt(mailRef[1]) == Game.player.id)
                    name = Game.text(315);

                TextDraw.setFont(0);
                TextDraw.drawString(g, name, 25, 75 + (i * 30), 0);

                // The last column shows text 173 when neither bit 2 nor bit 4 is set, otherwise
                // text 316.
                if (((flag & 2) == 0)
                        && ((flag & 4) == 0)) {
                    TextDraw.drawString(g, Game.text(173),
                            185, 75 + (i * 30), 0);
                } else
                    TextDraw.drawString(g, Game.text(316),
                            185, 75 + (i * 30), 0);
                TextDraw.drawString(g, mailRef[3], 110, 75 + (i * 30), 0);

                TextDraw.setFont(1);
            }
            TextDraw.setColors(g, -4426732, -13032703, 4);
            String mailStatus = Game.text(1257)
                    + " (" + mails.size() + "/" + 20 + ")";

            // Menu or prompt overlays are drawn over the rows, and the pager last.
            if (CallUiState.state == 2) {
                GoodsGrid.paintMenu(g);
            } else if (CallUiState.state == 3) {
                paintPrompt(g);
            }
            Game.drawPager(g, 0, 0, true, 0, true, -1, -1, -1);
        } else if (tab == 1) {
            paintCompose(g);
        } else if (tab == 2) {
            paintDetail(g);
        }

    }

    public static void update() {

        int tabWidth = Game.uiSprites.frameWidth(209);
        int tabHeight = Game.uiSprites.frameHeight(209);
        int cx = 25;
        int cy = 30;

        // The read mail (tab 2) has no tabs, an open menu, prompt or contact list keeps the keys,
        // and a press that switches tabs does nothing else.
        byte shown = tab;
        // Tab switching works only outside the read-mail tab and with no overlay. The first tab's
        // area and mask 4112 select tab 0 and re-page; the second area and mask 8256 select tab 1.
        // Both are clamped to 0..1.
        if (tab != 2 && state == 0) {
            if (Game.isAreaTouched(cx, cy, tabWidth,
                    tabHeight)) {
                tab = 0;
                refreshList();
            }
            if (Game.isAreaTouched(tabWidth + 45, cy, tabWidth, tabHeight))
                tab = 1;

            if (Game.isKeyPressed(4112)) {
                if (--tab < 0) {
                    tab = 0;
                }

                refreshList();
            } else if (Game.isKeyPressed(8256)) {
                if (++tab >= 2) {
                    tab = 1;
                }
            }
        }
        if (tab != shown)
            return;

        if (tab == 0) {
            if (CallUiState.state == 2) {
                handleMenuClick();
                return;
            } else if ((3 == CallUiState.state)) {
                updateConfirm();
                return;
            }

            TextDraw.stringWidth(Game.text(416));
            int boxWdt = 210;
            // Hit-tests 7 rows of 210x30 from (15, 75). The first tap on a row selects it, and a
            // tap on the selected row sets tapConfirmed.
            int row = Game.touchedRow(7, 15, 75, boxWdt,
                    30);

            if (row != -1) {
                if (Game.selectedRow == row)
                    Game.tapConfirmed = true;
                else {
                    Game.selectedRow = row;
                    Game.repaintState = 3;
                }
            }
            // Taps on the pager arrows (frame 38, left one ending at x 70, right one starting at x
            // 170) become pending star or pound presses for updatePaging() to handle.
            if (Game.isAreaTouched(70 - Game.uiSprites.frameWidth(38),
                    295, Game.uiSprites
                            .frameWidth(38),
                    Game.uiSprites.frameHeight(38))) {
                Game.pendingKey = Game.MASK_STAR;
            } else if (Game.isAreaTouched(170, 295, Game.uiSprites
                            .frameWidth(38),
                    Game.uiSprites.frameHeight(38))) {
                Game.pendingKey = Game.MASK_POUND;
            }
            Game.updatePaging(true, true);

            // Mask 196608 opens a menu for the selected mail unless the highlighted row is past
            // the end of mails. Screen 64 uses row 1, screen 79 row 3, and any other screen keeps
            // the previous menu.
            if (Game.isKeyPressed(196608)) {
                if (currentIndex() == -1)
                    return;
                selectedMail = currentIndex();
                GoodsGrid.subCursor = 0;

                if (Game.currentScreen() == 64)
                    GoodsGrid.currentMenu = menuTable[1];
                else if (Game.currentScreen() == 79)
                    GoodsGrid.currentMenu = menuTable[3];
                state = 2;
            } else if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
                // A list over the inbox (a read mail's window left by replying) goes back to the
                // inbox, which keeps its mails.
                if (Game.previousScreen() == 64) {
                    Game.closeScreen();
                    return;
                }
                // Leaving from another screen drops both mail lists, so mails must be set again
                // before the list tab is used.
                if (Game.hasScreen(64))
                    active = false;

                newMails = null;
                mails = null;
                Game.closeScreen();
            }

            // Page buttons are checked last and still work on a frame where a row was selected.
            if (CallUiState.pageUpButton.isClicked()) {
                if (Game.pageIndex > 0)
                    Game.pageIndex--;
            }

            if (CallUiState.pageDownButton.isClicked()) {
                if (Game.pageIndex < Game.pageCount - 1)
                    Game.pageIndex++;
            }
            return;
        } else if (tab == 1) {
            updateCompose();
        } else if (tab == 2) {
            updateDetail();
        }
    }

    /**
     * Also clears the read mail's attachments and selects the list tab; defaultName and body are
     * kept.
     */
    public static void resetMail() {
        name = "";
        selectedId = 0;
        lines = null;
        gold = 0;
        coins = 0;
        tab = 0;

        attachedItem = null;
        attachedCoins = 0;
        attachedGems = 0;
        attachedItems = 0;
        MessageCenterScreen.resetState();
    }

    /**
     * Checks run in order: recipient, then body, then item count against the balance. Items and
     * coins cannot be sent together. The draft is cleared only when the reply says it was sent.
     */
    private static void submit() {
        // An empty recipient shows text 305.
        if (name.equals("")) {
            Game.showMessage(Game.text(305));
            return;
        }

        // A missing or empty body shows text 306.
        if ((lines == null) || (lines.length == 0)) {
            Game.showMessage(Game.text(306));
            return;
        }

        // Gold above Settings.gold shows text 307. Positive gold together with positive coins
        // shows text 308.
        if (gold > Settings.gold) {
            Game.showMessage(Game.text(307));
            return;
        } else if ((gold > 0) && (coins > 0)) {
            Game.showMessage(Game.text(308));
            return;
        }

        // sendMail() takes no arguments, and nothing here clears the draft.
        Game.connection.sendMail();
        Game.showLoading();
    }
}
