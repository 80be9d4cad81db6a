import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Boxes, panels, buttons, tabs, lists, option popups, dialogs and scroll bars of the screens. The
 * frames of the UI sheet (Game.uiSprites) are drawn where the art goes, and the plain shapes under
 * them, so that the screens read with blank art. Every method leaves the Graphics colour and the
 * TextDraw colours as it found them (the text takes the Graphics colour).
 * A screen has a title bar (0..27) with the title, the content, and the soft keys in the bottom
 * strip (290..320), whose left and right 60 pixels Game tests as the soft keys.
 */
class UiRenderer {

	/**
	 * SHADE is ARGB with a half alpha, so it goes through fillAlpha and not through fill.
	 */
	static final int BG = 0x1C120C, PANEL = 0x3A2A1E, ROW = 0x443224, DARK = 0x040000, GOLD = 0xC8A46E,
			LIGHT = 0xF6E1A9, SHADE = 0x80000000;
	static final int TITLE_H = 27, SOFT_Y = 290, SOFT_W = 60, OPTION_H = 22, TAB_GAP = 2;

	/** The marquee counter: screens set 13 when the focus moves; it counts down one a frame, text moves below 0. */
	static int marqueeOffset;
	/** The counter of scrolling text: set below 0 to wait, it counts up one a frame, text moves above 0. */
	static int scrollOffset;
	/** Names of the currencies by currency type (screen kind 0..12); filled with the text tables. */
	static String[] labels;
	/** The list that handleScrollInput and drawScrollList serve; a new ScrollList sets itself here. */
	static ScrollList scrollList;

	/**
	 * lastFrame starts at -1, so the first tick always advances the counters.
	 */
	private static int lastFrame = -1, dialogSel = -1;
	private static Hashtable tiles = new Hashtable();

	// ---- primitives ----

	static void fill(Graphics g, int x, int y, int w, int h, int rgb) {
		int c = g.getColor();
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
		g.setColor(c);
	}

	static void rect(Graphics g, int x, int y, int w, int h, int rgb) {
		int c = g.getColor();
		g.setColor(rgb);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(c);
	}

