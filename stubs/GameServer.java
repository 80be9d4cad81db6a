/*
 * STAND-IN GAME SERVER. The real game server of this client cannot be had; this small program stands
 * in for it so that the client can be run and tested on one machine. It is not the real server and
 * holds no real game rules: it keeps a small world in memory, built at start, and answers each
 * request of the client (LoadCallback) from that world, so what a player does changes what it
 * answers next.
 *
 * Start: java stubs/GameServer.java [port]      (or javac, then java -cp <dir> GameServer [port])
 * It listens on 127.0.0.1 only, port 28000 unless given; the login and the game connection use the
 * same port, and its server list points back at it. One thread per client; one line per request
 * on stdout. Ready-made account: player1 / pass1 (one character in slot 0).
 *
 * Frames, both ways: int length (bytes after it), short opcode, big-endian fields
 * (DataOutputStream); a reply has the opcode of its request, pushes are 500-507 (505-507: the map's
 * contents after the world data, a character that arrives or moves, one that leaves) and 520-522
 * (the trade partner's steps: the trade is open, its offer once both have locked, the trade ended).
 * A refusal is RESULT (byte code, utf text) with the codes below and a short text naming the
 * refusal, which the client shows; nothing is ever charged.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class GameServer {
	// result codes
	static final int OK = 0, NO_ACCOUNT = 1, BAD_PASSWORD = 2, TAKEN = 3, FULL = 4, BAD_SESSION = 5, INVALID = 6,
			NO_MONEY = 7, NOT_FOUND = 8, NOT_ALLOWED = 9, NOT_PAID = 10, CANCELLED = 11;
	/** The text of each result code; the login page draws its own dialogs for an unknown account and a wrong password. */
	static final String[] TEXTS = { "", "", "", "name taken", "server full", "session expired", "invalid input",
			"not enough money", "not found", "not allowed", "not paid", "cancelled" };

	static int port = 28000;
	/** The servers of the list (all this process) and the one that is always full. */
	static final int SERVERS = 8, FULL_SERVER = 2;
	static final int[] REGIONS = { 0, 1, 2 };
	/**
	 * Item kinds: id -> {icon, price, equip slot (0 = not wearable), type bits, flags, level needed,
	 * class needed (4 = any), money a use gives, kind a use gives (0 none), grade (the name's colour)};
	 * the name is "item" + id. Type 0x4000 = pet food (6012 also refills a pet), 0x200000 = pet boost,
	 * 2 and 65536 = composed (one and in bulk: 1004), 1 = the second goods of the smith's work (1005);
	 * flag 8 = pet goods (worn by a pet); 30029, of the pet food type, renames a pet. Using goods that
	 * are not worn takes one of them.
	 */
	static final Map<Integer, int[]> KINDS = new LinkedHashMap<>();
	/** Pet slot prices (ShopScreen.priceTable): opening slot i costs PET_PRICES[i] money. */
	static final int[] PET_PRICES = { 0, 0, 400, 2000, 8000, 15000, 30000, 50000 };
	/**
	 * Room bought (212), as the bag reply tells the client (GoodsGrid.expandCost): {base, most, linear,
	 * quad} of the bag and of the depot; the slot after k slots costs linear + quad * (k - base).
	 */
	static final int[] BAG_ROOM = { 24, 60, 20, 5 }, DEPOT_ROOM = { 16, 60, 10, 5 };
	/** A wearable's durability when new; travel wears the worn ones (hero starts with worn-down pieces), repair (1 money a point) brings it back. */
	static final int DURABILITY = 100;
	/** The smith's work (list kind WORK_KIND): per slot {type mask, kind it takes, how many}; it makes WORK_MADE. */
	static final int WORK_KIND = 2, WORK_MADE = 2004;
	static final int[][] WORK_SLOTS = { { 65538, 1004, 2 }, { 1, 1005, 1 } };
	/** Bulk compose (166, 167): the money each one made costs. */
	static final int COMPOSE_PRICE = 5;
	/** Quests on offer: {id, kind, target, need, level, flags (8: it can be dropped)}; the NPC whose quests name one gives it and takes it back. */
	static final int[][] QUESTS = { { 1, 0, 5001, 3, 1, 8 }, { 2, 1, 1001, 3, 1, 0 }, { 3, 1, 1002, 3, 1, 0 }, { 4, 0, 5002, 5, 30, 0 } };
	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final List<Ch> chars = new ArrayList<>();
	static final List<Session> online = new ArrayList<>();
	static final List<Listing> market = new ArrayList<>();
	static final List<int[]> cells = new ArrayList<>(); // guild board: {id, count, current, max}
	static final Map<Integer, String> cellNames = new HashMap<>();
	/** The notice of each guild, posted by its leader or vice (form 18, op 53). */
	static final Map<Integer, String> notices = new HashMap<>();
	static final Map<Integer, String> OPS = new HashMap<>();
	static int nextId = 100, clients;
	/** The map a character starts on, by portal 1: node 0 of the client's world map (MapScreen.nodeTable). */
	static final int START_MAP = 100;
	/** hero's level: trading opens at 16 (Game.isUnlocked), a new character starts at 1. */
	static final int HERO_LEVEL = 16;
	/** The maps with contents; any other map id is an empty map of the default size. */
	static final Map<Integer, WorldMap> MAPS = new HashMap<>();
	static final List<Npc> npcs = new ArrayList<>();
	/** What an NPC's service is called, by the client's item window it opens (0: it takes goods, InventoryItem.giveTo). */
	static final String[] SERVICES = { "give", "", "shop", "craft", "repair", "", "depot" };

	static final class Account {
		int id = ++nextId;
		String name, pass, key = "";
		Ch[] slots = new Ch[3];
		Account(String n, String p) { name = n; pass = p; accounts.put(n.toLowerCase(), this); }
	}

	static final class Item {
		int id, count, worn, durability = DURABILITY;
		boolean bound;
		Item(int id, int count) { this.id = id; this.count = count; }
	}

	static final class Mail {
		int id = ++nextId, from, coins, flags = 1;
		String fromName, subject, body;
		Item att;
	}

	static final class Quest {
		int id, kind, target, need, have, status; // kind 0 counter, 1 items in the bag
		Quest(int id, int kind, int target, int need) { this.id = id; this.kind = kind; this.target = target; this.need = need; }
	}

	static final class Pet {
		int sprite, level = 1, rank = 300, tier, kind, dir, flags;
		String name;
		long[] v = new long[34]; // the panel values, ShopScreen.petStats
		List<Item> gear = new ArrayList<>();
		Pet(String name, int sprite) {
			this.name = name;
			this.sprite = sprite;
			for (int k = 4; k < 24; k++)
				v[k] = 10 + k;
			for (int k = 24; k < 29; k++)
				v[k] = 500;
			v[31] = 100;
			v[32] = 100;
			v[33] = 50;
		}
	}

	/**
	 * A map: its zone, its size and its records, each as the client's Actor reads one: type (3
	 * actor, 4 structure), id, x, y, sprite, animation, flags, 1 = blinks on the minimap, priority, tint.
	 */
	static final class WorldMap {
		int zone, width = 480, height = 480;
		short[][] records = {};
		WorldMap(int id, int zone, short[]... records) { this.zone = zone; this.records = records; MAPS.put(id, this); }
		WorldMap() {}
	}

	/** An NPC: where it stands, its look, the services it offers (SERVICES), the goods it takes and the quests it offers. */
	static final class Npc {
		int id = ++nextId, map, kind, x, y, sprite, wants;
		String name;
		int[] services, quests = {}, lists = {}; // lists: the entry lists it shows (list types, EntryList)
		Shop shop; // what its shop sells (service 2, list type 25)
		Npc(String name, int map, int kind, int x, int y, int sprite, int... services) {
			this.name = name;
			this.map = map;
			this.kind = kind;
			this.x = x;
			this.y = y;
			this.sprite = sprite;
			this.services = services;
			npcs.add(this);
		}
	}

	/**
	 * An NPC's shop: its kind (the client's GoodsGrid.screenKind: 0 common, 12 one that also buys
	 * the bag's goods back), its panes and the goods of each (kinds, sold at their price).
	 */
	static final class Shop {
		int kind;
		boolean buys;
		String[] panes;
		int[][] goods;
		Shop(int kind, boolean buys, String[] panes, int[]... goods) { this.kind = kind; this.buys = buys; this.panes = panes; this.goods = goods; }
	}

	static final class Listing {
		int id = ++nextId, seller, price, buyout, bidder = -1;
		long ends = System.currentTimeMillis() + 86400000L;
		Item item;
	}

	static final class Ch {
		int id = ++nextId, level = 1, job, gender, region, home, map = START_MAP, portal = 1, x = 120, y = 160, area;
		int money = 500, bonus, gold = 100, coupons, balance = 1000, depotMoney, guild, rank, team, pickup;
		int petSlots = 1, invite, tradeWith, tradeMoney, selected = -1, bagSize = 24, depotSize = 16;
		int referrer; // the character whose ticket brought this one in (TradeMenu's tickets, list type 101)
		boolean tradeOk, tradeLocked, ticketClaimed;
		int petOut = -1, petShown; // the pet out with the player (-1 none), the pet the panel shows
		int walkX, step = 8; // kept online without a client: the middle of its walk and its step
		// the profile panel: class, honour to vip level, title (0 none), hp, mp, experience (level * 100 for the next)
		int cls, honor, fame, kills, deaths, pk, merit, charm, energy, vip, titleId, hp = 100, mp = 50, exp;
		int[] stats = new int[37]; // the fighting values; 14 and 15 are the maximum hp and mp
		String name, title = "";
		List<Item> bag = new ArrayList<>(), depot = new ArrayList<>(), offer = new ArrayList<>();
		List<Quest> quests = new ArrayList<>();
		List<Mail> mails = new ArrayList<>();
		Set<Integer> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), relations = new LinkedHashSet<>();
		List<String[]> log = new ArrayList<>();
		List<Pet> pets = new ArrayList<>();
		Map<String, Object> saved = new HashMap<>(); // settings, shortcuts, chat options as sent

		Ch(String name, Account a, int slot) {
			this.name = name;
			a.slots[slot] = this;
			chars.add(this);
			pets.add(new Pet("pet", 40));
			for (int k = 0; k < stats.length; k++)
				stats[k] = 10 + k;
			stats[14] = hp;
			stats[15] = mp;
			stats[25] = 1205; // a rate in hundredths: 12.05%
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0)
			port = Integer.parseInt(args[0]);
		buildWorld();
		Thread walker = new Thread(GameServer::walk);
		walker.setDaemon(true);
		walker.start();
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("stand-in game server on 127.0.0.1:" + port + " (account player1 / pass1)");
		while (true)
			new Thread(new Session(ss.accept())).start();
	}

	static void buildWorld() {
		int[][] kinds = { { 1001, 296, 10, 0, 0, 0, 0, 4, 0, 0, 0 }, { 1002, 298, 30, 0, 0, 0, 0, 4, 0, 0, 1 },
				{ 1003, 284, 5, 0, 0, 0, 0, 4, 0, 0, 0 }, { 1010, 298, 40, 0, 0, 0, 0, 4, 100, 0, 0 },
				{ 1020, 296, 25, 0, 0, 0, 0, 4, 0, 1002, 0 }, { 2001, 284, 100, 1, 0, 0, 1, 4, 0, 0, 1 },
				{ 2002, 284, 120, 2, 0, 0, 5, 4, 0, 0, 2 }, { 2003, 284, 150, 3, 0, 0, 10, 4, 0, 0, 3 },
				{ 2010, 284, 300, 4, 0, 0, 20, 4, 0, 0, 0 }, { 2020, 284, 200, 5, 0, 0, 0, 1, 0, 0, 0 },
				{ 3001, 284, 60, 1, 0, 8, 3, 4, 0, 0, 2 }, { 6012, 296, 20, 0, 0x4000, 0, 0, 4, 0, 0, 0 },
				{ 6020, 298, 50, 0, 0x200000, 0, 0, 4, 0, 0, 1 }, { 30029, 298, 100, 0, 0x4000, 0, 0, 4, 0, 0, 0 },
				{ 1004, 296, 8, 0, 65538, 0, 0, 4, 0, 0, 0 }, { 1005, 298, 20, 0, 1, 0, 0, 4, 0, 0, 1 },
				{ 2004, 284, 180, 6, 0, 0, 1, 4, 0, 0, 2 } };
		for (int[] k : kinds)
			KINDS.put(k[0], Arrays.copyOfRange(k, 1, 11));
		Account p1 = new Account("player1", "pass1"), npc = new Account("npc", null);
		Ch hero = new Ch("hero", p1, 0), mira = new Ch("mira", npc, 0), tor = new Ch("tor", npc, 1);
		hero.level = HERO_LEVEL;
		mira.level = 12;
		tor.level = 8;
		hero.guild = mira.guild = tor.guild = 1;
		hero.rank = 1;
		mira.rank = 3;
		tor.rank = 5;
		hero.friends.add(mira.id);
		hero.cls = 1;
		hero.honor = 30;
		hero.fame = 12;
		hero.kills = 7;
		hero.deaths = 2;
		hero.pk = 1;
		hero.merit = 40;
		hero.charm = 15;
		hero.energy = 80;
		hero.vip = 1;
		hero.titleId = 2;
		hero.hp = 80;
		hero.exp = 250;
		mira.referrer = tor.referrer = hero.id;
		hero.relations.add(tor.id);
		give(hero.bag, 1001, 5);
		give(hero.bag, 1002, 2);
		Item sword = give(hero.bag, 2001, 1);
		sword.worn = 1;
		sword.durability = 9; // worn down: the warning shows, and the smith repairs it
		give(hero.bag, 2002, 1);
		give(hero.bag, 3001, 1);
		give(hero.bag, 6012, 2);
		give(hero.bag, 6020, 1);
		give(hero.bag, 1010, 2);
		give(hero.bag, 1020, 2);
		give(hero.bag, 2010, 1).durability = 90;
		give(hero.bag, 2020, 1);
		give(hero.bag, 30029, 1);
		give(hero.bag, 1004, 6);
		give(hero.bag, 1005, 1);
		give(hero.depot, 1003, 3);
		hero.petSlots = 2;
		Pet second = new Pet("pet2", 41);
		second.level = 3;
		second.rank = 720;
		second.tier = 1;
		hero.pets.add(second);
		hero.quests.add(new Quest(1, 0, 5001, 3));
		hero.quests.add(new Quest(2, 1, 1001, 3));
		Mail m = new Mail();
		m.from = mira.id;
		m.fromName = mira.name;
		m.subject = "mail1";
		m.body = "mail1";
		m.coins = 50;
		m.att = new Item(1002, 1);
		m.flags |= 2;
		hero.mails.add(m);
		deliver(tor, hero, null, 0, "mail2", "mail2");
		deliver(mira, hero, null, 0, "mail3", "mail3");
		list(mira, 2003, 1, 80, 150);
		list(tor, 1002, 5, 20, 0);
		list(mira, 3001, 1, 60, 0);
		// mira and tor stay online without a client and walk near hero's start
		mira.x = mira.walkX = 60;
		mira.y = 140;
		tor.x = tor.walkX = 180;
		tor.y = 200;
		give(mira.bag, 1003, 3);
		List<Ch> kept = new ArrayList<>(Arrays.asList(mira, tor));
		// five more, on map 1 where no client goes, so that the lists of players have pages
		String[] more = { "kai", "lu", "moe", "ned", "ora" };
		for (int i = 0; i < more.length; i++) {
			Ch c = new Ch(more[i], new Account("npc" + (i + 2), null), 0);
			c.level = 3 + 4 * i;
			c.map = 1;
			c.walkX = c.x;
			kept.add(c);
		}
		for (Ch c : kept) {
			Session s = new Session(null);
			s.acct = npc;
			s.ch = c;
			online.add(s);
		}
		new WorldMap(START_MAP, 1, new short[] { 4, 1, 80, 50, 120, 0, 0, 1, 1, 0 }, new short[] { 3, 2, 20, 150, 130, 0, 0, 0, 0, 0 });
		new WorldMap(107, 0, new short[] { 4, 1, 240, 240, 121, 0, 0, 1, 1, 0 });
		new Npc("merchant", START_MAP, 2, 40, 220, 90, 2).shop = new Shop(12, true, new String[] { "goods", "arms" }, new int[] { 1001, 1003, 6012 },
				new int[] { 2002, 2003 });
		new Npc("smith", START_MAP, 2, 200, 120, 91, 3, 4);
		new Npc("keeper", START_MAP, 2, 110, 240, 92, 6, 0).wants = 1002;
		new Npc("elder", START_MAP, 0, 150, 80, 93).quests = new int[] { 3 };
		new Npc("guard", START_MAP, 0, 330, 250, 93).quests = new int[] { 1, 2, 4 };
		new Npc("trader", 107, 2, 120, 100, 94, 2).shop = new Shop(0, false, new String[] { "stones" }, new int[] { 1002, 6020 });
		Npc herald = new Npc("herald", START_MAP, 2, 220, 60, 95);
		herald.lists = new int[] { 4, 2, 25 };
		herald.shop = new Shop(0, false, new String[] { "goods", "pets" }, new int[] { 1001, 1003 }, new int[] { 6012, 6020, 30029 });
		for (int i = 1; i <= 2; i++) {
			cells.add(new int[] { i, 0, 0, 100 * i });
			cellNames.put(i, "cell" + i);
		}
		String ops = "1 register,2 registerFull,3 login,4 loginWithCode,5 quickStart,12 registerWap,13 loginPortal,"
				+ "14 registerAnonymous,15 loginToken,16 openWap,17 enterServer,20 requestList,21 selectCharacter,"
				+ "22 beginCreate,23 createCharacter,24 deleteCharacter,25 world,26 bag,27 quests,28 endLoad,29 loadMap,"
				+ "30 logout,40 selectItem,41 removeItem,50 requestGridPage,51 enterCell,52 donateCell,53 sendMessage,54 requestGuild,55 requestTeam,"
				+ "60 requestPlayerList,61 requestPlayerInfo,62 addFriend,63 blockPlayer,64 reportPlayer,65 deleteFriend,"
				+ "66 removeEntry,67 followPlayer,68 inviteToTeam,69 removeFromTeam,70 requestTrade,71 sendMountInvite,"
				+ "72 setGuildRank,73 leaveGuild,74 disbandGuild,75 transferLeader,76 acceptInvite,77 rejectInvite,"
				+ "78 sendRelationRequest,80 requestMarket,81 requestOwnListings,82 requestWatchedListings,83 buyListing,"
				+ "84 cancelListing,85 bidListing,86 createListing,90 ticketText,91 ticketNote,92 ticketExtra,93 claimTicket,"
				+ "100 sendCommand,101 sendCommand3,102 sendOption,103 sendEvent,104 useItemOn,105 sendGoods,"
				+ "106 giveGoods,110 requestQuestInfo,111 requestMove,112 requestTransfer,113 dropQuest,114 questAction,116 talk,"
				+ "120 mailList,121 readMail,122 sendPlayerRequest,123 collectAttachment,124 declineAttachment,"
				+ "125 deleteMail,126 deleteAllMails,127 itemInfo,128 sendMail,130 chatSettings,131 chatItemLink,"
				+ "132 trade,133 accept,134 remove,135 reject,136 chat,140 requestDetail,141 requestEntryInfo,"
				+ "142 requestFilter,143 listAction,144 unmark,145 organize,146 discard,147 destroy,150 description,"
				+ "151 pickupMode,152 saveEquipped,153 saveShortcuts,154 syncSettings,155 syncEquipment,160 use,"
				+ "161 unequip,162 useOn,163 discard,164 combine,165 compose,166 batchCompose,167 bulk,168 bind,"
				+ "169 itemCommand,170 itemRecall,171 bonus,172 guide,180 petPanel,181 petUse,182 petLearn,183 petFeed,"
				+ "184 petExpand,185 renamePet,115 acceptQuest,240 petGear,241 petOpen,242 petRefill,243 petOut,"
				+ "244 petIn,245 petSell,246 petBoost,247 petRelease,190 buy,191 sell,192 shopPage,193 action,194 menuCommand,200 offer,201 tradeConfirm,"
				+ "202 tradeCancel,203 tradeAccept,204 tradeReject,210 depotMove,211 depotMoney,212 expand,213 repair,"
				+ "214 repairConfirm,220 work,221 workItem,222 workCommit,223 closeWork,3400 packet";
		for (String s : ops.split(","))
			OPS.put(Integer.valueOf(s.substring(0, s.indexOf(' '))), s.substring(s.indexOf(' ') + 1));
	}

	static void list(Ch seller, int kind, int count, int price, int buyout) {
		Listing l = new Listing();
		l.seller = seller.id;
		l.item = new Item(kind, count);
		l.price = price;
		l.buyout = buyout;
		market.add(l);
	}

	// ---- world helpers (always called under the world lock) ----

	static Item find(List<Item> list, int id) {
		for (Item i : list)
			if (i.id == id)
				return i;
		return null;
	}

	static Item give(List<Item> list, int id, int count) {
		Item i = find(list, id);
		if (i == null)
			list.add(i = new Item(id, 0));
		i.count += count;
		return i;
	}

	/** Takes count of item id out of list; false (nothing taken) if there are not that many. */
	static boolean take(List<Item> list, int id, int count) {
		Item i = find(list, id);
		if (i == null || count <= 0 || i.count < count)
			return false;
		if ((i.count -= count) == 0)
			list.remove(i);
		return true;
	}

	static Ch ch(int id) {
		for (Ch c : chars)
			if (c.id == id)
				return c;
		return null;
	}

	static Ch ch(String name) {
		for (Ch c : chars)
			if (c.name.equalsIgnoreCase(name))
				return c;
		return null;
	}

	static Session session(Ch c) {
		for (Session s : online)
			if (s.ch == c)
				return s;
		return null;
	}

	static String name(int kind) {
		return "item" + kind;
	}

	static Npc npc(int id) {
		for (Npc n : npcs)
			if (n.id == id)
				return n;
		return null;
	}

	static WorldMap worldMap(int id) {
		return MAPS.containsKey(id) ? MAPS.get(id) : new WorldMap();
	}

	/** A character as the map's clients read it: id, name, level, class, gender, place, team, hostile. */
	static F person(F f, Ch c) throws IOException {
		return f.i(c.id).u(c.name).s(c.level).b(c.job).b(c.gender).s(c.x).s(c.y).i(c.team).b(0);
	}

	/** Tells the clients on map (but c's own) that c is there now (506, arrived or moved) or has left (507). */
	static void tell(int map, Ch c, boolean left) {
		for (Session s : online)
			if (s.ch != null && s.ch != c && s.ch.map == map)
				try {
					s.send(left ? 507 : 506, left ? f().i(c.id) : person(f(), c));
				} catch (IOException e) {
				}
	}

	/** Every second the characters kept online without a client take a step of their short walk. */
	static void walk() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (GameServer.class) {
				for (Session s : new ArrayList<>(online))
					if (s.socket == null) {
						Ch c = s.ch;
						if (Math.abs(c.x + c.step - c.walkX) > 16)
							c.step = -c.step;
						c.x += c.step;
						tell(c.map, c, false);
					}
			}
		}
	}

	static int[] kind(int id) {
		int[] k = KINDS.get(id);
		return k != null ? k : new int[] { 284, 1, 0, 0, 0, 0, 4, 0, 0, 0 };
	}

	/** The market's categories of a kind: 1 goods, 2 equipment, 3 pet goods (as the client tells them apart). */
	static int category(int id) {
		int[] k = kind(id);
		return (k[4] & 8) != 0 ? 3 : k[2] > 0 ? 2 : 1;
	}

	static boolean validName(String n) {
		return n.length() > 0 && n.length() <= 10 && n.indexOf('^') < 0 && n.indexOf(' ') < 0;
	}

	static void quest(Ch c) {
		for (Quest q : c.quests)
			if (q.status != 2) {
				int have = q.kind == 1 ? (find(c.bag, q.target) == null ? 0 : find(c.bag, q.target).count) : q.have;
				q.status = have >= q.need ? 1 : 0;
			}
	}

	/** A wearable of kind k fits the character: its level reached, its class (4 = any). */
	static boolean wearable(Ch c, int[] k) {
		return c.level >= k[5] && (k[6] == 4 || k[6] == c.job);
	}

	static void note(Ch c, String what, String detail) {
		c.log.add(0, new String[] { what, detail });
		if (c.log.size() > 20)
			c.log.remove(20);
	}

	/** A frame being written: chained DataOutputStream writes, plus the two counted-string forms. */
	static final class F extends DataOutputStream {
		F() { super(new ByteArrayOutputStream()); }
		F b(int v) throws IOException { writeByte(v); return this; }
		F s(int v) throws IOException { writeShort(v); return this; }
		F i(int v) throws IOException { writeInt(v); return this; }
		F l(long v) throws IOException { writeLong(v); return this; }
		F u(String v) throws IOException { writeUTF(v == null ? "" : v); return this; }
		F bs(String v) throws IOException { byte[] x = v.getBytes(StandardCharsets.UTF_8); writeByte(x.length); write(x); return this; }
		F ss(String v) throws IOException { byte[] x = v.getBytes(StandardCharsets.UTF_8); writeShort(x.length); write(x); return this; }
		byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
	}

	static F f() {
		return new F();
	}

	/** One client connection (login or game); its requests are handled one at a time under the world lock. */
	static final class Session implements Runnable {
		final Socket socket;
		final int no = ++clients;
		DataOutputStream out;
		Account acct;
		Ch ch;
		boolean pickRegion, worked; // worked: the goods of the last work (220) were right
		int code;
		Shop shop; // the shop whose page was asked last (192): buy and sell deal with it

		Session(Socket s) { socket = s; }

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				while (true) {
					int length = in.readInt();
					int op = in.readShort();
					byte[] data = new byte[length - 2];
					in.readFully(data);
					synchronized (GameServer.class) {
						code = -1;
						handle(op, new DataInputStream(new ByteArrayInputStream(data)));
						System.out.println("#" + no + " " + (ch != null ? ch.name : acct != null ? acct.name : "-") + " " + op
								+ " " + OPS.getOrDefault(op, "?") + " (" + data.length + " B)" + (code >= 0 ? " -> " + code : ""));
					}
				}
			} catch (IOException e) {
			} finally {
				synchronized (GameServer.class) {
					if (online.remove(this))
						tell(ch.map, ch, true);
					System.out.println("#" + no + " closed");
				}
				try { socket.close(); } catch (IOException e) {}
			}
		}

		/** A character kept online without a client (no socket) drops what it is sent. */
		synchronized void send(int op, F f) throws IOException {
			if (out == null)
				return;
			byte[] b = f.bytes();
			out.writeInt(b.length + 2);
			out.writeShort(op);
			out.write(b);
			out.flush();
		}

		void result(int op, int c) throws IOException {
			code = c;
			send(op, f().b(c).u(TEXTS[c]));
		}

		/**
		 * Pushes the bag (26) and the money (504), after anything that changed them. The bag reply: its
		 * size and goods, what more room costs, then the depot's size, money, room costs and goods.
		 */
		void sync() throws IOException {
			quest(ch);
			F f = f().s(ch.bagSize).s(ch.bag.size());
			for (Item i : ch.bag)
				goods(f, i);
			f.s(BAG_ROOM[0]).s(BAG_ROOM[1]).s(BAG_ROOM[2]).s(BAG_ROOM[3]);
			f.s(ch.depotSize).i(ch.depotMoney).s(DEPOT_ROOM[0]).s(DEPOT_ROOM[1]).s(DEPOT_ROOM[2]).s(DEPOT_ROOM[3]).s(ch.depot.size());
			for (Item i : ch.depot)
				goods(f, i);
			send(26, f);
			send(504, f().i(ch.money).i(ch.coupons));
		}

		/** A record of the bag reply: id, name, icon, count, worn slot, bound, equip slot, stack, price, type, flags, grade, level, class, durability and its most (0: none). */
		F goods(F f, Item i) throws IOException {
			int[] k = kind(i.id);
			return f.i(i.id).u(name(i.id)).s(k[0]).s(i.count).b(i.worn).b(i.bound ? 1 : 0).b(k[2]).s(k[2] > 0 ? 1 : 999)
					.i(k[1]).i(k[3]).s(k[4]).b(0).s(k[5]).b(k[6]).s(i.durability).s(k[2] > 0 ? DURABILITY : 0);
		}

		/** RESULT for op, then the bag and money if it went through. */
		void done(int op, int c) throws IOException {
			result(op, c);
			if (c == OK)
				sync();
		}

		/**
		 * Buys n of goods id that the shop sells (sold) at its price, out of the character's money, into
		 * the bag of to; refusals: goods not sold, no room for new goods, too little money. True if bought.
		 */
		boolean buy(int op, Ch to, int id, int n, boolean sold) throws IOException {
			if (!sold || n <= 0) { result(op, NOT_FOUND); return false; }
			if (find(to.bag, id) == null && to.bag.size() >= to.bagSize) { result(op, NOT_ALLOWED); return false; }
			int cost = kind(id)[1] * n;
			if (ch.money < cost) { result(op, NO_MONEY); return false; }
			ch.money -= cost;
			give(to.bag, id, n);
			done(op, OK);
			return true;
		}

		/** The server list: eight servers on this port; server2 is always full (status 0), the others normal (2), busy (1) from five players on. */
		F servers(F f) throws IOException {
			f.b(SERVERS);
			for (int i = 1; i <= SERVERS; i++)
				f.i(i).u("server" + i).u("127.0.0.1").i(port).u("127.0.0.1").i(port).b(i == FULL_SERVER ? 0 : online.size() < 5 ? 2 : 1);
			return f;
		}

		void loginOk(int op, Account a) throws IOException {
			code = OK;
			a.key = Long.toHexString(new Random().nextLong());
			acct = a;
			send(op, servers(f().b(OK).u("").u(a.name).u(a.pass).i(a.id).u(a.key)));
		}

		void slots(int op) throws IOException {
			code = OK;
			F f = f().b(OK).u("").b(3);
			for (Ch c : acct.slots)
				if (c == null)
					f.i(-1).u("").s(0).b(0).b(0).b(0).b(0).u("").b(1);
				else
					f.i(c.id).u(c.name).s(c.level).b(c.job).b(c.gender).b(c.region).b(c.home).u(c.title).b(1);
			send(op, f);
		}

		F regions(F f) throws IOException {
			f.b(REGIONS.length);
			for (int r : REGIONS)
				f.b(r);
			return f;
		}

		void register(int op, String user, String pass) throws IOException {
			if (!validName(user) || pass.length() == 0)
				result(op, INVALID);
			else if (accounts.containsKey(user.toLowerCase()))
				result(op, TAKEN);
			else
				loginOk(op, new Account(user, pass));
		}

		void login(int op, String user, String pass) throws IOException {
			Account a = accounts.get(user.toLowerCase());
			if (a == null || a.pass == null)
				result(op, NO_ACCOUNT);
			else if (!a.pass.equals(pass))
				result(op, BAD_PASSWORD);
			else
				loginOk(op, a);
		}

		void quick(int op, String user) throws IOException {
			String name = user;
			for (int n = accounts.size(); name.length() == 0 || accounts.containsKey(name.toLowerCase()); n++)
				name = "guest" + n;
			register(op, name, Long.toString(Math.abs(new Random().nextLong()) % 1000000));
		}

		/**
		 * A page of a list of players; a ticket's rows (type 101) note the ticket, and the lists whose
		 * options the client takes from the reply (types 4 and 100, TradeMenu modes 2 and 10) end with them.
		 */
		void players(int type, int page, int rows, List<Ch> list) throws IOException {
			rows = Math.max(1, rows);
			int pages = Math.max(1, (list.size() + rows - 1) / rows);
			page = Math.max(0, Math.min(page, pages - 1));
			F f = f().b(type).i(page).i(pages);
			int from = page * rows;
			rows(f, list.subList(from, from + Math.min(rows, list.size() - from)), type == 101 ? "ticket" + ch.id : null);
			if (type == 4 || type == 100) {
				int[] options = type == 4 ? new int[] { 94, 96, 44 } : new int[] { 94, 95, 44 };
				f.b(options.length);
				for (int o : options)
					f.s(o);
			}
			send(60, f);
		}

		/** Characters as the client's list rows read them: id, name, level, online, rank, relation, contribution, note (else its title). */
		F rows(F f, List<Ch> list, String note) throws IOException {
			f.b(list.size());
			for (Ch c : list)
				f.i(c.id).u(c.name).s(c.level).b(session(c) != null ? 1 : 0).b(c.rank)
						.b(ch.friends.contains(c.id) ? 1 : ch.blocked.contains(c.id) ? 2 : 0).i(c.level * 10)
						.u(note != null ? note : c.title);
			return f;
		}

		/** 54: the player's guild (0 none) and rank; its name, leader, vice and notice; its cap, level, members online, funds (the cells' money) and cells; its members by rank. */
		void guild() throws IOException {
			List<Ch> members = new ArrayList<>();
			int on = 0, funds = 0;
			for (Ch c : chars)
				if (ch.guild != 0 && c.guild == ch.guild) {
					members.add(c);
					on += session(c) != null ? 1 : 0;
				}
			members.sort((a, b) -> a.rank - b.rank);
			for (int[] c : cells)
				funds += c[2];
			String leader = "", vice = "";
			for (Ch c : members) {
				leader = c.rank == 1 ? c.name : leader;
				vice = c.rank == 2 ? c.name : vice;
			}
			F f = f().i(ch.guild).b(ch.rank).u(ch.guild != 0 ? "guild" + ch.guild : "").u(leader).u(vice)
					.u(notices.getOrDefault(ch.guild, "")).i(20).i(1).i(on).i(funds).i(cells.size());
			send(54, rows(f, members, null));
		}

		/** 55: the player's team (its leader's id, 0 none) and its members, the leader first. */
		void team() throws IOException {
			List<Ch> members = new ArrayList<>();
			for (Ch c : chars)
				if (ch.team != 0 && c.team == ch.team)
					members.add(c.id == ch.team ? 0 : members.size(), c);
			send(55, rows(f().i(ch.team), members, null));
		}

		/** How many characters came in with the player's ticket. */
		int brought() {
			int n = 0;
			for (Ch c : chars)
				n += c.referrer == ch.id ? 1 : 0;
			return n;
		}

		/**
		 * An entry list (EntryList, screen 82), as reply 140 (after its kind 1) or 142 (a filter of the
		 * ranking): its mode, list type, the NPC that shows it, title, columns (header, width), menu
		 * (label, action), filter tabs and the one shown, sub type, four summary lines, then its rows
		 * (id, a value per column). Type 4 is the ranking (filter 1 by level, 2 by money), type 2 the
		 * goods the herald names, bought one at a time by its action 1; type 25 (mode 5) the herald's
		 * shop, a tab for each pane (filter: the tab shown), each row the goods' grade as its icon.
		 */
		void entryList(int op, int type, int filter) throws IOException {
			int herald = 0;
			for (Npc n : npcs)
				herald = n.name.equals("herald") ? n.id : herald;
			F f = op == 140 ? f().b(1) : f();
			if (type == 25) {
				Shop shop = npc(herald).shop;
				int tab = Math.min(filter, shop.panes.length - 1);
				f.b(5).b(25).i(herald).u("shop").b(3).u("").b(1).u("name").b(2).u("price").b(1);
				f.b(1).u("buy").b(1).b(shop.panes.length);
				for (String p : shop.panes)
					f.u(p);
				f.b(tab).b(0).u("").u("").u("").u("").s(shop.goods[tab].length);
				for (int k : shop.goods[tab])
					f.i(k).u("" + kind(k)[9]).u(name(k)).u("" + kind(k)[1]);
			} else if (type == 4) {
				List<Ch> all = new ArrayList<>(chars);
				all.sort((a, b) -> filter == 2 ? b.money - a.money : b.level - a.level);
				f.b(4).b(4).i(herald).u("ranking").b(3).u("name").b(2).u("class").b(1).u(filter == 2 ? "money" : "level").b(1);
				f.b(3).u("info").b(2).u("whisper").b(4).u("relation").b(3);
				f.b(2).u("level").u("money").b(filter - 1).b(0);
				f.u("" + (all.indexOf(ch) + 1)).u("" + (filter == 2 ? ch.money : ch.level)).u("" + all.size()).u("" + online.size());
				f.s(all.size());
				for (Ch c : all)
					f.i(c.id).u(c.name).u("" + c.job).u("" + (filter == 2 ? c.money : c.level));
			} else {
				f.b(2).b(2).i(herald).u("goods").b(3).u("").b(1).u("name").b(2).u("price").b(1);
				f.b(1).u("buy").b(1).b(0).b(0).b(0).u("").u("").u("").u("");
				f.s(KINDS.size());
				for (Map.Entry<Integer, int[]> k : KINDS.entrySet())
					f.i(k.getKey()).u("" + k.getValue()[0]).u(name(k.getKey())).u("" + k.getValue()[1]);
			}
			send(op, f);
		}

		void marketPage(int op, int page, int rows, List<Listing> list) throws IOException {
			rows = Math.max(1, rows);
			int pages = Math.max(1, (list.size() + rows - 1) / rows);
			page = Math.max(0, Math.min(page, pages - 1));
			int from = page * rows, n = Math.min(rows, list.size() - from);
			F f = f().i(page).i(pages).b(n);
			for (Listing l : list.subList(from, from + n))
				f.i(l.id).u(name(l.item.id)).u(ch(l.seller).name).i(l.price).i(l.buyout).s(l.item.count).b(kind(l.item.id)[9])
						.s(kind(l.item.id)[0]).s(0).b(0).i((int) Math.max(0, (l.ends - System.currentTimeMillis()) / 1000));
			send(op, f);
		}

		Listing listing(int id) {
			for (Listing l : market)
				if (l.id == id)
					return l;
			return null;
		}

		Mail mail(int id) {
			for (Mail m : ch.mails)
				if (m.id == id)
					return m;
			return null;
		}

		void quests() throws IOException {
			quest(ch);
			F f = f();
			for (Quest q : ch.quests)
				record(f, q, q.status == 2 ? 2 : 1);
			send(27, f);
		}

		/**
		 * A quest as Quest.load reads it, with status (in the log 1 = under way, 2 = handed in; in the
		 * NPC's dialog 1 = accept or hand in, 2 = under way) and its travel target: the NPC that gives
		 * it and takes it back (name, its index among its map's NPCs, trace mode 0, map, place).
		 */
		F record(F f, Quest q, int status) throws IOException {
			Npc g = giver(q.id);
			f.s(q.id).s(q.id).b(offer(q.id)[5]).b(q.kind).i(0).i(0).bs("quest" + q.id).ss("quest" + q.id).b(q.kind == 0 ? 1 : 0);
			if (q.kind == 0)
				f.i(q.target).bs("npc" + q.target).s(q.have).s(q.need);
			f.b(q.kind == 1 ? 1 : 0);
			if (q.kind == 1)
				f.i(q.target).bs(name(q.target)).s(q.need);
			return f.b(0).b(status).l(0).b(-1).b(1).bs(g.name).b(index(g)).b(0).s(g.map).s(g.x).s(g.y);
		}

		/**
		 * 505, after the world data: the map's name, zone, the portal the character came by, its
		 * size, the other characters on it, its NPCs (id, name, kind, behavior, place, sprite) and
		 * its records.
		 */
		void map() throws IOException {
			WorldMap m = worldMap(ch.map);
			F f = f().u("map" + ch.map).b(m.zone).b(ch.portal).s(m.width).s(m.height);
			List<Ch> here = new ArrayList<>();
			for (Session s : online)
				if (s.ch != null && s.ch != ch && s.ch.map == ch.map)
					here.add(s.ch);
			f.b(here.size());
			for (Ch c : here)
				person(f, c);
			List<Npc> its = new ArrayList<>();
			for (Npc n : npcs)
				if (n.map == ch.map)
					its.add(n);
			f.b(its.size());
			for (Npc n : its)
				f.i(n.id).u(n.name).b(n.kind).b(0).s(n.x).s(n.y).s(n.sprite);
			f.b(m.records.length);
			for (short[] d : m.records) {
				f.b(d.length);
				for (short v : d)
					f.s(v);
			}
			send(505, f);
		}

		/** Gives the character's request to the world; op and payload as LoadCallback writes them. */
		void handle(int op, DataInputStream r) throws IOException {
			if (op >= 20 && op != 30 && (acct == null || op > 24 && ch == null)) {
				result(op, BAD_SESSION); // not entered (17) yet, or no character chosen (21)
				return;
			}
			switch (op) {
			case 1: case 2: case 12:
				register(op, r.readUTF(), r.readUTF());
				return;
			case 3: case 4: case 13:
				login(op, r.readUTF(), r.readUTF());
				return;
			case 5:
				quick(op, "");
				return;
			case 14:
				quick(op, r.readUTF());
				return;
			case 15: {
				String key = r.readUTF();
				for (Account a : accounts.values())
					if (a.key.length() > 0 && a.key.equals(key)) { loginOk(op, a); return; }
				result(op, BAD_SESSION);
				return;
			}
			case 16: // the operator's WAP page / top-up: never paid here
				result(op, NOT_PAID);
				return;
			case 17: {
				int id = r.readInt();
				String key = r.readUTF();
				int server = r.readInt();
				for (Account a : accounts.values())
					if (a.id == id && a.key.length() > 0 && a.key.equals(key)) {
						if (server == FULL_SERVER) { result(op, FULL); return; }
						acct = a;
						slots(op);
						return;
					}
				result(op, BAD_SESSION);
				return;
			}
			case 20: {
				int kind = r.readByte();
				if (kind != 0 && ch == null) { result(op, BAD_SESSION); return; }
				F f = f().b(kind);
				if (kind == 0)
					servers(f);
				else if (kind == 1 || kind == 3) { // the stored goods, the goods of the bag
					List<Item> list = kind == 1 ? ch.depot : ch.bag;
					f.b(list.size());
					for (Item i : list)
						f.i(i.id).u(name(i.id)).i(i.count).i(0xFFFFFF).i(0);
				} else if (kind == 4) { // the item menu: categories (name, mask; 0 = all), then every kind
					String[] names = { "all", "goods", "gear", "pet" };
					f.b(names.length);
					for (int c = 0; c < names.length; c++)
						f.i(c == 0 ? 0 : 1 << (c - 1)).u(names[c]);
					f.b(KINDS.size());
					for (int id : KINDS.keySet()) {
						int[] k = kind(id);
						Item held = find(ch.bag, id);
						f.i(id).i((k[3] & 0x204000) != 0 || (k[4] & 8) != 0 ? 4 : k[2] > 0 ? 2 : 1).u(name(id)).u("" + k[1])
								.u("" + (held != null ? held.count : 0));
					}
				} else {
					f.i(ch.log.size()).b(ch.log.size());
					for (String[] e : ch.log)
						f.u(e[0]).u(e[1]);
				}
				send(op, f);
				return;
			}
			case 21: {
				int id = r.readInt();
				for (Ch c : acct.slots)
					if (c != null && c.id == id) {
						Session old = session(c);
						if (old != null)
							online.remove(old);
						ch = c;
						online.add(this);
						result(op, OK);
						return;
					}
				result(op, NOT_FOUND);
				return;
			}
			case 22:
				pickRegion = false;
				send(op, regions(f()));
				return;
			case 23: {
				int gender = r.readByte(), job = r.readByte(), value = r.readInt(), slot = r.readByte();
				String name = r.readUTF();
				if (slot < 0 || slot > 2 || acct.slots[slot] != null || job < 0 || job > 3 || gender < 0 || gender > 1
						|| !validName(name))
					result(op, INVALID);
				else if (ch(name) != null)
					result(op, TAKEN);
				else if (!pickRegion && value == 1) {
					pickRegion = true; // form toggle 1: the player picks the region, sent again as value
					send(op, regions(f().b(2)));
				} else if (pickRegion && Arrays.stream(REGIONS).noneMatch(x -> x == value))
					result(op, INVALID);
				else {
					Ch c = new Ch(name, acct, slot);
					c.gender = gender;
					c.job = job;
					c.region = c.home = pickRegion ? value : REGIONS[0];
					give(c.bag, 1001, 3);
					c.quests.add(new Quest(2, 1, 1001, 3));
					pickRegion = false;
					slots(op);
				}
				return;
			}
			case 24: {
				int id = r.readInt();
				for (int i = 0; i < 3; i++)
					if (acct.slots[i] != null && acct.slots[i].id == id) {
						chars.remove(acct.slots[i]);
						market.removeIf(l -> l.seller == id);
						acct.slots[i] = null;
						slots(op);
						return;
					}
				result(op, NOT_FOUND);
				return;
			}
			case 25: {
				quest(ch);
				F f = f().i(ch.id).u(ch.name).s(ch.level).b(ch.job).b(ch.gender).i(ch.money).i(ch.bonus)
						.i(ch.coupons).i(ch.map).s(ch.x).s(ch.y).s(ch.area).i(ch.guild).b(ch.rank)
						.i(ch.team).b(ch.pickup).b(ch.petSlots).b(ch.cls).u(ch.guild != 0 ? "guild" + ch.guild : "")
						.i(ch.honor).i(ch.fame).i(ch.kills).i(ch.deaths).i(ch.pk).i(ch.merit).i(ch.charm).i(ch.energy)
						.i(ch.vip).b(ch.titleId).i(ch.hp).i(ch.mp).i(ch.exp).i(ch.level * 100).b(ch.stats.length);
				for (int v : ch.stats)
					f.i(v);
				byte[] bar = (byte[]) ch.saved.get("153"); // the shortcut bar as saved; none yet: no rows
				if (bar == null)
					f.b(0);
				else
					f.write(bar);
				send(op, f);
				map();
				tell(ch.map, ch, false);
				return;
			}
			case 26:
				sync();
				return;
			case 27:
				quests();
				return;
			case 28: {
				result(op, OK);
				F f = f().b(1).i(1).i(3600).u("buff1").s(296).b(1).b(0x10).b(1);
				send(503, f);
				send(504, f().i(ch.money).i(ch.coupons));
				return;
			}
			case 29: { // the character leaves its map; the world data (25) that the client asks next brings it onto the new one
				tell(ch.map, ch, true);
				for (Item i : ch.bag) // the road wears what it wears, a point a piece (the bag asked next shows it)
					if (i.worn != 0 && kind(i.id)[2] > 0)
						i.durability = Math.max(0, i.durability - 1);
				ch.map = r.readInt();
				int portal = r.readInt();
				ch.x = 40 + 20 * Math.max(0, portal) % 160;
				ch.y = 160;
				ch.area = 0;
				ch.portal = portal;
				result(op, OK);
				return;
			}
			case 30:
				if (online.remove(this))
					tell(ch.map, ch, true);
				ch = null;
				return;
			case 40: { // pick goods of the item menu or the bag (-1 = none)
				int id = r.readInt();
				if (id != -1 && !KINDS.containsKey(id) && find(ch.bag, id) == null) { result(op, NOT_FOUND); return; }
				ch.selected = id;
				result(op, OK);
				return;
			}
			case 41: { // take an entry out of its list: out of the store into the bag, else out of the bag into the store
				int id = r.readInt();
				boolean stored = find(ch.depot, id) != null;
				Item i = find(stored ? ch.depot : ch.bag, id);
				if (i == null || i.worn != 0) { result(op, i == null ? NOT_FOUND : NOT_ALLOWED); return; }
				(stored ? ch.depot : ch.bag).remove(i);
				give(stored ? ch.bag : ch.depot, i.id, i.count).durability = i.durability;
				done(op, OK);
				return;
			}
			case 50: {
				int page = r.readInt(), rows = Math.max(1, r.readInt());
				int pages = Math.max(1, (cells.size() + rows - 1) / rows);
				page = Math.max(0, Math.min(page, pages - 1));
				int from = page * rows, n = Math.min(rows, cells.size() - from);
				F f = f().i(page).i(pages).b(n);
				for (int[] c : cells.subList(from, from + n))
					f.i(c[0]).u(cellNames.get(c[0])).i(c[1]).i(c[2]).i(c[3]);
				send(op, f);
				return;
			}
			case 51: { // enter a cell: what the board tells of it, its donations and money
				int id = r.readInt();
				for (int[] c : cells)
					if (c[0] == id) {
						code = OK;
						send(op, f().b(OK).u("").u(cellNames.get(id) + ": " + c[1] + ", " + c[2] + "/" + c[3]));
						return;
					}
				result(op, NOT_FOUND);
				return;
			}
			case 52: { // donate 10 money to a cell
				int id = r.readInt();
				for (int[] c : cells)
					if (c[0] == id) {
						if (ch.money < 10 || c[2] >= c[3]) { result(op, ch.money < 10 ? NO_MONEY : NOT_ALLOWED); return; }
						ch.money -= 10;
						c[1]++;
						c[2] += 10;
						done(op, OK);
						return;
					}
				result(op, NOT_FOUND);
				return;
			}
			case 53: { // the guild's post (form 18): its leader or vice sets the notice
				r.readInt();
				String title = r.readUTF(), body = r.readUTF();
				if (ch.guild == 0 || ch.rank > 2)
					result(op, NOT_ALLOWED);
				else if (title.isEmpty() || body.isEmpty())
					result(op, INVALID);
				else {
					notices.put(ch.guild, title + "\n" + body);
					result(op, OK);
				}
				return;
			}
			case 54:
				guild();
				return;
			case 55:
				team();
				return;
			case 60: {
				int type = r.readByte(), page = r.readInt(), rows = r.readByte();
				List<Ch> list = new ArrayList<>();
				for (Ch c : chars)
					if (type == 0 ? session(c) != null : type == 1 ? true : type == 2 ? ch.friends.contains(c.id)
							: type == 3 ? ch.blocked.contains(c.id) : type == 4 ? ch.relations.contains(c.id)
							: type == 100 ? ch.guild != 0 && c.guild == ch.guild : type == 101 && c.referrer == ch.id)
						list.add(c);
				if (type == 1)
					list.sort((a, b) -> b.level - a.level);
				if (type == 100)
					list.sort((a, b) -> a.rank - b.rank);
				players(type, page, rows, list);
				return;
			}
			case 61: { // a player's info: as the map shows a character, then guild, rank and the guild's name
				Ch c = ch(r.readInt());
				if (c == null) { result(op, NOT_FOUND); return; }
				code = OK;
				send(op, person(f().b(OK).u(""), c).i(c.guild).b(c.rank).u(c.guild != 0 ? "guild" + c.guild : ""));
				return;
			}
			case 64: case 67:
				result(op, ch(r.readInt()) != null ? OK : NOT_FOUND);
				return;
			case 62: case 63: case 65: case 66: case 78: {
				int id = r.readInt();
				Ch c = ch(id);
				if (c == null || c == ch) { result(op, c == null ? NOT_FOUND : NOT_ALLOWED); return; }
				if (op == 62) {
					ch.friends.add(id);
					ch.blocked.remove(id);
				} else if (op == 63) {
					ch.blocked.add(id);
					ch.friends.remove(id);
				} else if (op == 65)
					ch.friends.remove(id);
				else if (op == 66)
					ch.blocked.remove(id);
				else
					c.relations.add(ch.id);
				result(op, OK);
				return;
			}
			case 68: { // invite to the team (its leader, or one in none); one kept online without a client answers at once
				r.readInt();
				Ch c = ch(r.readInt());
				if (c == null || session(c) == null || c == ch)
					result(op, NOT_FOUND);
				else if (c.team != 0 || ch.team != 0 && ch.team != ch.id)
					result(op, NOT_ALLOWED);
				else {
					c.invite = ch.id;
					result(op, OK);
					if (session(c).socket == null)
						answerInvite(c);
				}
				return;
			}
			case 69: case 75: { // the team's leader takes a member out (TradeMenu option 104), or hands the lead to it (105)
				Ch c = ch(r.readInt());
				if (c == null || c == ch || ch.team != ch.id || c.team != ch.team) { result(op, NOT_ALLOWED); return; }
				int team = ch.team;
				if (op == 69)
					c.team = 0;
				else
					for (Ch m : chars)
						if (m.team == team)
							m.team = c.id;
				regroup(op == 69 ? team : c.id);
				result(op, OK);
				return;
			}
			case 76: { // leave the team (option 106); without its leader the lead goes to the next member
				if (ch.team == 0) { result(op, NOT_ALLOWED); return; }
				int team = ch.team;
				ch.team = 0;
				regroup(team);
				result(op, OK);
				return;
			}
			case 77: { // the leader breaks the team up (option 107)
				int team = ch.team;
				if (team == 0 || team != ch.id) { result(op, NOT_ALLOWED); return; }
				for (Ch m : chars)
					if (m.team == team)
						m.team = 0;
				result(op, OK);
				return;
			}
			case 72: { // rank 0 = expel; the leader giving rank 1 hands the lead over and is vice then
				Ch c = ch(r.readInt());
				r.readInt();
				int rank = r.readInt();
				if (c == null || c.guild != ch.guild || ch.guild == 0)
					result(op, NOT_FOUND);
				else if (c == ch || ch.rank > 3 || c.rank <= ch.rank || rank < 0 || rank > 5
						|| rank != 0 && rank <= ch.rank && !(rank == 1 && ch.rank == 1))
					result(op, NOT_ALLOWED);
				else {
					c.rank = rank;
					if (rank == 1)
						ch.rank = 2;
					if (rank == 0)
						c.guild = 0;
					result(op, OK);
				}
				return;
			}
			case 73: case 74: { // a member leaves the guild; its leader disbands it
				if (ch.guild == 0 || op == 73 && ch.rank == 1 || op == 74 && ch.rank != 1) { result(op, NOT_ALLOWED); return; }
				int g = ch.guild;
				for (Ch c : chars)
					if (c == ch || op == 74 && c.guild == g) {
						c.guild = 0;
						c.rank = 0;
					}
				result(op, OK);
				return;
			}
			case 70: case 132: { // open a trade with a player who is online; both are told who trades with them (520)
				if (op == 70)
					r.readInt();
				Ch c = ch(r.readInt());
				if (c == null || session(c) == null || c == ch) { result(op, NOT_FOUND); return; }
				ch.tradeWith = c.id;
				c.tradeWith = ch.id;
				ch.offer.clear();
				c.offer.clear();
				ch.tradeMoney = c.tradeMoney = 0;
				ch.tradeOk = c.tradeOk = ch.tradeLocked = c.tradeLocked = false;
				result(op, OK);
				send(520, f().i(c.id).u(c.name));
				session(c).send(520, f().i(ch.id).u(ch.name));
				return;
			}
			case 200: { // offer: money and the locked goods; once both have locked each sees the other's (521)
				ch.tradeMoney = r.readInt();
				ch.offer.clear();
				for (int n = r.readByte(), k = 0; k < n; k++) {
					int id = r.readInt();
					r.readByte();
					ch.offer.add(new Item(id, r.readShort()));
				}
				ch.tradeOk = false;
				Ch c = ch(ch.tradeWith);
				if (c == null || session(c) == null) { result(op, NOT_FOUND); return; }
				ch.tradeLocked = true;
				result(op, OK);
				if (session(c).socket == null && !c.tradeLocked)
					tradeBot(c, ch);
				if (c.tradeLocked) {
					send(521, offer(c));
					session(c).send(521, offer(ch));
				}
				return;
			}
			case 201: case 203: { // confirm; both confirmed = exchange, and both are told (522)
				Ch c = ch(ch.tradeWith);
				if (c == null) { result(op, NOT_FOUND); return; }
				ch.tradeOk = true;
				if (!c.tradeOk) { result(op, OK); return; }
				if (!swap(ch, c, false) || !swap(c, ch, false)) { result(op, NOT_ALLOWED); return; }
				swap(ch, c, true);
				swap(c, ch, true);
				ch.tradeWith = c.tradeWith = 0;
				done(op, OK);
				Session s = session(c);
				if (s != null)
					s.sync();
				ended(ch, OK);
				ended(c, OK);
				return;
			}
			case 202: case 204: case 135: { // the other side is told that the trade was cancelled
				Ch c = ch(ch.tradeWith);
				if (c != null && c.tradeWith == ch.id)
					ended(c, CANCELLED);
				ch.tradeWith = 0;
				result(op, OK);
				return;
			}
			case 80: case 81: case 82: {
				// the search (0 = any): category (category()), grade, level (kinds needing at most it), kind (the item id);
				// action 125: only listings with a buyout, 126: those nobody has bid on, 127: those the money covers
				String key = "";
				int cat = 0, grade = 0, level = 0, kind = 0, min = 0, max = Integer.MAX_VALUE, sort = 0, action = -1, page, rows;
				if (op == 80) {
					cat = r.readInt();
					grade = r.readInt();
					level = r.readInt();
					kind = r.readInt();
					page = r.readInt();
					rows = r.readByte();
					min = r.readInt();
					max = r.readInt();
					key = r.readUTF();
					sort = r.readInt();
					action = r.readInt();
					if (max <= 0)
						max = Integer.MAX_VALUE;
				} else {
					page = r.readInt();
					rows = r.readInt();
				}
				List<Listing> list = new ArrayList<>();
				for (Listing l : market) {
					int id = l.item.id;
					int[] k = kind(id);
					if (op == 81 ? l.seller == ch.id : op == 82 ? l.bidder == ch.id
							: name(id).contains(key) && l.price >= min && l.price <= max && (cat == 0 || category(id) == cat)
									&& (grade == 0 || k[9] == grade) && (level == 0 || k[5] <= level) && (kind == 0 || id == kind)
									&& (action != 125 || l.buyout > 0) && (action != 126 || l.bidder < 0)
									&& (action != 127 || l.price <= ch.money))
						list.add(l);
				}
				if (sort != 0)
					list.sort((a, b) -> a.price - b.price);
				marketPage(op, page, rows, list);
				return;
			}
			case 83: case 85: { // buy now, or bid (a bid at the buyout price buys)
				Listing l = listing(r.readInt());
				int price = op == 85 ? r.readInt() : 0;
				if (l == null || l.seller == ch.id) { result(op, l == null ? NOT_FOUND : NOT_ALLOWED); return; }
				if (op == 83)
					price = l.buyout > 0 ? l.buyout : l.price;
				if (op == 85 && (price <= l.price && l.bidder >= 0 || price < l.price)) { result(op, NOT_ALLOWED); return; }
				if (ch.money < price) { result(op, NO_MONEY); return; }
				if (op == 85 && (l.buyout == 0 || price < l.buyout)) {
					l.price = price;
					l.bidder = ch.id;
					result(op, OK);
					return;
				}
				ch.money -= price;
				ch(l.seller).money += price;
				give(ch.bag, l.item.id, l.item.count);
				market.remove(l);
				note(ch, name(l.item.id), ch(l.seller).name);
				done(op, OK);
				return;
			}
			case 84: {
				Listing l = listing(r.readInt());
				if (l == null || l.seller != ch.id) { result(op, l == null ? NOT_FOUND : NOT_ALLOWED); return; }
				market.remove(l);
				give(ch.bag, l.item.id, l.item.count);
				done(op, OK);
				return;
			}
			case 86: { // put goods of the bag on the market
				int id = r.readInt();
				r.readByte();
				int n = r.readInt(), price = r.readInt(), buyout = r.readInt();
				Item i = find(ch.bag, id);
				if (price <= 0 || buyout != 0 && buyout < price || i == null || i.bound || i.worn != 0 || !take(ch.bag, id, n)) {
					result(op, NOT_ALLOWED);
					return;
				}
				list(ch, id, n, price, buyout);
				done(op, OK);
				return;
			}
			case 90: // the ticket, how many came in with it and whether its reward (one item1002) waits
				send(op, f().u("ticket" + ch.id).i(brought()).b(brought() > 0 && !ch.ticketClaimed ? 1 : 0));
				return;
			case 91:
				send(op, f().u(ch.ticketClaimed ? "" : name(1002)));
				return;
			case 92:
				send(op, f().u("").b(brought() > 0 && !ch.ticketClaimed ? 1 : 0));
				return;
			case 93:
				if (ch.ticketClaimed || brought() == 0) { result(op, NOT_ALLOWED); return; }
				ch.ticketClaimed = true;
				give(ch.bag, 1002, 1);
				done(op, OK);
				return;
			case 105: { // sendGoods(id, n, target, flag): bought from the shop whose page was asked last, at its price, for a character
				int id = r.readInt(), n = r.readInt();
				Ch c = ch(r.readInt());
				buy(op, c, id, n, c != null && shop != null && Arrays.stream(shop.goods).anyMatch(p -> Arrays.stream(p).anyMatch(k -> k == id)));
				return;
			}
			case 106: { // giveGoods(id, n, target): to a character, or to an NPC of the map that takes these goods for their price
				int id = r.readInt(), n = r.readInt(), to = r.readInt();
				Ch c = ch(to);
				Npc npc = npc(to);
				if (npc != null && npc.map == ch.map && npc.wants == id && take(ch.bag, id, n)) {
					ch.money += kind(id)[1] * n;
					done(op, OK);
				} else if (c == null || !take(ch.bag, id, n))
					result(op, NOT_FOUND);
				else {
					give(c.bag, id, n);
					done(op, OK);
				}
				return;
			}
			case 110: {
				int id = r.readInt();
				if (id == 0) { // the quests on offer: not held yet; high bits of the type = level too low
					F f = f().b(OK).u("").i(0);
					List<int[]> offer = new ArrayList<>();
					for (int[] o : QUESTS)
						if (held(ch, o[0]) == null)
							offer.add(o);
					f.b(offer.size());
					for (int[] o : offer)
						f.i(o[0]).i(o[4]).u("quest" + o[0]).i(o[1] | (ch.level < o[4] ? 1 << 16 : 0));
					send(op, f);
					return;
				}
				int[] o = offer(id); // a quest on offer or held: as the list's row, then its rewards and the NPC that gives it
				if (o == null) { result(op, NOT_FOUND); return; }
				Npc g = giver(id);
				send(op, f().b(OK).u("").i(id).u("quest" + id).u(g.name).u("quest" + id).i(o[1] | (ch.level < o[4] ? 1 << 16 : 0))
						.i(o[4]).i(100).i(10).i(0).i(0).i(0).i(0).i(0).b(index(g)).s(g.map).s(g.x).s(g.y));
				return;
			}
			case 111: case 112: { // where the character walked to (111), or a transfer (112); its map's clients are told
				int old = ch.map;
				if (op == 111) {
					r.readShort();
					ch.map = r.readShort();
					ch.x = r.readShort();
					ch.y = r.readShort();
				} else {
					r.readInt();
					r.readByte();
					ch.map = r.readInt();
					ch.x = r.readInt();
					ch.y = r.readInt();
				}
				if (ch.map != old)
					tell(old, ch, true);
				tell(ch.map, ch, false);
				result(op, OK);
				return;
			}
			case 113: {
				Quest q = held(ch, r.readInt());
				if (q != null)
					ch.quests.remove(q);
				result(op, q != null ? OK : NOT_FOUND);
				return;
			}
			case 114: case 115: { // 114: 0 share with the team, 1 accept, or hand in when done; 115: accept / hand in
				int action = op == 115 ? 1 : r.readByte(), id = r.readInt();
				quest(ch);
				Quest q = held(ch, id);
				if (action == 0) {
					if (q == null || ch.team == 0) { result(op, NOT_ALLOWED); return; }
					for (Ch c : chars)
						if (c != ch && c.team == ch.team && held(c, id) == null)
							c.quests.add(new Quest(q.id, q.kind, q.target, q.need));
					result(op, OK);
					return;
				}
				int[] o = offer(id);
				if (q == null && o != null && ch.level >= o[4]) {
					ch.quests.add(new Quest(o[0], o[1], o[2], o[3]));
				} else if (q != null && q.status == 1) {
					if (q.kind == 1)
						take(ch.bag, q.target, q.need);
					q.status = 2;
					ch.money += 100;
				} else {
					result(op, NOT_ALLOWED);
					return;
				}
				done(op, OK);
				quests();
				return;
			}
			case 116: { // talk to an NPC of the character's map: its services, then its quests: those it offers, those it takes back
				Npc n = npc(r.readInt());
				if (n == null || n.map != ch.map) { result(op, NOT_FOUND); return; }
				code = OK;
				F f = f().b(OK).u("").i(n.id).b(n.services.length + n.lists.length);
				for (int k : n.services)
					f.b(k).u(SERVICES[k]).i(k == 0 ? n.wants : k == 3 ? WORK_KIND : 0); // what it takes, or its work's kind
				for (int t : n.lists) // 82: an entry list (the client's screen 82) of list type t
					f.b(82).u(t == 4 ? "ranking" : t == 25 ? "shop" : "goods").i(t);
				quest(ch);
				List<Quest> its = new ArrayList<>();
				for (int id : n.quests) {
					Quest q = held(ch, id);
					if (q == null) { // on offer: its dialog accepts it
						q = new Quest(id, offer(id)[1], offer(id)[2], offer(id)[3]);
						q.status = 1;
					}
					if (q.status != 2) // a held one: done, to hand in (1), or under way (0), which the dialog only shows
						its.add(q);
				}
				f.b(its.size());
				for (Quest q : its) // the dialog's rewards (the money 115 gives), its choices and its extras
					record(f, q, q.status == 1 ? 1 : 2).i(100).i(0).i(0).i(0).i(0).i(0).i(0).b(0).b(0);
				send(op, f);
				return;
			}
			case 120: {
				F f = f().b(ch.mails.size());
				for (Mail m : ch.mails)
					f.i(m.id).i(m.from).u(m.fromName).u(m.subject).i(m.flags);
				send(op, f);
				return;
			}
			case 121: {
				Mail m = mail(r.readInt());
				if (m == null) { result(op, NOT_FOUND); return; }
				m.flags &= ~1;
				F f = f().i(m.id).i(m.from).u(m.fromName).u(m.body).i(m.coins).i(0).b(m.att != null ? 1 : 0);
				if (m.att != null)
					f.i(m.att.id).u(name(m.att.id)).s(kind(m.att.id)[0]).s(m.att.count);
				send(op, f);
				return;
			}
			case 123: case 124: { // collect the attachment, or send it back
				Mail m = mail(r.readInt());
				if (m == null || (m.flags & 6) == 0) { result(op, NOT_FOUND); return; }
				Ch back = ch(m.from);
				if (op == 123) {
					if (m.att != null)
						give(ch.bag, m.att.id, m.att.count);
					ch.money += m.coins;
				} else if (back != null)
					deliver(ch, back, m.att, m.coins, m.subject, "");
				m.att = null;
				m.coins = 0;
				m.flags &= ~6;
				done(op, OK);
				return;
			}
			case 125: {
				Mail m = mail(r.readInt());
				if (m != null)
					ch.mails.remove(m);
				result(op, m != null ? OK : NOT_FOUND);
				return;
			}
			case 126:
				ch.mails.removeIf(m -> (m.flags & 6) == 0);
				result(op, OK);
				return;
			case 127: case 150: {
				if (op == 150)
					r.readInt();
				int id = r.readInt();
				int[] k = kind(id);
				send(op, f().i(id).u(name(id) + " " + k[1]));
				return;
			}
			case 128: {
				int to = r.readInt();
				String toName = r.readUTF(), body = r.readUTF();
				int money = r.readInt();
				r.readInt();
				r.readByte();
				int attId = r.readInt();
				r.readByte();
				r.readByte();
				int attCount = r.readByte();
				int attItem = r.readInt();
				Ch c = ch(to) != null ? ch(to) : ch(toName);
				int item = attItem > 0 ? attItem : attId;
				Item att = item > 0 && attCount > 0 ? new Item(item, attCount) : null;
				if (c == null)
					result(op, NOT_FOUND);
				else if (money < 0 || ch.money < money || money > ch.balance)
					result(op, NO_MONEY);
				else if (att != null && !take(ch.bag, att.id, att.count))
					result(op, NOT_FOUND);
				else {
					ch.money -= money;
					deliver(ch, c, att, money, body.length() > 12 ? body.substring(0, 12) : body, body);
					done(op, OK);
				}
				return;
			}
			case 136: { // chat: to the players who see the channel, the sender too
				int channel = r.readByte(), target = r.readInt();
				String text = r.readUTF();
				// the linked item as sent: type, icon, level, colour, name, key (-1 none)
				String item = r.readByte() + "^" + r.readInt() + "^" + r.readByte() + "^" + r.readInt() + "^"
						+ r.readUTF().replace('^', ' ') + "^" + r.readInt();
				F line = f().i(ch.id).b(channel).u(ch.name).u(text.replace('^', ' ') + "^" + item).l(System.currentTimeMillis());
				result(op, OK);
				for (Session s : online)
					if (s.ch != null && !s.ch.blocked.contains(ch.id) && (s == this || (channel == 5 ? s.ch.id == target
							: channel == 3 ? ch.team != 0 && s.ch.team == ch.team
							: channel == 4 ? ch.guild != 0 && s.ch.guild == ch.guild : true)))
						s.send(501, line);
				return;
			}
			case 131: { // a chat link: the item of that key in the sender's bag
				Ch c = ch(r.readInt());
				Item i = c == null ? null : find(c.bag, r.readInt());
				if (i == null) { result(op, NOT_FOUND); return; }
				int[] k = kind(i.id);
				code = OK;
				send(op, f().b(OK).u("").i(i.id).u(name(i.id)).s(k[0]).u(name(i.id) + " " + k[1]));
				return;
			}
			case 140: case 141: { // 140: a list (kind 1) or an entry's detail (kind 0, as 141 without the kind)
				int a = r.readInt(), b = r.readInt();
				if (op == 140 && b == 1) {
					if (a != 2 && a != 4 && a % 1000 != 25) { result(op, NOT_FOUND); return; }
					entryList(op, a % 1000, a % 1000 == 25 ? a / 1000 : 1); // the shop list's tab n is list 25 + n * 1000
					return;
				}
				int id = op == 140 ? a : b;
				Ch c = ch(id);
				send(op, (op == 140 ? f().b(0) : f()).i(id).u(c != null ? c.name + " " + c.level : name(id) + " " + kind(id)[1]));
				return;
			}
			case 142: // the ranking by another filter
				entryList(op, 4, Math.max(1, Math.min(2, r.readInt())));
				return;
			case 143: { // an action of an entry list: the herald's goods (type 2) and its shop's (25) are bought one at a time by action 1
				Npc n = npc(r.readInt());
				int type = r.readInt(), id = r.readInt(), action = r.readInt();
				boolean sold = type == 2 || type == 25 && n != null && n.shop != null
						&& Arrays.stream(n.shop.goods).flatMapToInt(Arrays::stream).anyMatch(k -> k == id);
				if (!sold || action != 1 || !KINDS.containsKey(id)) { result(op, NOT_FOUND); return; }
				if (find(ch.bag, id) == null && ch.bag.size() >= ch.bagSize) { result(op, NOT_ALLOWED); return; }
				if (ch.money < kind(id)[1]) { result(op, NO_MONEY); return; }
				ch.money -= kind(id)[1];
				give(ch.bag, id, 1);
				done(op, OK);
				return;
			}
			case 100: { // a menu command on a character: 426 (the guild's post) is its leader's or vice's, the rest is taken without effect
				int command = r.readInt();
				r.readInt();
				result(op, command == 426 && (ch.guild == 0 || ch.rank > 2) ? NOT_ALLOWED : OK);
				return;
			}
			case 144: case 145: {
				if (op == 145)
					ch.bag.sort((a, b) -> a.id - b.id);
				done(op, OK);
				return;
			}
			case 146: case 147: case 163: {
				int id = r.readInt();
				Item i = find(ch.bag, id);
				int count = op == 147 ? (i == null ? 0 : i.count) : r.readInt();
				done(op, i != null && !i.bound && i.worn == 0 && take(ch.bag, id, count) ? OK : NOT_FOUND);
				return;
			}
			case 151:
				ch.pickup = r.readByte();
				result(op, OK);
				return;
			case 152: { // the 8 worn cells, 0x80000000|itemId or 0; what 160 would not wear is refused and stays off
				boolean refused = false;
				for (Item i : ch.bag)
					i.worn = 0;
				for (int n = r.readByte(), k = 0; k < n; k++) {
					Item i = find(ch.bag, r.readInt() & 0x7FFFFFFF);
					int[] v = i == null ? null : kind(i.id);
					if (v != null && (v[2] == 0 || !wearable(ch, v)))
						refused = true;
					else if (i != null)
						i.worn = k + 1;
				}
				if (refused) { // the bag first: its quest counts close a message that came before it
					sync();
					result(op, NOT_ALLOWED);
				} else
					done(op, OK);
				return;
			}
			case 130: case 153: case 154: case 155: { // settings kept as sent
				byte[] rest = new byte[r.available()];
				r.readFully(rest);
				ch.saved.put(String.valueOf(op), rest);
				result(op, OK);
				return;
			}
			case 160: case 161: case 162: { // use (160, on a target 162): wear a wearable, else use one up; 161 takes it off
				int id = r.readInt();
				Item i = find(ch.bag, id);
				if (i == null) { result(op, NOT_FOUND); return; }
				int[] k = kind(id);
				int slot = k[2];
				if (op == 161)
					i.worn = 0;
				else if (slot > 0) {
					if (!wearable(ch, k)) { result(op, NOT_ALLOWED); return; }
					for (Item o : ch.bag)
						if (o.worn == slot)
							o.worn = 0;
					i.worn = slot;
				} else {
					take(ch.bag, id, 1);
					ch.money += k[7];
					if (k[8] != 0)
						give(ch.bag, k[8], 1);
				}
				done(op, OK);
				return;
			}
			case 169: case 194: // the bag's item command (169) and menu command 291 (194) name goods of the bag
				if (op == 194 && r.readInt() != 291) { result(op, OK); return; }
				result(op, find(ch.bag, r.readInt()) != null ? OK : NOT_FOUND);
				return;
			case 164: case 165: { // compose: two of a kind make one of the next kind
				int id = r.readInt();
				if (!KINDS.containsKey(id + 1) || !take(ch.bag, id, 2)) { result(op, NOT_ALLOWED); return; }
				give(ch.bag, id + 1, 1);
				done(op, OK);
				return;
			}
			case 166: { // bulk compose: how many one, two and three kinds up can be made of these goods, the price of each, the goods' name
				int id = r.readInt();
				Item i = find(ch.bag, id);
				if (i == null || !KINDS.containsKey(id + 1)) { result(op, NOT_ALLOWED); return; }
				code = OK;
				F f = f().b(OK).u("");
				for (int up = 1; up <= 3; up++)
					f.i(KINDS.containsKey(id + up) ? i.count >> up : 0);
				send(op, f.i(COMPOSE_PRICE).u(" money").u(name(id)));
				return;
			}
			case 167: { // bulk compose: count made, unit 2, 1, 0 = one, two, three kinds up (2^up of the goods each)
				int id = r.readInt(), n = r.readInt(), up = 3 - r.readInt();
				if (n <= 0 || up < 1 || up > 3 || !KINDS.containsKey(id + up)) { result(op, NOT_ALLOWED); return; }
				if (ch.money < n * COMPOSE_PRICE) { result(op, NO_MONEY); return; }
				if (!take(ch.bag, id, n << up)) { result(op, NOT_FOUND); return; }
				ch.money -= n * COMPOSE_PRICE;
				give(ch.bag, id + up, n);
				done(op, OK);
				return;
			}
			case 180:
				pet();
				return;
			case 181: case 182: case 183: { // pet goods put on (181) / taken off (182) the pet; food fed (183)
				int a = r.readInt(), b = r.readInt();
				int c3 = r.readInt();
				Pet p = pet(op == 183 ? c3 : a);
				int id = op == 183 ? a : b;
				if (p == null) { result(op, NOT_FOUND); return; }
				if (op == 181) { petTake(op, p, id); return; }
				if (op == 182 ? !take(p.gear, id, 1) : !take(ch.bag, id, 1)) { result(op, NOT_FOUND); return; }
				if (op == 182)
					give(ch.bag, id, 1);
				else
					p.v[33] = Math.min(p.v[32], p.v[33] + 10);
				petDone(op);
				return;
			}
			case 184: { // more pet slots at the price table
				int n = r.readInt(), cost = 0;
				if (n <= 0 || ch.petSlots + n > PET_PRICES.length) { result(op, NOT_ALLOWED); return; }
				for (int k = ch.petSlots; k < ch.petSlots + n; k++)
					cost += PET_PRICES[k];
				if (ch.money < cost) { result(op, NO_MONEY); return; }
				ch.money -= cost;
				ch.petSlots += n;
				petDone(op);
				return;
			}
			case 185: { // a rename uses up one 30029
				Pet p = pet(r.readInt());
				String name = r.readUTF();
				if (p == null || !validName(name)) { result(op, p == null ? NOT_FOUND : INVALID); return; }
				if (!take(ch.bag, 30029, 1)) { result(op, NOT_FOUND); return; }
				p.name = name;
				petDone(op);
				return;
			}
			case 240: case 241: { // show this pet in the panel, for its equipment window (240) or its stats (241)
				if (op == 241)
					r.readByte();
				int slot = r.readShort();
				if (pet(slot) == null) { result(op, NOT_FOUND); return; }
				ch.petShown = slot;
				result(op, OK);
				pet();
				return;
			}
			case 242: { // refill: one 6012 from the bag fills the pet's energy
				Pet p = pet(r.readShort());
				if (p == null || !take(ch.bag, 6012, 1)) { result(op, NOT_FOUND); return; }
				p.v[33] = p.v[32];
				petDone(op);
				return;
			}
			case 243: case 244: { // the pet goes out with the player / comes back in
				int slot = r.readShort();
				if (pet(slot) == null || op == 244 && ch.petOut != slot) { result(op, NOT_FOUND); return; }
				ch.petOut = op == 243 ? slot : -1;
				result(op, OK);
				pet();
				return;
			}
			case 245: case 247: { // sell the pet (level * 50 + rank / 10 money) or release it; its goods go back
				int slot = r.readShort();
				Pet p = pet(slot);
				if (p == null) { result(op, NOT_FOUND); return; }
				ch.pets.remove(slot);
				for (Item i : p.gear)
					give(ch.bag, i.id, i.count);
				if (op == 245)
					ch.money += p.level * 50 + p.rank / 10;
				ch.petOut = ch.petOut == slot ? -1 : ch.petOut > slot ? ch.petOut - 1 : ch.petOut;
				if (ch.petShown >= slot && ch.petShown > 0)
					ch.petShown--;
				petDone(op);
				return;
			}
			case 246: { // boost: a boost good (type 0x200000) raises the rank by 100, to 1000
				Pet p = pet(r.readShort());
				r.readInt();
				Item stone = null;
				for (Item i : ch.bag)
					if ((kind(i.id)[3] & 0x200000) != 0)
						stone = i;
				if (p == null || stone == null || p.rank >= 1000) { result(op, p == null || stone == null ? NOT_FOUND : NOT_ALLOWED); return; }
				take(ch.bag, stone.id, 1);
				p.rank = Math.min(1000, p.rank + 100);
				petDone(op);
				return;
			}
			case 190: { // buy from the shop whose page was asked last, goods of the pane shown, at the kind's price
				int id = r.readInt(), n = r.readInt(), pane = r.readInt();
				boolean sold = shop != null && pane >= 0 && pane < shop.goods.length && Arrays.stream(shop.goods[pane]).anyMatch(k -> k == id);
				if (buy(op, ch, id, n, sold))
					note(ch, name(id), "" + n);
				return;
			}
			case 191: { // sell for half the price, to a shop that buys
				int id = r.readInt(), n = r.readInt();
				if (shop == null || !shop.buys) { result(op, NOT_ALLOWED); return; }
				Item i = find(ch.bag, id);
				if (i == null || i.bound || i.worn != 0 || !take(ch.bag, id, n)) { result(op, NOT_FOUND); return; }
				ch.money += kind(id)[1] / 2 * n;
				done(op, OK);
				return;
			}
			case 192: { // a shop page: the shop of an NPC here (its id), the pane of that id (0 the first)
				Npc at = npc(r.readInt());
				int id = r.readInt();
				if (at == null || at.shop == null || at.map != ch.map) { result(op, NOT_FOUND); return; }
				shop = at.shop;
				int pane = Math.max(0, Math.min(id - 1, shop.panes.length - 1));
				code = OK;
				// its id and kind, whether it buys the bag's goods, display only, a special pay item and its count, the
				// money of its currency (twice: the exchange's and the limit's), the text of too little money; its panes
				// (name, id, flags) and the one shown; that pane's goods: id, name, icon, count, stack, price, sell price,
				// currency, kind (1 equipment), level
				F f = f().b(OK).u("").i(at.id).b(shop.kind).b(shop.buys ? 1 : 0).b(0).b(0).i(0).i(ch.money).i(ch.money).u(TEXTS[NO_MONEY]);
				f.b(shop.panes.length);
				for (int i = 0; i < shop.panes.length; i++)
					f.u(shop.panes[i]).i(i + 1).b(0);
				f.b(pane).b(shop.goods[pane].length);
				for (int k : shop.goods[pane]) {
					int[] v = kind(k);
					f.i(k).u(name(k)).s(v[0]).s(v[2] > 0 ? 1 : 5).s(v[2] > 0 ? 1 : 999).i(v[1]).i(v[1] / 2).b(shop.kind).b(v[2] > 0 ? 1 : 0).s(v[5]);
				}
				send(op, f);
				return;
			}
			case 193: // 4000: the special shop's pay item, a top-up: never paid here
				result(op, r.readInt() == 4000 ? NOT_PAID : OK);
				return;
			case 210: { // depot: 1 in, 0 out; goods new to a full side do not fit
				int in = r.readByte(), id = r.readInt();
				r.readByte();
				int n = r.readInt();
				List<Item> to = in == 1 ? ch.depot : ch.bag;
				if (find(to, id) == null && to.size() >= (in == 1 ? ch.depotSize : ch.bagSize)) { result(op, NOT_ALLOWED); return; }
				Item i = find(in == 1 ? ch.bag : ch.depot, id);
				if (i == null || i.worn != 0 || !take(in == 1 ? ch.bag : ch.depot, id, n)) { result(op, NOT_FOUND); return; }
				give(to, id, n).durability = i.durability;
				done(op, OK);
				return;
			}
			case 211: {
				int in = r.readInt(), n = r.readInt();
				if (n <= 0 || (in == 1 ? ch.money : ch.depotMoney) < n) { result(op, NO_MONEY); return; }
				ch.money += in == 1 ? -n : n;
				ch.depotMoney += in == 1 ? n : -n;
				done(op, OK);
				return;
			}
			case 212: { // more room: 0 the bag, 2 the depot, at the price the client showed (BAG_ROOM, DEPOT_ROOM)
				boolean bag = r.readInt() == 0;
				int n = r.readInt(), size = bag ? ch.bagSize : ch.depotSize, cost = 0;
				int[] room = bag ? BAG_ROOM : DEPOT_ROOM;
				if (n <= 0 || size + n > room[1]) { result(op, NOT_ALLOWED); return; }
				for (int k = size; k < size + n; k++)
					cost += room[2] + room[3] * (k - room[0]);
				if (ch.money < cost) { result(op, NO_MONEY); return; }
				ch.money -= cost;
				if (bag)
					ch.bagSize += n;
				else
					ch.depotSize += n;
				done(op, OK);
				return;
			}
			case 213: case 214: { // repair: the quote (213: its cost, then 1 for all), or the repair at that cost (214); 1 money a point of wear, every worn-down piece with "all"
				int id = r.readInt();
				r.readByte();
				boolean all = r.readByte() != 0;
				int cost = 0;
				for (Item i : ch.bag)
					if ((all || i.id == id) && kind(i.id)[2] > 0)
						cost += DURABILITY - i.durability;
				if (cost == 0 || ch.money < cost) { result(op, cost == 0 ? NOT_FOUND : NO_MONEY); return; }
				if (op == 213) {
					code = OK;
					send(op, f().b(OK).u("").i(cost).b(all ? 1 : 0));
					return;
				}
				ch.money -= cost;
				for (Item i : ch.bag)
					if (all || i.id == id)
						i.durability = DURABILITY;
				done(op, OK);
				return;
			}
			case 220: { // the work's goods (GoodsGrid.writeAll): refused when they are not what the smith's work takes, else what it makes
				int kind = r.readByte();
				Map<Integer, Integer> put = new HashMap<>();
				for (int n = r.readByte(), g = 0; g < n; g++) {
					int id = r.readInt(), placed = 0;
					for (int m = r.readByte(), p = 0; p < m; p++) {
						r.readByte();
						placed += r.readByte();
						r.readShort();
					}
					put.merge(id, placed, Integer::sum);
				}
				worked = kind == WORK_KIND && workable(put);
				if (!worked) { result(op, NOT_FOUND); return; }
				code = OK;
				send(op, f().b(OK).u("").u(name(WORK_MADE)));
				return;
			}
			case 222: { // 1 = the work is done (what 220 took, again from the bag); with the flag set its slots and names
				int kind = r.readInt();
				boolean open = r.readByte() != 0;
				int choice = r.readByte();
				if (kind != WORK_KIND) { result(op, NOT_FOUND); return; }
				if (open) {
					code = OK;
					F f = f().b(OK).u("").b(WORK_KIND).b(0).b(0).u("craft").u(name(WORK_MADE)).b(10);
					for (int s = 0; s < 10; s++)
						if (s < WORK_SLOTS.length)
							f.i(WORK_SLOTS[s][0]).i(0).s(WORK_SLOTS[s][2]).u(name(WORK_SLOTS[s][1]));
						else
							f.i(-1).i(0).s(0).u("");
					send(op, f);
					return;
				}
				Map<Integer, Integer> need = new HashMap<>();
				for (int[] s : WORK_SLOTS)
					need.put(s[1], s[2]);
				if (choice != 1 || !worked || !workable(need)) { result(op, NOT_FOUND); return; }
				worked = false;
				for (int[] s : WORK_SLOTS)
					take(ch.bag, s[1], s[2]);
				give(ch.bag, WORK_MADE, 1);
				done(op, OK);
				return;
			}
			default: // the rest (commands, options, events, guides, work...) is taken without effect
				result(op, OK);
			}
		}

		/** True when the goods put (kind -> count) are what the smith's work takes and the bag holds them. */
		boolean workable(Map<Integer, Integer> put) {
			for (int[] s : WORK_SLOTS) {
				Item i = find(ch.bag, s[1]);
				if (put.getOrDefault(s[1], 0) < s[2] || i == null || i.count < s[2])
					return false;
			}
			return true;
		}

		Pet pet(int slot) {
			return slot >= 0 && slot < ch.pets.size() ? ch.pets.get(slot) : null;
		}

		/** The pet puts on pet goods (flag 8) of the bag; a piece it wears already goes back. */
		void petTake(int op, Pet p, int id) throws IOException {
			if ((kind(id)[4] & 8) == 0 || !take(ch.bag, id, 1)) { result(op, NOT_ALLOWED); return; }
			for (Item i : new ArrayList<>(p.gear))
				if (kind(i.id)[2] == kind(id)[2]) {
					p.gear.remove(i);
					give(ch.bag, i.id, i.count);
				}
			give(p.gear, id, 1);
			petDone(op);
		}

		/** RESULT ok, the bag and money, then the pet panel. */
		void petDone(int op) throws IOException {
			done(op, OK);
			pet();
		}

		/**
		 * 180: the panel of the shown pet (ShopScreen.loadState: name, its slot, level, tier, rank,
		 * 26 ints, 2 longs, max and current energy, a byte), then the open slots, the pet out, the
		 * list of pets and the shown pet's goods (id, name, icon, its equipment slot, type bits, flags).
		 */
		void pet() throws IOException {
			if (ch.petShown >= ch.pets.size())
				ch.petShown = 0;
			Pet p = pet(ch.petShown);
			long[] v = p != null ? p.v : new long[34];
			F f = f().bs(p != null ? p.name : "").b(p != null ? ch.petShown : -1).s(p != null ? p.level : 0)
					.b(p != null ? p.tier : 0).s(p != null ? p.rank : 0);
			for (int k = 4; k <= 29; k++)
				f.i((int) v[k]);
			f.l(v[30]).l(v[31]).i((int) v[32]).i((int) v[33]).b(0);
			f.b(ch.petSlots).b(ch.petOut).b(ch.pets.size());
			for (Pet q : ch.pets)
				f.s(q.sprite).s(q.level).s(q.rank).b(q.tier).u(q.name).b(q.kind).b(q.dir).b(q.flags);
			List<Item> gear = p != null ? p.gear : new ArrayList<>();
			f.b(gear.size());
			for (Item i : gear)
				f.i(i.id).u(name(i.id)).s(kind(i.id)[0]).b(kind(i.id)[2]).i(kind(i.id)[3]).s(kind(i.id)[4]);
			send(180, f);
		}
	}

	/** The answer of a character kept online without a client to a team invite: it joins the inviter's team. */
	static void answerInvite(Ch c) {
		Ch from = ch(c.invite);
		if (from != null && c.team == 0)
			c.team = from.team = from.team != 0 ? from.team : from.id;
	}

	/** What is left of a team: one member alone is no team; without its leader the lead goes to the first left. */
	static void regroup(int team) {
		List<Ch> left = new ArrayList<>();
		for (Ch c : chars)
			if (c.team == team)
				left.add(c);
		int lead = left.size() < 2 ? 0 : left.contains(ch(team)) ? team : left.get(0).id;
		for (Ch c : left)
			c.team = lead;
	}

	static int[] offer(int id) {
		for (int[] o : QUESTS)
			if (o[0] == id)
				return o;
		return null;
	}

	/** The NPC that gives the quest and takes it back. */
	static Npc giver(int id) {
		for (Npc n : npcs)
			for (int k : n.quests)
				if (k == id)
					return n;
		return null;
	}

	/** The NPC's index among its map's NPCs. */
	static int index(Npc n) {
		int i = 0;
		for (Npc o : npcs.subList(0, npcs.indexOf(n)))
			if (o.map == n.map)
				i++;
		return i;
	}

	static Quest held(Ch c, int id) {
		for (Quest q : c.quests)
			if (q.id == id)
				return q;
		return null;
	}

	/** A's offer as its trade partner sees it: money, then each of the goods (id, name, icon, count). */
	static F offer(Ch a) throws IOException {
		F f = f().i(a.tradeMoney).b(a.offer.size());
		for (Item i : a.offer)
			f.i(i.id).u(name(i.id)).s(kind(i.id)[0]).s(i.count);
		return f;
	}

	/** Tells c, if online, that its trade has ended (522: a result code, its text); c trades no more. */
	static void ended(Ch c, int code) throws IOException {
		c.tradeWith = 0;
		Session s = session(c);
		if (s != null)
			s.send(522, f().b(code).u(TEXTS[code]));
	}

	/**
	 * An online character without a client answering a trade once the other side has locked: it
	 * puts one of the first goods of its bag and a tenth of its money on its side, locks and
	 * confirms; with nothing in its bag it cancels.
	 */
	static void tradeBot(Ch bot, Ch with) throws IOException {
		if (bot.bag.isEmpty()) {
			bot.tradeWith = 0;
			ended(with, CANCELLED);
			return;
		}
		bot.offer.clear();
		bot.offer.add(new Item(bot.bag.get(0).id, 1));
		bot.tradeMoney = bot.money / 10;
		bot.tradeLocked = bot.tradeOk = true;
	}

	/** Whether a still has its offered money and goods; with move, moves them to b. */
	static boolean swap(Ch a, Ch b, boolean move) {
		if (a.money < a.tradeMoney)
			return false;
		for (Item i : a.offer)
			if (find(a.bag, i.id) == null || find(a.bag, i.id).count < i.count)
				return false;
		if (!move)
			return true;
		for (Item i : a.offer) {
			take(a.bag, i.id, i.count);
			give(b.bag, i.id, i.count);
		}
		a.money -= a.tradeMoney;
		b.money += a.tradeMoney;
		return true;
	}

	static void deliver(Ch from, Ch to, Item att, int coins, String subject, String body) {
		Mail m = new Mail();
		m.from = from.id;
		m.fromName = from.name;
		m.att = att;
		m.coins = coins;
		m.subject = subject;
		m.body = body;
		if (att != null || coins > 0)
			m.flags |= 2;
		to.mails.add(0, m);
	}
}
