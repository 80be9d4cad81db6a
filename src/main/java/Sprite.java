import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames and animations from pack "/4". The art is missing, so each frame draws as a
 * plain rectangle of its size in one palette colour; a colour with alpha 0 draws nothing.
 *
 * Entry format (big-endian): ubyte palettes, ubyte colours, palettes*colours ARGB ints;
 * ushort frames, per frame short w, h, ox, oy (top left from the pivot), ubyte colour, ubyte
 * rects, rects * short x, y, w, h (from the pivot); ushort animations, per animation ubyte steps,
 * per step short frame, ubyte duration (ticks, 0 holds), byte dx, byte dy.
 * Flag 1 mirrors horizontally and flag 2 vertically about the pivot; other bits are ignored.
 */
public class Sprite {

  public int id;

  private int[][] palettes;
  private short[] frames; // w, h, ox, oy, colour per frame
  private short[][] rects;
  private short[][] animations; // frame, duration, dx, dy per step
  private int palette;
  private int tint;

  public void load(byte[] data, int offset, int id) {
    this.id = id;
    try {
      // Reads from offset to the end of data; bytes after this entry are ignored.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
      // The first byte is the palette count and the second the colours per palette; Java evaluates
      // them in that order.
      this.palettes = new int[in.readUnsignedByte()][in.readUnsignedByte()];
      for (int p = 0; p < this.palettes.length; p++) {
        for (int c = 0; c < this.palettes[p].length; c++) {
          this.palettes[p][c] = in.readInt();
        }
      }
      int count = in.readUnsignedShort();
      // Five shorts per frame: w, h, ox, oy, colour. Example: frame 3 starts at index 15.
      this.frames = new short[count * 5];
      this.rects = new short[count][];
      for (int f = 0; f < count; f++) {
        for (int k = 0; k < 4; k++) {
          this.frames[f * 5 + k] = in.readShort();
        }
        this.frames[f * 5 + 4] = (short) in.readUnsignedByte();
        // Each rect takes four shorts.
        this.rects[f] = new short[in.readUnsignedByte() * 4];
        for (int k = 0; k < this.rects[f].length; k++) {
          this.rects[f][k] = in.readShort();
        }
      }
      this.animations = new short[in.readUnsignedShort()][];
      for (int a = 0; a < this.animations.length; a++) {
        short[] steps = new short[in.readUnsignedByte() * 4];
        for (int k = 0; k < steps.length; k += 4) {
          steps[k] = in.readShort();
          // The duration is unsigned, dx and dy signed; all are kept as shorts.
          steps[k + 1] = (short) in.readUnsignedByte();
          steps[k + 2] = in.readByte();
          steps[k + 3] = in.readByte();
        }
        this.animations[a] = steps;
      }
    } catch (Exception ex) {
      // A broken entry is only logged. Arrays read before the failure are kept, and later ones
      // keep their earlier values, null on a first load.
      StringUtil.log("SPR load " + id + " " + ex.toString());
    }
  }

  /**
   * Every other method needs these arrays, so load must run again before the sprite is used.
   */
  public void release() {
    this.palettes = null;
    this.frames = null;
    this.rects = null;
    this.animations = null;
  }

  public int getAnimationCount() {
    return this.animations.length;
  }

  public int getFrameCount(int anim) {
    // Four shorts per step. Example: 12 shorts are 3 steps.
    return this.animations[anim].length >> 2;
  }

  public int getFrameDuration(int anim, int step) {
    // Slot step * 4 + 1 is the duration; 0 means the step holds.
    return this.animations[anim][(step << 2) + 1];
  }

  public int getAnimationDuration(int anim) {
    int total = 0;
    // Sums the duration of every step; a holding step adds nothing.
    for (int k = 1; k < this.animations[anim].length; k += 4) {
      total += this.animations[anim][k];
    }
    return total;
  }

  public int frameWidth(int frame) {
    return this.frames[frame * 5];
  }

  public int frameHeight(int frame) {
    return this.frames[frame * 5 + 1];
  }

  /** Distance from the frame's left edge to the pivot. */
  public int frameOffsetX(int frame) {
    // ox is stored as the left edge measured from the pivot, so its negation is the distance.
    // Example: ox -8 gives 8.
    return -this.frames[frame * 5 + 2];
  }

  /** Left edge of an animation step from the pivot, step offset included. */
  public int frameOriginX(int anim, int step) {
    // The frame's own left edge plus the step's dx.
    return this.frames[this.animations[anim][step << 2] * 5 + 2] + this.animations[anim][(step << 2) + 2];
  }

