/**
 * Shared constants of the actors and screens that implement it.
 */
public interface Listener {

	/** Labels of the jobs 0..3 (as MenuState shows label 152 + job) and of 4, any job. */
	int[] jobTextIds = { 152, 153, 154, 155, 156 };
}
