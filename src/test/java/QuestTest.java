/*
 * Plays the quest flows on the world screen through keys, taps and the mail window, checking
 * Quest, QuestScreen and Game statics against GameServer's records for hero. world() puts the
 * player back on screen 22 at 120, 160 with nothing open, and each test begins with it. talk(),
 * log() and menu() then reach an NPC's dialog, the quest log with a chosen quest selected, and
 * that quest's option menu, reading QuestScreen's private screenState and optionCursor by
 * reflection. The tests change hero's quests, money and bag on the server, so they rely on the
 * server's starting data, such as quest 1 being held and droppable.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Quests accepted and handed in at an NPC, the offered quests, dropping, travel from a notice. */
public class QuestTest {

	/** In the world at the start place, with no window or message open. */
	static void world() throws Exception {

		// Logs in only when no player exists yet.
		if (Game.player == null)
			LoginTest.enterWorld();
		while (Game.messageText != null)
			Midlet.key(Midlet.FIRE);
		// The loop is held while the statics are reset, so no frame sees them half changed; walkTo
		// then starts the walk to 120, 160.
		LoopPause.hold();
		Game.goBack();
		Game.talkRows = null;
		Game.worldMenuRow = -1;
		Game.walkTo(Game.currentMap, 120, 160);
		LoopPause.release();
		// Waits for screen 22 with no pending request, the walk over and the position exact.
		Midlet.until(() -> Game.currentScreen() == 22 && !Game.waiting && !Game.walking && Game.player.posX == 120
				&& Game.player.posY == 160);
	}

	/** Talks to the NPC by a tap on it and waits for its answer to open. */
	static void talk(String name) throws Exception {

		MapUnit npc = WorldPeopleTest.unit(name);
		// Taps the NPC's map position; the answer is either screen 25 or a set of talk rows.
		WorldPeopleTest.tapAt(npc.posX, npc.posY);
		Midlet.until(() -> !Game.waiting && (Game.currentScreen() == 25 || Game.talkRows != null));
	}

	static int state() throws Exception {

		return Midlet.intField(QuestScreen.class, "screenState");
	}

	/** The quest log from the world's menu, its cursor on the quest. */
	static void log(int id) throws Exception {

		Midlet.key(Midlet.LEFT_SOFT);
		// The row with action 101 opens the quest log.
		while (Game.WORLD_MENU[Game.worldMenuRow] != 101)
			Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		assertEquals(0, state());
		// DOWN until questIndex points at the quest, so the quest must be in allQuests.
		while (((Quest) Quest.allQuests.elementAt(QuestScreen.questIndex)).id != id)
			Midlet.key(Midlet.DOWN);
	}

	/** The log's menu of the selected quest (state 1), its cursor on row. */
	static void menu(int row) throws Exception {

		Midlet.key(Midlet.FIRE);
		assertEquals(1, state());
		while (Midlet.intField(QuestScreen.class, "optionCursor") != row)
			Midlet.key(Midlet.DOWN);
	}

	@Test
	public void theEldersQuestIsAcceptedShowsInTheLogIsMetAndHandedInForItsReward() throws Exception {

		world();
		GameServer.Ch hero = WorldPeopleTest.ch("hero");
		talk("elder");
		assertEquals("the dialog offers quest 3", 3, QuestScreen.dialogQuest.id);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Quest.findById(3) != null);
		assertNotNull("the stand-in gave it", GameServer.held(hero, 3));
		Quest quest = Quest.findById(3);
		QuestRequirement wants = (QuestRequirement) quest.requirements.elementAt(0);
		// The requirement's count follows what hero's bag holds of item 1002 so far, which is not
		// yet enough.
		assertEquals("the log counts the bag's goods", GameServer.find(hero.bag, 1002).count, wants.count);
		assertFalse(quest.canComplete());
		assertTrue("the elder, its target on this map, is a notice", notice("elder"));

		talk("elder");
		assertEquals("under way: the dialog only shows it", 2, QuestScreen.dialogQuest.status);
		Midlet.key(Midlet.FIRE);
		assertEquals(25, Game.currentScreen());
		Midlet.key(Midlet.RIGHT_SOFT);

		// mail1 brings the third item1002
		MailTest.inbox();
		MailTest.select("mail1");
		MailTest.read();
		Midlet.key(Midlet.FIRE);
		// After FIRE and key 4 on the open mail, quest 3 must become completable, and message 719
		// must name the quest's title and the elder.
		Midlet.key(Canvas.KEY_NUM4);
		Midlet.until(() -> Quest.findById(3).canComplete());
		assertEquals("the log says it is done", StringUtil.format(Game.getText(719), quest.title, "elder"), Game.messageText);

