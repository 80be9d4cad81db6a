/**
 * GameCanvas is the name under which some screens reach the hub; its statics are Game's.
 */
public abstract class GameCanvas extends Game {

	private GameCanvas() {

		super(null, null);
	}
}
