/*
 * Tests what the world shows of people and places served by GameServer. It covers characters and
 * NPCs with their positions, map records drawn on the map and the minimap, and characters that
 * arrive or leave. It also covers the player pick popup, NPC services and travel between maps.
 * world enters once and then only waits for the start map with no reply pending, so tests can run
 * in any order. visitor logs in a second account over its own socket with the same framed
 * protocol, using request to send each frame.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.Test;

/** The world's people and places: characters and NPCs on the map, picking them, talking to an NPC. */
public class WorldPeopleTest {

	/** In the world on the stand-in's start map, with no window open. */
	static void world() throws Exception {

		// Enters only when no player exists yet, so the entry is made once and shared by every
		// test.
		if (Game.player == null)
			LoginTest.enterWorld();
		Midlet.until(() -> Game.currentScreen() == 22 && Game.currentMap == GameServer.START_MAP && !Game.waiting);
	}

	static GameServer.Ch ch(String name) {

		// Reads the server's character under the GameServer class lock.
		synchronized (GameServer.class) {
			return GameServer.ch(name);
		}
	}

	static Settings character(int id) {

		// Returns null when no character with the id is on the map.
		for (int i = 0; i < ItemBase.objects.size(); i++)
			if (((Settings) ItemBase.objects.elementAt(i)).id == id)
				return (Settings) ItemBase.objects.elementAt(i);
		return null;
	}

	static MapUnit unit(String name) {

		for (int i = 0; i < ItemBase.markers.size(); i++)
			if (((MapUnit) ItemBase.markers.elementAt(i)).name.equals(name))
				return (MapUnit) ItemBase.markers.elementAt(i);
		return null;
	}

	/** Taps the body of what stands at x, y of the world. */
	static void tapAt(int x, int y) throws Exception {

		// Taps 12 pixels above the position, on the body rather than the feet.
		Midlet.tap(x - Game.cameraX, y - Game.cameraY - 12);
	}