		world();
		// Money before the hand-in, so the reward can be measured.
		int money = hero.money;
		talk("elder");
		assertEquals("done: the dialog hands it in", 1, QuestScreen.dialogQuest.status);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Quest.findById(3).completed);
		// The reward is the dialog quest's valueA added to hero's money, which Settings.gold must
		// then show.
		assertEquals("the reward", money + QuestScreen.dialogQuest.valueA, hero.money);
		Midlet.until(() -> Settings.gold == hero.money);
		assertNull("the elder took the goods", GameServer.find(hero.bag, 1002));
		assertEquals(0, Game.bagGrid.countById(1002));
	}

	/** Whether the place is a notice, once. */
	static boolean notice(String name) {

		// Counts the entries of Quest.notices with this name; two or more fail the assert, so the
		// answer means exactly one entry or none.
		int n = 0;
		for (int i = 0; i < Quest.notices.size(); i++)
			if (((ItemEntry) Quest.notices.elementAt(i)).name.equals(name))
				n++;
		assertTrue("a place is a notice once", n < 2);
		return n == 1;
	}

	@Test
	public void anOfferedQuestsDetailShowsAndARefusalKeepsTheList() throws Exception {

		world();
		log(2);
		// The '0' key in the log opens the list of offered quests (state 9).
		Midlet.key('0');
		Midlet.until(() -> state() == 9);
		int row = 0;
		while (((ListRecord) Quest.listedQuests.elementAt(row)).id != 4)
			row++;
		// typeInfo shifted right by 16 must be 1 for quest 4, the quest that needs level 30.
		assertTrue("level 30 is above hero's", ((ListRecord) Quest.listedQuests.elementAt(row)).typeInfo >> 16 == 1);
		while (Game.selectedRow != row)
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> state() == 10);
		GameServer.Npc guard = GameServer.giver(4);
		// State 10 shows quest 4's detail from Quest.tracker, compared field by field with the
		// server's giver and offer data.
		assertEquals(4, Quest.tracker.questId);
		assertEquals("quest4", Quest.tracker.title);
		assertEquals(guard.name, Quest.tracker.npcName);
		assertEquals(GameServer.offer(4)[4], Quest.tracker.statusValue);
		assertArrayEquals("its NPC's place", new int[] { guard.map, guard.x, guard.y },
				new int[] { Quest.tracker.mapId, Quest.tracker.posX, Quest.tracker.posY });

		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(9, state());
		// Asks for quest 99, which the server does not offer, while the loop is held. The refusal
		// must bring a message, leave state 9 and keep the earlier tracker.
		LoopPause.hold();
		Game.connection.requestQuestInfo(99);
		LoopPause.release();
		Midlet.until(() -> Game.messageText != null);
		assertEquals(GameServer.TEXTS[GameServer.NOT_FOUND], Game.messageText);
		assertEquals("a refusal is no tracker", 9, state());
		assertEquals(4, Quest.tracker.questId);
	}

	@Test
	public void aDroppableQuestIsDroppedAndAnotherShows770() throws Exception {

		world();
		GameServer.Ch hero = WorldPeopleTest.ch("hero");
		log(1);
		// Row 2 of the menu, then FIRE, opens the drop confirmation (state 8); the next FIRE
		// confirms it.
		menu(2);
		Midlet.key(Midlet.FIRE);
		assertEquals(8, state());
		Midlet.key(Midlet.FIRE);
		// The client drops quest 1 from its log at once, and the server's copy is then awaited.
		assertNull("quest 1 has flag 8", Quest.findById(1));
		assertEquals("back on the log", 0, state());
		Midlet.until(() -> GameServer.held(hero, 1) == null);

		while (((Quest) Quest.allQuests.elementAt(QuestScreen.questIndex)).id != 2)
			Midlet.key(Midlet.DOWN);
		menu(2);
		// The same two presses on quest 2 are refused with text 770, and the quest stays on both
		// the client and the server.
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.FIRE);
		assertEquals(Game.getText(770), Game.messageText);
		assertNotNull(Quest.findById(2));
		assertNotNull(GameServer.held(hero, 2));
	}

	@Test
	public void theLogsTravelWalksToAQuestsTargetThatIsANotice() throws Exception {

		world();
		GameServer.Npc guard = GameServer.giver(2);
		assertTrue("the map's guard, which takes quests 1 and 2 back", notice(guard.name));
		log(2);
		// Row 0 of the menu opens the travel menu (state 2); FIRE there returns to the world
		// screen while the player walks to the guard's position.
		menu(0);
		Midlet.key(Midlet.FIRE);
		assertEquals("the travel menu", 2, state());
		Midlet.key(Midlet.FIRE);
		assertEquals(22, Game.currentScreen());
		Midlet.until(() -> Game.player.posX == guard.x && Game.player.posY == guard.y);
		// FIRE at the guard's position talks to it, which must open talk rows for the guard's id.
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.talkRows != null);
		assertEquals("the guard is talked to", guard.id, Game.talkNpcId);
	}
}
