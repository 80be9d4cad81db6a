/*
 * Tests the guild window, its notice post and the guild hall by driving the hero client and
 * checking GameServer's characters. guild puts hero, mira and tor into guild 1 and sets their
 * ranks under GameServer's lock. window opens the guild window through SocialTest, options fires a
 * member's row and then a row key, and confirm answers the confirmation that follows. The three
 * characters are kept in static fields and reset by each call of guild, so one test can switch
 * roles midway.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The guild's window (TradeMenu mode 7), its post and the guild hall (MenuScreen), against the stand-in. */
public class GuildTest {

	static GameServer.Ch hero, mira, tor;

	/** In the world, with the stand-in's guild 1 as the world starts it (hero's rank 1), or with mira leading and hero of that rank. */
	static void guild(int heroRank) throws Exception {

		SocialTest.world();
		hero = SocialTest.ch("hero");
		mira = SocialTest.ch("mira");
		tor = SocialTest.ch("tor");
		synchronized (GameServer.class) {
			hero.guild = mira.guild = tor.guild = 1;
			hero.rank = heroRank;
			// With hero at rank 1, mira gets rank 3; otherwise mira takes rank 1 and hero keeps
			// the rank asked for.
			mira.rank = heroRank == 1 ? 3 : 1;
			tor.rank = 5;
		}
	}

	/** Opens the guild's window and waits for its members. */
	static void window() throws Exception {

		SocialTest.open(4);
		// Screen 52 with TradeMenu mode 7 is the guild window.
		assertEquals(52, Game.currentScreen());
		assertEquals(7, TradeMenu.mode);
	}

	/** Fire on the member's row and row key of its options. */
	static void options(String name, char key) throws Exception {

		SocialTest.select(Game.guildMembers, name);
		Midlet.key(Midlet.FIRE);
		assertEquals(1, TradeMenu.state);
		// key is a digit char: '1' fires the first option row.
		Midlet.key(key);
	}

	/** The confirmation starts on its cancel button: up, then fire. */
	static void confirm() throws Exception {

		assertEquals(2, TradeMenu.state);
		// UP moves from cancel to the confirm button.
		Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
	}

	@Test
	public void theMembersAreListedByRankTheLeaderChangesARankAndAKicksConfirmCloses() throws Exception {

		guild(1);
		window();
		assertEquals(3, Game.guildMembers.size());
		SocialTest.sameRow(hero, (Settings) Game.guildMembers.elementAt(0));
		SocialTest.sameRow(mira, (Settings) Game.guildMembers.elementAt(1));
		SocialTest.sameRow(tor, (Settings) Game.guildMembers.elementAt(2));
		assertEquals(1, Game.player.guildId);
		assertEquals(1, Game.player.rank);
		assertEquals("its name", "guild1", MenuScreen.labelA);
		assertEquals("its leader", "hero", MenuScreen.labelB);
		assertEquals("no vice yet", "", MenuScreen.labelC);
		assertEquals("the member cap", 20, MenuScreen.valueB);
		assertEquals(1, MenuScreen.valueC);
		assertEquals("members online", 3, MenuScreen.valueD);
		int funds = 0;
		synchronized (GameServer.class) {
			// Sums field 2 of every GameServer cell; the total must show in MenuScreen.cellHeight,
			// and the number of cells in cellWidth.
			for (int[] c : GameServer.cells)
				funds += c[2];
		}
		assertEquals(funds, MenuScreen.cellHeight);
		assertEquals(GameServer.cells.size(), MenuScreen.cellWidth);

		options("mira", '5');
		assertEquals("the rank picker", 3, TradeMenu.state);
		java.lang.reflect.Field titles = TradeMenu.class.getDeclaredField("subLabels");
		titles.setAccessible(true);
		// copyOfRange with 1 and 5 takes rankTitles 1 to 4.
		assertArrayEquals("the ranks under hero's", java.util.Arrays.copyOfRange(Strings.rankTitles, 1, 5), (String[]) titles.get(null));
		// FIRE picks the first title, rank 2.
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> mira.rank == 2);
		// Both GameServer and the client's list must show the new rank; mira is second in the
		// list.
		Midlet.until(() -> ((Settings) Game.guildMembers.elementAt(1)).rank == 2);
		assertEquals("mira is vice", "mira", MenuScreen.labelC);

