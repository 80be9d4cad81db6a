/**
 * Holds fixed screen coordinate tables, built once in the static initializer and read by other
 * code as public static arrays. They are four-entry x and y tables for rows and for values, and x
 * positions for four and three columns.
 */
public final class LayoutTables implements Drawable, MapData {
   public static final int[] rowX;
   public static final int[] rowY;
   public static final int[] valueX;
   public static final int[] valueY;
   public static final int[] fourColumnX;
   public static final int[] threeColumnX;

   static {
      int[] gridX = {84, 156, 84, 156};
      int[] gridY = {224, 224, 256, 256};
      rowX = new int[]{60, 60, 60, 60};
      rowY = new int[]{154, 183, 212, 241};
      valueX = new int[]{68, 68, 68, 68};
      valueY = new int[]{155, 185, 215, 245};
      int[] listX = {50, 50, 50, 50};
      int[] listY = {185, 205, 225, 245};
      int[][] layoutPoints = {{33, 72, 113, 72, 193, 72}, {113, 42, 113, 72, 33, 102, 193, 102},
            {33, 42, 193, 42, 113, 72, 33, 102, 193, 102}, {113, 42, 33, 72, 113, 72, 193, 72, 73, 102, 153, 102}};
      fourColumnX = new int[]{35, 90, 146, 185};
      threeColumnX = new int[]{35, 110, 170};
   }

}
