import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Game.setupPaging/updatePaging as the buff list (screen 84) runs them each frame: ten rows a
 * page, rows and page keys on.
 */
public class PagingTest {

	static void at(int page, int row) {

		assertEquals("page", page, Game.pageIndex);
		assertEquals("row", row, Game.selectedRow);
	}

	@Test
	public void rowsAndPageKeysTurnThePagesWrapRoundAndKeepTheRowOnTheList() throws Exception {

		Midlet.start();
		// 23 entries at ten a page give three pages of 10, 10 and 3 rows.
		ListEntry.entryCount = 23;
		Game.setState(84);
		Midlet.frames(2);
		assertEquals(3, Game.pageCount);
		at(0, 0);

		Midlet.keys(Midlet.DOWN, 9);
		at(0, 9);
		Midlet.key(Midlet.DOWN); // off the last row: next page
		at(1, 0);
		Midlet.key(Midlet.UP); // off the first row: last row of the page before
		at(0, 9);
		Midlet.key(Canvas.KEY_POUND);
		// Row 9 does not exist on the last page, so it is clamped to that page's last row, 2.
		Midlet.key(Canvas.KEY_POUND); // the last page has 3 rows
		at(2, 2);
		Midlet.key(Midlet.DOWN); // nothing after the last entry
		at(2, 2);
		// Page keys wrap round, and row 2 is kept because page 0 has it.
		Midlet.key(Canvas.KEY_POUND);
		at(0, 2);
		Midlet.key(Canvas.KEY_STAR);
		at(2, 2);

		// An empty list still has one page, with the row at 0.
		ListEntry.entryCount = 0;
		Midlet.frames(2);
		assertEquals(1, Game.pageCount);
		at(0, 0);
	}
}
