/**
 * The area that weather and effect particles (Particle) live in, in map coordinates: min and max
 * of x and y. The world sets it to the part of the map around the camera.
 */
final class Bounds {

	/**
	 * Index 0 is x and index 1 is y. The start spans one 240 by 320 screen.
	 */
	static int[] min = { 0, 0 };
	static int[] max = { 240, 320 };
}
