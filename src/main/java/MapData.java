/**
 * Slot positions (top left of an 18 px cell) of the equipment figure and the pet frame.
 */
public interface MapData {

	/**
	 * By cursor index, following GoodsGrid's neighbour table: three rows of five columns with the
	 * avatar (drawn in the box at 75, 50) in the middle of the second column; index 13 has no
	 * cell.
	 */
	int[][] equipSlotPos = {
		{30, 28}, {86, 28}, {30, 77}, {130, 28}, {130, 77}, {30, 126}, {160, 126}, {160, 28},
		{190, 28}, {160, 77}, {190, 77}, {190, 126}, {130, 126}, {-100, -100}, {86, 126},
	};

	/** Left and right of the pet frame at 40, 50: slots 2, 0, 1 on the left, 3, 4 on the right. */
	int[][] petSlotPos = {
		{14, 66}, {14, 88}, {14, 44}, {96, 55}, {96, 77},
	};
}
