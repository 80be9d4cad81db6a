import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * String helpers: splitting and joining records, filling "%s" places in texts, sorting lists,
 * the log, and a few Graphics helpers that the screens reach under this name.
 */
class StringUtil {

	/**
	 * Splits s at sep into max slots. The pieces fill the slots from the end and the first slots
	 * stay null when there are fewer ("a" with max 2 gives {null, "a"}); the first slot keeps the
	 * rest of s when there are more.
	 */
	static String[] split(String s, String sep, int max) {
		Vector cuts = new Vector();
		// Cuts are found left to right without overlap; the search resumes after each separator.
		for (int at = s.indexOf(sep); at >= 0; at = s.indexOf(sep, at + sep.length()))
			cuts.addElement(new Integer(at));
		String[] out = new String[max];
		int end = s.length();
		int i = max - 1;
		// Fills slots from the last backwards, one cut per slot, until slot 0 is reached or no
		// cuts are left. Example: "a^b^c" with max 2 gives {"a^b", "c"}.
		for (int c = cuts.size() - 1; i > 0 && c >= 0; i--, c--) {
			int at = ((Integer) cuts.elementAt(c)).intValue();
			out[i] = s.substring(at + sep.length(), end);
			end = at;
		}
		// Slot i takes everything left; any slots before it stay null.
		out[i] = s.substring(0, end);
		return out;
	}

	/** The inverse of split for "^" records: the non-null slots joined with "^". */
	static String join(String[] parts) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null)
				b.append(b.length() > 0 ? "^" : "").append(parts[i]);
		return b.toString();
	}

	static String format(String fmt, String a) {
		return format(fmt, new String[] { a });
	}

	static String format(String fmt, String a, String b) {
		return format(fmt, new String[] { a, b });
	}

	static String format(String fmt, String a, String b, String c) {
		return format(fmt, new String[] { a, b, c });
	}

	/** Puts the arguments in the "%s" places in order; an argument without a place is appended. */
	static String format(String fmt, String[] args) {
		StringBuffer b = new StringBuffer();
		int from = 0;
		for (int i = 0; i < args.length; i++) {
			// Example: "%s of %s" with a, b gives "a of b"; "x" with a, b gives "x a b".
			int at = fmt.indexOf("%s", from);
			if (at < 0) {
				b.append(fmt.substring(from)).append(' ').append(args[i]);
				from = fmt.length();
			} else {
				b.append(fmt.substring(from, at)).append(args[i]);
				from = at + 2;
			}
		}
		return b.append(fmt.substring(from)).toString();
	}

	/** h:mm:ss of a time in ms. */
	static String formatTime(long ms) {
		// Example: 3723000 ms gives 1:02:03. Hours do not wrap at 24.
		long s = ms / 1000;
		return s / 3600 + ":" + (s / 60 % 60 < 10 ? "0" : "") + s / 60 % 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
	}

	/** A percentage kept in hundredths, for example 1205 as 12.05%. */
	static String percent(int hundredths) {
		// Example: 5 gives 0.05%.
		return hundredths / 100 + (hundredths % 100 < 10 ? ".0" : ".") + hundredths % 100 + "%";
	}

	static String replace(String s, String what, String with) {
		// An empty what returns s unchanged, which also keeps the loop from never ending.
		if (s == null || what.length() == 0)
			return s;
		StringBuffer b = new StringBuffer();
		int from = 0;
		// The search resumes after each match, so inserted text is never matched again.
		for (int at; (at = s.indexOf(what, from)) >= 0; from = at + what.length())
			b.append(s.substring(from, at)).append(with);
		return b.append(s.substring(from)).toString();
	}

	/** Turns each marker into a line break. */
	static String convertBreaks(String s, String marker) {
		return replace(s, marker, "\n");
	}

	/**
	 * Sorts v[lo..hi] in place, smallest key first, keeping the order of equal keys. key 0: guild
	 * members (Settings) by rank; 1: quest records (ListRecord) by type; else quests by sortKey.
	 */
	static void sort(Vector v, int lo, int hi, int key) {
		for (int i = lo + 1; i <= hi; i++) {
			Object o = v.elementAt(i);
			int k = sortKey(o, key);
			int j = i - 1;
			// The strict > leaves equal keys in their order.
			while (j >= lo && sortKey(v.elementAt(j), key) > k) {
				v.setElementAt(v.elementAt(j), j + 1);
				j--;
			}
			v.setElementAt(o, j + 1);
		}
	}

	private static int sortKey(Object o, int key) {
		// Casts to the type that key picks; an element of another type throws ClassCastException.
		return key == 0 ? ((Settings) o).rank : key == 1 ? ((ListRecord) o).typeInfo : ((Quest) o).sortKey;
	}

	static void log(String s) {
		System.out.println(s);
	}

	static void clipTo(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** The whole screen as clip again. */
	static void resetClip(Graphics g) {
		// 240 by 320 is the screen size taken here.
		g.setClip(0, 0, 240, 320);
	}

	/** Text in one colour; the Graphics colour is kept. */
	static void drawText(Graphics g, int color, String s, int x, int y, int anchor) {
		// The caller's colour is restored after the text.
		int c = g.getColor();
		g.setColor(color);
		TextDraw.drawText(g, s, x, y, anchor);
		g.setColor(c);
	}

	/** Fills the band behind list rows with the panel colour, inside the screen. */
	static void fillBand(Graphics g, int x, int y, int w, int h) {
		// The width is cut at the screen's right edge, 240. Example: x 200 with w 100 fills 40.
		UiRenderer.fill(g, x, y, w > 240 - x ? 240 - x : w, h, UiRenderer.PANEL);
	}
}