		options("tor", '6');
		confirm();
		Midlet.until(() -> tor.guild == 0);
		assertEquals("the confirmation closed", 0, TradeMenu.state);
		// waiting must clear too, so the refreshed list is complete.
		Midlet.until(() -> Game.guildMembers.size() == 2 && !Game.waiting);
		assertEquals(52, Game.currentScreen());
	}

	@Test
	public void theLeadersOwnOptionDisbandsTheGuildAndAMembersOwnOptionLeavesIt() throws Exception {

		guild(3);
		window();
		options("hero", '1');
		// Hero at rank 3 sees two options for himself; the first, fired by '1', leaves the guild.
		assertArrayEquals("a member's own options", new int[] { 111, 44 }, TradeMenu.optionIds);
		confirm();
		Midlet.until(() -> hero.guild == 0 && Game.guildMembers.size() == 0);
		assertEquals("she stays", 1, mira.guild);
		assertEquals(1, tor.guild);
		assertEquals(0, Game.player.guildId);

		guild(1);
		window();
		options("hero", '1');
		assertArrayEquals("the leader's own options", new int[] { 110, 426, 44 }, TradeMenu.optionIds);
		confirm();
		Midlet.until(() -> hero.guild == 0 && Game.guildMembers.size() == 0);
		// The leader's first option removes the guild from every member, not only from hero.
		assertEquals("the guild is gone", 0, mira.guild);
		assertEquals(0, tor.guild);
	}

	@Test
	public void oneWhoLeftTheGuildStillLeavesTheTeam() throws Exception {

		guild(3);
		window();
		options("hero", '1');
		confirm();
		Midlet.until(() -> Game.player.guildId == 0);
		// Uses mira's social row option '4' and waits until mira's team is hero's.
		SocialTest.pick("mira", '4');
		Midlet.until(() -> mira.team == hero.id);
		SocialTest.world();
		SocialTest.open(2);
		// Opens the team window, the first member's options and its first option, then confirms.
		Midlet.key(Midlet.FIRE);
		Midlet.key('1');
		confirm();
		Midlet.until(() -> hero.team == 0);
	}

	@Test
	public void theLeadersPostIsTheGuildsNoticeAndAMemberIsRefused() throws Exception {

		guild(1);
		window();
		// Two RIGHT presses reach the notice tab (TradeMenu.cursor 2).
		Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> CMidlet.s_display.getCurrent() == ActionDispatch.form);
		((TextField) ActionDispatch.form.get(0)).setString("meeting");
		((TextField) ActionDispatch.form.get(1)).setString("at the hall");
		// The form's two fields are the title and the body; the post joins them with a newline.
		Midlet.closeForm(true);
		assertEquals("the post to send, in the hall", 80, Game.currentScreen());
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> "meeting\nat the hall".equals(MenuScreen.labelD));
		assertEquals("back in the guild's window", 52, Game.currentScreen());
		assertEquals("on its notice tab", 2, TradeMenu.cursor);
		// GameServer keeps the post under guild id 1.
		assertEquals("meeting\nat the hall", GameServer.notices.get(1));

		guild(3);
		window();
		Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.RIGHT);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.messageText != null);
		assertEquals(GameServer.TEXTS[GameServer.NOT_ALLOWED], Game.messageText);
		assertEquals(52, Game.currentScreen());
	}

	@Test
	public void theHallsRowsEnterDonateAndCloseEachOnItsOwnAfterTheGuildsCellTab() throws Exception {

		guild(1);
		window();
		// LEFT from the members tab opens the cells tab; the wait covers the reply that fills the
		// grid.
		Midlet.key(Midlet.LEFT);
		Midlet.until(() -> !Game.waiting && MenuScreen.getGridCell(0, 0) != null);
		Midlet.key(Midlet.FIRE);
		assertArrayEquals("the guild's cell tab offers its own rows", new int[] { 342, 44 }, TradeMenu.optionIds);
		// enter on a row below the cells asks for nothing
		Midlet.key(Midlet.RIGHT_SOFT);
		// RIGHT_SOFT closes the options, and as many DOWN presses as there are cells move to a row
		// below them, where getGridCell is null.
		Midlet.keys(Midlet.DOWN, GameServer.cells.size());
		assertNull(MenuScreen.getGridCell(Game.pageIndex, Game.selectedRow));
		Midlet.key(Midlet.FIRE);
		// The second FIRE is on that empty row; five frames let any request start, and waiting
		// must stay false.
		Midlet.key(Midlet.FIRE);
		Midlet.frames(5);
		assertFalse("no wait is left open", Game.waiting);
		SocialTest.world();

		// SocialTest.open(106) opens the hall list on screen 80.
		SocialTest.open(106);
		assertEquals(80, Game.currentScreen());
		int[] cell = GameServer.cells.get(0);
		int money = hero.money, count = cell[1];
		// Two FIREs choose the first cell and its enter row; the message shows cell fields 1, 2
		// and 3.
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.messageText != null);
		assertEquals("enter shows the cell", "cell1: " + cell[1] + ", " + cell[2] + "/" + cell[3], Game.messageText);
		Midlet.key(Midlet.FIRE);

		// FIRE reopens the rows; UP and then FIRE pick close, as the checks below show.
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.UP);
		Midlet.key(Midlet.FIRE);
		Midlet.frames(5);
		assertEquals("close goes back to the list", 80, Game.currentScreen());
		assertEquals("and donates nothing", count, cell[1]);
		assertEquals(money, hero.money);

		// DOWN from enter reaches donate; its reply raises cell field 1 by one and takes 10 money
		// from hero.
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> cell[1] == count + 1);
		assertEquals("donate gives 10", money - 10, hero.money);
		assertEquals("and closes the hall", 22, Game.currentScreen());
	}
}
