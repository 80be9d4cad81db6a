/**
 * A shot in flight; the world code sets dead when it lands. Hostility comes from the shooter.
 */
public class Missile extends Actor {

	public boolean dead;

	public Missile() {
		// actorType 2 marks a missile, apart from characters (0) and map units (1).
		actorType = 2;
	}

	public boolean isDead() {
		return dead;
	}
}
