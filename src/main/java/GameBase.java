import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas under the game: the loop thread, pausing, the resource packs and a few drawing and
 * arithmetic helpers that the screens share.
 */
public abstract class GameBase extends Canvas implements Runnable {

	static final int FRAME_MS = 60;

	public static GameBase canvas;
	static Thread loopThread;
	static boolean running;
	static boolean paused;

	private static final Random random = new Random();

	// The open pack: its data area and the entry offsets into it.
	private static byte[] packData;
	private static int[] packOffsets;

	/** Called by CMidlet.pauseApp: the loop keeps running but skips its frames, sound stops. */
	public static void pause() {

		paused = true;
		SoundManager.suspendAll();
	}

	/** Opens the pack "/N" for the readResource calls that follow. */
	public static void beginPhase(String pack) {

		try {
			InputStream in = GameBase.class.getResourceAsStream(pack);
			DataInputStream data = new DataInputStream(in);
			int count = data.readInt();
			// The header holds count+1 offsets. Entry i spans offsets[i] up to offsets[i+1], and
			// the last offset is the size of the data area that follows.
			packOffsets = new int[count + 1];
			for (int i = 0; i <= count; i++)
				packOffsets[i] = data.readInt();
			packData = new byte[packOffsets[count]];
			data.readFully(packData);
			data.close();
		} catch (Exception ex) {
			StringUtil.log("pack " + pack + " " + ex.toString());
			// Any read failure leaves no pack open, so every readResource returns null until the
			// next beginPhase.
			packData = null;
			packOffsets = null;
		}
	}

	/** The bytes of entry id of the open pack; null for an empty or missing entry. */
	public static byte[] readResource(int id) {

		// The offsets array has one more slot than there are entries, so the valid ids run from 0
		// to length-2.
		if (packOffsets == null || id < 0 || id >= packOffsets.length - 1)
			return null;
		int length = packOffsets[id + 1] - packOffsets[id];
		if (length <= 0)
			return null;
		byte[] out = new byte[length];
		System.arraycopy(packData, packOffsets[id], out, 0, length);
		return out;
	}

	public static void endPhase() {

		packData = null;
		packOffsets = null;
	}

	/** Lets the network replies that have come in run on the loop thread. */
	public static void pump() {

		if (Game.connection != null)
			Game.connection.dispatch();
	}

	public static int randomInt(int lo, int hiExclusive) {

		if (hiExclusive <= lo)
			return lo;
		// nextInt can return a negative value, so masking off the sign bit keeps the remainder
		// non-negative. For example, randomInt(3, 7) gives 3 plus a value from 0 to 3.
		return lo + (random.nextInt() & 0x7fffffff) % (hiExclusive - lo);
	}

	/** The overlap of two rectangles given as {left, top, right, bottom}; empty gives right < left. */
	public static int[] intersectRect(int[] a, int[] b) {

		// For {0,0,10,10} and {5,5,20,20} this gives {5,5,10,10}.
		return new int[] { Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[2], b[2]), Math.min(a[3], b[3]) };
	}

	public static void playEffect(int sound) {

		SoundManager.play(sound);
	}

	public static void confirmExit() {

		running = false;
		SoundManager.stopAll();
		if (Game.connection != null)
			Game.connection.close();
		CMidlet.exitApp();
	}

	protected void paint(Graphics g) {

		if (Game.frameImage != null)
			g.drawImage(Game.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Sets the clip of the frame being drawn (MessageCenterScreen keeps its banners' text inside them, then resets it). */
	public static void setClip(int x, int y, int w, int h) {

		if (Game.frameGraphics != null)
			Game.frameGraphics.setClip(x, y, w, h);
	}

	/** A frame in the current colour of the back buffer. */
	public static void drawFrameRect(int x, int y, int w, int h) {

		Game.bufferGraphics.drawRect(x, y, w, h);
	}

	private static int boxColor;

	/** The ARGB colour of the next drawBox. */
	public static void setColor(int argb) {

		boxColor = argb;
	}

	/** A translucent box in the colour of setColor. */
	public static void drawBox(Graphics g, int x, int y, int w, int h) {

		UiRenderer.fillAlpha(g, x, y, w, h, boxColor);
	}
}
