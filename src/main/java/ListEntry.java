/*
 * Holds one timed entry read from a DataReader stream and draws the paged table of such entries
 * kept in Game.buffs. readFrom must run first: it turns the stored duration into an absolute
 * expiry time, and hasTag and isReady only read what it stored. paintList draws the static frame
 * into Game's back buffer when asked, copies that buffer to the screen, then draws up to ten live
 * entries of the current page with an icon, a scrolling label and the time left.
 */
import javax.microedition.lcdui.Graphics;

public final class ListEntry {
    int type;
    /**
     * Absolute expiry on the Game.currentTime clock, in milliseconds as paintList's time split
     * shows, or -1 for an entry that never expires.
     */
    long expireTime;
    int[] ids;
    private int[] tags;
    int value = 0;
    byte status;
    String label = "";
    public static int entryCount = 0;


    final void readFrom(DataReader source) {
        this.type = source.readInt();
        int delay;
        // A zero duration marks a permanent entry; any other value becomes an absolute time, so
        // later checks only compare it with the clock.
        if ((delay = source.readDuration()) == 0) {
            this.expireTime = -1L;
        } else {
            this.expireTime = Game.currentTime() + delay;
        }

        this.label = source.readUTF();
        this.value = source.readValue();
        this.status = source.readByte();
        // Upper nibble: number of ids, lower nibble: number of tags
        int header = source.readUnsignedByte();
        // Each count is 0 to 15; a header of 0x23 gives 2 ids then 3 tags, and the id bytes come
        // before the tag bytes in the stream.
        int idCount = header >> 4;

        this.ids = new int[idCount];

        for (int index = 0; index < idCount; index++) {
            this.ids[index] = source.readUnsignedByte();
        }

        int tagCount = header & 15;

        this.tags = new int[tagCount];

        for (int index = 0; index < tagCount; index++) {
            this.tags[index] = source.readUnsignedByte();
        }
    }

    final boolean hasTag(int value) {
        boolean found;
        if (this.tags == null) {
            found = false;
        } else {
            search: {
                for (int index = 0; index < this.tags.length; index++) {
                    if (this.tags[index] == value) {
                        found = true;
                        break search;
                    }
                }

                found = false;
            }
        }

        return found;
    }

    final boolean isReady() {
        boolean ready;
        // Permanent entries (-1) are never ready; the others become ready once the clock reaches
        // expireTime, inclusive.
        if (this.expireTime < 0L) {
            ready = false;
        } else if (Game.currentTime() >= this.expireTime) {
            ready = true;
        } else {
            ready = false;
        }

        return ready;
    }

    public static void paintList(Graphics graphics) {
        // The weights total 16, so one unit is 185 / 16 = 11 pixels (the remainder term 9 / 16 is
        // 0). The label column gets 9 * 11 - 25 = 74 and the time column 7 * 11 = 77.
        int[] columns = new int[]{9, 7};

        int total = 0;
        for (int column = 0; column < columns.length; column++) {
            total += columns[column];
        }

        // Split the 185 pixel wide table between the columns by weight
        int labelWidth = columns[0] * (185 / total + 185 % total / total) - 25;
        int timeWidth = columns[1] * (185 / total + 185 % total / total);
        // The static frame is drawn into the back buffer only when repaintState is 3; the list is
        // repainted every call.
        if (Game.repaintState == 3) {
            UiRenderer.drawMessageBox(Game.bufferGraphics, true, -1, 5, Game.getText(0, 223));
            TextDraw.setColors(Game.bufferGraphics, 16179625, 16777215, -1);
            TextDraw.drawText(Game.bufferGraphics, Game.getText(0, 224), 120, 51, 1);
            UiRenderer.drawSegmentBar(Game.bufferGraphics, 27, 65, 185, 200, 10, columns);
            Game.repaintState = 0;
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(Game.bufferImage, 0, 0, 0);
        // Pages hold ten 20 pixel slots starting at y 65. The highlight follows the slot index -
        // first, but entries are placed by the count of rows actually drawn, so skipped entries
        // pull later ones up.
        int first = Game.pageIndex * 10;
        int drawn = 0;

        for (int index = first; index < first + 10; index++) {
            ListEntry entry;
            if (index - first == Game.selectedRow) {
                UiRenderer.drawRoundedFrame(graphics, 27, 65 + Game.selectedRow * 20, 185, 20);
            }

            // Shown only if within both entryCount and the vector, not null, still running or
            // permanent, and of status 1.
            if (index < entryCount && index < Game.buffs.size() && (entry = (ListEntry)Game.buffs.elementAt(index)) != null && (entry.expireTime - Game.currentTime() >= 0L || entry.expireTime < 0L) && entry.status == 1) {
                drawIcon(graphics, entry.value, 32, 65 + drawn * 20 + 4 - 2);
                TextDraw.setStyle(graphics, 16179625, 0, -1);
                UiRenderer.drawBouncingText(graphics, entry.label, TextDraw.stringWidth(entry.label), 52, 65 + drawn * 20 + 4, labelWidth - 3, 20, false);
                // Worked split: 3 725 000 ms left gives hours 1, minutes 62 - 60 = 2 and seconds
                // 3725 - 3600 - 120 = 5, drawn as the prefix then 1:2:5; a zero hours or minutes
                // part prints as 00:.
                long hours = (entry.expireTime - Game.currentTime()) / 3600000L;
                long minutes = (entry.expireTime - Game.currentTime()) / 60000L - hours * 60L;
                long seconds = (entry.expireTime - Game.currentTime()) / 1000L - hours * 60L * 60L - minutes * 60L;
                String prefix = Game.text(485);
                String withHours = new StringBuffer().append(prefix)
                        .append(hours > 0L ? new StringBuffer().append(hours).append(":").toString() : "00:").toString();
                String withMinutes = new StringBuffer().append(withHours)
                        .append(minutes > 0L ? new StringBuffer().append(minutes).append(":").toString() : "00:").toString();
                String remaining = new StringBuffer().append(withMinutes).append(seconds).toString();
                // Permanent entries show no time; the time text starts at x 74 + 27 + 25 = 126.
                if (entry.expireTime >= 0L) UiRenderer.drawBouncingText(graphics, remaining, TextDraw.stringWidth(remaining), labelWidth + 27 + 25, 65 + drawn * 20 + 4, timeWidth - 3, 20, false);
                ++drawn;
            }
        }

        UiRenderer.drawButton(graphics, 27, 65, 185, 200, 200, false, -1);
    }

    public static void onSoftKey() {
        if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT)) {
            Game.goBack();
        } else {
            Game.setState(false, true);
        }

    }

    public static void drawIcon(Graphics graphics, int icon, int x, int y) {
        ContactEntry.drawItemIcon(graphics, x, y, icon, 0, 1, false, false, 0);
        GameBase.playEffect(11);
    }
}
