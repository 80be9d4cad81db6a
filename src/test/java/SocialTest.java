/*
 * Drives the friends window (screen 57) and the player lists, team window and tickets reached from
 * the world menu, comparing each row with GameServer's characters. world resets to the map with
 * nothing open, and open runs one world-menu action and waits for its reply. pick taps a character
 * and chooses from its popup, select moves the selection onto a named row, and sameRow checks a
 * row field by field. Several tests change friends, blocks or the team and then undo it through
 * the UI, checking the result.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The friends window and its tabs, the lists of players the world's menu opens, the
 * team and the tickets (TradeMenu), against the stand-in.
 */
public class SocialTest {

	/** In the world with no window or message open. */
	static void world() throws Exception {

		// Logs in and enters the world only when there is no player yet; later calls reuse that
		// session.
		if (Game.player == null)
			LoginTest.enterWorld();
		// Each FIRE dismisses one message, and goBack then closes any open window.
		while (Game.messageText != null)
			Midlet.key(Midlet.FIRE);
		Game.goBack();
		Midlet.until(() -> Game.currentScreen() == 22 && !Game.waiting);
		// Two more frames run before the caller's keys or taps.
		Midlet.frames(2);
	}

	/** Runs the world's menu row of action and waits for what it asked (a skill's row drops the keys of 3 frames). */
	static void open(int action) throws Exception {

		Midlet.key(Midlet.LEFT_SOFT);
		// DOWN until the highlighted row's action matches; an action missing from WORLD_MENU would
		// loop forever.
		while (Game.WORLD_MENU[Game.worldMenuRow] != action)
			Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		// Four frames outlast the three in which keys can be dropped, before the wait for the
		// reply.
		Midlet.frames(4);
		Midlet.until(() -> !Game.waiting);
	}

	static GameServer.Ch ch(String name) {

		return WorldPeopleTest.ch(name);
	}

	/** Picks the character in the world and runs row key of its popup. */
	static void pick(String name, char key) throws Exception {

		world();
		// The character's map position comes from WorldPeopleTest.character, and screen 72 is its
		// popup, where key picks the row.
		Settings s = WorldPeopleTest.character(ch(name).id);
		WorldPeopleTest.tapAt(s.posX, s.posY);
		assertEquals(72, Game.currentScreen());
		Midlet.key(key);
	}

	/** Moves the selection onto the row of the page showing name. */
	static void select(Vector rows, String name) throws Exception {

		int row = 0;
		// This is a linear search from row 0; a name missing from rows runs past the end and
		// Vector.elementAt throws.
		while (!((Settings) rows.elementAt(row)).name.equals(name))
			row++;
		// The selection moves one key at a time toward the row, downward or upward.
		while (Game.selectedRow < row)
			Midlet.key(Midlet.DOWN);
		while (Game.selectedRow > row)
			Midlet.key(Midlet.UP);
	}

