/*
 * Keeps two caches for sprite graphics. A fixed table of maxEntries images is keyed by sprite id
 * and frame parameters and filled round-robin. Lookups mark slots as used, so refreshUsage can
 * count them and block new inserts when the table is nearly full. A table of 600 Sprite objects
 * indexed by resource id loads lazily through getSprite, or in batches from a queue of ids, one
 * per runCommand call. releaseUnlisted frees sprites 84 to 286 that are not queued. allocateCache
 * must run before clearCache, the constructor or any image call, because the image arrays start
 * null.
 */
import javax.microedition.lcdui.Image;

public final class SpriteCache {
    private static boolean full = false;
    static int loadedCount;
    public static int maxEntries = 200;
    private static int nextSlot;
    private static Image[] images;
    private static long[] imageKeys;
    private static boolean[] usedFlags;

    private static Sprite[] sprites = new Sprite[600];
    private static byte[] spriteStates = new byte[600];
    private static short[] commandIds = new short[600];
    private static short commandCount = 0;

    SpriteCache() {
        clearCache();
    }

    public static void refreshUsage(boolean recount) {
        int index;
        // With recount, the used slots are counted and the cache counts as full once at least
        // maxEntries - 1 (199 by default) are used; without it, every flag is cleared.
        if (recount) {
            index = 0;

            for (int slot = 0; slot < maxEntries; slot++) {
                if (usedFlags[slot]) {
                    ++index;
                }
            }

            loadedCount = index;
            if (loadedCount < maxEntries - 1) {
                full = false;
            } else {
                full = true;
            }
        } else {
            for (index = 0; index < maxEntries; index++) {
                usedFlags[index] = false;
            }
        }

    }

    static void clearCache() {
        for (int slot = 0; slot < maxEntries; slot++) {
            imageKeys[slot] = -1L;
            images[slot] = null;
        }

        nextSlot = 0;
    }

    static void allocateCache() {
        images = new Image[maxEntries];
        imageKeys = new long[maxEntries];
        usedFlags = new boolean[maxEntries];
    }

    // Sprite id in the upper 32 bits, frame parameters packed in the lower bits
    private static long makeKey(Sprite sprite, int frame, int flags, int variant) {
        // Example: sprite id 5, frame 2, flags 1, variant 3 gives 5 << 32 | 131331. Only the low
        // 16 bits of the id are kept, and releaseSprite relies on this when it matches key >> 32.
        return ((long)sprite.id & 65535L) << 32 | (long)(frame << 16 | flags << 8 | variant);
    }

    // Searches from both ends of the table at once
    private static int findSlot(long key) {
        // With 200 slots this checks offsets 0 to 100 from each end, covering the whole table in
        // at most 101 steps; the middle slots are checked twice.
        for (int offset = 0; offset < maxEntries / 2 + 1; offset++) {
            if (imageKeys[offset] == key) {
                return offset;
            }

            if (imageKeys[maxEntries - 1 - offset] == key) {
                return maxEntries - 1 - offset;
            }
        }

        return -1;
    }

    static Image getImage(Sprite sprite, int frame, int flags, int variant) {
        long key = makeKey(sprite, frame, flags, variant);
        int slot;
        if ((slot = findSlot(key)) != -1) {
            usedFlags[slot] = true;
            return images[slot];
        } else {
            return null;
        }
    }

    static void putImage(Image image, Sprite sprite, int frame, int flags, int variant) {
        // While full nothing is stored, not even a replacement for an existing key.
        if (full) {
            return;
        }

        long key = makeKey(sprite, frame, flags, variant);
        int slot;
        if ((slot = findSlot(key)) == -1) {
            // A new key overwrites the slot at nextSlot whatever it holds, wrapping to 0 at
            // maxEntries.
            imageKeys[nextSlot] = key;
            images[nextSlot] = image;
            ++nextSlot;
            if (nextSlot >= SpriteCache.maxEntries) {
                nextSlot = 0;
            }
        } else {
            imageKeys[slot] = key;
            images[slot] = image;
        }

    }

