/**
 * Moves one point by its velocity on each update, adding the acceleration shared by all particles,
 * for a set number of updates. Positions and speeds are shorts, so their sums wrap past 32767.
 */
public final class Particle {
   int timer;
   byte gravity;
   short[] position = new short[2];
   short[] velocity = new short[2];
   static short[] acceleration = new short[2];
   byte life;

   final boolean isDead() {
      return this.life < 0;
   }

   public final void update(boolean randomizeTimer, boolean clipToBounds) {
      // A life of n gives n moves; the next call drops life to -1, which isDead() reports.
      if (this.life-- > 0) {
         for(int axis = 0; axis < 2; ++axis) {
            this.velocity[axis] = (short)(this.velocity[axis] + acceleration[axis]);
            this.position[axis] = (short)(this.position[axis] + this.velocity[axis]);
         }

         if (randomizeTimer) {
            this.timer = Game.randomInt(0, 3);
         }

         // Leaving Bounds ends the particle at once; with more than 15 updates left, it is first
         // moved to a random point inside.
         if (clipToBounds && (this.position[0] < Bounds.min[0] || this.position[0] > Bounds.max[0] || this.position[1] < Bounds.min[1] || this.position[1] > Bounds.max[1])) {
            if (this.life > 15) {
               this.position[0] = (short)Game.randomInt(Bounds.min[0], Bounds.max[0]);
               this.position[1] = (short)Game.randomInt(Bounds.min[1], Bounds.max[1]);
            }

            this.life = -1;
         }
      }

   }

   final int getX(boolean absolute) {
      return absolute ? this.position[0] : this.position[0] - Game.cameraX;
   }

   final int getY(boolean absolute) {
      return absolute ? this.position[1] : this.position[1] - Game.cameraY;
   }
}
