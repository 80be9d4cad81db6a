/*
 * Timed text popups kept in one static list. show measures the wrapped text, rounds width and
 * height down to even, and takes the title height from the UI sprite frame for its align. drawAll
 * is called each frame and drops expired boxes. It places each remaining box by align around its
 * anchor, then draws fill, border, text and the align's sprite frame at the anchor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PopupBox {
  public static final int[][] offsets = new int[][]{{35, 47}, {43, 38}, {28, 296},
      {8, 3},
      {24, 3},
      {28, 3},
      {26, 3},
      {25, 3},

      {28, 3},
      {23, 3},
      {28, 3},
      {24, 3},

      {237, 296},
      {191, 6},
      {0, 317}
  };
  private int width;
  private int height;
  private int x;
  private int y;
  private int align;
  private String text;
  private int timeout;
  private long startTime;
  private int titleHeight = 12;
  private static Vector boxes = new Vector();

  public static void show(int x, int y, int width, int align, int timeout, String string) {
    if (string == null || string.length() <= 0) {
      return;
    }
    PopupBox box = new PopupBox();
    box.x = x;
    box.y = y;
    // Shifting right then left clears the low bit, rounding down to even: 75 becomes 74.
    box.width = width >> 1 << 1;
    box.align = align;
    box.timeout = timeout;
    box.text = string;
    box.startTime = Game.currentTime();
    // Element 0 of wrapLines is the line count; 10 pixels of width are kept for padding. With 3
    // lines and a 12-pixel line height, height is 3*13+4 = 43, then 42.
    int lines = TextLayout.wrapLines(box.text, box.width - 10)[0];
    box.height = lines * (TextDraw.lineHeight(box.text) + 1) + 4;
    box.height = box.height >> 1 << 1;
    // Each align value picks sprite frame 151+align; that frame's height minus 2 sets the gap
    // between anchor and box.
    box.titleHeight = Game.uiSprites.frameHeight(151 + box.align) - 2;
    boxes.addElement(box);
  }

  public static void drawAll(Graphics graphics) {
    for (int i = 0; i < boxes.size(); ++i) {
      PopupBox box;
      if ((box = (PopupBox) boxes.elementAt(i)) == null) {
        boxes.removeElementAt(i);
      }
      else {
        // A box with negative timeout stays in the list and is neither drawn nor expired.
        if (box.timeout < 0) {
          continue;
        }
        if (box.text == null) {
          continue;
        }
        // Expired boxes are taken out of the list.
        if ((Game.currentTime() - box.startTime) > box.timeout) {
          // Decrementing i makes the loop revisit this slot, which now holds the next box.
          boxes.removeElementAt(i--);
          continue;
        }
        TextDraw.setFont((byte) 1);
        int[] layout = TextLayout.wrapLines(box.text, box.width - 10);
        int[] rect = new int[4];
        // rect[0] is the left edge, rect[1] the top, rect[2] an extra downward gap. Aligns 0 and 3
        // sit above the anchor, 1 and 2 below it. Aligns 2 and 3 extend left of it. Any other
        // align leaves the box at 0,0.
        switch (box.align) {
          case 0: {
            rect[0] = box.x;
            rect[1] = box.y - box.titleHeight - box.height;
            rect[2] = 0;
            break;
          }
          case 1: {
            rect[0] = box.x;
            rect[1] = box.y;
            rect[2] = box.titleHeight;
            break;
          }
          case 2: {
            rect[0] = box.x - box.width;
            rect[1] = box.y;
            rect[2] = box.titleHeight;
            break;
          }
          case 3: {
            rect[0] = box.x - box.width;
            rect[1] = box.y - box.titleHeight - box.height;
            rect[2] = 0;
            break;
          }
          default: {
            break;
          }
        }
        int x = rect[0];
        int y = rect[1] + rect[2];
        graphics.setColor(4204317);
        graphics.fillRect(x, y, box.width, box.height);
        graphics.setColor(16179625);
        // The border is inset one pixel inside the filled area.
        graphics.drawRect(x + 1, y + 1, box.width - 3, box.height - 3);
        TextDraw.setColors(graphics, 16179625, -13870883, -1);
        TextLayout.drawTextLinesAt(graphics, box.text, layout, x + 4, y + 3, 0, box.height, 0);
        // The align frame is drawn at the anchor point itself, not at the box corner.
        Game.uiSprites.drawFrame(graphics, 151 + box.align, box.x, box.y, 0);
      }
    }
  }
}
