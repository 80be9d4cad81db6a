import java.util.Hashtable;

/**
 * Counters of what the frames draw; MessageCenterScreen counts its banner draws in counters[8].
 * used holds the ids of the sprites drawn (ShopScreen pets), each once.
 */
final class FrameStats {

	static int[] counters = new int[9];
	static Hashtable used = new Hashtable();

	static void markUsed(int id) {
		Integer key = new Integer(id);
		// The id is both key and value, so each id is kept once however often it is marked.
		used.put(key, key);
	}
}
