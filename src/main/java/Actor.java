/*
 * Scene object that draws one sprite animation. The constructor reads a short[] record holding
 * position, sprite id, start animation, flags, priority and tint, then looks up the sprite and
 * picks the animation. It then adds the actor to Game.animatedActors or Game.staticActors. On each
 * tick advanceFrame or animate recomputes bounds, counts frameTick up to the current frame's
 * duration, then steps the frame. render can clip to clipRect intersected with bounds, draws
 * through draw, then resets the clip. bounds are world coordinates; the camera offset is
 * subtracted only when clipping and in isOnScreen.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends ItemBase implements Listener {

  public int actorType = 3;
  public short spriteId;
  public Sprite sprite;
  public int flags;
  public int animation = -1;
  public int frame;

  private int frameTick;

  public int[] bounds = new int[4]; // collision box: left, top, right, bottom
  public int[] clipRect;
  public boolean clipEnabled;

  public int pivotX;   // x position
  public int pivotY;   // y position
  public int animOffset = 0;

  public int palette = -1; // -1 paletteID not in use
  public int priority;
  public int tint = 0x000000;

  public Actor() {
  }

  public Actor(short[] actorData, int fieldCount) {
    this.actorType = 3;
    this.pivotX = actorData[2];
    this.pivotY = actorData[3];
    this.spriteId = actorData[4];
    this.flags = actorData[6];
    this.priority = actorData[8];
    // Reading index 9 needs at least ten entries in actorData; with fewer fields tint stays 0.
    if (fieldCount >= 9) this.tint = actorData[9];
    else this.tint = 0;

    if (this.spriteId != -1) {
      this.sprite = SpriteCache.getSprite(Game.getSpriteResource(this.spriteId));
    }
    if (this.sprite == null) {
      StringUtil.log("SPR ID:" + this.spriteId + " NULL!");
    }

    // A missing sprite or an animation index out of range falls back to animation 0 (plus
    // animOffset). For example, actorData[5] = 7 on a sprite with 5 animations starts animation 0.
    if (this.sprite == null || actorData[5] < 0 || actorData[5] >= this.sprite.getAnimationCount()) {
      this.setAnimationOffset(0);
      StringUtil.log("set to actorType:" + this.spriteId + " anim:" + actorData[5] + " is invlaid! please check!");
    } else {
      this.setAnimationOffset(actorData[5]);
    }


    // If the sprite is null, updateBounds throws and the catch only logs, so that actor joins
    // neither list.
    try {
      this.updateBounds();
      // animated or prioritized actors are kept apart from single-frame ones
      if (this.sprite.getFrameCount(this.animation) > 1 || this.priority > 0) {
        Game.animatedActors.addElement(this);
      } else {
        // Only static actors get a clipRect here; it starts zeroed and render intersects it with
        // bounds when clipEnabled is set.
        this.clipRect = new int[4];
        Game.staticActors.addElement(this);
      }
    } catch (Exception exception) {
      StringUtil.log("CreateActorError SPR = " + this.spriteId + " Ani=" + this.animation + " Frame=" + this.frame);
    }
  }

  final void updateBounds() {
    this.sprite.computeBounds(this.bounds, this.animation, this.frame, this.pivotX, this.pivotY, this.flags);
  }

  void render(Graphics graphics, int camX, int camY) {
    if (this.clipEnabled) {
      this.clipRect = GameBase.intersectRect(this.clipRect, this.bounds);
      graphics.setClip(this.clipRect[0] - Game.cameraX, this.clipRect[1] - Game.cameraY,
          this.clipRect[2] - this.clipRect[0], this.clipRect[3] - this.clipRect[1]);
    }
    this.draw(graphics, camX, camY);
    // Resetting to the full 240x320 screen keeps this actor's clip from limiting whatever is drawn
    // next.
    graphics.setClip(0, 0, 240, 320);
  }

  final void draw(Graphics graphics, int x, int y) {
    // A negative frameTick hides the actor. The palette, when set, is applied to the sprite and
    // left there. The tint is swapped in only for this one drawFrame call.
    if (this.sprite == null || this.frameTick < 0) {
      return;
    }
    if (this.palette >= 0) {
      this.sprite.setPalette(this.palette);
    }
    int savedTint = this.sprite.getTint();
    this.sprite.setTint(this.tint);
    this.sprite.drawFrame(graphics, this.animation, this.frame, x, y, this.flags, 0, 0);
    this.sprite.setTint(savedTint);
  }

  final void setAnimationOffset(int anim) {
    this.setAnimation(anim + this.animOffset);
  }

  final void setAnimation(int anim) {
    // Only type 0 actors are cast to Settings to add its animation base.
    if (this.isKind0()) {
      anim += ((Settings) this).getAnimationBase();
    }

    // Only indexes at or above the count are reset to 0 here; negative values pass through.
    if (this.sprite != null && anim >= this.sprite.getAnimationCount()) {
      StringUtil.log("AniOutOfBounds " + anim + "SprId = " + this.spriteId);
      anim = 0;
    }

    // State resets only on a real change, so calling again with the current animation does not
    // restart it.
    if (anim != this.animation) {
      this.animation = anim;
      this.frame = 0;
      this.frameTick = 0;
      // -65 is ~0x40, clearing the hold-on-last-frame bit that advanceFrame and animate test.
      this.flags &= -65;
    }
  }

  /**
   * True on the final tick of the last frame. For 3 frames whose last lasts 4 ticks, that is frame
   * 2 with frameTick 3.
   */
  public final boolean isLastFrame() {
    if (this.frame >= this.sprite.getFrameCount(this.animation) - 1) {
      if (this.sprite.getFrameDuration(this.animation, this.frame) - 1 <= this.frameTick) {
        return true;
      }
    }
    return false;
  }

  /**
   * A zero duration freezes the frame. Past the end, bit 0x40 holds the last frame; otherwise
   * playback wraps to 0. Any exception is swallowed.
   */
  final void advanceFrame() {
    try {
      int duration = this.sprite.getFrameDuration(this.animation, this.frame);
      this.updateBounds();
      if (duration == 0) {
        return;
      }
      this.frameTick++;
      if (duration > this.frameTick) {
        return;
      }
      this.frameTick = 0;
      this.frame++;
      if (this.frame < this.sprite.getFrameCount(this.animation)) {
        return;
      }
      if ((this.flags & 0x40) == 0) {
        this.frame = 0;
        return;
      }
      --this.frame;
    } catch (Exception exception) {
    }
  }

  final int getAnimationLength() {
    return this.sprite.getAnimationDuration(this.animation);
  }

  /**
   * Same stepping as advanceFrame, but without bit 0x40 the animationLoops argument chooses
   * between wrapping to 0 and stopping on the last frame.
   */
  final void animate(boolean animationLoops) {
    if (this.sprite == null) {
      return;
    }
    int frameDur = this.sprite.getFrameDuration(this.animation, this.frame);
    this.updateBounds();
    if (frameDur == 0) {
      return;
    }
    this.frameTick++;
    if (frameDur > this.frameTick) {
      return;
    }
    this.frameTick = 0;
    this.frame++;
    if (this.frame >= this.sprite.getFrameCount(this.animation)) {
      if ((this.flags & 0x40) != 0) {
        --this.frame;
      } else if (animationLoops) {
        this.frame = 0;
      } else {
        this.frame = this.sprite.getFrameCount(this.animation) - 1;
      }
    }
  }

  public final boolean isOnScreen() {
    int screenX = this.bounds[0] - Game.cameraX;
    int screenRight = this.bounds[2] - Game.cameraX;
    int screenY = this.bounds[1] - Game.cameraY;
    int screenBottom = this.bounds[3] - Game.cameraY;

    // Edges are strict. A right edge exactly at cameraX gives screenRight 0, so the actor counts
    // as off screen.
    if (screenRight > 0 && screenX < 240) {
      if (screenBottom > 0 && screenY < 320) {
        return true;
      }
      return false;
    }
    return false;
  }

  public final boolean intersects(int[] bb2) {
    int[] bb1 = this.bounds;
    // Inclusive overlap test, so boxes that only touch at an edge still intersect.
    if (bb2[1] <= bb1[3] && bb2[3] >= bb1[1] && bb2[2] >= bb1[0] && bb2[0] <= bb1[2]) {
      return true;
    }
    return false;
  }

  /**
   * The default actorType of 3 satisfies none of the isKind checks.
   */
  public final boolean isKind2() {
    if (this.actorType == 2) return true;
    return false;
  }

  public final boolean isKind1() {
    if (this.actorType == 1) return true;
    return false;
  }

  public final boolean isKind0() {
    if (this.actorType == 0) return true;
    return false;
  }
}
