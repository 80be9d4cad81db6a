/*
 * Plays one sequence of a Sprite sheet, one advance() call per tick, and draws the current frame
 * at a given point. Each frame stays up for the tick count the sheet gives it. After the last
 * frame the cursor sets finished, then wraps to frame 0 when looping or holds the last frame.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationCursor {
   public Sprite sheet;
   public int sequence;
   private int frame;
   private int tick;
   private boolean finished;
   public boolean looping;

   /**
    * True on the final tick of the last frame, so the next advance() would pass the end. A frame
    * with duration 0 makes the tick test always pass.
    */
   public final boolean isAtEnd() {
      return this.frame >= this.sheet.getFrameCount(this.sequence) - 1 && this.tick >= this.sheet.getFrameDuration(this.sequence, this.frame) - 1;
   }

   public AnimationCursor() {
      this.reset();
   }

   public AnimationCursor(Sprite sheet) {
      this.setSheet(sheet);
   }

   public AnimationCursor(Sprite sheet, int sequence) {
      this.setSheet(sheet);
      this.setSequence(sequence);
   }

   public final void reset() {
      this.sequence = 0;
      this.frame = 0;
      this.tick = 0;
      this.finished = false;
      this.looping = false;
   }

   /**
    * Choosing the sequence already playing does nothing unless it has finished, so this can be
    * called every tick without restarting it. Looping is cleared each time, which is why
    * setSequenceLooping sets it afterwards.
    */
   public final void setSequence(int sequence) {
      if (sequence != this.sequence || this.finished) {
         this.sequence = sequence;
         this.frame = 0;
         this.tick = 0;
         this.finished = false;
         this.looping = false;
      }

   }

   public final void setSequenceLooping(int sequence, boolean loop) {
      this.setSequence(sequence);
      this.looping = loop;
   }

   public final void setSheet(Sprite sheet) {
      this.sheet = sheet;
      this.reset();
   }

   public final void advance() {
      if (this.sheet == null) {
         return;
      } else if (this.tick < 0) {
         return;
      } else {
         int delay;
         // A zero duration freezes the cursor on this frame.
         if ((delay = this.sheet.getFrameDuration(this.sequence, this.frame)) == 0) {
            return;
         } else if (++this.tick >= delay) {
            this.tick = 0;
            ++this.frame;
            // Example: with 3 frames of 2 ticks each, the cursor reaches frame 2 after 4 calls.
            // The 6th call sets finished and goes back to frame 0, or stays on frame 2 when not
            // looping.
            if (this.frame >= this.sheet.getFrameCount(this.sequence)) {
               this.finished = true;
               if (this.looping) {
                  this.frame = 0;
               } else {
                  --this.frame;
               }
            }
         }
      }
   }

   public final void draw(Graphics graphics, int x, int y) {
      if (this.sheet != null) {
         this.sheet.drawFrame(graphics, this.sequence, this.frame, x, y, 0, 0, 0);
      }

   }

   public final void drawWithFlags(Graphics graphics, int x, int y, int flags) {
      if (this.sheet != null) {
         this.sheet.drawFrame(graphics, this.sequence, this.frame, x, y, flags, 0, 0);
      }

   }
}