    public static int getCommandCount() {
        return commandCount;
    }

    public static void clearCommands() {
        for (int index = 0; index < commandIds.length; index++) {
            commandIds[index] = -1;
        }

        commandCount = 0;
    }

    public static void addCommand(int spriteId) {
        if (spriteId < 0) {
            return;
        }

        // At most 599 ids fit, because one array slot is always left free. Duplicates and negative
        // ids are skipped silently, and overflow is only logged.
        if (commandCount + 1 < commandIds.length) {
            for (int index = 0; index < commandCount; index++) {
                if (commandIds[index] == spriteId) {
                    return;
                }
            }

            commandIds[commandCount++] = (short) spriteId;
            return;
        }

        StringUtil.log("SPR CMD OutOfBounds");
    }

    public static void addCommandRange(int first, int last) {
        // Both bounds are inclusive: first 10, last 12 queues 10, 11 and 12; a last below first
        // queues nothing.
        for (int offset = 0; offset < last - first + 1; offset++) {
            addCommand(first + offset);
        }

    }

    public static void addCommands(int[] spriteIds) {
        for (int index = 0; index < spriteIds.length; index++) {
            addCommand(spriteIds[index]);
        }

    }

    public static void releaseUnlisted(int ignoredFirst, int ignoredSecond) {
        // Only ids 84 to 286 are considered; both arguments are ignored.
        for (int spriteId = 84; spriteId < 287; spriteId++) {
            boolean unlisted = true;

            for (int index = 0; index < commandCount; index++) {
                if (commandIds[index] == spriteId) {
                    unlisted = false;
                    break;
                }
            }

            if (unlisted) {
                releaseSprite(spriteId);
            }
        }

    }

    public static void runCommand(boolean ignored, int position) {
        if (position >= 0 && position < commandCount) {
            short spriteId;
            if ((spriteId = commandIds[position]) >= 0 && spriteId <= sprites.length) {
                // The loading phase opens at position 0 and closes at the last position, so it
                // brackets the whole batch only when every position is run in order.
                if (position == 0) {
                    GameBase.beginPhase("/4");
                }

                loadSprite(spriteId);
                if (position == commandCount - 1) {
                    GameBase.endPhase();
                }

            }
        } else {
            return;
        }
    }

    public static Sprite getSprite(int spriteId) {
        if (spriteId >= 0 && spriteId < sprites.length) {
            if (sprites[spriteId] == null) {
                GameBase.beginPhase("/4");
                loadSprite(spriteId);
                GameBase.endPhase();
            }

            return sprites[spriteId];
        } else {
            return null;
        }
    }

    public static void releaseSprite(int spriteId) {
        if (spriteId >= 0 && spriteId < sprites.length) {
            if (sprites[spriteId] != null) {
                Sprite sprite = sprites[spriteId];

                for (int slot = 0; slot < imageKeys.length; slot++) {
                    // Cached images of this sprite are dropped by matching the id in the key's
                    // upper half. Empty slots hold -1, whose upper half is -1 and never matches.
                    if (imageKeys[slot] >> 32 == ((long)sprite.id & 65535L)) {
                        imageKeys[slot] = -1L;
                        images[slot] = null;
                    }
                }

                sprites[spriteId].release();
                sprites[spriteId] = null;
                spriteStates[spriteId] = 0;
            }

        } else {
            return;
        }
    }

    public static Sprite loadSprite(int spriteId) {
        if (spriteId >= 0 && spriteId < sprites.length) {
            // Loads only on the first request; spriteStates becomes 2 here and returns to 0 in
            // releaseSprite. Unlike getSprite it opens no loading phase itself.
            if (sprites[spriteId] == null) {
                Sprite sprite = new Sprite();
                sprite.load(GameBase.readResource(spriteId), 0, spriteId);
                sprites[spriteId] = sprite;
                spriteStates[spriteId] = 2;
            }

            return sprites[spriteId];
        } else {
            return null;
        }
    }
}
