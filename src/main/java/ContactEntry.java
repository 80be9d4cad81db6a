import javax.microedition.lcdui.Graphics;

/**
 * One stack of goods: in the bag, the equipment, the depot, a shop, a trade offer or a craft
 * frame (GoodsGrid), attached to mail, or linked in chat. A copy placed in an offer or craft grid
 * records in positions where its units were taken from: (bag slot << 8) | count per entry, 0 for
 * an empty entry. The static drawItemIcon draws any item icon from the icon sheet.
 */
public class ContactEntry {

	/** Sprite of the item icons (EquipScreen draws InventoryItem icons from it too). */
	static final int ICON_SPRITE = 25;
	/**
	 * Icons are 16 by 16. The layout offsets and the selection frame below are built on this size.
	 */
	static final int ICON_SIZE = 16;
	/** Bits of flags: 1 has no use action, 128 may not go into the shortcut bar. */
	static final short MARKED = 2;
	static final short SOCKETABLE = 4;
	static final short PET = 8;
	/** Jobs index Listener.jobTextIds; this one means any job. */
	static final int ANY_JOB = 4;

	/** Name colours by quality: the colours of the quality codes ^0..^9 of TextDraw. */
	public static int[] qualityColors = TextDraw.COLORS;
	/** The text of the detail popup, built by lineCount. */
	public static String helpText = "";

	public int id;
	/** The server's key of this very item and its time stamp (chat item links). */
	public int itemId;
	public long stamp;
	public String name = "";
	/** Null until the server has sent it. */
	public String description;
	public int icon;
	public short count;
	public short maxStack = 1;
	public short lockedCount;
	public byte slot;
	public byte equipSlot;
	/** 0 plain goods, 1 equipment. */
	public byte kind;
	public short flags;
	public int typeFlags;
	public int subType;
	public int quality;
	public byte upgradeLevel;
	public int enhance;
	public int grade;
	public int price;
	public int sellPrice;
	public int currencyType;
	public int levelReq;
	public int jobReq = ANY_JOB;
	public int durability;
	public int maxDurability;
	public int bound;
	public int timeLimit;
	public int[] values;
	/** The 37 attribute bonuses of equipment, named by Strings.attrNames. */
	public int[] attrs;
	public int[] positions;
	public long cooldown;
	public long cooldownStart;

	public final boolean hasType(int mask) {
		return (typeFlags & mask) != 0;
	}

	public final boolean hasSubType(int type) {
		return subType == type;
	}

	public final boolean isKind(short mask) {
		return (flags & mask) != 0;
	}

	public final boolean isMarked() {
		return isKind(MARKED);
	}

	public final boolean isSocketable() {
		return isKind(SOCKETABLE);
	}

	public final boolean isPetItem() {
		return isKind(PET);
	}

	/** Stackable goods are moved and sold as a whole stack by default. */
	public final boolean isBulk() {
		return maxStack > 1;
	}

	public final boolean canEquip() {
		return jobReq == ANY_JOB || jobReq == Game.player.job;
	}

	public final int attr(int index) {
		// A null array or an index past its end gives 0. The index must not be negative.
		return attrs != null && index < attrs.length ? attrs[index] : 0;
	}

	public final void setValue(int value) {
		// Only the first entry is set. Entries after it are kept, and a one-entry array is made
		// when there is none.
		if (values == null || values.length == 0) {
			values = new int[1];
		}
		values[0] = value;
	}

	/** The lock glyph in front of bound goods. */
	public final String prefix(boolean show) {
		// Only bound == 1 shows the glyph.
		return show && bound == 1 ? "\u9501" : "";
	}

	public final int qualityColor() {
		// A quality outside 0..9 takes the colour of quality 0.
		return qualityColors[quality >= 0 && quality < 10 ? quality : 0];
	}