  /**
   * Rect index of frame as {x, y, w, h} from the pivot, mirrored by flags. A frame without that
   * rect gives its own box.
   */
  public void getFrameRect(int frame, int index, int[] out, int flags) {
    short[] r = this.rects[frame];
    int b = index << 2;
    // Index -1, or one past the frame's rects, falls back to the frame box.
    if (index >= 0 && b + 3 < r.length) {
      out[0] = r[b];
      out[1] = r[b + 1];
      out[2] = r[b + 2];
      out[3] = r[b + 3];
    } else {
      out[0] = this.frames[frame * 5 + 2];
      out[1] = this.frames[frame * 5 + 3];
      out[2] = this.frames[frame * 5];
      out[3] = this.frames[frame * 5 + 1];
    }
    if ((flags & 1) != 0) {
      // Mirroring about the pivot: a span from x to x + w becomes -x - w to -x. Example: x 2, w 5
      // gives -7.
      out[0] = -out[0] - out[2];
    }
    if ((flags & 2) != 0) {
      out[1] = -out[1] - out[3];
    }
  }

  /** Left, top, right, bottom of an animation step drawn at x, y. */
  public void computeBounds(int[] out, int anim, int step, int x, int y, int flags) {
    short[] s = this.animations[anim];
    int k = step << 2;
    this.getFrameRect(s[k], -1, out, flags);
    // The step offset flips along with the frame.
    out[0] += x + ((flags & 1) != 0 ? -s[k + 2] : s[k + 2]);
    out[1] += y + ((flags & 2) != 0 ? -s[k + 3] : s[k + 3]);
    // Width and height become right and bottom.
    out[2] += out[0];
    out[3] += out[1];
  }

  /** Palette for the following draws; a palette the sheet lacks draws as palette 0. */
  public void setPalette(int palette) {
    this.palette = palette >= 0 && palette < this.palettes.length ? palette : 0;
  }

  public int getTint() {
    return this.tint;
  }

  /** An RGB mixed half and half into the colour of the following draws; 0 for none. */
  public void setTint(int tint) {
    this.tint = tint;
  }

  /** Draws an animation step, mirrored by flags, moved by offsetX, offsetY. */
  public void drawFrame(Graphics g, int anim, int step, int x, int y, int flags, int offsetX, int offsetY) {
    short[] s = this.animations[anim];
    int k = step << 2;
    // The step's dx, dy flip with the flags, as in computeBounds.
    this.drawFrame(g, s[k], x + offsetX + ((flags & 1) != 0 ? -s[k + 2] : s[k + 2]),
        y + offsetY + ((flags & 2) != 0 ? -s[k + 3] : s[k + 3]), flags);
  }

  /** Step of a bar animation into the frame being painted; the UI sheet's loading bar is animation 0. */
  public void drawSlider(int anim, int step, int x, int y) {
    // Game.frameGraphics must be set before this is called.
    this.drawFrame(Game.frameGraphics, anim, step, x, y, 0, 0, 0);
  }

  /** A frame into the frame being painted, for screens that draw without a Graphics at hand. */
  public void drawFrameToBuffer(int frame, int x, int y, int flags) {
    this.drawFrame(Game.frameGraphics, frame, x, y, flags);
  }

  public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
    int[] box = new int[4];
    this.getFrameRect(frame, -1, box, flags);
    int w = box[2];
    int h = box[3];
    int argb = this.palettes[this.palette][this.frames[frame * 5 + 4]];
    if (this.tint != 0) {
      // Each channel is halved and summed. The mask drops each channel's lowest bit so the shift
      // cannot carry into the next channel; alpha is kept. Example: channel 0xFF with tint 0x00
      // gives 0x7F.
      argb = (argb & 0xFF000000) + ((argb & 0xFEFEFE) >> 1) + ((this.tint & 0xFEFEFE) >> 1);
    }
    // The unsigned shift keeps alpha in 0..255, never negative.
    int alpha = argb >>> 24;
    if (alpha == 0 || w <= 0 || h <= 0) {
      return;
    }
    // An opaque colour fills directly without an image.
    if (alpha == 0xFF) {
      g.setColor(argb);
      g.fillRect(x + box[0], y + box[1], w, h);
      return;
    }
    // Translucent frames go through images, kept in the shared cache unless tinted.
    Image image = this.tint == 0 ? SpriteCache.getImage(this, frame, 0, this.palette) : null;
    if (image == null) {
      int[] pixels = new int[w * h];
      for (int i = 0; i < pixels.length; i++) {
        pixels[i] = argb;
      }
      image = Image.createRGBImage(pixels, w, h, true);
      if (this.tint == 0) {
        SpriteCache.putImage(image, this, frame, 0, this.palette);
      }
    }
    // box is measured from the pivot, and x, y is the pivot.
    g.drawImage(image, x + box[0], y + box[1], Graphics.TOP | Graphics.LEFT);
  }
}
