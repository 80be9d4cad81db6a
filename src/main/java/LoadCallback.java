import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The network client, one object held in Game.connection. A frame is an int length (the bytes
 * after it), a short opcode and big-endian fields; a reply uses the opcode of its request. A
 * reader thread queues the frames it receives; dispatch(), called by the game
 * loop every frame, handles them there, so screens are only touched from the loop thread.
 */
public final class LoadCallback implements Runnable {

	/** Set by Quest.load from the reader: the quest record just read was the last one. */
	boolean eof;
	/** While the talk reply's quests are read: they are the NPC's (Game.talkQuests), not the log's. */
	private boolean talking;

	/** Account id and session key from the login reply, sent again to the game server. */
	static int accountId;
	/**
	 * Empty until a login reply sets it. ENTER_SERVER (17) sends it along with accountId.
	 */
	static String sessionKey = "";

	/** Screen id of MenuState (server list and character slots). */
	static final int SELECT_SCREEN = 6;

	/**
	 * Local events posted to the inbox. They are negative so they never equal the opcodes handled
	 * below.
	 */
	private static final int OPENED = -1, FAILED = -2, LOST = -3;

	private String url;
	private String[] hosts;
	private boolean gameServer;
	private SocketConnection socket;
	private DataInputStream in;
	private OutputStream out;
	/**
	 * Set on the loop thread and read on the reader thread, so it is volatile.
	 */
	private volatile boolean closed;
	/**
	 * The reader thread fills it and dispatch empties it on the loop thread; Vector's methods are
	 * synchronized.
	 */
	private final Vector inbox = new Vector();
	/**
	 * Holds frames sent before the socket opened. It is guarded by this lock and written out by
	 * run before out is set.
	 */
	private Vector outbox = new Vector();

	/**
	 * Only one frame is built at a time: begin starts it and send finishes it, so two begin..send
	 * sequences must not interleave.
	 */
	private ByteArrayOutputStream frameBytes;
	private DataOutputStream frame;
	private int frameOp;
	/**
	 * The id of the description request still unanswered, or -1 for none.
	 */
	private int descId = -1;

	/**
	 * Opens url in the reader thread; if it cannot be reached the other entries of list are tried
	 * in order. gameServer false = login server (handleConnectionResult runs when open), true =
	 * game server (ENTER_SERVER is sent when open).
	 */
	public void open(String url, boolean gameServer, String[] list) {
		this.url = url;
		this.gameServer = gameServer;
		this.hosts = list;
		new Thread(this).start();
	}

	public void open(String url, boolean gameServer) {
		open(url, gameServer, null);
	}

	public void run() {
		int n = hosts == null ? 0 : hosts.length;
		// Index -1 tries url first, then each host of the list in order. The loop ends at the
		// first socket that opens, or once the connection is closed.
		for (int i = -1; i < n && socket == null && !closed; i++) {
			String host = i < 0 ? url : hosts[i];
			// Null entries are skipped, and so are entries that equal url once trimmed, so url is
			// not tried twice.
			if (host == null || (i >= 0 && host.trim().equals(url)))
				continue;
			try {
				socket = (SocketConnection) Connector.open(host.trim(), Connector.READ_WRITE, true);
			} catch (Exception e) {
				// A host that cannot be opened only moves the loop on to the next one.
				socket = null;
			}
		}
		if (socket == null || closed) {
			// FAILED is handled by dispatch, which ends with a closed connection: closing here would drop it.
			if (socket == null)
				post(FAILED, null);
			else
				close();
			return;
		}
		try {
			in = socket.openDataInputStream();
			OutputStream o = socket.openOutputStream();
			// Queued frames go out before out is set. send takes the same lock, so a frame sent
			// meanwhile cannot overtake them.
			synchronized (this) {
				for (int i = 0; i < outbox.size(); i++)
					o.write((byte[]) outbox.elementAt(i));
				o.flush();
				outbox.removeAllElements();
				out = o;
			}
			post(OPENED, null);
			while (!closed) {
				// length counts the 2 opcode bytes and the body but not itself, so a length of 10
				// leaves an 8-byte body.
				int length = in.readInt();
				int op = in.readShort();
				// A length under 2 throws here, and that ends the loop like a lost line.
				byte[] data = new byte[length - 2];
				in.readFully(data);
				post(op, data);
			}
		} catch (Exception e) {
			// close() sets closed before it shuts the streams, so the read failure it causes posts
			// no LOST.
			if (!closed)
				post(LOST, null);
		}
	}

	private void post(int op, byte[] data) {
		// A null body becomes an empty one, so a handler always gets a reader.
		inbox.addElement(new DataReader(op, data == null ? new byte[0] : data));
	}

	/** Handles every queued frame; called by the game loop once per frame. */
	public void dispatch() {
		// Frames are handled first in, first out. The loop stops as soon as a handler closes the
		// connection, and later frames stay unhandled.
		while (!closed && inbox.size() > 0) {
			DataReader r = (DataReader) inbox.elementAt(0);
			inbox.removeElementAt(0);
			handle(r.opcode, r);
		}
	}

