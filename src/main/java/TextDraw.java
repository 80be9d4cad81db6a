import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing for all screens. The text takes the Graphics colour; setColors sets it with the
 * outline or shadow colour and the effect. Anchors are the lcdui bits, where no horizontal bit means
 * left and no vertical bit means top (1 centres across, 2 centres down, 3 both).
 * A '^' followed by a code changes the drawing in mid-string (TextLayout reads the same codes):
 * 'x' selects the name font (0) and 't' the text font (1); the digits (item qualities) and r, g, b,
 * y, w turn a colour on, and the same code again turns it off.
 */
class TextDraw {

	static final String FONT_CODES = "xt";
	static final String COLOR_CODES = "0123456789rgbyw";
	/**
	 * One colour for each character of COLOR_CODES, in the same order, so the two must keep the
	 * same length.
	 */
	static final int[] COLORS = { 0xFFFFFF, 0x40E040, 0x40A0FF, 0xC060FF, 0xFFA020, 0xFFE040, 0xFF4040,
			0x40E0E0, 0xFF80C0, 0xA0A0A0, 0xFF4040, 0x40E040, 0x40A0FF, 0xFFE040, 0xFFFFFF };

	/** False while TextLayout draws the lines of one text: fonts and colours then carry over. */
	static boolean wrapping = true;

	static int textColor = 0xFFFFFF, shadowColor, effect = -1;
	static byte font = 1;
	/** The colour switched on by a code, or -1. */
	static int colorStyle = -1;
	private static Font[] fonts = new Font[3];

	/** fg is the text colour, shadow the colour of the effect: bit 1 a drop shadow, bit 4 an outline, -1 none. */
	static void setColors(Graphics g, int fg, int shadow, int style) {
		textColor = fg;
		shadowColor = shadow;
		effect = style;
		g.setColor(fg);
	}

	static void setStyle(Graphics g, int fg, int shadow, int style) {
		setColors(g, fg, shadow, style);
	}

	/** Sets a colour switched on by a code, or the text colour for -1. */
	static void setColor(Graphics g, int style) {
		colorStyle = style;
		g.setColor(style == -1 ? textColor : style);
	}

	/** 0 the name font (small bold), 1 the text font (Game.font), 2 a larger font; others draw as 1. */
	static void setFont(int code) {
		font = (byte) code;
	}

	static byte currentFont() {
		return font;
	}

	static Font fontOf(int code) {
		if (code != 0 && code != 2)
			return Game.font;
		if (fonts[code] == null)
			fonts[code] = Font.getFont(Font.FACE_PROPORTIONAL, code == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
					code == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
		return fonts[code];
	}

	static boolean isControl(char c) {
		return c == '^';
	}

	/** The font a code selects, or -1. */
	static byte fontCode(char c) {
		return (byte) FONT_CODES.indexOf(c);
	}

	/** The colour a code switches, or -1. */
	static int colorCode(char c) {
		int i = COLOR_CODES.indexOf(c);
		return i < 0 ? -1 : COLORS[i];
	}

	static int charWidth(char c) {
		return charWidth(c, font);
	}

	static int charWidth(char c, byte f) {
		// A code marker and a line break take no width; the callers skip the code letter after
		// '^', not this method.
		return c == '^' || c == '\n' ? 0 : fontOf(f).charWidth(c);
	}

	static int lineHeight(byte f) {
		return fontOf(f).getHeight();
	}

	/** The height of a line of the text: the tallest font it uses. */
	static int lineHeight(String s) {
		int h = lineHeight(font);
		// Stepping past i + 1 stops a code letter from being read as a marker; a trailing '^' is
		// ignored.
		for (int i = s.indexOf('^'); i >= 0 && i + 1 < s.length(); i = s.indexOf('^', i + 2)) {
			byte f = fontCode(s.charAt(i + 1));
			if (f != -1 && lineHeight(f) > h)
				h = lineHeight(f);
		}
		return h;
	}

	/** The drawn width, codes left out. */
	static int stringWidth(String s) {
		byte f = font;
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '^' && i + 1 < s.length()) {
				byte a = fontCode(s.charAt(++i));
				if (a != -1)
					f = a;
			} else
				w += charWidth(c, f);
		}
		return w;
	}

	static void drawText(Graphics g, String s, int x, int y) {
		drawText(g, s, x, y, 0);
	}

	/** drawString and drawTextAnchored are drawText under the names many screens use. */
	static void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawText(g, s, x, y, anchor);
	}

	static void drawTextAnchored(Graphics g, String s, int x, int y, int anchor) {
		drawText(g, s, x, y, anchor);
	}

	static void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (s == null)
			return;
		int base = g.getColor();
		byte f0 = font;
		// A text drawn alone starts with no code colour; while wrapping, the colour of the
		// previous line carries over.
		if (wrapping)
			colorStyle = -1;
		int w = stringWidth(s);
		if ((anchor & Graphics.HCENTER) != 0)
			x -= w >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= lineHeight(font) >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight(font);
		else if ((anchor & Graphics.BASELINE) != 0)
			y -= fontOf(font).getBaselinePosition();
		int n = s.length();
		int start = 0;
		// i runs one past the end with a made-up '\n' so the last run is drawn; a real '\n' only
		// ends a run and does not move down a line.
		for (int i = 0; i <= n; i++) {
			char c = i < n ? s.charAt(i) : '\n';
			if (c != '^' && c != '\n')
				continue;
			if (i > start)
				x += drawRun(g, s, start, i - start, x, y);
			if (c == '^' && i + 1 < n) {
				char code = s.charAt(++i);
				if (fontCode(code) != -1)
					font = fontCode(code);
				int st = colorCode(code);
				if (st != -1) {
					colorStyle = colorStyle == st ? -1 : st;
					// Switching a colour off returns to the entry colour for a lone text, but to
					// textColor while wrapping, where the entry colour may be a carried code
					// colour.
					g.setColor(colorStyle != -1 ? colorStyle : wrapping ? base : textColor);
				}
			}
			start = i + 1;
		}
		// Only a lone text restores font and colour; TextLayout relies on both carrying over to
		// the next line.
		if (wrapping) {
			font = f0;
			colorStyle = -1;
			g.setColor(base);
		}
	}

	private static int drawRun(Graphics g, String s, int off, int len, int x, int y) {
		Font f = fontOf(font);
		g.setFont(f);
		// -1 and 0 draw no effect; bits 4 and 1 can both apply, the outline first.
		if (effect > 0) {
			int c = g.getColor();
			g.setColor(shadowColor);
			if ((effect & 4) != 0) {
				g.drawSubstring(s, off, len, x - 1, y, 20);
				g.drawSubstring(s, off, len, x + 1, y, 20);
				g.drawSubstring(s, off, len, x, y - 1, 20);
				g.drawSubstring(s, off, len, x, y + 1, 20);
			}
			if ((effect & 1) != 0)
				g.drawSubstring(s, off, len, x + 1, y + 1, 20);
			g.setColor(c);
		}
		g.drawSubstring(s, off, len, x, y, 20);
		// The run's width moves x so the next run continues right after it.
		return f.substringWidth(s, off, len);
	}
}
