import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An item of the player's item list (EntryList tabs by category): usable, wearable in one of 8
 * equip slots, with a cooldown. Its icon is a frame of the icon sheet.
 */
public class InventoryItem {

	/** Bits of flags. */
	static final int MARKED = 1;
	static final int HIDDEN = 2;
	static final int UNUSABLE = 4;
	static final int CONTAINER = 8;
	static final int GIVABLE = 16;

	/**
	 * Every item the player holds. LoadCallback's bag reply empties and refills it, and find and
	 * defaultItemId walk it in that order.
	 */
	public static Vector all = new Vector();
	/** The item handed over by giveTo. */
	public static int giveItemId;
	/** The cooldown of items that have none of their own, in ms. */
	public static long defaultCooldown;

	public int id;
	public String name = "";
	/** Null until the server has sent it. */
	public String description;
	public int quantity;
	public int value;
	public int category;
	public int requiredLevel;
	public int icon;
	public int flags;
	/** Bound items cannot be worn and get the short item menu. */
	public boolean bound;
	/** The equip slot 1..8 it is worn in, 0 when not worn. */
	public int slot;
	public long cooldown;
	public long lastUse;
	/** When it expires (ms), 0 for never. */
	public long expireTime;

	/**
	 * Linear search. Returns the first item with the id, or null when none has it.
	 */
	public static InventoryItem find(int id) {
		for (int i = 0; i < all.size(); i++) {
			InventoryItem item = (InventoryItem) all.elementAt(i);
			if (item != null && item.id == id) {
				return item;
			}
		}
		return null;
	}

	public static boolean canGive(InventoryItem item) {
		return item != null && (item.flags & GIVABLE) != 0;
	}

	/** Hands giveItemId to an NPC. */
	public static void giveTo(MapUnit npc) {
		if (npc != null) {
			// Each call gives one item to the NPC. A null NPC sends nothing.
			Game.connection.giveGoods(giveItemId, 1, npc.id);
		}
	}

	/** The first usable item the player has, for the default shortcut; 0 when there is none. */
	public static int defaultItemId() {
		// Items with zero quantity, hidden items and unusable items are passed over, so the list's
		// order picks the result.
		for (int i = 0; i < all.size(); i++) {
			InventoryItem item = (InventoryItem) all.elementAt(i);
			if (item != null && item.quantity != 0 && !item.isHidden() && !item.isUnusable()) {
				return item.id;
			}
		}
		return 0;
	}

	/** Takes the worn slots from the equip editor (EquipScreen.equippedItems, 0x80000000 | id). */
	public static void applyEquipped() {
		int[] worn = EquipScreen.equippedItems;
		for (int i = 0; i < all.size(); i++) {
			InventoryItem item = (InventoryItem) all.elementAt(i);
			if (item != null) {
				// The slot is reset first so that an item taken off keeps no stale slot. Cell k
				// holds slot k + 1, so worn[2] == 0x80000000 | 17 gives item 17 slot 3. A null
				// array leaves every item unworn.
				item.slot = 0;
				for (int k = 0; worn != null && k < worn.length; k++) {
					// The high bit marks a filled cell, which keeps item id 0 apart from an empty
					// 0 cell. If the id is in two cells, the later cell wins.
					if (worn[k] == (0x80000000 | item.id)) {
						item.slot = k + 1;
					}
				}
			}
		}
	}

	public final boolean isMarked() {
		return (flags & MARKED) != 0;
	}

	public final void setMarked(boolean marked) {
		// Only the MARKED bit changes; the other flags are kept.
		flags = marked ? flags | MARKED : flags & ~MARKED;
	}

	public final boolean isHidden() {
		return (flags & HIDDEN) != 0;
	}

	public final boolean isBound() {
		return bound;
	}

	public final boolean isUnusable() {
		return (flags & UNUSABLE) != 0;
	}

	/** A container is opened (after a confirm) instead of used. */
	public final boolean hasContents() {
		return (flags & CONTAINER) != 0;
	}

	public final boolean isEquipped() {
		return slot > 0;
	}

	public final int equipSlot() {
		return slot;
	}

	public final boolean hasCooldown() {
		return cooldown > 0;
	}

	public final boolean isExpired() {
		// An expireTime of 0 never expires. Otherwise the item counts as expired from that exact
		// time on.
		return expireTime > 0 && Game.currentTime() >= expireTime;
	}

	public final void drawIcon(Graphics g, int x, int y, boolean showCount) {
		ContactEntry.drawItemIcon(g, x, y, icon, 0, quantity, false, showCount, 0);
	}
}