	/** Closes the socket; frames not yet handled are dropped. */
	public void close() {
		// closed is set before the streams shut, so the reader thread sees it when its read fails.
		closed = true;
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	/** Leaves the game server: with notify the server is told first (LOGOUT, reason). */
	public void close(int reason, boolean notify) {
		if (notify) {
			// LOGOUT has to go out before close(), because send drops every frame once the
			// connection is closed.
			begin(30);
			writeByte(reason);
			send();
		}
		close();
	}

	/** Closes and, if it is the current one, forgets this connection. */
	private void drop() {
		close();
		// Only clears Game.connection while it is still this connection; a newer one is kept.
		if (Game.connection == this)
			Game.connection = null;
	}

	/** Drops what is still queued, after close. */
	public void release() {
		close();
		// Also drops frames that were queued for a socket that never opened.
		inbox.removeAllElements();
		outbox.removeAllElements();
	}

	// ---- frame writing ----

	private void begin(int op) {
		frameOp = op;
		frameBytes = new ByteArrayOutputStream();
		frame = new DataOutputStream(frameBytes);
	}

	public void writeByte(int v) {
		try {
			// These writes go to a ByteArrayOutputStream, so the catch never runs in practice.
			frame.writeByte(v);
		} catch (IOException e) {
		}
	}

	public void writeShort(int v) {
		try {
			frame.writeShort(v);
		} catch (IOException e) {
		}
	}

	public void writeInt(int v) {
		try {
			frame.writeInt(v);
		} catch (IOException e) {
		}
	}

	private void writeLong(long v) {
		try {
			frame.writeLong(v);
		} catch (IOException e) {
		}
	}

	private void writeUTF(String s) {
		try {
			// Null goes out as an empty string, whose 2-byte length is 0. The length prefix limits
			// an encoded string to 65535 bytes.
			frame.writeUTF(s == null ? "" : s);
		} catch (IOException e) {
		}
	}

	private void send() {
		byte[] body = frameBytes.toByteArray();
		// Example: two ints make an 8-byte body, so length is 10 and the frame is 14 bytes: 00 00
		// 00 0A, the opcode's high and low byte, then the body.
		int length = body.length + 2;
		byte[] f = new byte[length + 4];
		f[0] = (byte) (length >> 24);
		f[1] = (byte) (length >> 16);
		f[2] = (byte) (length >> 8);
		f[3] = (byte) length;
		// The opcode goes out in 16 bits, big-endian like the length.
		f[4] = (byte) (frameOp >> 8);
		f[5] = (byte) frameOp;
		System.arraycopy(body, 0, f, 6, body.length);
		// The builder is null after this, so every frame needs its own begin.
		frame = null;
		synchronized (this) {
			// On a closed connection the frame is dropped and nothing reports it.
			if (closed)
				return;
			// While still connecting, the frame is queued in order and run writes it once the
			// socket opens.
			if (out == null) {
				outbox.addElement(f);
				return;
			}
			try {
				out.write(f);
				out.flush();
			} catch (IOException e) {
				// A write failure becomes LOST, which dispatch handles later on the loop thread.
				post(LOST, null);
			}
		}
	}

	private void req(int op) {
		begin(op);
		send();
	}

	private void req(int op, int a) {
		begin(op);
		writeInt(a);
		send();
	}

	private void req(int op, int a, int b) {
		begin(op);
		writeInt(a);
		writeInt(b);
		send();
	}

	private void req(int op, int a, int b, int c) {
		begin(op);
		writeInt(a);
		writeInt(b);
		writeInt(c);
		send();
	}

	private void reqText(int op, String[] values) {
		begin(op);
		for (int i = 0; i < values.length; i++)
			writeUTF(values[i]);
		send();
	}

	// ---- account (login server), opcode = LoginScreen act ----

	public void register(String user, String pass) {
		reqText(1, new String[] { user, pass });
	}

	public void registerFull(String user, String pass, String extra) {
		reqText(2, new String[] { user, pass, extra });
	}

	public void login(String user, String pass) {
		reqText(3, new String[] { user, pass });
	}

	public void loginWithCode(String user, String pass, String code) {
		reqText(4, new String[] { user, pass, code });
	}

	public void quickStart() {
		req(5);
	}

	public void registerWap(String a, String b, String c, String d) {
		reqText(12, new String[] { a, b, c, d });
	}

	public void loginPortal(String a, String b, String c) {
		reqText(13, new String[] { a, b, c });
	}

	public void registerAnonymous(String a) {
		reqText(14, new String[] { a });
	}

	public void loginToken(String a) {
		reqText(15, new String[] { a });
	}

	public void openWap() {
		req(16);
	}

	// ---- character select and loading (game server) ----

	/** kind 0 server list; ItemListScreen's tabs: 3 the bag's goods, 1 stored goods, 2 entry list; 4 the item menu. */
	public void requestList(int kind) {
		begin(20);
		writeByte(kind);
		send();
	}

	public void selectCharacter(int charId, int arg) {
		req(21, charId, arg);
	}

	public void beginCreate() {
		req(22);
	}

	public void createCharacter(int gender, int job, int value, int slot, String name) {
		begin(23);
		writeByte(gender);
		writeByte(job);
		writeInt(value);
		writeByte(slot);
		writeUTF(name);
		send();
	}

	/** Deletes the character. */
	public void deleteCharacter(int charId) {
		req(24, charId);
	}

	/** Asks for the world data; the reply sets LoadingScreen.loaded. */
	public void requestWorld() {
		req(25);
	}

	/** Asks for the bag and the equipment. */
	public void requestBag() {
		req(26);
	}

	/** Asks for the quest log. */
	public void requestQuests() {
		req(27);
	}

	/** Tells the server the world is shown; it then sends buffs and notices. */
	public void endLoad() {
		req(28);
	}

	public void loadMap(int mapId, int portalId) {
		req(29, mapId, portalId);
	}

	// ---- item lists (ItemListScreen, ItemMenuScreen) ----

	public void selectItem(int id) {
		req(40, id);
	}

	public void removeItem(int id) {
		req(41, id);
	}

	// ---- guild cells (MenuScreen, TradeMenu mode 7) ----

	public void requestGridPage(int page, int rows) {
		req(50, page, rows);
	}

	public void enterCell(int id) {
		req(51, id);
	}

	public void donateCell(int id) {
		req(52, id);
	}

	/** The guild's post (MenuScreen, form 18): its notice. */
	public void sendMessage(int senderId, String title, String body) {
		begin(53);
		writeInt(senderId);
		writeUTF(title);
		writeUTF(body);
		send();
	}

	/** The player's guild, its notice and numbers and its members (TradeMenu mode 7). */
	public void requestGuild() {
		req(54);
	}

	/** The player's team and its members (TradeMenu mode 6). */
	public void requestTeam() {
		req(55);
	}

	// ---- players, friends, party, guild (TradeMenu, EntryList) ----

	public void requestList(int type, int page, int rows) {
		begin(60);
		writeByte(type);
		writeInt(page);
		writeByte(rows);
		send();
	}

	public void requestPlayerInfo(int id) {
		req(61, id);
	}

	public void addFriend(int id) {
		req(62, id);
	}

	public void blockPlayer(int id) {
		req(63, id);
	}

	public void reportPlayer(int id) {
		req(64, id);
	}

	public void deleteFriend(int id) {
		req(65, id);
	}

	public void removeEntry(int id) {
		req(66, id);
	}

	public void followPlayer(int id) {
		req(67, id);
	}

	public void inviteToTeam(int selfId, int targetId) {
		req(68, selfId, targetId);
	}

	/** TradeMenu option 104 of the team's leader on a member: takes the member out of the team. */
	public void removeFromTeam(int id) {
		req(69, id);
	}

	public void requestTrade(Settings self, Settings target) {
		req(70, self.id, target.id);
	}

	public void sendMountInvite(int id, int seat) {
		begin(71);
		writeInt(id);
		writeShort(seat);
		send();
	}

	public void setGuildRank(int targetId, int guildId, int rank) {
		req(72, targetId, guildId, rank);
	}

	public void leaveGuild() {
		req(73);
	}

	public void disbandGuild() {
		req(74);
	}

	/** The team's options under these names: 105 hands the team's lead over, 106 leaves it, 107 breaks it up. */
	public void transferLeader(int id) {
		req(75, id);
	}

	public void acceptInvite() {
		req(76);
	}

	public void rejectInvite() {
		req(77);
	}

	public void sendRelationRequest(int id) {
		req(78, id);
	}

	// ---- market (TradeMenu modes 11, 13, 14) ----

	public void requestMarket(int category, int grade, int level, int kind, int page, int rows, int minPrice,
			int maxPrice, String keyword, int sort, int action) {
		begin(80);
		writeInt(category);
		writeInt(grade);
		writeInt(level);
		writeInt(kind);
		writeInt(page);
		writeByte(rows);
		writeInt(minPrice);
		writeInt(maxPrice);
		writeUTF(keyword);
		writeInt(sort);
		writeInt(action);
		send();
	}

	public void requestOwnListings(int page, int rows) {
		req(81, page, rows);
	}

	public void requestWatchedListings(int page, int rows) {
		req(82, page, rows);
	}

	public void buyListing(int listingId) {
		req(83, listingId);
	}

	public void cancelListing(int listingId) {
		req(84, listingId);
	}

	public void bidListing(int listingId, int price) {
		req(85, listingId, price);
	}

	/** Puts a bag item on the market: quantity, start price, buyout price. */
	public void createListing(int id, int slot, int quantity, int price, int buyout) {
		begin(86);
		writeInt(id);
		writeByte(slot);
		writeInt(quantity);
		writeInt(price);
		writeInt(buyout);
		send();
	}

	// ---- tickets ----

	public void requestTicketText() {
		req(90);
	}

	public void requestTicketNote() {
		req(91);
	}

	public void requestTicketExtra() {
		req(92);
	}

	public void claimTicket() {
		req(93);
	}

	// ---- commands ----

	/** The last menu command sent: its reply goes with it. */
	private int command;

	/** A menu command on TradeMenu.selectedPlayer (its id is sent, -1 without one). */
	public void sendCommand(int code) {
		// Kept so that reply 100 can tell which command it answers; a later command overwrites it.
		command = code;
		req(100, code, TradeMenu.selectedPlayer == null ? -1 : TradeMenu.selectedPlayer.id);
	}

	public void sendCommand(int kind, int a, int b) {
		req(101, kind, a, b);
	}

	public void sendOption(int targetId, int extraInfo, int optionId, int[] targetIds) {
		begin(102);
		writeInt(targetId);
		writeInt(extraInfo);
		writeInt(optionId);
		writeInts(targetIds);
		send();
	}

	/** A frame with opcode op and the ints of values. */
	public void sendPacket(int op, int[] values) {
		begin(op);
		for (int i = 0; i < values.length; i++)
			writeInt(values[i]);
		send();
	}

	public void sendEvent(int code) {
		req(103, code);
	}

	public void sendGoods(int goodsId, int amount, int targetId, int flag) {
		begin(105);
		writeInt(goodsId);
		writeInt(amount);
		writeInt(targetId);
		writeByte(flag);
		send();
	}

	public void giveGoods(int goodsId, int amount, int targetId) {
		req(106, goodsId, amount, targetId);
	}

	private void writeInts(int[] v) {
		// The count is one byte, so the array must hold at most 255 values. A null array goes out
		// as count 0.
		int n = v == null ? 0 : v.length;
		writeByte(n);
		for (int i = 0; i < n; i++)
			writeInt(v[i]);
	}

	// ---- quests ----

	public void requestQuestInfo(int id) {
		req(110, id);
	}

	public void requestMove(int npcId, int mapId, int x, int y) {
		begin(111);
		// All four values go out as 16-bit values.
		writeShort(npcId);
		writeShort(mapId);
		writeShort(x);
		writeShort(y);
		send();
	}

	public void requestTransfer(int questId, int npcIndex, int mapId, int x, int y) {
		begin(112);
		writeInt(questId);
		writeByte(npcIndex);
		writeInt(mapId);
		writeInt(x);
		writeInt(y);
		send();
	}

	public void requestDropQuest(int questId) {
		req(113, questId);
	}

	/** Takes the offered quest (or hands it in); choice = the picked entry (QuestScreen.choiceIndex). */
	public void acceptQuest(int questId, int mode, int area, byte flag) {
		begin(115);
		writeInt(questId);
		writeByte(mode);
		writeInt(area);
		writeByte(flag);
		// The picked entry is read from QuestScreen at send time and written after the flag.
		writeByte(QuestScreen.choiceIndex);
		send();
	}

	public void sendQuestAction(int action, int questId, int arg) {
		begin(114);
		writeByte(action);
		writeInt(questId);
		writeInt(arg);
		send();
	}

	/** Talks to an NPC of the map; the reply brings its services and its quests. */
	public void requestTalk(int npcId) {
		req(116, npcId);
	}

	// ---- mail (CallUiState) ----

	public void requestMailList() {
		req(120);
	}

	public void sendReadMail(int id) {
		req(121, id);
	}

	public void sendPlayerRequest(int id) {
		blockPlayer(id);
	}

	public void sendCollectAttachment(int id) {
		req(123, id);
	}

	public void sendDeclineAttachment(int id) {
		req(124, id);
	}

	public void sendDeleteMail(int id) {
		req(125, id);
	}

	public void sendDeleteAllMails() {
		req(126);
	}

	public void requestItemInfo(int id) {
		req(127, id);
	}

	/** Sends the mail composed in CallUiState, with the attachment picked in MessageCenterScreen. */
	public void sendMail() {
		begin(128);
		writeInt(CallUiState.selectedId);
		writeUTF(CallUiState.name);
		StringBuffer text = new StringBuffer();
		// Lines are joined with a newline between them and none at the end. Null lines send an
		// empty text.
		for (int i = 0; CallUiState.lines != null && i < CallUiState.lines.length; i++) {
			if (i > 0)
				text.append('\n');
			text.append(CallUiState.lines[i]);
		}
		writeUTF(text.toString());
		writeInt(CallUiState.gold);
		writeInt(CallUiState.coins);
		writeByte(MessageCenterScreen.selectedType);
		writeInt(MessageCenterScreen.selectedId);
		writeByte(MessageCenterScreen.selectedLevel);
		writeByte(MessageCenterScreen.selectedKind);
		writeByte(MessageCenterScreen.selectedCount);
		writeInt(MessageCenterScreen.selectedItemId);
		send();
	}

	// ---- chat (MessageCenterScreen) ----

	/** Options of the chat settings page (Defaults.options). */
	public void sendSettings() {
		begin(130);
		writeByte(Defaults.options.length);
		for (int i = 0; i < Defaults.options.length; i++)
			writeByte(Defaults.options[i]);
		send();
	}

	public void useItem(int senderId, int itemKey, long stamp) {
		begin(131);
		writeInt(senderId);
		writeInt(itemKey);
		writeLong(stamp);
		send();
	}

	public void trade(int id) {
		req(132, id);
	}

	public void accept(int id) {
		req(133, id);
	}

	public void remove(int id) {
		req(134, id);
	}

	public void reject(int id) {
		req(135, id);
	}

	/**
	 * A chat line on channel (list type 0..7), to targetId for private lines (else -1), with the
	 * item picked for its "/-1" link (MessageCenterScreen.selected*) as the line's fields 4 to 9:
	 * type, icon (drawn as an icon frame), level, colour, name, key (-1 none).
	 */
	public void sendChat(int channel, int targetId, String text) {
		begin(136);
		writeByte(channel);
		writeInt(targetId);
		writeUTF(text);
		writeByte(MessageCenterScreen.selectedType);
		writeInt(MessageCenterScreen.selectedIcon);
		writeByte(MessageCenterScreen.selectedLevel);
		writeInt(MessageCenterScreen.selectedColor);
		writeUTF(MessageCenterScreen.selectedName);
		writeInt(MessageCenterScreen.selectedItemId);
		send();
	}

	// ---- entry lists (EntryList) ----

	public void requestDetail(int id, int kind) {
		req(140, id, kind);
	}

	public void requestEntryInfo(int listType, int id) {
		req(141, listType, id);
	}

	public void requestFilter(int filter) {
		req(142, filter);
	}

	public void sendListAction(int targetId, int listType, int entryId, int action, int index) {
		begin(143);
		writeInt(targetId);
		writeInt(listType);
		writeInt(entryId);
		writeInt(action);
		writeInt(index);
		send();
	}

	public void sendUnmark(int id) {
		req(144, id);
	}

	public void sendOrganize() {
		req(145);
	}

	public void sendDiscard(int id, int count) {
		req(146, id, count);
	}

	public void sendDestroy(int id) {
		req(147, id);
	}

	// ---- equipment and settings (EquipScreen, MainMenu) ----

	/** Asked again on every paint until it arrives, so a request still unanswered is not repeated. */
	public void requestDescription(int kind, int id) {
		// Only the id is compared, so the same id under another kind is not asked again while
		// unanswered. descId moves on reply 150 or on a request for another id.
		if (id == descId)
			return;
		descId = id;
		req(150, kind, id);
	}

	public void requestDescription(int id) {
		requestDescription(0, id);
	}

	public void sendPickupMode(int mode) {
		begin(151);
		writeByte(mode);
		send();
	}

	/** The 8 worn items, each 0x80000000|itemId or 0. */
	public void saveEquipped(int[] cells) {
		begin(152);
		writeInts(cells);
		send();
	}

	/** The shortcut bars, rows of cells (-1 empty). */
	public void saveShortcuts(int[][] grid) {
		begin(153);
		writeByte(grid.length);
		for (int i = 0; i < grid.length; i++)
			writeInts(grid[i]);
		send();
	}

	/** The settings of MainMenu, each key<<8|value. */
	public void syncSettings() {
		short[] v = MainMenu.packSelections();
		begin(154);
		writeByte(v.length);
		for (int i = 0; i < v.length; i++)
			writeShort(v[i]);
		send();
	}

	/** The auto-equip choices of MainMenu. */
	public void syncEquipment() {
		begin(155);
		writeByte(MainMenu.savedChoices.length);
		for (int i = 0; i < MainMenu.savedChoices.length; i++)
			writeByte(MainMenu.savedChoices[i]);
		send();
	}

	// ---- items (GoodsGrid) ----

	public void sendUse(int id, int slot) {
		req(160, id, slot);
	}

	public void sendLearn(int id, int slot) {
		req(161, id, slot);
	}

	public void sendUseOn(ContactEntry item, int target) {
		req(162, item.id, item.slot, target);
	}

	public void sendDiscard(int id, int count, int slot) {
		req(163, id, count, slot);
	}

	public void sendCombine(ContactEntry item, int targetSlot) {
		req(164, item.id, item.slot, targetSlot);
	}

	public void sendCompose(ContactEntry item) {
		req(165, item.id, item.slot);
	}

	public void sendBatchCompose(int id) {
		req(166, id);
	}

	public void sendBulk(int id, int count, int unit) {
		req(167, id, count, unit);
	}

	public void sendBind(int mode) {
		req(168, mode);
	}

	/** The bag's item command on the goods the option menu was opened on. */
	public void sendItemCommand() {
		req(169, GoodsGrid.focusItem.id, GoodsGrid.focusItem.slot);
	}

	public void sendItemRecall() {
		req(170);
	}

	public void sendBonus(int id, int slot, int bonusId) {
		req(171, id, slot, bonusId);
	}

	public void sendGuide(int page) {
		req(172, page);
	}

	// ---- pets ----

	public void sendPetPanel() {
		req(180);
	}

	public void sendPetUse(int petId, int id, int slot) {
		req(181, petId, id, slot);
	}

	public void sendPetLearn(int petId, int id, int slot) {
		req(182, petId, id, slot);
	}

	public void sendPetFeed(ContactEntry item, int petId) {
		req(183, item.id, item.slot, petId);
	}

	public void sendPetExpand(int count) {
		req(184, count);
	}

	public void renamePet(int slot, String name) {
		begin(185);
		writeInt(slot);
		writeUTF(name);
		send();
	}

	// ---- pet stable (ShopScreen), each answered with RESULT, then the pet panel (180) ----

	/** Shows the pet of slot in the pet panel, with its goods: its equipment window (Game.screen 8) opens. */
	public void takeItem(int slot) {
		slotRequest(240, slot);
	}

	/** Shows the pet of slot in the pet panel: its stats window (Game.screen 7) opens. */
	public void openSlot(int kind, int slot) {
		begin(241);
		writeByte(kind);
		writeShort(slot);
		send();
	}

	public void refillSlot(int slot) {
		slotRequest(242, slot);
	}

	/** Makes the pet of slot the one out with the player (ShopScreen.highlightIndex). */
	public void highlightSlot(int slot) {
		slotRequest(243, slot);
	}

	public void clearHighlight(int slot) {
		slotRequest(244, slot);
	}

	public void sellSlot(int slot) {
		slotRequest(245, slot);
	}

	public void buyBoost(int slot, int kind) {
		begin(246);
		writeShort(slot);
		writeInt(kind);
		send();
	}

	/** Releases the pet of slot. */
	public void clearSlot(int slot) {
		slotRequest(247, slot);
	}

	private void slotRequest(int op, int slot) {
		begin(op);
		writeShort(slot);
		send();
	}

	// ---- shop ----

	public void sendBuy(int id, int count, int pane) {
		req(190, id, count, pane);
	}

	public void sendSell(int id, int count, int slot) {
		req(191, id, count, slot);
	}

	public void requestShopPage(int specialId, int paneId, boolean refresh, boolean special) {
		begin(192);
		writeInt(specialId);
		writeInt(paneId);
		// Each boolean goes out as one byte, 1 or 0.
		writeByte(refresh ? 1 : 0);
		writeByte(special ? 1 : 0);
		send();
	}

	public void sendAction(int code) {
		req(193, code);
	}

	/** A command of the item window's option menu, on the goods it was opened on. */
	public void sendMenuCommand(int code) {
		req(194, code, GoodsGrid.focusItem.id, GoodsGrid.focusItem.slot);
	}

	// ---- trade ----

	/** Offered money, then the goods of the offer grid, which are locked in the bag (GoodsGrid.writeLocked). */
	public void sendOffer(int money, GoodsGrid offer) {
		begin(200);
		writeInt(money);
		Game.bagGrid.writeLocked();
		send();
	}

	public void sendTradeConfirm(int target) {
		req(201, target);
	}

	public void sendTradeCancel(int target) {
		req(202, target);
	}

	public void sendAccept() {
		req(203);
	}

	public void sendReject() {
		req(204);
	}

	// ---- depot and repair ----

	public void sendMove(int in, int id, int slot, int count) {
		begin(210);
		writeByte(in);
		writeInt(id);
		writeByte(slot);
		writeInt(count);
		send();
	}

	public void sendMoney(int in, int amount) {
		req(211, in, amount);
	}

	public void sendExpand(int kind, int count) {
		req(212, kind, count);
	}

	public void sendRepair(ContactEntry item, boolean all, int equipped) {
		repair(213, item, all, equipped);
	}

	public void sendRepairConfirm(ContactEntry item, boolean all, int equipped) {
		repair(214, item, all, equipped);
	}

	private void repair(int op, ContactEntry item, boolean all, int equipped) {
		begin(op);
		// Without an item, the id goes out as -1 and the slot byte as 0xFF.
		writeInt(item == null ? -1 : item.id);
		writeByte(item == null ? -1 : item.slot);
		writeByte(all ? 1 : 0);
		writeByte(equipped);
		send();
	}

	// ---- crafting ----

	/** The work grid (GoodsGrid.writeAll, its flag = listKind). */
	public void sendWork(int listKind) {
		begin(220);
		Game.workGrid.writeAll((byte) listKind);
		send();
	}

	public void sendWorkItem(int listKind, int id, int param, int amount) {
		begin(221);
		writeInt(listKind);
		writeInt(id);
		writeInt(param);
		writeShort(amount);
		send();
	}

	public void sendWorkCommit(int listKind, boolean flag, int choice) {
		begin(222);
		writeInt(listKind);
		writeByte(flag ? 1 : 0);
		writeByte(choice);
		send();
	}

	public void closeWork(int listKind) {
		req(223, listKind);
	}

	// ---- replies ----

	private void handle(int op, DataReader r) {
		switch (op) {
		case OPENED:
			// The game server needs the account id and session key from the login reply first. Its
			// answer (17) is handled by slots.
			if (gameServer) {
				begin(17);
				writeInt(accountId);
				writeUTF(sessionKey);
				writeInt(MenuState.serverId);
				send();
			} else {
				LoginScreen.handleConnectionResult();
			}
			return;
		case FAILED:
		case LOST:
			// The connection is dropped before the screens change, so nothing more is sent on it.
			drop();
			Game.setConnectionStage(0);
			LoginScreen.active = false;
			Game.stopWaiting();
			// The login server returns to the login page. The game server shows text 651 instead.
			if (!gameServer) {
				// The login page's own dialogs: 6 the server cannot be reached, 7 the line was lost.
				LoginScreen.setNextMode(op == FAILED ? 6 : 7);
				Game.setState(2);
				return;
			}
			Game.showAlert(Game.getText(651));
			MenuState.connected = false;
			// The game goes back to state 5 only if the world data had already loaded.
			if (LoadingScreen.loaded) {
				LoadingScreen.loaded = false;
				Game.setState(5);
			}
			return;
		// Every login-server request is answered the same way.
		case 1: case 2: case 3: case 4: case 5: case 12: case 13: case 14: case 15:
			loginResult(r);
			return;
		// ENTER_SERVER, create and delete all answer with the character slots.
		case 17: case 23: case 24:
			slots(r);
			return;
		case 20:
			list(r);
			return;
		case 21:
			if (result(r)) {
				LoadingScreen.fromMenu = false;
				Game.setState(3);
			}
			return;
		case 22:
			// The create reply starts with the region choices, then create state 5 opens.
			Game.stopWaiting();
			regions(r);
			MenuState.setState(5);
			return;
		case 25:
			world(r);
			return;
		case 26:
			bag(r);
			return;
		case 40:
			// a pick is made: the item list or the item menu closes as its back key closes it
			if (result(r) && (Game.isScreen(81) || Game.isScreen(85)))
				Game.pendingKey |= Game.MASK_RIGHT_SOFT;
			return;
		case 41:
			// an entry left its list for the other one: both are asked for anew
			if (result(r)) {
				requestList(1);
				requestList(3);
			}
			return;
		case 27:
			Quest.clearAll();
			// eof starts as the reply's own end, so an empty reply loads no quest. Quest.load sets
			// eof on the last record, and through onLoaded it adds each quest to the log.
			eof = r.eof;
			while (!eof)
				new Quest().load(r, this);
			// Sorting and the map notices wait until after the last record.
			Quest.sortAll();
			Quest.addMapNotices();
			return;
		case 50:
			gridPage(r);
			return;
		case 51:
			// the cell entered from the hall or the guild's cells: what the board tells of it
			if (result(r))
				Game.showAlert(r.readUTF());
			return;
		case 53: case 72: case 73: case 74:
			// the guild's notice, a rank, a member gone, the guild left or gone: its window shows it anew
			if (result(r) && Game.hasScreen(52))
				requestGuild();
			return;
		case 54:
			guild(r);
			return;
		case 55:
			team(r);
			return;
		case 69: case 75: case 76: case 77:
			// The team is asked for anew only while its window (61) is open.
			if (result(r) && Game.hasScreen(61))
				requestTeam();
			return;
		case 60:
			playerList(r);
			return;
		case 61:
			// a player's info: as the map gives a character, then guild, rank and the guild's name
			if (result(r)) {
				// character reads the fields the map sends first; the three guild fields follow in
				// this order.
				Settings s = character(r);
				s.guildId = r.readInt();
				s.rank = r.readByte();
				s.guildName = r.readUTF();
				Game.openInfo(s);
			}
			return;
		case 80: case 81: case 82: {
			market(r);
			// its list: 80 the search, 81 one's own listings, 82 the watched ones
			byte mode = (byte) (op == 80 ? 11 : op == 81 ? 13 : 14);
			// The mode is set after the listings are read, and only when it changes.
			if (TradeMenu.mode != mode)
				TradeMenu.setMode(mode);
			return;
		}
		case 86:
			// goods put on sale: one's own listings again
			if (result(r))
				TradeMenu.loadMarket(13);
			return;
		case 90:
			TradeMenu.ticketText = r.readUTF();
			TradeMenu.count = r.readInt();
			// Any non-zero byte means claimable.
			TradeMenu.ticketClaimable = r.readByte() != 0;
			return;
		case 91:
			TradeMenu.ticketNote = r.readUTF();
			return;
		case 92:
			TradeMenu.ticketExtra = r.readUTF();
			TradeMenu.ticketClaimable = r.readByte() != 0;
			return;
		case 93:
			// claimed: the ticket's tab asks for its text and state anew
			if (result(r))
				TradeMenu.ticketText = null;
			return;
		case 100:
			// the guild's post (command 426) is allowed: its form opens
			if (result(r) && command == 426)
				Game.openPost();
			return;
		case 110:
			questInfo(r);
			return;
		case 112:
			// Cleared before the result is checked, so it is also cleared on a refusal.
			Game.waitingTransfer = false;
			if (result(r))
				Game.setState(3);
			return;
		case 116:
			talk(r);
			return;
		case 120:
			Game.stopWaiting();
			CallUiState.mails = new Vector();
			// Each mail is kept as one string: its five fields in the order read, joined by '^'.
			for (int n = r.readByte(), i = 0; i < n; i++)
				CallUiState.mails.addElement(r.readInt() + "^" + r.readInt() + "^" + r.readUTF() + "^" + r.readUTF() + "^" + r.readInt());
			CallUiState.refreshList();
			return;
		case 121:
			readMail(r);
			return;
		case 131:
			// the item of a chat link: its detail shows over the message list
			if (result(r)) {
				ContactEntry item = new ContactEntry();
				item.id = r.readInt();
				item.name = r.readUTF();
				item.icon = r.readShort();
				item.description = r.readUTF();
				GoodsGrid.focusItem = item;
				GoodsGrid.showDetail(false, null, null);
				MessageCenterScreen.viewMode = 3;
			}
			return;
		case 123: case 124: case 125:
			// collected, sent back or deleted: the read mail keeps no attachment, the inbox shows what is left
			if (result(r)) {
				if (op != 125) {
					CallUiState.attachedItem = null;
					CallUiState.attachedItems = 0;
					CallUiState.attachedCoins = 0;
				} else if (CallUiState.tab == 2) {
					// a mail deleted as it is read: its window closes on the inbox, as back does
					CallUiState.resetMail();
					Game.closeScreen();
				}
				if (Game.hasScreen(64))
					requestMailList();
			}
			return;
		case 127:
			// The id is read only while an attachment is shown; a reply for another item changes
			// nothing.
			if (CallUiState.attachedItem != null && CallUiState.attachedItem.id == r.readInt()) {
				CallUiState.attachedItem.description = r.readUTF();
				// the item-info popup was laid out before the description came
				if (GoodsGrid.focusItem == CallUiState.attachedItem)
					GoodsGrid.showDetail(false, null, null);
			}
			return;
		case 128:
			// the draft stays until the mail went out
			if (result(r)) {
				CallUiState.resetMail();
				Game.returnFromCompose();
			}
			return;
		case 142:
			entryList(r);
			return;
		case 140: case 141: {
			// 140 is a list (kind 1) or an entry's detail (kind 0)
			if (op == 140 && r.readByte() == 1) {
				entryList(r);
				return;
			}
			int id = r.readInt();
			String text = r.readUTF();
			// A detail for an entry no longer listed is dropped.
			if (EntryList.findEntry(id) != null)
				EntryList.findEntry(id).detail = text;
			return;
		}
		case 150: {
			int id = r.readInt();
			String text = r.readUTF();
			// Cleared before the text is stored, so the next requestDescription goes out, even for
			// this same id.
			descId = -1;
			// The text is stored on the item and on the open grid; either one may lack the id.
			if (InventoryItem.find(id) != null)
				InventoryItem.find(id).description = text;
			if (Game.activeGrid != null)
				Game.activeGrid.setDescription(id, text);
			return;
		}
		case 166:
			// bulk compose: how many can be made one, two and three kinds up, the price of one, its suffix, the goods' name
			if (result(r)) {
				GoodsGrid.slotsOne = r.readInt();
				GoodsGrid.slotsTwo = r.readInt();
				GoodsGrid.slotsThree = r.readInt();
				GoodsGrid.unitPrice = r.readInt();
				GoodsGrid.unitSuffix = r.readUTF();
				GoodsGrid.promptText = r.readUTF();
				GoodsGrid.openBulk();
			}
			return;
		case 213:
			// the repair quote: its cost, then 1 for all; confirmed, the repair (214) is done at that cost
			if (result(r)) {
				String cost = Game.getText(495) + ":" + r.readInt();
				GoodsGrid.openConfirm(cost, r.readByte() == 1 ? 6 : 5, -1);
			}
			return;
		case 220:
			// the work's goods are right: what it makes, to confirm (222)
			if (result(r))
				GoodsGrid.openConfirm(r.readUTF(), 20, -1);
			return;
		case 222:
			if (result(r))
				work(r);
			return;
		case 154: case 155:
			// Cleared before the result is read, so refusals clear it too.
			MainMenu.pendingAction = 0;
			result(r);
			return;
		case 192:
			if (result(r))
				shopPage(r);
			return;
		case 180:
			// The stable state comes first, and the pet records follow in the same frame.
			ShopScreen.loadState(r);
			pets(r);
			return;
		case 240: case 241:
			if (result(r))
				Game.openItemWindow(op == 240 ? 8 : 7);
			return;
		case 520:
			// the trade partner has agreed: the trade window opens
			Game.player.tradeTarget = r.readInt();
			Game.peerName = r.readUTF();
			GoodsGrid.tabNames = new String[4];
			// The four tab names are texts 1047 to 1050.
			for (int i = 0; i < 4; i++)
				GoodsGrid.tabNames[i] = Game.getText(1047 + i);
			Game.openItemWindow(5);
			return;
		case 521:
			// both have locked: the partner's offer shows
			GoodsGrid.peerMoney = r.readInt();
			// The partner's grid is rebuilt. Each good goes to the slot matching its place in the
			// reply.
			Game.peerGrid.clear();
			for (int n = r.readByte(), i = 0; i < n; i++) {
				ContactEntry e = new ContactEntry();
				e.id = r.readInt();
				e.name = r.readUTF();
				e.icon = r.readShort();
				e.count = r.readShort();
				e.slot = (byte) i;
				Game.peerGrid.putItem(e, i);
			}
			GoodsGrid.subState = 2;
			return;
		case 202: case 522:
			// the trade has ended: exchanged, cancelled by the player (202) or by the partner (its message)
			result(r);
			GoodsGrid.closeTrade(false);
			// Only the trade window (item window 5 on screen 47) is closed.
			if (Game.isScreen(47) && Game.screen == 5)
				Game.closeScreen();
			return;
		case 500:
			Game.showAlert(r.readUTF());
			return;
		case 501:
			MessageCenterScreen.addMessage(r.readInt(), r.readByte(), r.readUTF(), r.readUTF(), r.readLong());
			return;
		case 502:
			MessageCenterScreen.addNotice(r.readByte(), r.readUTF());
			return;
		case 503:
			Game.buffs.removeAllElements();
			ListEntry.entryCount = r.readByte();
			for (int i = 0; i < ListEntry.entryCount; i++) {
				ListEntry e = new ListEntry();
				e.readFrom(r);
				Game.buffs.addElement(e);
			}
			return;
		case 504:
			Settings.gold = r.readInt();
			Settings.coupons = r.readInt();
			return;
		case 505:
			map(r);
			return;
		case 506:
			arrive(r);
			return;
		case 507:
			// Walked from the end so that a removal does not skip the next element. Every object
			// with the id is removed.
			for (int id = r.readInt(), i = ItemBase.objects.size() - 1; i >= 0; i--)
				if (((Settings) ItemBase.objects.elementAt(i)).id == id)
					ItemBase.objects.removeElementAt(i);
			return;
		case 16:
			// the WAP page is not a login: its answer ends the connection
			result(r);
			drop();
			return;
		default:
			// the commands and everything else: byte result, utf message
			result(r);
		}
	}

	/** The result code of the last RESULT read (0 ok). */
	private int lastResult;

	/** byte result (0 ok), utf message; the message is shown when not empty. */
	private boolean result(DataReader r) {
		// Waiting and the connection stage end on every reply, whether refused or not.
		Game.stopWaiting();
		Game.setConnectionStage(0);
		// An empty reply counts as success and leaves lastResult as it was.
		if (r.eof)
			return true;
		// lastResult is kept so loginResult can tell the refusals apart.
		boolean ok = (lastResult = r.readByte()) == 0;
		String message = r.readUTF();
		if (message.length() > 0)
			Game.showAlert(message);
		return ok;
	}

	/** Login result: credentials, account, session key and server list; then the server list. */
	private void loginResult(DataReader r) {
		LoginScreen.active = false;
		if (!result(r)) {
			// A refused login closes the login connection. Codes other than 1 and 2 only show
			// their message.
			drop();
			// An unknown account or a wrong password: the login page's dialogs 8 and 9.
			if (lastResult == 1 || lastResult == 2) {
				// 7 + 1 = 8 and 7 + 2 = 9.
				LoginScreen.setNextMode(7 + lastResult);
				Game.setState(2);
			}
			return;
		}
		// The credentials the server returns replace the ones LoginScreen held.
		LoginScreen.userName = r.readUTF();
		LoginScreen.password = r.readUTF();
		NetworkHelper.syncRecord(true, 1);
		accountId = r.readInt();
		sessionKey = r.readUTF();
		servers(r);
		// The login connection ends once the reply is read. The game server gets accountId and
		// sessionKey on its own connection (OPENED).
		drop();
		MenuState.listIndex = 0;
		MenuState.setState(13);
		Game.setState(SELECT_SCREEN);
	}

	private static void servers(DataReader r) {
		// A fresh list on every reply; the server count is one byte.
		Game.serverList = new Vector();
		for (int n = r.readByte(), i = 0; i < n; i++) {
			ServerInfo s = new ServerInfo();
			s.id = r.readInt();
			s.name = r.readUTF();
			s.host = r.readUTF();
			s.port = r.readInt();
			s.proxyHost = r.readUTF();
			s.proxyPort = r.readInt();
			s.status = r.readByte();
			Game.serverList.addElement(s);
		}
	}

	/** Character slots (ENTER_SERVER, create, delete); create may ask for a region first. */
	private void slots(DataReader r) {
		int result;
		Game.stopWaiting();
		// Result 2 carries the region list instead of a message.
		if ((result = r.readByte()) == 2) {
			regions(r);
			MenuState.pickedValue = 0;
			MenuState.setState(19);
			return;
		}
		String message = r.readUTF();
		if (message.length() > 0)
			Game.showAlert(message);
		if (result != 0) {
			// Only a refused ENTER_SERVER ends the connection; a refused create or delete keeps it
			// open.
			if (r.opcode == 17) {
				drop();
				MenuState.connected = false;
			}
			return;
		}
		int n = r.readByte();
		// Records past MenuState.slots.length stay unread, and the next frame has its own reader.
		for (int i = 0; i < n && i < MenuState.slots.length; i++) {
			Settings s = new Settings();
			s.id = r.readInt();
			s.name = r.readUTF();
			s.level = r.readShort();
			s.job = r.readByte();
			s.appearance = r.readByte();
			s.regionIndex = r.readByte();
			s.homeRegion = r.readByte();
			s.title = r.readUTF();
			MenuState.slotEnabled[i] = r.readByte();
			// Id -1 is an empty slot and gets no sprite.
			if (s.id != -1) {
				s.setPart(0, Game.PLAYER_SPRITE);
				s.setPart(7, Game.PLAYER_PART);
			}
			MenuState.slots[i] = s;
		}
		MenuState.showDetails = true;
		MenuState.setState(0);
	}

	private static void regions(DataReader r) {
		Game.choiceCount = r.readByte();
		Game.choiceIds = new int[Game.choiceCount];
		for (int i = 0; i < Game.choiceCount; i++)
			Game.choiceIds[i] = r.readByte();
	}

	private static void list(DataReader r) {
		int kind = r.readByte();
		Game.stopWaiting();
		// kind 0 is the server list, 1 stored goods, 3 the bag's goods, 4 the item menu, and any
		// other kind the entry labels.
		if (kind == 0) {
			servers(r);
			MenuState.setState(13);
		} else if (kind == 1 || kind == 3) {
			Vector rows = new Vector();
			for (int n = r.readByte(), i = 0; i < n; i++) {
				ItemListScreen row = new ItemListScreen();
				row.id = r.readInt();
				row.name = r.readUTF();
				row.count = r.readInt();
				row.color = r.readInt();
				row.shadowColor = r.readInt();
				rows.addElement(row);
			}
			if (kind == 1)
				ItemListScreen.storedItems = rows;
			else
				ItemListScreen.ownedItems = rows;
			// the bag's goods open the item list on its first tab
			if (kind == 3 && !Game.isScreen(81)) {
				ItemListScreen.setMode(1);
				Game.openScreen(81);
			}
		} else if (kind == 4) {
			itemMenu(r);
		} else {
			ItemListScreen.entryTotal = r.readInt();
			ItemListScreen.entryLabels = new Vector();
			ItemListScreen.entryDetails = new Vector();
			for (int n = r.readByte(), i = 0; i < n; i++) {
				ItemListScreen.entryLabels.addElement(r.readUTF());
				ItemListScreen.entryDetails.addElement(r.readUTF());
			}
		}
	}

	/**
	 * World data: the player, where the player stands and the money, then what the profile panel
	 * shows (GoodsGrid.loadStats, in its order), then the saved shortcut bar; loading may end.
	 */
	private static void world(DataReader r) {
		// When a character was chosen on the menu, it is filled in place.
		Settings p = Game.currentCharacter != null ? Game.currentCharacter : new Settings();
		p.id = r.readInt();
		p.name = r.readUTF();
		p.level = r.readShort();
		p.job = r.readByte();
		p.appearance = r.readByte();
		Settings.gold = r.readInt();
		Settings.bonusMoney = r.readInt();
		Settings.coupons = r.readInt();
		Game.currentMap = r.readInt();
		p.posX = r.readShort();
		p.posY = r.readShort();
		p.areaId = r.readShort();
		p.guildId = r.readInt();
		p.rank = r.readByte();
		p.teamId = r.readInt();
		p.pickupMode = r.readByte();
		Settings.unlockedSlots = r.readByte();
		p.classId = r.readByte();
		p.guildName = r.readUTF();
		p.honor = r.readInt();
		p.fame = r.readInt();
		p.kills = r.readInt();
		p.deaths = r.readInt();
		p.pkPoints = r.readInt();
		p.merit = r.readInt();
		p.charm = r.readInt();
		p.energy = r.readInt();
		p.vipLevel = r.readInt();
		p.titleId = r.readByte();
		p.hp = r.readInt();
		p.mp = r.readInt();
		p.exp = r.readInt();
		p.expMax = r.readInt();
		// The stat count is one byte and must not exceed the length of p.stats.
		for (int n = r.readByte(), i = 0; i < n; i++)
			p.stats[i] = r.readInt();
		// the shortcut bar as saved (153): rows of cells; the bag reply sets it up (Game.setUpBar)
		Game.savedBar = new int[r.readByte()][];
		for (int i = 0; i < Game.savedBar.length; i++) {
			Game.savedBar[i] = new int[r.readByte()];
			for (int k = 0; k < Game.savedBar[i].length; k++)
				Game.savedBar[i][k] = r.readInt();
		}
		// Game.player and loaded are set last, so loading sees the player only after every field
		// is read.
		Game.player = p;
		LoadingScreen.loaded = true;
	}

	/**
	 * The map's contents after the world data: the map that was left goes; its name and zone for
	 * the minimap, the portal the player came by (the world map opens on its node), its size, the
	 * other characters, the NPCs (ItemBase.markers) and the map records (Actor, Structure).
	 */
	private static void map(DataReader r) {
		// The old map's lists are cleared before the new records are added to them.
		Game.resetLevel();
		Game.mapName = r.readUTF();
		Game.zoneIndex = r.readByte();
		Game.player.portalId = r.readByte();
		Game.worldWidth = r.readShort();
		Game.worldHeight = r.readShort();
		for (int n = r.readByte(), i = 0; i < n; i++)
			ItemBase.objects.addElement(character(r));
		for (int n = r.readByte(), i = 0; i < n; i++) {
			MapUnit u = new MapUnit();
			u.id = r.readInt();
			u.name = r.readUTF();
			u.kind = r.readByte();
			u.behavior = r.readByte();
			u.posX = u.pivotX = r.readShort();
			u.posY = u.pivotY = r.readShort();
			// spriteId is kept next to the sprite it loads.
			u.sprite = SpriteCache.getSprite(u.spriteId = r.readShort());
			u.setAnimation(0);
			ItemBase.markers.addElement(u);
		}
		for (int n = r.readByte(), i = 0; i < n; i++) {
			// The record length is one byte. record[0] picks the class: 4 makes a Structure,
			// anything else an Actor.
			short[] record = new short[r.readByte()];
			for (int k = 0; k < record.length; k++)
				record[k] = r.readShort();
			// each adds itself to the world's actor lists
			if (record[0] == 4)
				new Structure(record, record.length);
			else
				new Actor(record, record.length);
		}
	}

	/** A character of the map: id, name, level, class, gender, place, team, hostile; drawn with the player's look. */
	private static Settings character(DataReader r) {
		Settings s = new Settings();
		s.id = r.readInt();
		s.name = r.readUTF();
		s.level = r.readShort();
		s.job = r.readByte();
		s.appearance = r.readByte();
		s.posX = r.readShort();
		s.posY = r.readShort();
		s.teamId = r.readInt();
		s.hostile = r.readByte() != 0;
		s.setPart(0, Game.PLAYER_SPRITE);
		s.setPart(7, Game.PLAYER_PART);
		return s;
	}

	/** A character arrives on the map, or one there moves (it then faces the way it went). */
	private static void arrive(DataReader r) {
		Settings s = character(r);
		for (int i = 0; i < ItemBase.objects.size(); i++) {
			Settings o = (Settings) ItemBase.objects.elementAt(i);
			if (o.id == s.id) {
				// Facing changes only on a horizontal move: 1 after a move left, 0 after a move
				// right.
				if (s.posX != o.posX)
					o.flags = s.posX < o.posX ? 1 : 0;
				o.posX = s.posX;
				o.posY = s.posY;
				return;
			}
		}
		// A character not yet on the map is added as read.
		ItemBase.objects.addElement(s);
	}

	/**
	 * The talked-to NPC's answer: its services (the item window each opens, its name, the goods it
	 * takes), then its quests as Quest.load reads them, each with the quest dialog's rewards, choices
	 * and extras; the hub then opens them.
	 */
	private void talk(DataReader r) {
		// A reply for any NPC other than the one last talked to is dropped after its result.
		if (!result(r) || r.readInt() != Game.talkNpcId)
			return;
		int n = r.readByte();
		Game.talkServices = new int[n];
		Game.talkLabels = new String[n];
		Game.talkItems = new int[n];
		for (int i = 0; i < n; i++) {
			Game.talkServices[i] = r.readByte();
			Game.talkLabels[i] = r.readUTF();
			Game.talkItems[i] = r.readInt();
		}
		Game.talkQuests.removeAllElements();
		// While this is set, onLoaded sends each quest to talkQuests instead of the log. It is
		// cleared before the talk opens.
		talking = true;
		for (int k = r.readByte(), i = 0; i < k; i++) {
			Quest q = new Quest();
			q.load(r, this);
			// The seven values follow each quest's own record.
			q.valueA = r.readInt();
			q.valueB = r.readInt();
			q.valueC = r.readInt();
			q.valueD = r.readInt();
			q.valueE = r.readInt();
			q.valueF = r.readInt();
			q.valueG = r.readInt();
			for (int m = r.readByte(), j = 0; j < m; j++)
				q.choices.addElement(r.readUTF());
			for (int m = r.readByte(), j = 0; j < m; j++)
				q.extras.addElement(r.readUTF());
		}
		talking = false;
		Game.openTalk();
	}

	/**
	 * Bag contents: InventoryItem.all, the bag grid (worn goods left out) and the equipment grid (by equip
	 * slot), what more bag room costs (GoodsGrid.expandCost), then the depot's size, money, room
	 * costs and goods (Game.depotGrid); then the worn goods' wear is checked, the open item window
	 * and the bag list are refreshed, and after the world data the shortcut bar set up.
	 */
	private static void bag(DataReader r) {
		InventoryItem.all.removeAllElements();
		// The bag's size leads the reply. The worn grid is fixed at 15 slots.
		GoodsGrid bag = GoodsGrid.obtain((byte) 0, true, r.readShort());
		GoodsGrid worn = GoodsGrid.obtain((byte) 1, true, 15);
		for (int n = r.readShort(), i = 0, slot = 0; i < n; i++) {
			InventoryItem item = new InventoryItem();
			ContactEntry e = goods(r, item);
			InventoryItem.all.addElement(item);
			// Worn goods go to their equip slot. The rest are packed into bag slots 0, 1, 2 and on
			// in reply order, so slot counts only bag goods. Example: worn, bag, bag puts the two
			// bag goods in slots 0 and 1.
			if (item.slot > 0) {
				e.slot = (byte) item.slot;
				worn.putItem(e, item.slot);
			} else {
				e.slot = (byte) slot;
				bag.putItem(e, slot++);
			}
		}
		GoodsGrid.costBase = r.readShort();
		GoodsGrid.goodsMax = r.readShort();
		GoodsGrid.costLinear = r.readShort();
		GoodsGrid.costQuad = r.readShort();
		GoodsGrid depot = GoodsGrid.obtain((byte) 2, true, r.readShort());
		GoodsGrid.depotMoney = r.readInt();
		GoodsGrid.altBase = r.readShort();
		GoodsGrid.goodsMaxAlt = r.readShort();
		GoodsGrid.altLinear = r.readShort();
		GoodsGrid.altQuad = r.readShort();
		for (int n = r.readShort(), i = 0; i < n; i++) {
			// Depot goods get throwaway items, not added to InventoryItem.all. Each one sits at
			// its place in the reply.
			ContactEntry e = goods(r, new InventoryItem());
			e.slot = (byte) i;
			depot.putItem(e, i);
		}
		// Wear is checked only after every worn good is placed.
		worn.checkDurability();
		GoodsGrid.refreshActive();
		if (Game.isScreen(82) && EntryList.mode == 0)
			EntryList.showTab(EntryList.tabIndex);
		// This comes last, once InventoryItem.all and the grids are complete.
		Game.setUpBar();
	}

	/** One goods record of the bag reply, into a grid entry and item (its slot: the worn slot, 0 not worn), durability last. */
	private static ContactEntry goods(DataReader r, InventoryItem item) {
		ContactEntry e = new ContactEntry();
		e.id = item.id = r.readInt();
		e.itemId = e.id; // the stand-in keys a bag stack by its id (chat links name it)
		e.name = item.name = r.readUTF();
		e.icon = item.icon = r.readShort();
		e.count = r.readShort();
		item.quantity = e.count;
		// The worn slot, or 0 when not worn. The caller sets e.slot from it.
		item.slot = r.readByte();
		item.bound = r.readByte() != 0;
		e.bound = item.bound ? 1 : 0;
		e.equipSlot = r.readByte();
		// kind is 1 for goods with an equip slot and 0 otherwise; category copies it.
		e.kind = (byte) (e.equipSlot > 0 ? 1 : 0);
		e.maxStack = r.readShort();
		e.price = r.readInt();
		// Half the price, rounded down, so a price of 25 sells for 12.
		e.sellPrice = e.price / 2;
		e.typeFlags = r.readInt();
		e.flags = r.readShort();
		e.quality = r.readByte();
		e.levelReq = item.requiredLevel = r.readShort();
		e.jobReq = r.readByte();
		e.durability = r.readShort();
		e.maxDurability = r.readShort();
		item.category = e.kind;
		item.value = e.price;
		return e;
	}

	/**
	 * The work (222): opened (sendWorkCommit's flag), its kind, whether a pick closes it, the loot
	 * count, the button's label, the help text and its slots (type mask, -1 closed; a type left out;
	 * room; name) into window 3, which opens; done, its slots empty and the effect plays.
	 */
	private static void work(DataReader r) {
		// An empty reply means the work is done, and every slot of the work grid is emptied.
		if (r.eof) {
			for (int i = 0; i < Game.workGrid.slotCount; i++)
				Game.workGrid.removeSlot(i, true);
			GoodsGrid.refreshFlag = true;
			return;
		}
		// The window opens before its fields are read.
		Game.openItemWindow(3);
		GoodsGrid.listKind = r.readByte();
		GoodsGrid.autoClose = r.readByte();
		GoodsGrid.lootCount = r.readByte();
		GoodsGrid.titleLabel = r.readUTF();
		GoodsGrid.savedTitle = r.readUTF();
		// The length of slotNames sets the slot count, so the slot arrays must be at least that
		// long.
		GoodsGrid.slotNames = new String[r.readByte()];
		for (int i = 0; i < GoodsGrid.slotNames.length; i++) {
			GoodsGrid.slotTypes[i] = r.readInt();
			GoodsGrid.slotExcludedTypes[i] = r.readInt();
			GoodsGrid.slotCapacities[i] = r.readShort();
			GoodsGrid.slotNames[i] = r.readUTF();
		}
	}

	/** The item menu: its categories (mask, 0 = all, and name), then its rows (id, mask, three columns). */
	private static void itemMenu(DataReader r) {
		// A new menu is built for each reply; the category count is one byte.
		ItemMenuScreen menu = new ItemMenuScreen();
		int n = r.readByte();
		menu.categoryIds = new int[n];
		menu.categoryNames = new String[n];
		for (int i = 0; i < n; i++) {
			menu.categoryIds[i] = r.readInt();
			menu.categoryNames[i] = r.readUTF();
		}
		for (int k = r.readByte(), i = 0; i < k; i++) {
			Item item = new Item();
			item.id = r.readInt();
			item.flags = r.readInt();
			item.column1 = r.readUTF();
			item.column2 = r.readUTF();
			item.column3 = r.readUTF();
			menu.items.addElement(item);
		}
		menu.open();
	}

	/** After the pet panel: the open slots, the pet out (-1 none), the pets of the stable and the shown pet's goods (Game.petGrid). */
	private static void pets(DataReader r) {
		Settings.unlockedSlots = r.readByte();
		ShopScreen.highlightIndex = r.readByte();
		ShopScreen.items.removeAllElements();
		for (int n = r.readByte(), i = 0; i < n; i++) {
			ShopScreen pet = new ShopScreen();
			pet.setItem(r.readShort());
			pet.itemCount = r.readShort();
			pet.itemRank = r.readShort();
			pet.itemTier = r.readByte();
			pet.itemName = r.readUTF();
			pet.itemKind = r.readByte();
			pet.itemDirection = r.readByte();
			pet.itemFlags = r.readByte();
			ShopScreen.items.addElement(pet);
		}
		int shown = ShopScreen.shownPet;
		// A shown index outside the list leaves no pet shown.
		GoodsGrid.shopView = shown >= 0 && shown < ShopScreen.items.size() ? (ShopScreen) ShopScreen.items.elementAt(shown) : null;
		// the shown pet's goods, by their equipment slot
		GoodsGrid.obtain((byte) 3, true, 5);
		for (int n = r.readByte(), i = 0; i < n; i++) {
			ContactEntry e = new ContactEntry();
			e.id = e.itemId = r.readInt();
			e.name = r.readUTF();
			e.icon = r.readShort();
			e.count = 1;
			e.slot = e.equipSlot = r.readByte();
			e.kind = 1;
			e.typeFlags = r.readInt();
			e.flags = r.readShort();
			Game.petGrid.putItem(e, e.slot);
		}
		GoodsGrid.refreshActive();
	}

	/** One page of guild cells into MenuScreen.grid. */
	private static void gridPage(DataReader r) {
		Game.stopWaiting();
		int page = r.readInt();
		int count = r.readInt();
		// The page array is rebuilt only when the page count changes, so pages already loaded are
		// kept.
		if (MenuScreen.grid == null || MenuScreen.grid.length != count)
			MenuScreen.grid = new Cell[count][];
		MenuScreen.pageCount = count;
		Cell[] cells = new Cell[r.readByte()];
		for (int i = 0; i < cells.length; i++) {
			Cell c = cells[i] = new Cell();
			c.id = r.readInt();
			c.name = r.readUTF();
			c.count = r.readInt();
			c.current = r.readInt();
			c.max = r.readInt();
		}
		// A page number outside 0..count-1 is not stored, but it still becomes pageIndex.
		if (page >= 0 && page < count)
			MenuScreen.grid[page] = cells;
		Game.pageIndex = page;
		Game.pageCount = count;
	}

	/** Rows of players (Settings): id, name, level, online, rank, relation, contribution, note. */
	private static Vector rows(DataReader r) {
		Vector rows = new Vector();
		for (int n = r.readByte(), i = 0; i < n; i++) {
			Settings s = new Settings();
			s.id = r.readInt();
			s.name = r.readUTF();
			s.level = r.readShort();
			s.online = r.readByte();
			s.rank = r.readByte();
			s.relation = r.readByte();
			s.contribution = r.readInt();
			s.note = r.readUTF();
			rows.addElement(s);
		}
		return rows;
	}

	/**
	 * One page of players into TradeMenu.list; the list type picks the TradeMenu mode. Types 4 and
	 * 100 (modes 2 and 10, which show the options they are given) end with their options' ids.
	 */
	private static void playerList(DataReader r) {
		Game.stopWaiting();
		int type = r.readByte(), page = r.readInt(), pages = r.readInt();
		Vector rows = rows(r);
		// The options are set even when the rows go to the mail form below.
		if (type == 4 || type == 100) {
			int[] options = new int[r.readByte()];
			for (int i = 0; i < options.length; i++)
				options[i] = r.readShort();
			TradeMenu.setOptions(options);
		}
		// the contacts the mail's form asked for (CallUiState state 4): the mail keeps its own paging
		if (CallUiState.state == 4) {
			CallUiState.contacts = rows;
			return;
		}
		// the shop's buy or give for a friend (GoodsGrid) asked for the friends: their window opens, the subMode kept
		if (!Game.hasScreen(57)) {
			TradeMenu.reset();
			TradeMenu.cursor = 0;
			Game.openScreen(57);
		}
		// the rows before this page and on it are the list's rows so far, so that a move off the last one turns the page
		Game.pageIndex = page;
		// Example: page 2 with 10 rows a page and 7 rows on it gives 27 rows so far.
		Game.setupPaging(page * TradeMenu.pageRows[0] + rows.size(), TradeMenu.pageRows[0]);
		Game.pageCount = pages;
		TradeMenu.list = rows;
		// List type to TradeMenu mode: 2→0, 3→1, 4→2, 0→8, 1→9, 100→10, 101→15. Any other type
		// keeps the current mode.
		int[] types = { 2, 3, 4, 0, 1, 100, 101 };
		byte[] modes = { 0, 1, 2, 8, 9, 10, 15 };
		for (int i = 0; i < types.length; i++)
			if (types[i] == type)
				TradeMenu.setMode(modes[i]);
	}

	/**
	 * The guild (reply 54): the player's guild id and rank; its name, leader, vice and notice
	 * (MenuScreen.labelA-D); its member cap, level, members online, funds and cells (valueB-D,
	 * cellHeight, cellWidth, as TradeMenu's summary tab lists them); its members. Its window shows them.
	 */
	private static void guild(DataReader r) {
		Game.stopWaiting();
		Game.player.guildId = r.readInt();
		Game.player.rank = r.readByte();
		MenuScreen.labelA = r.readUTF();
		MenuScreen.labelB = r.readUTF();
		MenuScreen.labelC = r.readUTF();
		MenuScreen.labelD = r.readUTF();
		MenuScreen.valueB = r.readInt();
		MenuScreen.valueC = r.readInt();
		MenuScreen.valueD = r.readInt();
		MenuScreen.cellHeight = r.readInt();
		MenuScreen.cellWidth = r.readInt();
		Game.guildMembers = rows(r);
		// The mode is set only while the guild window (52) is open.
		if (Game.isScreen(52))
			TradeMenu.setMode((byte) 7);
	}

	/** The team (reply 55): its id (its leader's, 0 none) and its members; its window shows them. */
	private static void team(DataReader r) {
		Game.stopWaiting();
		Game.player.teamId = r.readInt();
		Game.partyMembers = rows(r);
		Game.partyTotal = Game.partyMembers.size();
		if (Game.isScreen(61))
			TradeMenu.setMode((byte) 6);
	}

	/**
	 * An entry list (EntryList, screen 82): its mode, list type, the one it belongs to (targetId),
	 * title, columns (header, width), menu (label, action code), filter tabs and the one shown, sub
	 * type, four summary lines, then its rows (id, a value per column); it opens.
	 */
	private static void entryList(DataReader r) {
		Game.stopWaiting();
		// The old list is cleared before the new layout and rows are read.
		EntryList.clear();
		int mode = r.readByte();
		EntryList.listType = r.readByte();
		EntryList.targetId = r.readInt();
		EntryList.title = r.readUTF();
		String[] headers = new String[r.readByte()];
		int[] widths = new int[headers.length];
		for (int i = 0; i < headers.length; i++) {
			headers[i] = r.readUTF();
			widths[i] = r.readByte();
		}
		EntryList.setLayout(headers, widths, mode);
		int n = r.readByte();
		// With no menu, menuItems is null while actionCodes is an empty array.
		EntryList.menuItems = n > 0 ? new String[n] : null;
		EntryList.actionCodes = new int[n];
		for (int i = 0; i < n; i++) {
			EntryList.menuItems[i] = r.readUTF();
			EntryList.actionCodes[i] = r.readByte();
		}
		Game.filterLabels = new String[r.readByte()];
		for (int i = 0; i < Game.filterLabels.length; i++)
			Game.filterLabels[i] = r.readUTF();
		Game.filterIndex = r.readByte();
		if (mode == 5) {
			// mode 5, the shop list: the filter tabs are its tabs; tab n is the list shopBaseId + n * 1000
			EntryList.tabLabelsAlt = Game.filterLabels;
			EntryList.tabIndex = Game.filterIndex;
			Game.shopBaseId = EntryList.listType;
		}
		Game.listSubType = r.readByte();
		for (int i = 0; i < 4; i++)
			Game.summaryTexts[i] = r.readUTF();
		for (int rows = r.readShort(), i = 0; i < rows; i++) {
			int id = r.readInt();
			// Each row has one value per header, in column order.
			String[] values = new String[headers.length];
			for (int j = 0; j < values.length; j++)
				values[j] = r.readUTF();
			EntryList.addRow(values, id);
		}
		EntryList.state = 0;
		EntryList.refresh();
		if (!Game.isScreen(82))
			Game.openScreen(82);
		Game.repaintState = 3;
	}

	/**
	 * A shop page (after its RESULT): the shop's id (GoodsGrid.specialId, 888 the special shop),
	 * kind (screenKind), whether the bag's goods are sold to it, display only, its special pay item
	 * and count, the money of its currency for the exchange and for the count's limit, the text of
	 * too little money; its panes (name, id, flags) and the one shown; that pane's goods (id, name,
	 * icon, count, stack, price, sell price, currency, kind, level). The shop window opens with the
	 * first page; a later one fills its goods.
	 */
	private static void shopPage(DataReader r) {
		GoodsGrid.specialId = r.readInt();
		GoodsGrid.screenKind = r.readByte();
		GoodsGrid.skipConfirm = r.readByte() != 0;
		GoodsGrid.isDeal = r.readByte() != 0;
		GoodsGrid.hasSpecialItem = r.readByte() != 0;
		GoodsGrid.specialCount = r.readInt();
		GoodsGrid.goldAmount = r.readInt();
		GoodsGrid.coinTotal = r.readInt();
		GoodsGrid.noGoldText = r.readUTF();
		int n = GoodsGrid.paneCount = r.readByte();
		GoodsGrid.entryNames = new String[n];
		GoodsGrid.entryIds = new int[n];
		GoodsGrid.entryFlags = new int[n];
		for (int i = 0; i < n; i++) {
			GoodsGrid.entryNames[i] = r.readUTF();
			GoodsGrid.entryIds[i] = r.readInt();
			GoodsGrid.entryFlags[i] = r.readByte();
		}
		GoodsGrid.selectedPane = r.readByte();
		// Only the first page opens the shop window (item window 2 on screen 47); later pages only
		// refill its goods.
		if (!Game.isScreen(47) || Game.screen != 2)
			Game.openItemWindow(2);
		Game.sideGrid.clear();
		Game.sideGrid.setSlotCount(n = r.readByte());
		for (int i = 0; i < n; i++) {
			ContactEntry e = new ContactEntry();
			e.id = r.readInt();
			e.name = r.readUTF();
			e.icon = r.readShort();
			e.count = r.readShort();
			e.maxStack = r.readShort();
			e.price = r.readInt();
			e.sellPrice = r.readInt();
			e.currencyType = r.readByte();
			e.kind = r.readByte();
			e.levelReq = r.readShort();
			e.slot = (byte) i;
			Game.sideGrid.putItem(e, i);
		}
		// Cursor and scroll go back to the top for every page.
		Game.sideGrid.cursor = Game.sideGrid.scrollRow = 0;
		GoodsGrid.refreshActive();
	}

	/** One page of market listings into MarketData, paged so that the keys reach its rows. */
	private static void market(DataReader r) {
		Game.stopWaiting();
		Game.pageIndex = r.readInt();
		int pages = r.readInt();
		int n = r.readByte();
		// Same paging as the player lists, with pageRows[11] rows a page.
		Game.setupPaging(Game.pageIndex * TradeMenu.pageRows[11] + n, TradeMenu.pageRows[11]);
		Game.pageCount = pages;
		MarketData.listingIds = new int[n];
		MarketData.itemNames = new String[n];
		MarketData.sellerNames = new String[n];
		MarketData.prices = new int[n];
		MarketData.buyoutPrices = new int[n];
		MarketData.quantities = new int[n];
		MarketData.qualities = new int[n];
		MarketData.iconIds = new int[n];
		MarketData.iconLevels = new int[n];
		MarketData.iconCounts = new int[n];
		MarketData.remainingSeconds = new int[n];
		for (int i = 0; i < n; i++) {
			MarketData.listingIds[i] = r.readInt();
			MarketData.itemNames[i] = r.readUTF();
			MarketData.sellerNames[i] = r.readUTF();
			MarketData.prices[i] = r.readInt();
			MarketData.buyoutPrices[i] = r.readInt();
			MarketData.quantities[i] = r.readShort();
			MarketData.qualities[i] = r.readByte();
			MarketData.iconIds[i] = r.readShort();
			MarketData.iconLevels[i] = r.readShort();
			MarketData.iconCounts[i] = r.readByte();
			MarketData.remainingSeconds[i] = r.readInt();
		}
	}

	/**
	 * After its RESULT (a refusal shows and ends it): quest id 0, the quests on offer
	 * (Quest.listedQuests) on the quest screen's list state 9; otherwise the tracked quest
	 * (Quest.tracker), then the detail state.
	 */
	private void questInfo(DataReader r) {
		if (!result(r))
			return;
		int id = r.readInt();
		// Quest id 0 carries the quests on offer, paged 10 to a screen.
		if (id == 0) {
			Quest.listedQuests.removeAllElements();
			int n = r.readByte();
			for (int i = 0; i < n; i++) {
				ListRecord row = new ListRecord();
				row.id = r.readInt();
				row.amount = r.readInt();
				row.detail = r.readUTF();
				row.typeInfo = r.readInt();
				Quest.listedQuests.addElement(row);
			}
			Quest.sortListed();
			Game.setupPaging(n, 10);
			Game.openQuests(9);
			return;
		}
		QuestTracker t = Quest.tracker;
		t.questId = (short) id;
		t.title = r.readUTF();
		t.npcName = r.readUTF();
		t.description = r.readUTF();
		t.typeInfo = r.readInt();
		t.statusValue = r.readInt();
		t.rewardPrimary = r.readInt();
		t.rewardSecondary = r.readInt();
		t.statAttack = r.readInt();
		t.statResist = r.readInt();
		t.statSpeed = r.readInt();
		t.statLuck = r.readInt();
		t.statHeal = r.readInt();
		t.npcIndex = r.readByte();
		t.mapId = r.readShort();
		t.posX = r.readShort();
		t.posY = r.readShort();
		QuestScreen.setState(10);
	}

	/** A read mail: sender, body and attachment; shown as the detail tab of the inbox. */
	private static void readMail(DataReader r) {
		Game.stopWaiting();
		CallUiState.amount = r.readInt();
		CallUiState.fallbackId = r.readInt();
		CallUiState.defaultName = r.readUTF();
		CallUiState.body = r.readUTF();
		CallUiState.attachedCoins = r.readInt();
		CallUiState.attachedGems = r.readInt();
		CallUiState.attachedItems = r.readByte();
		// Cleared first so that a mail without an attachment does not keep the previous mail's.
		CallUiState.attachedItem = null;
		// The item record is present only when the count is above 0.
		if (CallUiState.attachedItems > 0) {
			ContactEntry item = new ContactEntry();
			item.id = r.readInt();
			item.name = r.readUTF();
			item.icon = r.readShort();
			item.count = r.readShort();
			CallUiState.attachedItem = item;
		}
		CallUiState.tab = 2;
		Game.openScreen(64);
	}

	/**
	 * Adds a quest read by Quest.load to the log, replacing the one with the same id, with the bag's
	 * counts of the goods it wants (the record carries none); an NPC's quest goes to its talk.
	 */
	void onLoaded(Quest quest) {
		if (talking) {
			Game.talkQuests.addElement(quest);
			return;
		}
		// Any old quest with this id is removed first, so the log holds each id once.
		Quest.removeById(quest.id);
		Quest.allQuests.addElement(quest);
		quest.refreshRequirements(false);
	}
}