	/** Fills with an ARGB colour (blended through tiles of an RGB image); -1 fills nothing. */
	static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
		// -1 is the opaque white 0xFFFFFFFF, so opaque white cannot be drawn here; it means "no
		// fill".
		if (argb == -1 || w <= 0 || h <= 0)
			return;
		// Opaque colours skip the image cache and use a plain fillRect.
		if (argb >>> 24 == 0xFF) {
			fill(g, x, y, w, h, argb);
			return;
		}
		// One 32 by 32 translucent tile is cached per ARGB value and reused on every later fill of
		// that colour.
		Image tile = (Image) tiles.get(new Integer(argb));
		if (tile == null) {
			int[] p = new int[32 * 32];
			for (int i = 0; i < p.length; i++)
				p[i] = argb;
			tiles.put(new Integer(argb), tile = Image.createRGBImage(p, 32, 32, true));
		}
		int[] clip = saveClip(g);
		// The tiles overrun the box at the right and bottom edges, so the clip is narrowed and
		// afterwards put back; clipRect can only narrow it.
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += 32)
			for (int tx = x; tx < x + w; tx += 32)
				g.drawImage(tile, tx, ty, 20);
		restoreClip(g, clip);
	}

	private static void frame(Graphics g, int frame, int x, int y, int flags) {
		if (frame < 0 || Game.uiSprites == null)
			return;
		int c = g.getColor();
		Game.uiSprites.drawFrame(g, frame, x, y, flags);
		g.setColor(c);
	}

	/** The width of a frame, or def where there is none. */
	private static int fw(int frame, int def) {
		int w = frame < 0 || Game.uiSprites == null ? 0 : Game.uiSprites.frameWidth(frame);
		// With no sheet or an empty frame the default size is used, so the plain shapes keep their
		// layout with blank art.
		return w > 0 ? w : def;
	}

	private static int fh(int frame, int def) {
		int h = frame < 0 || Game.uiSprites == null ? 0 : Game.uiSprites.frameHeight(frame);
		return h > 0 ? h : def;
	}

	/** The frame as the four corners of a box, mirrored by the sheet flags 1 and 2. */
	private static void corners(Graphics g, int frame, int x, int y, int w, int h) {
		int cw = fw(frame, w), ch = fh(frame, h);
		// Corners that would overlap are left out; with no art fw returns w itself, so no corners
		// are drawn at all.
		if (2 * cw > w || 2 * ch > h)
			return;
		frame(g, frame, x, y, 0);
		frame(g, frame, x + w - cw, y, 1);
		frame(g, frame, x, y + h - ch, 2);
		frame(g, frame, x + w - cw, y + h - ch, 3);
	}

	/** Text in the given colours; the Graphics and TextDraw colours are kept. */
	private static void text(Graphics g, String s, int x, int y, int anchor, int fg, int shadow, int effect) {
		// setColors overwrites the shared TextDraw state, so the caller's colours and effect are
		// saved and put back.
		int c = g.getColor(), f = TextDraw.textColor, sh = TextDraw.shadowColor, e = TextDraw.effect;
		TextDraw.setColors(g, fg, shadow, effect);
		TextDraw.drawText(g, s, x, y, anchor);
		TextDraw.textColor = f;
		TextDraw.shadowColor = sh;
		TextDraw.effect = e;
		g.setColor(c);
	}

	private static void label(Graphics g, String s, int x, int y, int anchor, int color) {
		// Effect 4 gives labels a DARK outline.
		text(g, s, x, y, anchor, color, DARK, 4);
	}

	/** Advances the text counters once a frame. */
	private static void tick() {
		// Several draw calls run in one frame; the frameCount check makes the counters move once
		// per frame, not once per call.
		if (Game.frameCount != lastFrame) {
			lastFrame = Game.frameCount;
			marqueeOffset--;
			scrollOffset++;
		}
	}

	static int[] saveClip(Graphics g) {
		return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
	}

	static void restoreClip(Graphics g, int[] clip) {
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	// ---- screens ----

	/** The screen: backdrop (if asked), title bar with the title, soft keys by label id (-1 none). */
	static void drawMessageBox(Graphics g, boolean backdrop, int left, int right, String title) {
		if (backdrop)
			drawBackdrop(g, false);
		fill(g, 0, 0, 240, TITLE_H, PANEL);
		frame(g, 78, 0, 0, 0);
		fill(g, 0, TITLE_H - 2, 240, 2, GOLD);
		label(g, title, 120, TITLE_H >> 1, 3, LIGHT);
		drawSoftKeyBar(g, left, right);
	}

	/** drawMessageBox with the left soft key lit (the action the screen offers). */
	static void drawMessageBoxStyled(Graphics g, boolean backdrop, int left, int right, String title, boolean lit) {
		drawMessageBox(g, backdrop, left, right, title);
		if (lit)
			softKey(g, 0, left, true);
	}

	/** The soft keys alone, by label id (-1 none). */
	static void drawSoftKeyBar(Graphics g, int left, int right) {
		softKey(g, 0, left, false);
		softKey(g, 240 - SOFT_W, right, false);
	}

	private static void softKey(Graphics g, int x, int id, boolean lit) {
		if (id < 0)
			return;
		fill(g, x + 1, SOFT_Y + 4, SOFT_W - 2, 320 - SOFT_Y - 6, PANEL);
		// The frame is centred by the height of frame 201 even when the lit frame 202 is drawn.
		frame(g, lit ? 202 : 201, x, SOFT_Y + (320 - SOFT_Y - fh(201, 0) >> 1), 0);
		rect(g, x + 1, SOFT_Y + 4, SOFT_W - 2, 320 - SOFT_Y - 6, lit ? LIGHT : GOLD);
		// + binds tighter than >>, so the label's centre is (320 + 290) / 2 = 305, the middle of
		// the strip.
		label(g, Game.getLabel(id), x + SOFT_W / 2, 320 + SOFT_Y >> 1, 3, lit ? 0xFFFFFF : LIGHT);
	}

	/** The whole-screen backdrop (frame 39), with the logo (frame 40) at the top if asked. */
	static void drawBackdrop(Graphics g, boolean logo) {
		fill(g, 0, 0, 240, 320, BG);
		frame(g, 39, 0, 0, 0);
		if (logo)
			frame(g, 40, 240 - fw(40, 0) >> 1, 8, 0);
	}

	/** The backdrop of the content area between the bars. */
	static void drawPlainBackground(Graphics g) {
		fill(g, 0, TITLE_H, 240, SOFT_Y - TITLE_H, BG);
	}

	// ---- panels and frames ----

	/** drawTitledPanelColored with the opaque panel colour. */
	static void drawPanelNoAlpha(Graphics g, int x, int y, int w, int h, boolean shade, String title, boolean framed) {
		// Forcing the alpha to 0xFF makes fillAlpha take the plain fill.
		drawTitledPanelColored(g, x, y, w, h, shade, title, framed, 0xFF000000 | PANEL);
	}

	/**
	 * A panel filled with argb. shade dims the screen behind it first (a popup); a title, if not
	 * empty, gets a strip at the top; framed adds an inner line to the border.
	 */
	static void drawTitledPanelColored(Graphics g, int x, int y, int w, int h, boolean shade, String title, boolean framed,
			int argb) {
		if (shade)
			fillAlpha(g, 0, 0, 240, 320, SHADE);
		fillAlpha(g, x, y, w, h, argb);
		rect(g, x, y, w, h, DARK);
		rect(g, x + 1, y + 1, w - 2, h - 2, GOLD);
		if (framed)
			rect(g, x + 2, y + 2, w - 4, h - 4, DARK);
		if (title != null && title.length() > 0) {
			fill(g, x + 3, y + 3, w - 6, OPTION_H - 2, DARK);
			label(g, title, x + w / 2, y + 2 + OPTION_H / 2, 3, LIGHT);
		}
	}

	/** A panel with, if footerBar, a strip at the bottom holding footer. */
	static void drawPanel(Graphics g, int x, int y, int w, int h, boolean shade, String title, boolean framed,
			boolean footerBar, String footer) {
		drawPanelNoAlpha(g, x, y, w, h, shade, title, framed);
		if (footerBar) {
			fill(g, x + 3, y + h - OPTION_H, w - 6, OPTION_H - 3, DARK);
			label(g, footer, x + w / 2, y + h - OPTION_H / 2 - 1, 3, LIGHT);
		}
	}

	/** A box filled with argb (-1 none); bordered draws the double border and the corner frames. */
	static void drawButton(Graphics g, int x, int y, int w, int h, int frame, boolean bordered, int argb) {
		fillAlpha(g, x, y, w, h, argb);
		if (bordered) {
			rect(g, x, y, w, h, DARK);
			rect(g, x + 1, y + 1, w - 2, h - 2, GOLD);
			corners(g, frame, x, y, w, h);
		} else
			rect(g, x, y, w, h, GOLD);
	}

	static void drawButtonWithLabel(Graphics g, int x, int y, int w, int h, int frame, boolean bordered, int argb,
			String s) {
		drawButton(g, x, y, w, h, frame, bordered, argb);
		label(g, s, x + w / 2, y + h / 2, 3, LIGHT);
	}

	/** The cursor around a row or a cell. */
	static void drawRoundedFrame(Graphics g, int x, int y, int w, int h) {
		int c = g.getColor();
		g.setColor(LIGHT);
		g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
		g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 4, 4);
		g.setColor(c);
	}

	/** The frame of an option or input field, lit when it has the focus. */
	static void drawSlotFrameOption(Graphics g, int x, int y, int w, int h, boolean focused) {
		if (focused)
			fillAlpha(g, x + 1, y + 1, w - 2, h - 2, 0x60F6E1A9);
		rect(g, x, y, w, h, focused ? LIGHT : GOLD);
	}

	/** The frame of a cell or a slot. */
	static void drawSlotFrame(Graphics g, int x, int y, int w, int h) {
		rect(g, x, y, w, h, DARK);
		rect(g, x + 1, y + 1, w - 2, h - 2, GOLD);
	}

	/** The 20-pixel frame of an item slot (items draw 18 pixels wide at x + 1). */
	static void drawSlot(Graphics g, int x, int y) {
		rect(g, x, y, 20, 20, GOLD);
	}

	/**
	 * A box filled with argb (-1 none) with up to four border lines from the outside in, colours
	 * c1..c4 (-1 skips a line); framed adds the corner frames.
	 */
	static void drawStyledBox(Graphics g, int x, int y, int w, int h, int frame, int c1, int c2, int c3, int c4,
			boolean framed, int argb) {
		fillAlpha(g, x, y, w, h, argb);
		int[] c = { c1, c2, c3, c4 };
		for (int i = 0; i < 4; i++)
			if (c[i] != -1)
				rect(g, x + i, y + i, w - 2 * i, h - 2 * i, c[i]);
		if (framed)
			corners(g, frame, x, y, w, h);
	}

	static void drawFilledBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
		fill(g, x, y, w, h, fill);
		rect(g, x, y, w, h, border);
	}

	/** Darkens a rectangle by percent. */
	static void fillPanel(Graphics g, int x, int y, int w, int h, int percent) {
		// Only percent 0..100 gives a valid alpha: 50 gives 127 << 24 = 0x7F000000; 100 gives
		// opaque black.
		fillAlpha(g, x, y, w, h, percent * 255 / 100 << 24);
	}

	/** A bar with a centred text in the current text colours (moving when it does not fit). */
	static void drawTitledBox(Graphics g, int x, int y, int w, int h, String s) {
		fill(g, x, y, w, h, DARK);
		rect(g, x, y, w, h, GOLD);
		if (s != null)
			drawBouncingText(g, s, TextDraw.stringWidth(s), x + 4, y + (h - TextDraw.lineHeight(s) >> 1), w - 8, h, true, 0);
	}

	/** A table of rows. */
	static void drawGridBox(Graphics g, int x, int y, int w, int h, int rows) {
		drawSegmentBar(g, x, y, w, h, rows, null);
	}

	/** A table of rows, split into columns by the weights (null or all 0: one column). */
	static void drawSegmentBar(Graphics g, int x, int y, int w, int h, int rows, int[] weights) {
		fill(g, x, y, w, h, PANEL);
		// With no rows the whole box is one band; every second row is shaded.
		int rh = rows > 0 ? h / rows : h;
		for (int i = 1; i < rows; i += 2)
			fill(g, x + 1, y + i * rh, w - 2, rh, ROW);
		rect(g, x, y, w, h, GOLD);
		int total = 0;
		for (int i = 0; weights != null && i < weights.length; i++)
			total += weights[i];
		// total > 0 is tested first, so a null weights array is never read; the lines sit at the
		// running sums: weights {1, 2, 1} across 120 pixels give x + 30 and x + 90.
		for (int i = 0, sum = 0; total > 0 && i < weights.length - 1; i++) {
			sum += weights[i];
			fill(g, x + w * sum / total, y + 1, 1, h - 2, GOLD);
		}
	}

	static void drawScrollBar(Graphics g, int x, int y, int w, int h, int pos, int count) {
		drawScrollBar(g, x, y, w, h, pos, count, false);
	}

	/** A scroll bar, the thumb at pos of 0..count-1; lit while the bar's list has the focus. */
	static void drawScrollBar(Graphics g, int x, int y, int w, int h, int pos, int count, boolean lit) {
		fill(g, x, y, w, h, DARK);
		rect(g, x, y, w, h, GOLD);
		// The thumb is h / count tall and never under 6 pixels; with count 0 or 1 it fills the
		// bar.
		int th = count > 1 ? h / count : h;
		if (th < 6)
			th = 6;
		if (pos >= count)
			pos = count - 1;
		// The thumb top moves across h - th: with h 100 and count 5, th is 20, and pos 2 gives 80
		// * 2 / 4 = 40.
		int ty = count > 1 && pos > 0 ? (h - th) * pos / (count - 1) : 0;
		fill(g, x + 2, y + ty + 1, w - 4, th - 2, lit ? LIGHT : GOLD);
	}

	// ---- tabs ----

	/** A panel under a strip of tabs, visible of them at a time (frame 209 is the tab). */
	static void drawPagedList(Graphics g, int frame, int x, int y, int w, int h, int indent, int visible, int sel,
			String[] tabs, int flags) {
		int th = fh(frame, 20);
		drawPanelNoAlpha(g, x, y + th, w, h - th, false, "", false);
		drawTabs(g, frame, x, y, indent, visible, sel, tabs, flags);
	}

	/** drawPagedList with as many tabs as fit in w. */
	static void drawTabs(Graphics g, int frame, int x, int y, int w, int h, int indent, int sel, String[] tabs,
			int flags) {
		// As many tabs as fit: (200 - 10) / (50 + 2) gives 3 for w 200, indent 10 and 50-pixel
		// tabs.
		drawPagedList(g, frame, x, y, w, h, indent, (w - indent) / (fw(frame, 50) + TAB_GAP), sel, tabs, flags);
	}

	/**
	 * A strip of tabs from x + indent, visible at a time, the selected one kept in view; arrows
	 * (frame 38) beside it when some are hidden. flags are the anchor bits of the names (16).
	 */
	static void drawTabs(Graphics g, int frame, int x, int y, int indent, int visible, int sel, String[] tabs,
			int flags) {
		int n = tabs == null ? 0 : tabs.length;
		int tw = fw(frame, 50), th = fh(frame, 20), v = visible < n ? visible : n;
		int first = firstTab(sel, v, n);
		x += indent;
		for (int i = 0; i < v; i++) {
			int tx = x + i * (tw + TAB_GAP);
			boolean on = first + i == sel;
			// Tabs that are not selected sit 2 pixels lower and darker.
			fill(g, tx, y + (on ? 0 : 2), tw, th - (on ? 0 : 2), on ? PANEL : BG);
			frame(g, frame, tx, y, 0);
			rect(g, tx, y + (on ? 0 : 2), tw, th - (on ? 0 : 2), on ? LIGHT : GOLD);
			label(g, tabs[first + i], tx + tw / 2, y + (th - TextDraw.lineHeight(tabs[first + i]) >> 1), 1 | flags,
					on ? LIGHT : GOLD);
		}
		if (v < n) {
			// Flag 1 mirrors the arrow for the left side.
			frame(g, 38, x - fw(38, 0) - 1, y, 1);
			frame(g, 38, x + v * (tw + TAB_GAP), y, 0);
		}
	}

	private static int firstTab(int sel, int visible, int count) {
		// Once sel passes the view, it stays in the last visible slot: sel 4 of 6 with 3 visible
		// gives first 2; the result is kept in 0..count - visible.
		int first = sel - visible + 1;
		return first > count - visible ? count - visible : first < 0 ? 0 : first;
	}

	/** The tab of drawTabs (in a panel as wide as the screen less 2 x) pressed this frame, or -1. */
	static int hitTabs(int frame, int x, int y, int indent, int sel, int count, int flags) {
		// Must work out the same visible count and first tab as drawTabs for a panel 240 - 2x
		// wide, or a touch lands on the wrong tab.
		int tw = fw(frame, 50), v = (240 - 2 * x - indent) / (tw + TAB_GAP);
		if (v > count)
			v = count;
		int first = firstTab(sel, v, count);
		for (int i = 0; i < v; i++)
			if (Game.isAreaTouched(x + indent + i * (tw + TAB_GAP), y, tw, fh(frame, 20)))
				return first + i;
		return -1;
	}

	// ---- option popups and dialogs ----

	static void drawOptionsDialog(Graphics g, String[] options, int y, int sel, boolean shade, boolean framed) {
		drawChoiceDialog(g, options, 0, y, sel, shade, framed);
	}

	/** A popup of options from y (raised to end on the screen), moved across by dx; the rows go to Game.optionRects. */
	static void drawChoiceDialog(Graphics g, String[] options, int dx, int y, int sel, boolean shade, boolean framed) {
		int x = 40 + dx;
		// Raises the popup so its bottom, n * 22 + 8 below y, meets Game.HEIGHT; long lists can
		// start above the screen.
		y = Math.min(y, Game.HEIGHT - options.length * OPTION_H - 8);
		drawPanelNoAlpha(g, x, y, 160, options.length * OPTION_H + 8, shade, "", framed);
		drawOptions(g, options, x + 4, y + 4, 152, sel);
	}

	/** Numbered options, the texts by id from a text table. */
	static void drawNumberedOptions(Graphics g, int table, int[] ids, int y, int sel, boolean shade, boolean framed) {
		String[] options = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			options[i] = (i + 1) + "." + Game.getText(table, ids[i]);
		drawOptionsDialog(g, options, y, sel, shade, framed);
	}

	private static void drawOptions(Graphics g, String[] options, int x, int y, int w, int sel) {
		// Replaced on every draw, so touches match the rows of the last option list drawn.
		Game.optionRects = new int[options.length][];
		for (int i = 0; i < options.length; i++) {
			int ry = y + i * OPTION_H;
			Game.optionRects[i] = new int[] { x, ry, w, OPTION_H };
			if (i == sel)
				drawSlotFrameOption(g, x, ry, w, OPTION_H, true);
			label(g, options[i], x + w / 2, ry + OPTION_H / 2, 3, i == sel ? 0xFFFFFF : GOLD);
		}
	}

	/**
	 * A dialog from y: title, message and option rows (Game.optionRects). A new selection restarts
	 * the marquee counter.
	 */
	static void drawDialogResettingCounter(Graphics g, String message, String[] options, int sel, int y, boolean shade,
			String title, boolean framed) {
		// The marquee restarts only when the selection changes; redrawing the same selection keeps
		// counting.
		if (sel != dialogSel) {
			dialogSel = sel;
			marqueeOffset = 13;
		}
		dialog(g, message, options, sel, y, 0, shade, title, framed);
	}

	/** drawDialogResettingCounter with the options by label id. */
	static void drawRewardDialog(Graphics g, String message, int[] ids, int sel, int y, boolean shade, String title,
			boolean framed) {
		String[] options = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			options[i] = Game.getLabel(ids[i]);
		drawDialogResettingCounter(g, message, options, sel, y, shade, title, framed);
	}

	/** A message box from y, at least minHeight tall. */
	static void drawInfoBox(Graphics g, String message, int y, int minHeight, boolean shade, String title, boolean framed) {
		dialog(g, message, new String[0], -1, y, minHeight, shade, title, framed);
	}

	private static void dialog(Graphics g, String message, String[] options, int sel, int y, int minHeight,
			boolean shade, String title, boolean framed) {
		// The dialog draws with the whole screen as clip and leaves the clip that way.
		g.setClip(0, 0, 240, 320);
		// 184 is the panel's 200 pixels less 8 on each side; the text starts at 28, 8 in from the
		// panel at 20.
		int[] layout = message == null || message.length() == 0 ? null : TextLayout.wrapLines(message, 184);
		int top = title == null || title.length() == 0 ? 4 : OPTION_H + 4;
		int mh = layout == null ? 0 : layout[1] + 6;
		// Title strip, text, rows and a margin: a title and two options with no message give 26 +
		// 0 + 44 + 6 = 76.
		int h = top + mh + options.length * OPTION_H + 6;
		drawPanelNoAlpha(g, 20, y, 200, h > minHeight ? h : minHeight, shade, title, framed);
		if (layout != null) {
			int c = g.getColor(), f = TextDraw.textColor, sh = TextDraw.shadowColor, e = TextDraw.effect;
			TextDraw.setColors(g, LIGHT, DARK, -1);
			TextLayout.drawTextLines(g, message, layout, 28, y + top + 2, 0, -1, 0, false);
			TextDraw.setColors(g, f, sh, e);
			g.setColor(c);
		}
		drawOptions(g, options, 24, y + top + mh, 192, sel);
	}

	// ---- texts ----

	/** A menu entry on a button (frame 201, 202 when selected) in the current text colours. */
	static void drawIconText(Graphics g, String s, int x, int y, boolean selected) {
		int w = fw(201, 120), h = fh(201, 22);
		frame(g, selected ? 202 : 201, x, y, 0);
		drawSlotFrameOption(g, x, y, w, h, selected);
		TextDraw.drawText(g, s, x + w / 2, y + h / 2, 3);
	}

	static void drawTextWithShadow(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
		text(g, s, x, y, anchor, color, shadow, 1);
	}

	static void drawShadowedText(Graphics g, String s, int x, int y, int shadow, int color) {
		drawTextWithShadow(g, s, x, y, color, shadow, 0);
	}

	static void drawLabel(Graphics g, String s, int x, int y, int color, int anchor) {
		StringUtil.drawText(g, color, s, x, y, anchor);
	}

	/** A text centred at cx in the band y..y+h (inset by x0 at both sides), its top at textY. */
	static void drawCenteredText(Graphics g, String s, int cx, int y, int x0, int h, int textY) {
		int[] clip = saveClip(g);
		g.clipRect(x0, y, 240 - 2 * x0, h);
		TextDraw.drawText(g, s, cx, textY, 17);
		restoreClip(g, clip);
	}

	static void drawBouncingText(Graphics g, String s, int textW, int x, int y, int w, int h) {
		drawBouncingText(g, s, textW, x, y, w, h, false, 0);
	}

	static void drawBouncingText(Graphics g, String s, int textW, int x, int y, int w, int h, boolean centred) {
		drawBouncingText(g, s, textW, x, y, w, h, centred, 0);
	}

	/**
	 * A text in the box x, y, w, h: when textW is wider than w it moves to and fro after the
	 * marquee counter runs out, else it stands (centred if asked). anchor adds vertical bits.
	 */
	static void drawBouncingText(Graphics g, String s, int textW, int x, int y, int w, int h, boolean centred, int anchor) {
		tick();
		// The marquee counter counts down, so its negative grows from 0 once the 13-frame wait has
		// run out.
		move(g, s, textW, x, y, w, h, centred, anchor, -marqueeOffset);
	}

	private static void move(Graphics g, String s, int textW, int x, int y, int w, int h, boolean centred, int anchor,
			int t) {
		int[] clip = saveClip(g);
		g.clipRect(x, y, w, h);
		int range = textW - w;
		// Text that fits stands still and is never offset.
		if (range <= 0)
			TextDraw.drawText(g, s, centred ? x + w / 2 : x, y, centred ? anchor | 1 : anchor);
		else {
			// One cycle of 2 * range + 26 frames: it moves out over range frames, holds 13, moves
			// back over range frames, and holds 13 at the start. With range 10, frames 0..9 give
			// offsets 0..9, frames 10..22 hold 10, and frames 23..32 come back from 10 to 1.
			int p = t <= 0 ? 0 : t % (2 * range + 26);
			int off = p < range ? p : p < range + 13 ? range : p < 2 * range + 13 ? 2 * range + 13 - p : 0;
			TextDraw.drawText(g, s, x - off, y, anchor);
		}
		restoreClip(g, clip);
	}

	/** A text after an icon frame, w wide in all; it moves if moving and too long, else it is cut. */
	static void drawLabeledText(Graphics g, String s, int icon, int x, int y, int w, boolean moving, boolean centred) {
		// With no icon frame fw gives -2, so iw is 0 and the text starts at x.
		int iw = fw(icon, -2) + 2;
		frame(g, icon, x, y, 0);
		if (s != null)
			drawBouncingText(g, s, moving ? TextDraw.stringWidth(s) : 0, x + iw, y, w - iw, TextDraw.lineHeight(s), centred, 0);
	}

	static void drawLabeledText(Graphics g, int value, int icon, int x, int y, int w, boolean moving, boolean centred) {
		drawLabeledText(g, String.valueOf(value), icon, x, y, w, moving, centred);
	}

	/**
	 * An input field: the label (if any) at x, then after pad the box w by h with the value;
	 * lit when it has the focus. Texts in the current colours.
	 */
	static void drawLabeledField(Graphics g, int x, int y, int w, int h, int pad, String label, String value,
			boolean focused) {
		if (label != null) {
			// Anchor 2 centres the label down on the field.
			TextDraw.drawText(g, label, x, y + h / 2, 2);
			x += TextDraw.stringWidth(label) + pad;
		}
		drawStyledBox(g, x, y, w, h, 199, -1, DARK, GOLD, -1, false, 0xC8000000 | BG);
		drawSlotFrameOption(g, x, y, w, h, focused);
		if (value != null) {
			int[] clip = saveClip(g);
			g.clipRect(x + 2, y, w - 4, h);
			TextDraw.drawText(g, value, x + 4, y + h / 2, 2);
			restoreClip(g, clip);
		}
	}

	/** A panel with a row of count icon slots (36 by 30, 38 apart from slotX) at its top. */
	static void drawItemSlots(Graphics g, int x, int y, int w, int h, int slotX, int count, int flags, int sel,
			int[] frames) {
		drawPanelNoAlpha(g, x, y, w, h, false, "", false);
		for (int i = 0; i < count; i++) {
			// Slots are 36 wide and 38 apart, leaving a 2-pixel gap.
			int sx = slotX + i * 38, sy = y + 3;
			fill(g, sx, sy, 36, 30, BG);
			// A missing frame takes the slot's own size, so the offset comes out 0.
			frame(g, frames[i], sx + (36 - fw(frames[i], 36) >> 1), sy + (30 - fh(frames[i], 30) >> 1), 0);
			if (i == sel)
				drawRoundedFrame(g, sx, sy, 36, 30);
			else
				rect(g, sx, sy, 36, 30, GOLD);
		}
	}

	/** An amount field, the currency icon (frame 44 + kind) at its left if asked. */
	static void drawAmount(Graphics g, int value, int kind, int x, int y, int w, boolean icon, boolean focused) {
		drawStyledBox(g, x, y, w, 16, -1, -1, DARK, GOLD, -1, false, 0xFF000000 | BG);
		if (icon)
			frame(g, 44 + kind, x + 2, y + (16 - fh(44 + kind, 16) >> 1), 0);
		// Anchor 10 is RIGHT | VCENTER: the value is right-aligned 4 pixels inside the box.
		label(g, String.valueOf(value), x + w - 4, y + 8, 10, LIGHT);
		if (focused)
			drawSlotFrameOption(g, x, y, w, 16, true);
	}

	/** The name and level of a character above its equipment. */
	static void drawProfile(Graphics g, Settings s) {
		label(g, s.name, 120, TITLE_H + 2, 17, LIGHT);
		label(g, String.valueOf(s.level), 120, TITLE_H + 4 + TextDraw.lineHeight(TextDraw.font), 17, GOLD);
	}

	/**
	 * Lines of a TextLayout layout in the box, at most maxLines; longer texts scroll a line every 8
	 * frames once the scroll counter passes 0, then wait and start again.
	 */
	static void drawScrollingWrappedText(Graphics g, String s, int[] layout, int x, int y, int w, int h, int maxLines,
			int anchor, boolean flag) {
		tick();
		// steps counts the lines beyond the view; scrolling starts once the counter is above 0 and
		// moves a line every 8 frames.
		int first = 0, steps = layout[0] - maxLines;
		if (steps > 0 && scrollOffset > 0) {
			first = scrollOffset / 8;
			// After two more steps held at the end, the counter goes to -24, a 24-frame wait at
			// the top: 5 lines in a 3-line view reset at counter 40.
			if (first > steps + 2)
				scrollOffset = -24;
			first = first > steps ? steps : first;
		}
		int[] clip = saveClip(g);
		g.clipRect(x, y, w, h);
		TextLayout.drawTextLines(g, s, layout, x, y, first, maxLines, anchor, flag);
		restoreClip(g, clip);
	}

	/** Texts in rows rowH apart, centred in w, each in a frame if framed. */
	static void drawStringList(Graphics g, String[] items, int x, int y, int w, int rowH, boolean framed) {
		for (int i = 0; i < items.length; i++) {
			if (framed)
				drawSlotFrame(g, x, y + i * rowH, w, rowH - 1);
			TextDraw.drawText(g, items[i], x + w / 2, y + i * rowH + rowH / 2, 3);
		}
	}

	/**
	 * Three rows of a list around sel, the cursor on sel. With moving the selected text moves to
	 * and fro by the scroll counter when it is too long; framed frames each row.
	 */
	static void drawScrollableStringList(Graphics g, String[] items, int x, int y, int w, int rowH, boolean framed,
			boolean moving, int sel) {
		if (items == null)
			return;
		tick();
		// At most three rows; fewer items show fewer rows.
		int v = items.length < 3 ? items.length : 3, first = firstTab(sel, v, items.length);
		for (int i = 0; i < v; i++) {
			int k = first + i, ry = y + i * rowH;
			if (framed)
				drawSlotFrame(g, x - 2, ry, w + 4, rowH);
			if (k == sel)
				drawRoundedFrame(g, x - 2, ry, w + 4, rowH);
			// The selected row moves by the scroll counter, not by the marquee counter; the other
			// rows get width 0 and stand.
			move(g, items[k], moving && k == sel ? TextDraw.stringWidth(items[k]) : 0, x, ry, w, rowH, false, 0,
					scrollOffset);
		}
	}

	/** A map blip in the current colour, larger on phase 1. */
	static void drawBlip(Graphics g, int x, int y, int phase) {
		// Phase 0 draws 3 by 3 pixels, phase 1 draws 5 by 5.
		int r = 1 + phase;
		g.fillRect(x - r, y - r, 2 * r + 1, 2 * r + 1);
	}

	/** The row of the current scroll list confirmed this frame, or -1. */
	static int handleScrollInput() {
		return scrollList == null ? -1 : scrollList.handleInput();
	}

	/** The scroll bar beside the current scroll list, when it is longer than its view. */
	static void drawScrollList(Graphics g) {
		ScrollList l = scrollList;
		// A negative minScroll marks a list longer than its view; the thumb sits at -scrollPos of
		// 1 - minScroll positions.
		if (l != null && l.minScroll < 0)
			drawScrollBar(g, l.originX + l.viewWidth + 1, l.originY, 9, l.itemHeight * l.viewItems, -l.scrollPos,
					1 - l.minScroll);
	}

	/** n random digits from low to 9. */
	static String randomDigits(int n, int low) {
		Random r = new Random();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < n; i++)
			b.append(low + r.nextInt(10 - low));
		return b.toString();
	}
}