	/** Builds helpText (description, then the attribute bonuses) and gives its line count. */
	public final int lineCount() {
		StringBuffer text = new StringBuffer(description == null ? "" : description);
		// 37 is the number of attribute bonuses that attrs holds.
		for (int i = 0; i < 37; i++) {
			int value = attr(i);
			if (value != 0) {
				text.append('\n').append(Strings.attrNames[i]).append(':').append(value);
			}
		}
		helpText = text.toString();
		// Wrapped to 130 pixels; the first int of the layout is the line count.
		return TextLayout.wrapLines(helpText, 130)[0];
	}

	public final int positionCount() {
		int n = 0;
		for (int i = 0; positions != null && i < positions.length; i++) {
			if (positions[i] != 0) {
				n++;
			}
		}
		return n;
	}

	/** Records n more units taken from a bag slot. */
	public final void addPosition(int srcSlot, int n) {
		// The slot goes in bits 8-15 and the count in bits 0-7. Slot 3 with 5 units is 0x0305; an
		// entry's count must stay below 256 or it carries into the slot bits.
		int key = (srcSlot & 0xFF) << 8;
		int free = -1;
		if (positions == null) {
			positions = new int[4];
		}
		// An entry for the same slot is added to. Otherwise the first empty entry seen is used.
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] == 0) {
				if (free < 0) {
					free = i;
				}
			} else if ((positions[i] & 0xFF00) == key) {
				positions[i] += n;
				return;
			}
		}
		// No empty entry left: the array doubles (4 to 8), and the first new entry is used.
		if (free < 0) {
			int[] grown = new int[positions.length * 2];
			System.arraycopy(positions, 0, grown, 0, positions.length);
			free = positions.length;
			positions = grown;
		}
		// n must be above 0. With slot 0, an entry of 0 units would read as empty.
		positions[free] = key | n;
	}

	/**
	 * Takes amount units off this copy and unlocks them in the bag stacks they came from. Gives
	 * this copy's slot once nothing is left, else -1.
	 */
	public final int takeFrom(GoodsGrid bag, int amount) {
		int left = amount;
		for (int i = 0; positions != null && i < positions.length && left > 0; i++) {
			int n = positions[i] & 0xFF;
			if (n != 0) {
				// Each entry gives at most what it holds, and entries are used in order until
				// amount is covered.
				int take = n < left ? n : left;
				// A bag slot that no longer holds goods is skipped, but the entry is still
				// reduced.
				ContactEntry source = bag.getItem((positions[i] >> 8) & 0xFF, false);
				if (source != null) {
					source.lockedCount -= take;
				}
				// An entry that is used up becomes 0, which is empty. Otherwise only its count
				// drops, because take < n stays within the low byte.
				positions[i] = take == n ? 0 : positions[i] - take;
				left -= take;
			}
		}
		// count drops by the whole amount, however many units the positions held.
		count -= amount;
		return count <= 0 ? slot : -1;
	}

	/** The bag slot the first placed units came from. */
	public final byte workParam() {
		for (int i = 0; positions != null && i < positions.length; i++) {
			if (positions[i] != 0) {
				// Bits 8-15 hold the slot; as a byte, slots above 127 come out negative.
				return (byte) (positions[i] >> 8);
			}
		}
		// A copy with no positions reports its own slot.
		return slot;
	}

	public final int workAmount() {
		return count;
	}

	public final void copyFrom(ContactEntry other) {
		id = other.id;
		itemId = other.itemId;
		stamp = other.stamp;
		name = other.name;
		description = other.description;
		icon = other.icon;
		count = other.count;
		maxStack = other.maxStack;
		lockedCount = other.lockedCount;
		slot = other.slot;
		equipSlot = other.equipSlot;
		kind = other.kind;
		flags = other.flags;
		typeFlags = other.typeFlags;
		subType = other.subType;
		quality = other.quality;
		upgradeLevel = other.upgradeLevel;
		enhance = other.enhance;
		grade = other.grade;
		price = other.price;
		sellPrice = other.sellPrice;
		currencyType = other.currencyType;
		levelReq = other.levelReq;
		jobReq = other.jobReq;
		durability = other.durability;
		maxDurability = other.maxDurability;
		bound = other.bound;
		timeLimit = other.timeLimit;
		// values, attrs and positions are shared with other, not copied. A change through one
		// entry shows in the other.
		values = other.values;
		attrs = other.attrs;
		positions = other.positions;
		cooldown = other.cooldown;
		cooldownStart = other.cooldownStart;
	}

	/** Drops the positions and locks a copy took over from its source. */
	public final void reset() {
		// The array is replaced, not cleared, so an entry that shares it keeps its positions.
		positions = null;
		lockedCount = 0;
	}

	public final void draw(Graphics g, int x, int y, boolean selected, boolean showCount) {
		drawCount(g, x, y, count, selected, showCount);
	}

	public final void drawCount(Graphics g, int x, int y, int n, boolean selected, boolean showCount) {
		drawItemIcon(g, x, y, icon, upgradeLevel, n, selected, showCount, 0);
	}

	public final void drawIcon(Graphics g, int x, int y, int iconId, boolean selected, boolean showCount) {
		drawItemIcon(g, x, y, iconId, upgradeLevel, count, selected, showCount, 0);
	}

	/** The name in its quality colour, with the upgrade level and an equipment time limit. */
	public final void drawName(Graphics g, int x, int y, int w, int h, int style) {
		String text = name;
		if (upgradeLevel > 0) {
			text += "+" + upgradeLevel;
		}
		// Only equipment (kind 1) shows its time limit.
		if (kind == 1 && timeLimit > 0) {
			text += " " + timeLimit + Game.getText(321);
		}
		g.setClip(x, y, w, h);
		TextDraw.setColors(g, qualityColor(), 0, style);
		TextDraw.drawText(g, text, x, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
		// The clip is put back to the full 240 by 320 screen so that later drawing is not cut to
		// the name box.
		g.setClip(0, 0, 240, 320);
	}

	/** The head of the detail popup: the icon and the name. */
	public final void drawHeader(Graphics g, int x, int y, int w, int h) {
		// The icon is centred in the row: with h 24 it sits 4 below y.
		drawItemIcon(g, x + 4, y + (h - ICON_SIZE) / 2, icon, 0, count, false, false, 0);
		// The name starts 8 pixels past the icon (x + 24). The width is reduced to keep 4 pixels
		// clear on the right.
		drawName(g, x + ICON_SIZE + 8, y, w - ICON_SIZE - 12, h, 4);
	}

	/**
	 * Draws icon frame iconId of the icon sheet in the given palette, the upgrade level above
	 * right, the count below right when showCount and above 1, and a frame when selected.
	 */
	public static void drawItemIcon(Graphics g, int x, int y, int iconId, int level, int n, boolean selected,
			boolean showCount, int palette) {
		Sprite icons = SpriteCache.getSprite(ICON_SPRITE);
		// A sheet that is not loaded, or a negative id, leaves out only the icon; the level, count
		// and frame still draw.
		if (icons != null && iconId >= 0) {
			icons.setPalette(palette);
			icons.drawFrame(g, iconId, x, y, 0);
			// Palette 0 is restored so that other users of the shared sheet draw in their normal
			// colours.
			icons.setPalette(0);
		}
		if (level > 0) {
			TextDraw.setColors(g, 0xFFFF00, 0, -1);
			TextDraw.drawText(g, "+" + level, x + ICON_SIZE, y, Graphics.TOP | Graphics.RIGHT);
		}
		if (showCount && n > 1) {
			TextDraw.setColors(g, 0xFFFFFF, 0, -1);
			TextDraw.drawText(g, String.valueOf(n), x + ICON_SIZE, y + ICON_SIZE, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (selected) {
			g.setColor(0xFFFF00);
			// A width of ICON_SIZE + 1 from x - 1 covers x - 1 to x + 16: one pixel around the
			// icon.
			g.drawRect(x - 1, y - 1, ICON_SIZE + 1, ICON_SIZE + 1);
		}
	}
}
