/**
 * A building or other large map object (actor type 4) built from a map record. An animating
 * structure (record field 7, which Actor leaves unread, not 0) blinks on the minimap in two colours
 * by blinkPhase.
 */
public class Structure extends Actor {

	public boolean animating;
	public int blinkPhase;

	/** A map record as Actor reads it; the map position is the record's pivot. */
	public Structure(short[] record, int fieldCount) {
		super(record, fieldCount);
		actorType = 4;
		posX = pivotX;
		posY = pivotY;
		// The record needs at least eight fields, because field 7 is read whatever fieldCount
		// says.
		animating = record[7] != 0;
	}
}
