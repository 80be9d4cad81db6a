import javax.microedition.lcdui.Graphics;

/**
 * A character: the player (Game.player), the character slots of the login menus, other players
 * and monsters on the map, and the rows of the friend, party and guild lists. It is drawn as a
 * stack of part sprites that share one animation. The statics hold the player's purse and the
 * state of auto travel, which belong to the session rather than to one character.
 */
public class Settings extends Actor {

	/** Animations per look in a character sprite: idle, then walk. */
	static final int ANIMATIONS = 2;
	/** The avatar box of drawAvatar. */
	static final int AVATAR_WIDTH = 40;
	static final int AVATAR_HEIGHT = 70;

	public static int gold;
	public static int coupons;
	public static int bonusMoney;
	public static int unlockedSlots;
	/** Shortcut cycle mode 0..2 (EquipScreen action 8). */
	public static int cycleMode;
	public static boolean autoFight;
	public static boolean autoRun;
	/** Auto travel: the trace mode and a target stored while the player is busy. */
	public static int traceMode;
	public static int pendingMap;
	public static int pendingNpc;
	public static int pendingX;
	public static int pendingY;
	/** The NPC the player talks to. */
	public static MapUnit talkNpc;
	/** An item to use once the player is free again (EntryList). */
	public static InventoryItem pendingItem;
	/** The values under the lists of EntryList, each drawn beside an icon. */
	public static int topHint;
	public static int bottomHint;
	public static int shopHint;
	/** The intro is shown until LoadingScreen.init clears this. */
	public static boolean showIntro = true;

	public int level;
	/** Class 0..3; its name is label 152 + job. */
	public int job;
	public int classId;
	public byte appearance;
	public byte homeRegion;
	public int regionIndex;
	public String title;
	public int state;
	public int rank;
	public String guildName;
	public int guildId;
	/** The party; a party's id is the id of its leader. */
	public int teamId;
	public int areaId;
	public int portalId;
	public int honor;
	public int fame;
	public int kills;
	public int deaths;
	public int pkPoints;
	public int merit;
	public int charm;
	public int energy;
	public int vipLevel;
	public int titleId;
	public int hp;
	public int mp;
	public int exp;
	public int expMax;
	/** Fighting values; 14 and 15 are the maximum hp and mp. */
	public int[] stats = new int[37];
	public int actionState;
	public int pickupMode;
	public int tradeTarget;
	public int giftState;
	public int nameColor = 0xFFFFFF;
	public int nameShadowColor;
	/** List rows: online (0 offline), relation, guild contribution and a note. */
	public int online;
	public int relation;
	public int contribution;
	public String note;
	/** The character's pet, if it shows one. */
	public ShopScreen shop;
	/** Sprite ids of the parts, -1 where there is none; part 0 is the body. */
	public int[] parts = new int[8];
	private boolean active;

	public Settings() {
		actorType = 0;
		id = -1;
		// No parts at first; draw does nothing until setPart(0, ...) gives a body sprite.
		for (int i = 0; i < parts.length; i++) {
			parts[i] = -1;
		}
	}

	/**
	 * Reuses the object for another character. Parts and sprite are cleared, so setPart must run
	 * again before it draws.
	 */
	public final void init(String name, int level, byte job, byte homeRegion) {
		this.name = name;
		this.level = level;
		this.job = job;
		this.homeRegion = homeRegion;
		for (int i = 0; i < parts.length; i++) {
			parts[i] = -1;
		}
		sprite = null;
		animation = -1;
	}

	/** Part 0 is the body, whose sprite times the animation of all parts. */
	public final void setPart(int part, int spriteId) {
		parts[part] = spriteId;
		// Only the body loads the sprite and the animation; other parts are looked up on each
		// draw.
		if (part == 0) {
			this.spriteId = (short) spriteId;
			sprite = SpriteCache.getSprite(spriteId);
			animation = -1;
			setAnimation(getIdleAnimation());
		}
	}

	/** An active character plays its animation while it is drawn. */
	public final void setActive(boolean active) {
		this.active = active;
	}

