/*
 * Opens the herald's lists through its talk menu and checks each one against GameServer's data.
 * The ranking is checked by level and then by money, with its paging, row detail and info action.
 * The goods list is checked with its buy action. list drives the talk menu and waits for screen
 * 82, ranked builds the expected order from a locked copy of GameServer.chars, and values reads
 * the cells of one row. Each assertion compares the client's static state with what GameServer
 * holds.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The ranking and the action lists (EntryList, screen 82) that the stand-in's herald shows. */
public class RankingTest {

	/** Talks to the herald and opens its list on row. */
	static void list(int row) throws Exception {

		// SocialTest.world enters the world if needed and closes whatever is open, so the tap
		// lands on the herald on the map and not on a leftover window.
		SocialTest.world();
		MapUnit herald = WorldPeopleTest.unit("herald");
		WorldPeopleTest.tapAt(herald.posX, herald.posY);
		// talkRows is null until the talk menu arrives, so without this wait the row keys below
		// would go nowhere.
		Midlet.until(() -> Game.talkRows != null);
		assertArrayEquals(new String[] { "ranking", "goods", "shop" }, Game.talkRows);
		for (int i = 0; i < row; i++)
			Midlet.key(Midlet.DOWN);
		// Rows are counted from 0, so DOWN pressed row times highlights "ranking", "goods" or
		// "shop" for 0, 1 or 2.
		Midlet.key(Midlet.FIRE);
		// Waiting for !Game.waiting as well as screen 82 makes sure the list's entries are in
		// before the caller reads them.
		Midlet.until(() -> Game.currentScreen() == 82 && !Game.waiting);
		assertEquals("the herald's name heads it", herald.id, Game.talkNpcId);
		assertEquals(herald.id, EntryList.targetId);
	}

	/**
	 * Cells of entry i in the open list; the cast fails if that entry is not a MessageEntry.
	 */
	static String[] values(int i) {

		return ((MessageEntry) EntryList.entries.elementAt(i)).values;
	}

	/** The stand-in's characters by level (filter 1) or money (2), as the ranking lists them. */
	static List<GameServer.Ch> ranked(boolean money) {

		List<GameServer.Ch> all;
		synchronized (GameServer.class) {
			// The copy is taken under the GameServer class lock, which these tests hold whenever
			// they read or change its data, so the sort works on a stable snapshot.
			all = new ArrayList<>(GameServer.chars);
		}
		// Descending order; List.sort is stable, so characters with equal values keep their order
		// from GameServer.chars, and the row-by-row id checks need the ranking to break ties the
		// same way.
		all.sort((a, b) -> money ? b.money - a.money : b.level - a.level);
		return all;
	}

	@Test
	public void theRankingOpensPagesTurnsToItsOtherFilterAndItsInfoShowsThePickedPlayer() throws Exception {

		list(0);
		assertEquals("the ranking", 4, EntryList.mode);
		assertEquals(4, EntryList.listType);
		assertEquals("ranking", EntryList.title);
		assertEquals(3, EntryList.columnCount);
		assertArrayEquals(new String[] { "level", "money" }, Game.filterLabels);
		assertEquals(0, Game.filterIndex);
		List<GameServer.Ch> ranked = ranked(false);
		GameServer.Ch hero = SocialTest.ch("hero");
		// Summary cells hold the hero's 1-based place in the level order, the hero's level, the
		// number ranked and the number online; with the hero at index 2 of 9 they start "3",
		// level, "9".
		assertArrayEquals(new String[] { "" + (ranked.indexOf(hero) + 1), "" + hero.level, "" + ranked.size(),
				"" + GameServer.online.size() }, Game.summaryTexts);
		assertEquals(ranked.size(), EntryList.entries.size());
		for (int i = 0; i < ranked.size(); i++) {
			GameServer.Ch c = ranked.get(i);
			assertEquals(c.id, ((MessageEntry) EntryList.entries.elementAt(i)).id);
			assertArrayEquals(new String[] { c.name, "" + c.job, "" + c.level }, values(i));
		}
		// This is the ceiling of size/4, so nine characters give (9 + 3) / 4 = 3 pages.
		assertEquals("four rows a page", (ranked.size() + 3) / 4, Game.pageCount);
		// '#' turns to page two, whose first row is ranked.get(4); its detail is filled in only
		// after it is picked, hence the wait.
		Midlet.key('#');
		assertEquals(1, Game.pageIndex);
		Midlet.until(() -> EntryList.findEntry(ranked.get(4).id).detail != null);
		assertEquals("the picked row's detail", ranked.get(4).name + " " + ranked.get(4).level, EntryList.findEntry(ranked.get(4).id).detail);

		// RIGHT switches the filter to money, which reloads the list and puts the selection back
		// on its first row.
		Midlet.key(Midlet.RIGHT);
		Midlet.until(() -> Game.filterIndex == 1 && !Game.waiting);
		List<GameServer.Ch> rich = ranked(true);
		assertEquals("by money", "" + rich.get(0).money, values(0)[2]);
		assertEquals(rich.get(0).name, values(0)[0]);
		assertEquals("from its first row", 0, Game.getSelectedIndex());
		// DOWN then FIRE opens the menu on row 1, so the info shown must be the second richest
		// character's.
		Midlet.key(Midlet.DOWN);
		Midlet.key(Midlet.FIRE);
		assertEquals("its menu", 1, EntryList.state);
		assertArrayEquals(new String[] { "info", "whisper", "relation" }, EntryList.menuItems);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> Game.currentScreen() == 47 && !Game.waiting);
		assertEquals("info of the picked row", rich.get(1).name, GoodsGrid.settings.name);
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals(82, Game.currentScreen());
		Midlet.key(Midlet.RIGHT_SOFT);
		assertEquals("back closes the list", 22, Game.currentScreen());
	}

	@Test
	public void theGoodsListPagesAndItsActionBuysThePickedGoods() throws Exception {

		// Row 1 of the talk menu is "goods".
		list(1);
		assertEquals("goods with their icons", 2, EntryList.mode);
		assertEquals(GameServer.KINDS.size(), EntryList.entries.size());
		int i = 0;
		// Rows follow KINDS' iteration order, each holding value[0], the name "item" plus its id,
		// and the price value[1].
		for (Map.Entry<Integer, int[]> k : GameServer.KINDS.entrySet())
			assertArrayEquals(new String[] { "" + k.getValue()[0], "item" + k.getKey(), "" + k.getValue()[1] }, values(i++));
		assertEquals((i + 3) / 4, Game.pageCount);
		Midlet.key('#');
		// '#' puts the selection on index 4, the first row of page two, and DOWN moves it to 5.
		Midlet.key(Midlet.DOWN);
		MessageEntry row = (MessageEntry) EntryList.entries.elementAt(Game.getSelectedIndex());
		assertEquals(5, Game.getSelectedIndex());
		GameServer.Ch hero = SocialTest.ch("hero");
		int money = hero.money, price = GameServer.kind(row.id)[1];
		// had is what the bag held before, 0 when the goods are absent, so the wait can look for
		// exactly one more.
		int had = GameServer.find(hero.bag, row.id) == null ? 0 : GameServer.find(hero.bag, row.id).count;
		Midlet.key(Midlet.FIRE);
		assertArrayEquals(new String[] { "buy" }, EntryList.menuItems);
		Midlet.key(Midlet.FIRE);
		Midlet.until(() -> GameServer.find(hero.bag, row.id) != null && GameServer.find(hero.bag, row.id).count == had + 1);
		assertEquals(money - price, hero.money);
		assertEquals("the list stays", 82, Game.currentScreen());
	}
}
