/*
 * Splits text into lines that fit a pixel width and draws a range of those lines. wrapLines reads
 * inline code pairs that switch font or toggle colour and measures each character with TextDraw.
 * For each line it records the character span, the font and colour in effect at its end, and its
 * height. drawTextLinesAt takes that array and draws from firstLine on, starting with the font and
 * colour the line before left.
 */
import javax.microedition.lcdui.Graphics;

final class TextLayout {
   // Returns {lineCount, totalHeight, then per line: start, end, font, colour, height}.
   public static int[] wrapLines(String text, int maxWidth) {
      // Scratch room for more records than the 255-line cap below allows; only lineIndex + 1
      // records are copied out.
      int[] lines = new int[306 * 5];
      int lineIndex = 0;
      byte font = TextDraw.currentFont();
      int color = -1;
      int length = text.length();
      int lineHeight = 0;
      int lineWidth = 0;
      int totalHeight = 0;
      int lineStart = 0;
      int charHeight = 0;

      for(int pos = 0; pos < length; ++pos) {
         char ch;
         // A code mark with nothing after it is laid out as a letter.
         if (TextDraw.isControl(ch = text.charAt(pos)) && pos + 1 < length) {
            char code;
            font = TextDraw.fontCode(code = text.charAt(pos + 1)) == -1 ? font : TextDraw.fontCode(code);
            if (TextDraw.colorCode(code) != -1) {
               // Naming the active colour again turns colour off, back to -1.
               color = color == TextDraw.colorCode(code) ? -1 : TextDraw.colorCode(code);
            }

            ++pos;
            if (pos != length - 1) {
               continue;
            }
         }

         charHeight = TextDraw.lineHeight(font);
         lineHeight = charHeight > lineHeight ? charHeight : lineHeight;
         int charWidth = TextDraw.charWidth(ch, font);
         lineWidth += charWidth;
         boolean newline = ch == '\n';
         boolean overflow = lineWidth > maxWidth;
         boolean last = pos == length - 1;
         if (newline || overflow || last) {
            int lineEnd = pos - 1;
            lines[lineIndex * 5] = lineStart;
            lines[lineIndex * 5 + 1] = lineEnd;
            lines[lineIndex * 5 + 2] = font;
            lines[lineIndex * 5 + 3] = color;
            lines[lineIndex * 5 + 4] = lineHeight;
            totalHeight += lineHeight;
            lineWidth = 0;
            lineHeight = 0;
            lineStart = pos;
            // A last letter that does not fit goes round again to start a line of its own.
            if (last && !overflow) {
               ++lines[lineIndex * 5 + 1];
               break;
            }

            // Stepping pos back measures the overflowing character again as the first of the new
            // line.
            if (overflow) {
               ++lineIndex;
               --pos;
            }

            if (newline) {
               ++lineIndex;
            }

            if (lineIndex >= 255) {
               break;
            }
         }
      }

      int lineCount;
      int[] result;
      (result = new int[(lineCount = lineIndex + 1) * 5 + 2])[0] = lineCount;
      result[1] = totalHeight;
      System.arraycopy(lines, 0, result, 2, lineCount * 5);
      return result;
   }

   public static int drawTextLines(Graphics graphics, String text, int[] layout, int x, int y, int firstLine, int maxLines, int align, boolean flag) {
      return drawTextLinesAt(graphics, text, layout, x, y, firstLine, maxLines, align);
   }

   /**
    * A maxLines of -1 draws every line from firstLine on, and the y just below the last line drawn
    * is returned so callers can place what follows.
    */
   public static int drawTextLinesAt(Graphics graphics, String text, int[] layout, int x, int y, int firstLine, int maxLines, int align) {
      int lineCount = layout[0];
      if (maxLines == -1) {
         maxLines = lineCount + 1;
      }

      int drawY = y;
      int endLine = firstLine + maxLines >= lineCount ? lineCount : firstLine + maxLines;
      int color = graphics.getColor();
      byte defaultFont = TextDraw.currentFont();
      int startColor = firstLine == 0 ? color : layout[2 + (firstLine - 1) * 5 + 3];
      int endColor = layout[2 + (endLine - 1) * 5 + 3];
      TextDraw.setColor(graphics, startColor);
      TextDraw.setFont((byte)(firstLine == 0 ? defaultFont : layout[2 + (firstLine - 1) * 5 + 2]));
      // Wrapping is off while drawing because the lines are already split, and it is turned back
      // on afterwards; the colour of the last drawn line is left set for the caller.
      TextDraw.wrapping = false;

      for(int line = firstLine; line < endLine; ++line) {
         TextDraw.drawText(graphics, text.length() == 0 ? "" : text.substring(layout[2 + line * 5], layout[2 + line * 5 + 1] + 1), x, drawY, align);
         drawY += layout[2 + line * 5 + 4];
      }

      TextDraw.wrapping = true;
      TextDraw.setColor(graphics, endColor);
      return drawY;
   }
}
