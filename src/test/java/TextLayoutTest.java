import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** TextLayout.wrapLines and drawTextLines with TextDraw's '^' codes, in the text font (1). */
public class TextLayoutTest {

	int w, h;

	@Before
	public void hold() throws Exception {

		LoopPause.hold();
		TextDraw.setFont(1);
		// w and h are measured after the font is set, so every width below is in font 1.
		w = TextDraw.charWidth('a', (byte) 1);
		h = TextDraw.lineHeight((byte) 1);
	}

	@After
	public void release() {

		LoopPause.release();
	}

	/** {start, end} of line i of a layout. */
	static int[] line(int[] layout, int i) {

		// Index 0 holds the line count and 1 the total height; from index 2 each line takes five
		// ints, with start and end (inclusive) first.
		return new int[] { layout[2 + i * 5], layout[2 + i * 5 + 1] };
	}

	@Test
	public void wrapLinesSplitsAtTheWidthAndAtLineBreaksAndSkipsTheCodes() {

		// Ten letters at four per line: 0-3, 4-7 and 8-9, three lines and 3h high.
		int[] l = TextLayout.wrapLines("aaaaaaaaaa", 4 * w);
		assertEquals(3, l[0]);
		assertEquals(3 * h, l[1]);
		assertArrayEquals(new int[] { 0, 3 }, line(l, 0));
		assertArrayEquals(new int[] { 4, 7 }, line(l, 1));
		assertArrayEquals(new int[] { 8, 9 }, line(l, 2));

		l = TextLayout.wrapLines("ab\ncd", 100 * w);
		assertEquals(2, l[0]);
		assertEquals(2 * h, l[1]);
		assertArrayEquals(new int[] { 0, 1 }, line(l, 0));
		// The second line may hold the line break, so it is trimmed before comparing.
		assertEquals("cd", "ab\ncd".substring(line(l, 1)[0], line(l, 1)[1] + 1).trim());

		// Colour codes take no width: four letters between them fill one line of four widths,
		// and the line runs to the end of the closing code, which turns the colour off again.
		String coloured = "^raaaa^r";
		l = TextLayout.wrapLines(coloured, 4 * w);
		assertEquals(1, l[0]);
		assertArrayEquals(new int[] { 0, coloured.length() - 1 }, line(l, 0));
		assertEquals(-1, l[2 + 3]);
		// A font code takes no width either; the letters after it are measured in its font.
		int fit = 5 * w / TextDraw.charWidth('a', (byte) 0);
		assertTrue(fit < 5);
		assertArrayEquals(new int[] { 0, 1 + fit }, line(TextLayout.wrapLines("^xaaaaaaa", 5 * w), 0));

		// A lone code mark at the very end does not throw, and the text before it stays laid out.
		l = TextLayout.wrapLines("aaaa^", 100 * w);
		assertEquals(1, l[0]);
		assertTrue("the text before the mark is lost", line(l, 0)[1] >= 3);
		assertEquals(h, l[1]);
		// The last letter wraps like any other when it does not fit.
		assertEquals(2, TextLayout.wrapLines("aaaaa", 4 * w)[0]);
		// A text of one letter is one line high.
		assertEquals(h, TextLayout.wrapLines("a", 4 * w)[1]);
		// A text of more lines than a layout holds ends at its last line.
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < 400; i++)
			lines.append("a\n");
		// 400 lines give only 256.
		assertEquals(256, TextLayout.wrapLines(lines.toString(), 4 * w)[0]);
	}

	@Test
	public void drawTextLinesReturnsTheYBelowTheLines() {

		Graphics g = Image.createImage(240, 320).getGraphics();
		String text = "aaaa\n^raa^r\naaaaaa";
		int[] l = TextLayout.wrapLines(text, 4 * w);
		assertEquals(4, l[0]);
		assertEquals(30 + l[1], TextLayout.drawTextLines(g, text, l, 10, 30, 0, -1, 0, false));
		assertEquals(30 + 2 * h, TextLayout.drawTextLines(g, text, l, 10, 30, 1, 2, 0, false));
	}
}
