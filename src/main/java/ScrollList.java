/**
 * Runs a pointer-driven vertical list of equal-height rows, updated once per frame through
 * handleInput. A drag moves a target offset (dragAccumY) that is clamped between minScroll and 0,
 * while the drawn offset (scrollPos) eases toward it in steps and each row's hit rectangle is
 * shifted to follow. On release the target snaps to a whole row. A row is returned only when it is
 * released on twice in succession. position reports the first row in view after each call.
 */
public final class ScrollList {
    int originX;
    int originY;
    int viewWidth;
    int itemHeight;
    public int itemCount;
    int viewItems;
    private int dragSpeed;

    int scrollPos = 0;
    private int dragAccumX = 0;
    private int dragAccumY = 0;
    /**
     * Row under the current press, waiting for release; moving more than dragSpeed pixels from the
     * press cancels it.
     */
    private int pendingIndex = -1;
    public int hitIndex = -1;
    /** The first row in view, kept by handleInput (EquipScreen pages its item list by it). */
    public int position;
    private int lastIndex = -2;
    private int anchorPos = 0;
    private int anchorY = 0;

    private int[] offsets = null;
    /**
     * Most negative allowed offset: with 5 visible rows of 20 pixels and 12 items it is 100 - 240
     * = -140.
     */
    int minScroll = 0;
    private int lastTouch;
    private int[][] itemRects;
    private int hashSeed = -2135527405;

    ScrollList(int x, int y, int width, int rowHeight, int count, int visibleRows, int ignored) {
        originX = x;
        originY = y;
        viewWidth = width;
        itemHeight = rowHeight;
        itemCount = count;
        viewItems = visibleRows;
        dragSpeed = 2;
        offsets = null;
        // The screens keep no reference to the list; UiRenderer draws and updates the newest one.
        UiRenderer.scrollList = this;
        minScroll = viewItems * itemHeight - itemCount * itemHeight;
        itemRects = new int[itemCount][4];

        for (int row = 0; row < itemCount; row++) {
            itemRects[row][0] = originX;
            itemRects[row][1] = originY + row * itemHeight;
            itemRects[row][2] = viewWidth;
            itemRects[row][3] = itemHeight;
        }

    }

    // Returns the row confirmed by a second tap on it, or -1
    public final int handleInput() {
        int result = -1;
        if (Game.isAreaTouched(originX, originY, viewWidth, itemHeight * viewItems)) {
            // Pointer position packed as x + (y << 16)
            lastTouch = Game.pressX + (Game.pressY << 16);
            anchorPos = scrollPos;
            anchorY = Game.pressY;
        }

        if (Game.isInside(Game.releaseX, Game.releaseY, 0, 0, 264, 360)) {
            lastTouch = -1;
        }

        if (Game.isInside(Game.dragX, Game.dragY, 0, 0, 264, 360) && lastTouch != -1 && lastTouch != Game.dragX + (Game.dragY << 16)) {
            if (itemCount > viewItems) {
                dragAccumX += Game.dragX - (lastTouch & '\uffff');
                dragAccumY += Game.dragY - (lastTouch >> 16);
                lastTouch = Game.dragX + (Game.dragY << 16);
            }

            if (Math.abs(Game.dragY - anchorY) > dragSpeed) {
                pendingIndex = -1;
            }
        }

        int distance = Math.abs(scrollPos - dragAccumY);
        // The step is at least 3 pixels and otherwise a quarter of the gap: a 40 pixel gap moves
        // by 10, a 10 pixel gap by 3.
        int step = distance / 5 < 3 ? 3 : Math.abs(scrollPos - dragAccumY) / 4;
        int selected;
        if (itemCount > viewItems) {
            // On release, snap the target position to a whole row
            if (Game.pointerReleased && scrollPos != anchorPos) {
                // Java's remainder keeps the sign, so for a negative offset subtracting it rounds
                // toward 0: -30 with 20 pixel rows becomes -20.
                if (dragAccumY > anchorPos) {
                    dragAccumY -= dragAccumY % itemHeight;
                } else if (dragAccumY < anchorPos) {
                    // An upward drag shorter than one row still moves a full row: anchor 0 and
                    // target -8 give -8 - (20 - 8) = -20. Longer drags round toward 0 as above.
                    if (anchorPos - dragAccumY < itemHeight) {
                        dragAccumY -= itemHeight + dragAccumY % itemHeight;
                    } else {
                        dragAccumY -= dragAccumY % itemHeight;
                    }
                }
            }

            if (dragAccumY > 0) {
                dragAccumY = 0;
            } else if (dragAccumY < minScroll) {
                dragAccumY = minScroll;
            }

            if (scrollPos != dragAccumY) {
                if (scrollPos > dragAccumY) {
                    scrollPos -= step;
                    if (scrollPos <= dragAccumY) {
                        scrollPos = dragAccumY;
                    }
                } else if (scrollPos < dragAccumY) {
                    scrollPos += step;
                    if (scrollPos >= dragAccumY) {
                        scrollPos = dragAccumY;
                    }
                } else {
                    scrollPos = dragAccumY;
                }
            }
        }

        int row;
        for (row = 0; row < itemCount; row++) {
            itemRects[row][1] = originY + scrollPos + row * itemHeight;
            // The pointer must also be inside the visible area, because rows scrolled out of view
            // keep rectangles there as well.
            if (Game.isTouched(itemRects[row]) && Game.isAreaTouched(originX, originY, viewWidth, itemHeight * viewItems)) {
                pendingIndex = row;
                hitIndex = row;
            }
        }

        if (Game.pointerReleased && pendingIndex != -1) {
            selected = pendingIndex;
            pendingIndex = -1;
            scrollPos = dragAccumY;
            // lastIndex is not cleared after a confirm, so further taps on the same row keep
            // returning it.
            if (lastIndex == selected) {
                result = selected;
            } else {
                lastIndex = selected;
                result = -1;
            }
        }

        // Integer division truncates: an offset of -45 with 20 pixel rows gives position 2.
        position = -scrollPos / itemHeight;
        return result;
    }

    public final void resetScroll() {
        scrollPos = 0;
        dragAccumX = 0;
        dragAccumY = 0;
    }

    public final void setItemCount(int count) {
        itemCount = count;
        minScroll = viewItems * itemHeight - itemCount * itemHeight;
        itemRects = new int[itemCount][4];

        for (int row = 0; row < itemCount; row++) {
            itemRects[row][0] = originX;
            itemRects[row][1] = originY + row * itemHeight;
            itemRects[row][2] = viewWidth;
            itemRects[row][3] = itemHeight;
        }

    }
}