	static List<String> names(Vector rows) {

		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++)
			names.add(((Settings) rows.elementAt(i)).name);
		return names;
	}

	/** A row as the stand-in has the character: level, online, rank, relation to hero, contribution. */
	static void sameRow(GameServer.Ch c, Settings row) {

		GameServer.Ch hero = ch("hero");
		assertEquals(c.id, row.id);
		assertEquals(c.name, row.name);
		assertEquals(c.level, row.level);
		// A character counts as online when GameServer has a session for it.
		assertEquals(GameServer.session(c) != null ? 1 : 0, row.online);
		assertEquals(c.rank, row.rank);
		// Friend is checked before blocked, so a character on both lists reads 1.
		assertEquals(hero.friends.contains(c.id) ? 1 : hero.blocked.contains(c.id) ? 2 : 0, row.relation);
		// Contribution is ten times the level, so level 7 gives 70.
		assertEquals(c.level * 10, row.contribution);
	}

	@Test
	public void aFriendsInfoShowsHerDataAndDeleteTakesHerOffTheList() throws Exception {

		world();
		GameServer.Ch hero = ch("hero"), mira = ch("mira");
		// Popup row 3 adds mira as a friend.
		pick("mira", '3');
		Midlet.until(() -> hero.friends.contains(mira.id));
		world();
		open(0);
		assertEquals(57, Game.currentScreen());
		assertEquals("the friends", 0, TradeMenu.mode);
		assertEquals(hero.friends.size(), TradeMenu.list.size());
		select(TradeMenu.list, "mira");
		sameRow(mira, (Settings) TradeMenu.list.elementAt(Game.selectedRow));

		Midlet.key(Midlet.FIRE);
		// A friend's options are TradeMenu.playerOptions, and '1' is info.
		assertArrayEquals(TradeMenu.playerOptions, TradeMenu.optionIds);
		Midlet.key('1');
		Midlet.until(() -> Game.currentScreen() == 47 && !Game.waiting);
		assertEquals("her info in the profile window", 1, Game.screen);
		assertNull("without hero's equipment", Game.sideGrid);
		Settings info = GoodsGrid.settings;
		assertEquals(mira.id, info.id);
		assertEquals("mira", info.name);
		assertEquals(mira.level, info.level);
		assertEquals(mira.job, info.job);
		assertEquals(mira.rank, info.rank);
		assertEquals(mira.guild, info.guildId);
		assertEquals("guild" + mira.guild, info.guildName);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals("back to the friends", 57, Game.currentScreen());

		select(TradeMenu.list, "mira");
		Midlet.key(Midlet.FIRE);
		// '3' is delete, which asks first (state 2); UP then FIRE confirms it.
		Midlet.key('3');
		assertEquals("delete asks first", 2, TradeMenu.state);
		Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> !hero.friends.contains(mira.id));
		Midlet.until(() -> TradeMenu.mode == 0 && !names(TradeMenu.list).contains("mira"));
		assertEquals("the list came again", hero.friends.size(), TradeMenu.list.size());
	}

	@Test
	public void aPlayerBlockedFromThePickIsOnTheBlockedTabAndIsUnblockedThere() throws Exception {

		world();
		GameServer.Ch hero = ch("hero"), tor = ch("tor");
		// Popup row 6 blocks tor.
		pick("tor", '6');
		Midlet.until(() -> hero.blocked.contains(tor.id));
		world();
		open(0);
		// RIGHT turns to the blocked tab, mode 1.
		Midlet.key(Midlet.RIGHT);
		Midlet.until(() -> TradeMenu.mode == 1 && !Game.waiting);
		select(TradeMenu.list, "tor");
		sameRow(tor, (Settings) TradeMenu.list.elementAt(Game.selectedRow));
		Midlet.key(Midlet.FIRE);
		assertArrayEquals(new int[] { 94, 114, 44 }, TradeMenu.optionIds);
		// '2' is option 114, which unblocks.
		Midlet.key('2');
		Midlet.until(() -> !hero.blocked.contains(tor.id));
		Midlet.until(() -> TradeMenu.mode == 1 && TradeMenu.list != null && !names(TradeMenu.list).contains("tor"));
		assertEquals("the blocked tab came again", hero.blocked.size(), TradeMenu.list.size());
	}

	@Test
	public void theOnlineAndByLevelListsPageAndTheirPopupAddsAFriend() throws Exception {

		world();
		GameServer.Ch hero = ch("hero");
		List<GameServer.Ch> online = new ArrayList<>(), byLevel;
		synchronized (GameServer.class) {
			for (GameServer.Ch c : GameServer.chars)
				if (GameServer.session(c) != null)
					online.add(c);
			byLevel = new ArrayList<>(GameServer.chars);
		}
		byLevel.sort((a, b) -> b.level - a.level);
		// Action 112 lists the characters online, seven to a page.
		open(112);
		assertEquals("those online", 8, TradeMenu.mode);
		assertEquals(7, TradeMenu.list.size());
		// This is the ceiling of online/7, so eight online give (8 + 6) / 7 = 2 pages.
		assertEquals((online.size() + 6) / 7, Game.pageCount);
		for (int i = 0; i < 7; i++)
			sameRow(online.get(i), (Settings) TradeMenu.list.elementAt(i));
		Midlet.key(Midlet.DOWN);
		assertEquals("down moves on the page", 1, Game.selectedRow);
		assertEquals(0, Game.pageIndex);
		// '#' asks for page 1, whose first row is the eighth character online.
		Midlet.key('#');
		Midlet.until(() -> Game.pageIndex == 1 && !Game.waiting);
		sameRow(online.get(7), (Settings) TradeMenu.list.elementAt(0));
		Settings row = (Settings) TradeMenu.list.elementAt(0);
		Midlet.key(Midlet.FIRE);
		assertArrayEquals("info, whisper, friend, command, close", new int[] { 94, 95, 96, 116, 44 }, TradeMenu.optionIds);
		// '3' is option 96, friend.
		Midlet.key('3');
		Midlet.until(() -> hero.friends.contains(row.id));

		world();
		open(113);
		assertEquals("by level", 9, TradeMenu.mode);
		assertEquals((byLevel.size() + 6) / 7, Game.pageCount);
		for (int i = 0; i < 7; i++)
			sameRow(byLevel.get(i), (Settings) TradeMenu.list.elementAt(i));
		Midlet.key('#');
		Midlet.until(() -> Game.pageIndex == 1 && !Game.waiting);
		sameRow(byLevel.get(7), (Settings) TradeMenu.list.elementAt(0));
	}

	@Test
	public void theRelationsTabAndTheGuildsListOfferTheOptionsTheirReplyGives() throws Exception {

		world();
		open(0);
		// Two RIGHTs reach the relations tab, mode 2, whose first row is tor.
		Midlet.key(Midlet.RIGHT);
		Midlet.until(() -> TradeMenu.mode == 1 && !Game.waiting);
		Midlet.key(Midlet.RIGHT);
		Midlet.until(() -> TradeMenu.mode == 2 && !Game.waiting);
		assertEquals("tor asked hero", "tor", ((Settings) TradeMenu.list.elementAt(0)).name);
		Midlet.key(Midlet.FIRE);
		assertArrayEquals(new int[] { 94, 96, 44 }, TradeMenu.optionIds);
		// Labels are numbered from 1 and take their text from Game.getText(0, id).
		assertEquals("1." + Game.getText(0, 94), TradeMenu.optionLabels[0]);

		world();
		open(114);
		assertEquals("the guild's list", 10, TradeMenu.mode);
		GameServer.Ch hero = ch("hero");
		List<String> guild = new ArrayList<>();
		synchronized (GameServer.class) {
			// Guild members are all the characters sharing hero's guild, hero included.
			for (GameServer.Ch c : GameServer.chars)
				if (c.guild == hero.guild)
					guild.add(c.name);
		}
		assertEquals(guild.size(), TradeMenu.list.size());
		select(TradeMenu.list, "mira");
		Midlet.key(Midlet.FIRE);
		assertArrayEquals(new int[] { 94, 95, 44 }, TradeMenu.optionIds);
	}

	@Test
	public void theInvitedCharacterJoinsTheTeamWhoseWindowListsItAndLeavingEndsIt() throws Exception {

		world();
		GameServer.Ch hero = ch("hero"), mira = ch("mira");
		// Popup row 4 invites mira, and GameServer makes hero's id the team of both.
		pick("mira", '4');
		Midlet.until(() -> mira.team == hero.id && hero.team == hero.id);
		world();
		open(2);
		assertEquals(61, Game.currentScreen());
		assertEquals(6, TradeMenu.mode);
		assertEquals("hero leads", hero.id, Game.player.teamId);
		assertEquals(2, Game.partyTotal);
		// Row 0 of partyMembers is the leader, hero.
		assertEquals(hero.id, ((Settings) Game.partyMembers.elementAt(0)).id);
		sameRow(mira, (Settings) Game.partyMembers.elementAt(1));

		Midlet.key(Midlet.FIRE);
		assertArrayEquals("leave, break up, close", new int[] { 106, 107, 44 }, TradeMenu.optionIds);
		// '1' is leave (106), which asks first; UP then FIRE confirms it.
		Midlet.key('1');
		assertEquals(2, TradeMenu.state);
		Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		// With hero gone the team of two ends, so mira's team is cleared too.
		Midlet.until(() -> hero.team == 0 && Game.partyMembers.size() == 0 && !Game.waiting);
		assertEquals("one left alone is no team", 0, mira.team);
		assertEquals(0, Game.player.teamId);
		assertEquals(6, TradeMenu.mode);
	}

	@Test
	public void aTicketListsWhomItBroughtAndItsRewardIsClaimedOnce() throws Exception {

		world();
		GameServer.Ch hero = ch("hero");
		open(115);
		assertEquals("the tickets", 15, TradeMenu.mode);
		List<String> brought = new ArrayList<>();
		synchronized (GameServer.class) {
			for (GameServer.Ch c : GameServer.chars)
				if (c.referrer == hero.id)
					brought.add(c.name);
		}
		assertEquals(brought, names(TradeMenu.list));
		assertEquals("ticket" + hero.id, ((Settings) TradeMenu.list.elementAt(0)).note);

		// RIGHT shows the ticket's reward page, and ticketText arrives with the reply.
		Midlet.key(Midlet.RIGHT);
		Midlet.until(() -> TradeMenu.ticketText != null);
		assertEquals("ticket" + hero.id, TradeMenu.ticketText);
		assertEquals(brought.size(), TradeMenu.count);
		assertTrue(TradeMenu.ticketClaimable);
		// This is the count of 1002 before the claim, 0 if there is none, so the reward is checked
		// as exactly one more.
		int goods = GameServer.find(hero.bag, 1002) == null ? 0 : GameServer.find(hero.bag, 1002).count;
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> hero.ticketClaimed && TradeMenu.ticketText != null && !TradeMenu.ticketClaimable);
		assertEquals("the reward is in the bag", goods + 1, GameServer.find(hero.bag, 1002).count);
		// A second FIRE after the claim, with five frames for any reply, must not pay again.
		Midlet.key(Midlet.FIRE);
		Midlet.frames(5);
		assertEquals("once", goods + 1, GameServer.find(hero.bag, 1002).count);
	}

	@Test
	public void aPlayersInfoFromTheSecondPageReturnsToIt() throws Exception {

		world();
		open(112);
		Midlet.key('#');
		Midlet.until(() -> Game.pageIndex == 1 && !Game.waiting);
		// The first row of page two is kept to check that the same object is shown after the info
		// window closes.
		Object first = TradeMenu.list.elementAt(0);
		Midlet.key(Midlet.FIRE);
		assertEquals(94, TradeMenu.optionIds[0]);
		Midlet.key('1');
		Midlet.until(() -> Game.currentScreen() == 47 && !Game.waiting);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(57, Game.currentScreen());
		assertEquals("the list's second page", 1, Game.pageIndex);
		assertSame(first, TradeMenu.list.elementAt(0));
		Midlet.key('#');
		// '#' pressed again lands on page 0 here, which loads a different first row.
		Midlet.until(() -> !Game.waiting && TradeMenu.list.elementAt(0) != first);
		assertEquals(0, Game.pageIndex);
	}
}