	static int pixel(int x, int y) {

		int[] rgb = new int[1];
		Game.frameImage.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so the result compares with plain RGB values.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void theMapsCharactersNpcsAndRecordsArriveAreDrawnAndFollowTheStandIn() throws Exception {

		world();
		GameServer.WorldMap map = GameServer.MAPS.get(GameServer.START_MAP);
		assertEquals("the minimap names the map", "map" + GameServer.START_MAP, Game.mapName);
		assertEquals(map.zone, Game.zoneIndex);
		assertEquals(map.width, Game.worldWidth);
		assertEquals(map.height, Game.worldHeight);
		GameServer.Ch mira = ch("mira");
		Settings m = character(mira.id);
		assertEquals("mira", m.name);
		assertEquals(mira.level, m.level);
		assertEquals(mira.y, m.posY);
		assertNotNull(character(ch("tor").id));
		int npcs = 0;
		for (GameServer.Npc n : GameServer.npcs)
			if (n.map == GameServer.START_MAP) {
				MapUnit u = unit(n.name);
				assertEquals(n.id, u.id);
				assertEquals(n.kind, u.kind);
				assertEquals(n.x, u.posX);
				assertEquals(n.y, u.posY);
				npcs++;
			}
		assertEquals("the NPCs are the map's markers", npcs, ItemBase.markers.size());
		Structure structure = null;
		// Keeps the last Structure among the animated actors.
		for (int i = 0; i < Game.animatedActors.size(); i++)
			if (Game.animatedActors.elementAt(i) instanceof Structure)
				structure = (Structure) Game.animatedActors.elementAt(i);
		assertEquals(map.records[0][2], structure.posX);
		assertEquals(map.records[0][3], structure.posY);
		assertTrue("it blinks on the minimap", structure.animating);
		// Every record is either animated or static, so the two lists together hold one entry per
		// record.
		assertEquals(map.records.length, Game.animatedActors.size() + Game.staticActors.size());
		// A record without its sprite (-1) is read and left off the lists.
		new Actor(new short[] { 3, 99, 10, 10, -1, 0, 0, 0, 0, 0 }, 10);
		assertEquals(map.records.length, Game.animatedActors.size() + Game.staticActors.size());

		LoopPause.hold();
		try {
			int actor = 0x8C7850;
			assertEquals("a map record is drawn at its place", actor,
					pixel(structure.pivotX - Game.cameraX, structure.pivotY - Game.cameraY - 12));
			assertEquals("so is mira", actor, pixel(m.posX - Game.cameraX, m.posY - Game.cameraY - 12));
			MapUnit elder = unit("elder");
			int[] r = new int[4];
			Game.uiSprites.getFrameRect(2, 0, r, 0);
			// Minimap point = box origin + position × box size / world size; x 600 in a 1200-wide
			// world with a 60-pixel box lands 30 in.
			assertEquals("the minimap shows the NPC", 0x1F88FF,
					pixel(r[0] + elder.posX * r[2] / Game.worldWidth, r[1] + elder.posY * r[3] / Game.worldHeight));
		} finally {
			LoopPause.release();
		}

		int x = m.posX;
		// Waits for the server to move mira, then checks she is where the server put her.
		Midlet.until(() -> m.posX != x);
		assertEquals("mira walks as the stand-in moves her", mira.x, m.posX);

		Socket visitor = visitor("visitor");
		Midlet.until(() -> character(ch("visitor").id) != null);
		assertEquals("a character who arrives is on the map", "visitor", character(ch("visitor").id).name);
		// Closing the visitor's socket takes the character off the map.
		visitor.close();
		Midlet.until(() -> character(ch("visitor").id) == null);
	}

	@Test
	public void pickingAPlayerOffersItsOptionsAndTalkingToAnNpcOpensWhatItOffers() throws Exception {

		world();
		GameServer.Ch hero = ch("hero"), mira = ch("mira");
		Settings m = character(mira.id);
		tapAt(m.posX, m.posY);
		assertEquals("the player popup", 72, Game.currentScreen());
		assertSame(m, TradeMenu.selectedPlayer);
		assertArrayEquals("info, whisper, friend, invite, trade, block, close", Game.PICK_OPTIONS, TradeMenu.optionIds);
		// '4' invites mira and '6' later blocks her, each checked on the server's record.
		Midlet.key('4');
		Midlet.until(() -> mira.invite == hero.id);
		Midlet.until(() -> Game.currentScreen() == 22);
		tapAt(m.posX, m.posY);
		Midlet.key('6');
		Midlet.until(() -> hero.blocked.contains(mira.id));

		MapUnit smith = unit("smith");
		tapAt(smith.posX, smith.posY);
		Midlet.until(() -> Game.talkRows != null);
		assertSame(smith, Settings.talkNpc);
		assertEquals(smith.id, Game.talkNpcId);
		assertArrayEquals(new String[] { "craft", "repair" }, Game.talkRows);
		Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		assertEquals("repair opens its item window", 47, Game.currentScreen());
		assertEquals(4, Game.screen);
		Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.until(() -> Game.currentScreen() == 22);

		MapUnit elder = unit("elder");
		tapAt(elder.posX, elder.posY);
		Midlet.until(() -> Game.currentScreen() == 25);
		assertEquals("a quest alone opens the quest dialog", 12, Midlet.intField(QuestScreen.class, "screenState"));
		assertEquals(3, QuestScreen.dialogQuest.id);
		assertEquals("to accept", 1, QuestScreen.dialogQuest.status);
		assertEquals(100, QuestScreen.dialogQuest.valueA);
		assertNull("an offered quest is not in the log", Quest.findById(3));
		Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.until(() -> Game.currentScreen() == 22);

		MapUnit keeper = unit("keeper");
		int money = hero.money, goods = GameServer.find(hero.bag, 1002).count;
		tapAt(keeper.posX, keeper.posY);
		Midlet.until(() -> Game.talkRows != null);
		assertArrayEquals(new String[] { "depot", "give" }, Game.talkRows);
		assertTrue("the item menu can give to it", Game.tradeTargets.contains(keeper));
		Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		// The keeper pays kind(1002)[1] for one of goods 1002.
		Midlet.until(() -> hero.money == money + GameServer.kind(1002)[1]);
		assertEquals("the keeper took the goods", goods - 1, GameServer.find(hero.bag, 1002).count);

		MapUnit merchant = unit("merchant");
		tapAt(merchant.posX, merchant.posY);
		Midlet.until(() -> Game.currentScreen() == 47);
		assertEquals("a service alone opens at once: the shop", 2, Game.screen);
		Midlet.key(Midlet.RIGHT_SOFT);
		Midlet.until(() -> Game.currentScreen() == 22);
	}

	@Test
	public void walkingIsToldAndTravelThroughTheWorldMapBringsEachMapsPeople() throws Exception {

		world();
		GameServer.Ch hero = ch("hero");
		Midlet.key(Midlet.RIGHT);
		Midlet.until(() -> hero.x == Game.player.posX && hero.y == Game.player.posY);

		// Travelling to the current node only shows text 711 and keeps the map's people.
		travel(0);
		assertEquals("the current map's node only says so", Game.getText(711), Game.messageText);
		assertNotNull("and its people stay", unit("elder"));
		Midlet.key(Midlet.FIRE);
		travel(Midlet.DOWN);
		Midlet.until(() -> Game.currentMap == 107 && Game.currentScreen() == 22 && unit("trader") != null);
		assertEquals("map107", Game.mapName);
		// On map 107 only its one marker is present; the start map's characters are gone.
		assertEquals("the start map's people stay there", 0, ItemBase.objects.size());
		assertEquals(1, ItemBase.markers.size());
		assertEquals(107, hero.map);

		travel(Midlet.UP);
		Midlet.until(() -> Game.currentMap == GameServer.START_MAP && Game.currentScreen() == 22 && unit("elder") != null);
		Settings m = character(ch("mira").id);
		assertNotNull(m);
		Midlet.key(Midlet.FIRE);
		assertEquals("fire near mira picks her", 72, Game.currentScreen());
		assertSame(m, TradeMenu.selectedPlayer);
		Midlet.key('7');
		Midlet.until(() -> Game.currentScreen() == 22);
	}

	/** Opens the world map from the world's menu, moves to the next node by key (0: stays) and travels there. */
	static void travel(int key) throws Exception {

		Midlet.key(Midlet.LEFT_SOFT);
		while (Game.WORLD_MENU[Game.worldMenuRow] != 103)
			Midlet.key(Midlet.DOWN);
		// After the chosen key moves the selection, the first FIRE opens the node's menu and the
		// second takes its first row, travel.
		Midlet.key(Midlet.FIRE);
		assertEquals(Game.WORLD_MAP, Game.currentScreen());
		if (key != 0)
			Midlet.key(key);
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.FIRE);
	}