	/** Each class and gender has its own block of animations in the body sprite. */
	final int getAnimationBase() {
		// Example: job 2 with appearance 1 gives (2 * 2 + 1) * 2 = 10, the first of that block's
		// two animations.
		return (job * 2 + appearance) * ANIMATIONS;
	}

	public final int getIdleAnimation() {
		return 0;
	}

	public final int getSelectedAnimation() {
		return 1;
	}

	/** Draws all parts with their pivot at x, y; mirror flips them. */
	public final void draw(Graphics g, int x, int y, boolean mirror) {
		// Nothing to draw before a body is set.
		if (sprite == null || animation < 0) {
			return;
		}
		// Only active characters call animate; others are drawn at their current frame.
		if (active) {
			animate(true);
		}
		for (int i = 0; i < parts.length; i++) {
			Sprite part;
			// A part sprite with fewer animations or steps than the body is skipped for this
			// frame, so it is never indexed past its arrays.
			if (parts[i] >= 0 && (part = SpriteCache.getSprite(parts[i])) != null && animation < part.getAnimationCount()
					&& frame < part.getFrameCount(animation)) {
				// mirror becomes flag 1, a horizontal flip about the pivot.
				part.drawFrame(g, animation, frame, x, y, mirror ? 1 : 0, 0, 0);
			}
		}
	}

	/** Draws the character standing in the avatar box whose top left is x, y. */
	public final void drawAvatar(Graphics g, int x, int y, boolean mirror) {
		// The pivot is at the feet: the box's horizontal centre on its bottom edge. Example: a box
		// at 10, 20 draws at 30, 90.
		draw(g, x + AVATAR_WIDTH / 2, y + AVATAR_HEIGHT, mirror);
	}

	public final boolean isLeader() {
		// A party's id is its leader's id, so the leader is the member whose own id matches;
		// teamId 0 means no party.
		return teamId != 0 && teamId == id;
	}

	/** Dead once its hp, known from its maximum, is gone. */
	public final boolean isDead() {
		// A maximum of 0 means the stats are not known yet, so such a character is never treated
		// as dead.
		return stats[14] > 0 && hp <= 0;
	}

	/** Party members blink on the minimap. */
	public final boolean isFlashing() {
		// The player never blinks; a teammate shares the player's non-zero teamId.
		return this != Game.player && teamId != 0 && Game.player != null && teamId == Game.player.teamId;
	}

	public final void stopAction() {
		actionState = 0;
		if (sprite != null) {
			setAnimation(getIdleAnimation());
		}
	}

	/** Uses an item unless it is still cooling down since its last use. */
	public final void useItem(InventoryItem item) {
		long now = Game.currentTime();
		// An item without its own cooldown uses the shared default.
		long cooldown = item.hasCooldown() ? item.cooldown : InventoryItem.defaultCooldown;
		if (now - item.lastUse < cooldown) {
			return;
		}
		// lastUse is set only when the use is sent, so a refused use does not restart the wait.
		item.lastUse = now;
		Game.connection.sendUse(item.id, 0);
	}

	/** How many goods of a type (ContactEntry.typeFlags bit) the bag holds. */
	public final int getStat(int type) {
		// 0 while the bag grid does not exist.
		return Game.bagGrid == null ? 0 : Game.bagGrid.countByType(type);
	}

	public static boolean isTarget(Settings character) {
		return character != null && character == Game.target;
	}

	/** Action states 4 and 7 keep the player from moving, using items or trading. */
	public static boolean isBusy() {
		return Game.player != null && (Game.player.actionState == 4 || Game.player.actionState == 7);
	}

	/** The player is in a team (TradeMenu lets the team be left and broken up then). */
	public static boolean inTeam() {
		return Game.player != null && Game.player.teamId != 0;
	}

	/**
	 * Clears the stored target as well as the mode, so no earlier target is resumed.
	 */
	public static void resetTrace() {
		traceMode = 0;
		pendingMap = 0;
		pendingNpc = 0;
		pendingX = 0;
		pendingY = 0;
	}
}
