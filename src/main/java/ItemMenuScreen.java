/*
 * Runs a tabbed, paged list of items in which each tab is a bit mask from categoryIds and the rows
 * shown are the items whose flags match it. open() and every tab change rebuild the static
 * visibleItems and reset scrolling through Game.setupScroll, with 6 rows per page. paint() and
 * update() read Game.pageIndex and Game.selectedRow and find a row's item at pageIndex * 6 + row.
 * Choosing an item sends its id through Game.connection.selectItem, and the right soft key closes
 * the screen and clears Game.itemMenu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemMenuScreen {
   int[] categoryIds;
   String[] categoryNames;
   Vector items = new Vector();
   /**
    * Static, so it is shared by every instance and stays in place after the menu closes, until the
    * next filterItems result replaces it.
    */
   static Vector visibleItems;
   /**
    * Indexes categoryIds and categoryNames alike, so the two arrays must line up.
    */
   private byte selectedCategory = 0;

   ItemMenuScreen() {
   }

   /** Shows the menu as screen 85 on its first category, from the top. */
   final void open() {
      visibleItems = this.filterItems(this.categoryIds[0]);
      Game.setupScroll(visibleItems.size(), 6, 760, 160, false);
      Game.itemMenu = this;
      Game.openScreen(85);
   }

   public final void paint(Graphics graphics) {
      UiRenderer.drawMessageBox(graphics, true, 4, 5, Game.getText(70));
      UiRenderer.drawTabs(graphics, 207, 1, 30, 238, 260, 0, this.selectedCategory, this.categoryNames, 16);
      UiRenderer.drawButton(graphics, Game.uiSprites.frameWidth(207) + 1 - 45, 70, 238 - Game.uiSprites.frameWidth(207) + 34, 23, 200, true, 1207959552);
      TextDraw.setColors(graphics, 16179625, 0, -1);
      TextDraw.drawText(graphics, Game.getText(613), 30, 75, 0);
      TextDraw.drawText(graphics, Game.getText(320), 110, 75, 0);
      TextDraw.drawText(graphics, Game.getText(279), 190, 75, 0);
      int rowCount = 6;
      StringUtil.fillBand(graphics, 1, 110, 571, 139);
      UiRenderer.drawGridBox(graphics, Game.uiSprites.frameWidth(207) + 1 - 45, 110, 238 - Game.uiSprites.frameWidth(207) + 34, rowCount * 23, rowCount);
      TextDraw.setColors(graphics, 16179625, 0, -1);

      for(int row = 0; row < 6; ++row) {
         int index;
         // Rows past the end of the list are left blank; with 14 items and pageIndex 2, only rows
         // 0 and 1 are filled.
         if ((index = Game.pageIndex * 6 + row) >= 0 && index < visibleItems.size()) {
            Item item = (Item)visibleItems.elementAt(index);
            int textY = 110 + row * 23 + 11;
            TextDraw.drawText(graphics, item.column1, 30, textY, 2);
            TextDraw.drawText(graphics, item.column2, 110, textY, 2);
            TextDraw.drawText(graphics, item.column3, 190, textY, 2);
         }
      }

      // With no row selected, the frame still sits on the first row.
      int highlightY = Game.selectedRow < 0 ? 110 : 110 + Game.selectedRow * 23;
      UiRenderer.drawRoundedFrame(graphics, Game.uiSprites.frameWidth(207) + 1 - 45, highlightY, 238 - Game.uiSprites.frameWidth(207) + 34, 23);
      StringUtil.resetClip(graphics);
      Game.drawPager(graphics, 0, 0, true, 0, true, -1, -1, -1);
   }

   public final void update() {
      // Touching a tab refilters and returns at once, so on that frame the key checks and
      // updatePaging below are skipped.
      int[][] tabRects = Game.tabHitAreas(this.categoryIds.length, 1, 30, 60, 20, 1);

      for(byte tab = 0; tab < this.categoryIds.length; ++tab) {
         if (Game.isTouched(tabRects[tab])) {
            this.selectedCategory = tab;
            visibleItems = this.filterItems(this.categoryIds[tab]);
            Game.setupScroll(visibleItems.size(), 6, 760, 160, false);
            return;
         }
      }

      int pickedRow;
      if ((pickedRow = Game.touchedRow(6, 1, 110, 570, 23)) != -1) {
         // A first tap only moves the selection; a second tap on the same row sends the item and
         // sets tapConfirmed.
         if (Game.selectedRow == pickedRow && Game.pageIndex * 6 + pickedRow < visibleItems.size()) {
            Item item = (Item)visibleItems.elementAt(Game.pageIndex * 6 + Game.selectedRow);
            Game.connection.selectItem(item.id);
            Game.tapConfirmed = true;
         } else {
            Game.selectedRow = pickedRow;
         }
      }

      if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
         Game.closeScreen();
         Game.itemMenu = null;
      } else if (Game.isKeyPressed(Game.MASK_LEFT)) {
         // The list is refiltered and setupScroll called even when the tab did not change.
         if (this.selectedCategory > 0) {
            --this.selectedCategory;
         }

         visibleItems = this.filterItems(this.categoryIds[this.selectedCategory]);
         Game.setupScroll(visibleItems.size(), 6, 760, 160, false);
      } else if (Game.isKeyPressed(Game.MASK_RIGHT)) {
         if (this.selectedCategory < this.categoryNames.length - 1) {
            ++this.selectedCategory;
         }

         visibleItems = this.filterItems(this.categoryIds[this.selectedCategory]);
         Game.setupScroll(visibleItems.size(), 6, 760, 160, false);
      } else {
         Item item;
         if (Game.isKeyPressed(Game.MASK_FIRE) && Game.selectedRow >= 0 && Game.pageIndex * 6 + Game.selectedRow < visibleItems.size()) {
            item = (Item)visibleItems.elementAt(Game.pageIndex * 6 + Game.selectedRow);
            Game.connection.selectItem(item.id);
         } else if (Game.isAreaTouched(70 - Game.uiSprites.frameWidth(38), 295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
            Game.pendingKey = Game.MASK_STAR;
         } else if (Game.isAreaTouched(170, 295, Game.uiSprites.frameWidth(38), Game.uiSprites.frameHeight(38))) {
            Game.pendingKey = Game.MASK_POUND;
         }
      }

      Game.updatePaging(true, true);
   }

   /**
    * Mask 0 keeps every item; otherwise an item is kept when its flags share any bit with the
    * mask, so mask 4 keeps flags 6 but not flags 1. Order is kept, and the same Item objects go
    * into the new Vector.
    */
   private Vector filterItems(int flagMask) {
      Vector result = new Vector();

      for(int index = 0; index < this.items.size(); ++index) {
         if (flagMask == 0 || (((Item)this.items.elementAt(index)).flags & flagMask) != 0) {
            result.addElement(this.items.elementAt(index));
         }
      }

      return result;
   }
}