	/** A second client on a socket: a new account's new character, entered on the start map. */
	static Socket visitor(String name) throws Exception {

		Socket socket = new Socket("127.0.0.1", Midlet.port);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(socket.getInputStream());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(bytes);
		// The shared buffer holds only what was written since the last request, because request
		// clears it after sending.
		f.writeUTF(name);
		f.writeUTF("pw");
		// Op 1 sends the name and password; the reply's account number and key are used next.
		DataReader r = request(out, in, 1, bytes);
		r.readByte();
		r.readUTF();
		r.readUTF();
		r.readUTF();
		int account = r.readInt();
		String key = r.readUTF();
		f.writeInt(account);
		f.writeUTF(key);
		f.writeInt(1);
		request(out, in, 17, bytes);
		// Op 23 sends these fields and the name, and the reply carries the id sent on with op 21.
		f.writeByte(0);
		f.writeByte(0);
		f.writeInt(0);
		f.writeByte(0);
		f.writeUTF(name);
		r = request(out, in, 23, bytes);
		r.readByte();
		r.readUTF();
		r.readByte();
		f.writeInt(r.readInt());
		f.writeInt(-1);
		request(out, in, 21, bytes);
		// Op 25 is the last step of entering the world.
		request(out, in, 25, bytes);
		return socket;
	}

	/** Sends the frame op with the bytes written so far (then cleared) and reads up to its reply. */
	static DataReader request(DataOutputStream out, DataInputStream in, int op, ByteArrayOutputStream bytes)
			throws Exception {

		// The length counts the 2 bytes of the op as well as the payload.
		out.writeInt(bytes.size() + 2);
		out.writeShort(op);
		bytes.writeTo(out);
		out.flush();
		bytes.reset();
		// Reads whole frames and drops any whose op differs, until the reply with the same op
		// arrives.
		while (true) {
			int length = in.readInt();
			int reply = in.readShort();
			byte[] payload = new byte[length - 2];
			in.readFully(payload);
			if (reply == op)
				return new DataReader(op, payload);
		}
	}
}
