/*
 * Plays one animation from an Animation set. setAnimIndex loads that animation's frame range,
 * frame count and loop count. update then advances frames by elapsed time and moves posX/posY by
 * the change in per-frame offsets, and render draws the visible frame at that position. The set's
 * arrays are indexed by framePropertiesOffset plus a frame number, so the set must be assigned and
 * setAnimIndex called before update or render, which do nothing until then. Movement is mirrored
 * or axis-swapped by the transformation bits, and drawContent draws with a shifted position and
 * transformation and restores both afterwards.
 */
package anim;

import app.render.GameApplication;
import app.render.Graphics;
import game.scene.SceneManager;
import java.util.ArrayList;

public class AnimPlayer extends Drawable2 {

   /**
    * Counts update calls that pass the initialized check; it is incremented only in debug mode.
    */
   public static int updateCount;
   private static final Rect2 defaultState;
   private static int capacity = 32;
   private static ArrayList<AnimPlayer> activePlayers;
   /**
    * Per-frame arrays shared by every animation in the set; this player reads only its own range
    * of them.
    */
   private Animation animSet;
   /**
    * Box for the current animation index, filled by the first getBoxFrame call and cleared only by
    * reset.
    */
   private BoxFrame frameCache;
   /**
    * -1 means no animation is selected; setAnimIndex(-1) stores it and marks the player
    * uninitialized.
    */
   private short animIndex;
   /**
    * Time already spent in the current frame, carried into the next update; it stays below the
    * frame's duration except when the last loop ends.
    */
   private int elapsed;
   private short currentFrame;
   /**
    * Frame handed to render, which can differ from currentFrame when frames passed in one update
    * had lower priority.
    */
   private short currentVisibleFrame;
   private int frameNumber;
   /**
    * Remaining passes: 0 means finished, a positive count is decremented at each wrap, and a
    * negative count is never decremented, so the animation repeats endlessly.
    */
   private byte loopsLeft;
   /**
    * Priority, from bits 6–7 of the frame flags, of the frame chosen for display since the last
    * render, which resets it to 0.
    */
   private byte visibleFramePriority;
   public byte collisionBoxFilterType;
   public boolean visible;
   public short posX;
   public short posY;
   public byte transformation;
   /**
    * Offset already applied to posX/posY in the current pass; update moves the position by the
    * difference to the new offset.
    */
   private short lastX;
   private short lastY;
   /**
    * Position before the latest update that reached the finished check or the movement step.
    */
   public short oldX;
   public short oldY;
   public short layer;
   protected boolean initialized;
   /**
    * Start of this animation's frames in the set's per-frame arrays, added to every frame number
    * before indexing.
    */
   private int framePropertiesOffset;


   private void checkAnimSet() {
      if(this.animSet == null) {
         (new Exception("Animation Set is null. You can set it by calling setAnimSet(AnimSet) method.")).printStackTrace();
      }
   }

   /**
    * Takes the owner's animation set, or clears it when owner is null; the animation index is left
    * unchanged.
    */
   public void setOwner(GobSet owner) {
      Animation animSet;
      if(owner != null) {
         animSet = owner.getAnimSet();
      } else {
         animSet = null;
      }

      this.animSet = animSet;
   }

   public void setAnimSet(Animation animSet) {
      this.animSet = animSet;
   }

   public void setAnimSet2(Animation animSet) {
      this.setAnimSet(animSet);
   }

   public void setAnimationSet(Animation animSet) {
      this.setAnimSet(animSet);
   }

   public void setAnimIndex2(int index) {
      this.setAnimIndex(index);
   }

   public void setAnimation(int index) {
      this.setAnimIndex(index);
   }

   /** Deactivates the player, as setAnimIndex(-1). */
   public void clearAnimation() {
      this.setAnimIndex(-1);
   }

   public boolean hasAnimation() {
      return this.animSet != null && this.animIndex != -1;
   }

   /**
    * Holds the current frame: no loops remain, so update no longer advances it.
    */
   public void stop() {
      this.loopsLeft = 0;
   }

   /**
    * Loads the given animation's frame range, frame count and loop count and rewinds to frame 0;
    * the set must already be assigned, since its arrays are read directly.
    */
   public void setAnimIndex(int index) {
      this.animIndex = (short)index;
      if(index == -1) {
         this.initialized = false;
      } else {
         if(SceneManager.debugMode) {
            this.checkAnimSet();
         }

         Animation animSet = this.animSet;
         // Must precede setFrame, which indexes the frame arrays through this offset.
         this.framePropertiesOffset = animSet.framePropertyOffsets[index];
         this.frameNumber = animSet.frameCounts[index];
         this.loopsLeft = animSet.loopCounts[index];
         this.setFrame(0);
         // Clears the offset that setFrame just stored, so the first update moves the position by
         // frame 0's full offset.
         this.lastX = 0;
         this.lastY = 0;
         this.initialized = true;
      }
   }

   /**
    * Jumps to a frame of the current animation and restarts its timer; lastX/lastY take that
    * frame's offset, so the next update moves only by what changes after it.
    */
   public void setFrame(int frame) {
      if(SceneManager.debugMode) {
         this.checkState();
      }

      int offset = this.framePropertiesOffset;
      int index = offset + frame;
      Animation animSet = this.animSet;
      short offsetX = animSet.frameOffsetX[index];
      short offsetY = animSet.frameOffsetY[index];
      this.elapsed = 0;
      this.lastX = offsetX;
      this.lastY = offsetY;
      short current = (short)frame;
      this.currentFrame = current;
      this.currentVisibleFrame = current;
      this.visibleFramePriority = (byte)(animSet.frameFlags[offset + current] >> 6 & 3);
   }

   public void setPosX(int x) {
      this.posX = (short)x;
   }

   public void setPosY(int y) {
      this.posY = (short)y;
   }

   /**
    * Empties the player for reuse; animIndex becomes 0 rather than -1, and because initialized is
    * false, update and render do nothing until setAnimIndex runs.
    */
   public void reset() {
      this.animSet = null;
      this.frameCache = null;
      this.animIndex = 0;
      this.framePropertiesOffset = 0;
      this.frameNumber = 0;
      this.elapsed = 0;
      this.currentFrame = 0;
      this.currentVisibleFrame = 0;
      this.lastX = 0;
      this.lastY = 0;
      this.loopsLeft = 0;
      this.visibleFramePriority = 0;
      this.transformation = 0;
      this.collisionBoxFilterType = 0;
      this.posX = 0;
      this.posY = 0;
      this.oldX = 0;
      this.oldY = 0;
      this.layer = 0;
      this.visible = true;
      this.initialized = false;
   }

   protected void checkState() {
      this.checkAnimSet();
      if(this.animIndex == -1) {
         (new Exception("Animation index set is not set. You can set it by calling setAnimIndex(int) method.")).printStackTrace();
      }

   }

   /**
    * Advances by delta time units and returns true while loops remain; it returns false when
    * uninitialized, finished or frameless.
    */
   public boolean update(int delta) {
      if(!this.initialized) {
         return false;
      }

      if(SceneManager.debugMode) {
         ++updateCount;
         if(this.elapsed < 0) {
            throw new IllegalArgumentException("Invalid elapsed time specified (" + this.elapsed + "): must be non-negative");
         }

         this.checkState();
      }

      // A finished animation still records its position as old, so oldX/oldY stay equal to
      // posX/posY.
      if(this.loopsLeft == 0) {
         this.oldX = this.posX;
         this.oldY = this.posY;
         return false;
      }

      if(this.frameNumber == 0) {
         return false;
      }

      int time = delta + this.elapsed;
      short visibleFrame = this.currentFrame;
      short[] offsetsX = this.animSet.frameOffsetX;
      short[] offsetsY = this.animSet.frameOffsetY;
      char duration;

      // Advance through every frame whose delay has fully elapsed.
      while(true) {
         Animation animSet = this.animSet;
         // The low six bits of the frame flags select an entry in the shared duration table.
         duration = animSet.frameDurations[animSet.frameFlags[this.framePropertiesOffset + this.currentFrame] & 63];
         if(time < duration) {
            break;
         }

         time -= duration;
         GameApplication.setScreenModified(true);
         short next = (short)(this.currentFrame + 1);
         this.currentFrame = next;
         int count = this.frameNumber;
         // Passing the last frame ends a pass: a positive loop count is decremented, and a
         // negative one skips straight to the wrap.
         if(next == count) {
            int loops = this.loopsLeft;
            if(loops > 0) {
               loops--;
               this.loopsLeft = (byte)loops;
               if(loops == 0) {
                  // On the final pass the player holds the last frame with a full timer, so later
                  // updates stop at the loopsLeft check.
                  this.currentFrame = (short)(next - 1);
                  time = duration;
                  break;
               }
            }

            this.currentFrame = 0;
            // Rebasing by the last frame's offset keeps the distance covered, so each pass moves
            // further; for example, a last offset of 30 with lastX 30 leaves lastX 0, and frame 0
            // at offset 0 then adds no jump.
            int last = this.framePropertiesOffset + (count - 1);
            this.lastX -= offsetsX[last];
            this.lastY -= offsetsY[last];
         }

         short current = this.currentFrame;
         int priority = this.animSet.frameFlags[this.framePropertiesOffset + current] >> 6 & 3;
         // Lower-priority frames are passed through but not shown; a priority-3 frame ends the
         // advance at once, even with time left.
         if(this.visibleFramePriority > priority) {
            continue;
         }

         this.visibleFramePriority = (byte)priority;
         visibleFrame = current;
         if(priority == 3) {
            break;
         }
      }

      int offset = this.framePropertiesOffset;
      short current = this.currentFrame;
      int frame = offset + current;
      int x = offsetsX[frame];
      int y = offsetsY[frame];

      // Interpolate the offset toward the following frame.
      if((3 & this.animSet.frameInterpFlags[frame]) > 0) {
         byte loops = this.loopsLeft;
         if(loops != 0) {
            int count = this.frameNumber;
            // Skipped on the last frame of the final pass, which has no following frame; from the
            // last frame of other passes, the target is frame 0's offset added to the current one,
            // matching the rebase at the wrap.
            if(current + 1 != count || loops != 1) {
               int nextFrame;
               int baseX;
               int baseY;
               if(current + 1 == count) {
                  nextFrame = 0;
                  baseX = x;
                  baseY = y;
               } else {
                  nextFrame = current + 1;
                  baseX = 0;
                  baseY = 0;
               }

               int nextIndex = nextFrame + offset;
               int targetX = baseX + offsetsX[nextIndex];
               int targetY = baseY + offsetsY[nextIndex];
               if(SceneManager.debugMode && duration == 0) {
                  throw new IllegalStateException("Encountered a frame with delay zero; this should never happen");
               }

               // Progress is time/duration in 12-bit fixed point: time 50 of duration 200 gives
               // 1024, and x moving from 10 toward 30 gains 20*1024>>12 = 5, giving 15.
               int progress = (time << 12) / duration;
               x += (targetX - x) * progress >> 12;
               y += (targetY - y) * progress >> 12;
            }
         }
      }

      int deltaX = x - this.lastX;
      int deltaY = y - this.lastY;
      this.elapsed = time;
      short newLastX = this.lastX = (short)x;
      short newLastY = this.lastY = (short)y;
      this.currentVisibleFrame = visibleFrame;
      short prevX = this.posX;
      this.oldX = prevX;
      short prevY = this.posY;
      this.oldY = prevY;

      // Apply the movement, mirrored or with swapped axes according to the transformation bits.
      byte transform = this.transformation;
      if(transform == 0) {
         this.posX = (short)(prevX + deltaX);
         this.posY = (short)(prevY + deltaY);
      } else if((transform & 4) == 0) {
         // Without bit 4, bit 2 mirrors horizontal movement and bit 1 vertical movement.
         this.posX = (short)(prevX + ((transform & 2) != 0 ? -deltaX : deltaX));
         this.posY = (short)(prevY + ((transform & 1) != 0 ? -deltaY : deltaY));
      } else {
         // With bit 4 set the axes swap: horizontal movement comes from deltaY, negated by bit 1,
         // and vertical movement from deltaX, negated by bit 2.
         this.posX = (short)(prevX + ((transform & 1) != 0 ? -deltaY : deltaY));
         this.posY = (short)(prevY + ((transform & 2) != 0 ? -deltaX : deltaX));
      }

      // Frame changes already flagged the screen inside the loop; this covers movement alone.
      if(this.posX != prevX || this.posY != prevY) {
         GameApplication.setScreenModified(true);
      }

      return this.loopsLeft != 0;
   }

   /**
    * Moves the player to its accumulated offset and clears that offset, so the next update
    * measures from zero.
    */
   public void applyLastPosition() {
      this.posX = this.lastX;
      this.posY = this.lastY;
      this.lastX = 0;
      this.lastY = 0;
   }

   public void drawAt(Graphics graphics, float x, float y) {
      this.renderAt(graphics, x, y);
   }

   public void drawAt(Graphics graphics, float x, float y, int transform) {
      this.drawContent(graphics, x, y, transform);
   }

   public void renderAt(Graphics graphics, float x, float y) {
      this.drawContent(graphics, x, y, 0);
   }

   /**
    * Draws the visible frame at posX/posY, tinting the graphics paint by the frame's color and
    * using its scale when the set provides them, otherwise the plain paint and scale 1.
    */
   public void render(Graphics graphics) {
      if(this.initialized) {
         if(SceneManager.debugMode) {
            this.checkState();
         }

         Animation animSet = this.animSet;
         if(animSet != null) {
            if(this.frameNumber == 0) {
               return;
            }

            int frame = this.framePropertiesOffset + this.currentVisibleFrame;
            char frameIndex = animSet.frameIndices[frame];
            int paint = graphics.getPaintARGB();
            int[] colors = this.animSet.frameColors;
            int color;
            if(colors != null) {
               color = ColorUtil.multiply(paint, colors[frame]);
            } else {
               color = paint;
            }

            Animation current = this.animSet;
            float scaleX;
            float scaleY;
            if(current.frameScaleX != null) {
               scaleX = current.frameScaleX[frame];
               scaleY = current.frameScaleY[frame];
            } else {
               scaleX = 1.0F;
               scaleY = 1.0F;
            }

            current.draw(graphics, frameIndex, this.posX, this.posY, this.transformation, color, scaleX, scaleY);
            // Lets the next update choose the visible frame afresh from the frames it passes.
            this.visibleFramePriority = 0;
         }
      }

   }

   public Animation getAnimSet() {
      return this.animSet;
   }

   public boolean isFinished() {
      boolean finished;
      if(this.loopsLeft == 0) {
         finished = true;
      } else {
         finished = false;
      }

      return finished;
   }

   /**
    * A negative loop count, which repeats endlessly, counts as looping.
    */
   public boolean isLooping() {
      boolean looping;
      if(this.loopsLeft != 0) {
         looping = true;
      } else {
         looping = false;
      }

      return looping;
   }

   /**
    * Reports the set's getFrameWidth for the current index, or 0 when no set is assigned.
    */
   public int getAnimFrameCount() {
      if(SceneManager.debugMode) {
         this.checkState();
      }

      Animation animSet = this.animSet;
      int count;
      if(animSet != null) {
         count = animSet.getFrameWidth(this.animIndex);
      } else {
         count = 0;
      }

      return count;
   }

   public int getAnimIndex() {
      return this.animIndex;
   }

   public int getFrame() {
      return this.getCurrentFrame();
   }

   public int getCurrentFrame() {
      return this.currentFrame;
   }

   /**
    * Time since the current pass began: durations of the frames before currentFrame plus elapsed;
    * for example, two earlier frames of 100 and elapsed 30 give 230.
    */
   public int getElapsedTotal() {
      if(SceneManager.debugMode) {
         this.checkState();
      }

      int total = this.elapsed;
      if(this.frameNumber > 0) {
         int frame = this.currentFrame;
         while(--frame >= 0) {
            Animation animSet = this.animSet;
            total += animSet.frameDurations[animSet.frameFlags[this.framePropertiesOffset + frame] & 63];
         }
      }

      return total;
   }

   public GobSet getOwner() {
      Animation animSet = this.animSet;
      GobSet owner;
      if(animSet == null) {
         owner = null;
      } else {
         owner = animSet.getGobSet();
      }

      return owner;
   }

   public int getPosX() {
      return this.posX;
   }

   public int getPosY() {
      return this.posY;
   }

   public BoxFrame getBoxFrame() {
      if(this.frameCache == null) {
         this.frameCache = this.animSet.getFrame(this.animIndex);
      }

      return this.frameCache;
   }

   /**
    * Uses the visible frame, not currentFrame.
    */
   public int getFrameIndex() {
      return this.animSet.frameIndices[this.framePropertiesOffset + this.currentVisibleFrame];
   }

   public NinePatchSprite getFrameData() {
      if(SceneManager.debugMode) {
         this.checkState();
      }

      return this.animSet.getFrameAt(this.getFrameIndex());
   }

   /**
    * Reloads the current animation, restoring its loop count and rewinding to frame 0.
    */
   public void restart() {
      this.setAnimIndex(this.animIndex);
   }

   public int getFrameNumber() {
      return this.frameNumber;
   }

   @Override
   public float getLeftMarginAt(int transform) {
      return this.getBoxFrame().getLeftMarginAt(transform);
   }

   @Override
   public float getRightMarginAt(int transform) {
      return this.getBoxFrame().getRightMarginAt(transform);
   }

   @Override
   public float getTopMarginAt(int transform) {
      return this.getBoxFrame().getTopMarginAt(transform);
   }

   @Override
   public int getIndexCount() {
      return 2;
   }

   @Override
   public float getBottomMarginAt(int transform) {
      return this.getBoxFrame().getBottomMarginAt(transform);
   }

   @Override
   public void drawContent(Graphics graphics, float x, float y, int transform) {
      if(this.initialized) {
         this.transformation = (byte)(this.transformation ^ transform);
         short savedX = this.posX;
         short savedY = this.posY;
         this.posX += (short)x;
         this.posY += (short)y;
         this.render(graphics);
         this.posX = savedX;
         this.posY = savedY;
         this.transformation = (byte)(transform ^ this.transformation);
      }

   }

   @Override
   public String toString() {
      return "AnimPlayer{animSet=" + (this.animSet != null ? this.animSet.getName() : null) + ", elapsed=" + this.elapsed + ", currentFrame=" + (int)this.currentFrame
            + ", currentVisibleFrame=" + (int)this.currentVisibleFrame + ", frameNumber=" + this.frameNumber + ", loopsLeft="
            + (int)this.loopsLeft + ", visibleFramePriority=" + (int)this.visibleFramePriority + ", collisionBoxFilterType="
            + (int)this.collisionBoxFilterType + ", x=" + (int)this.posX + ", y=" + (int)this.posY + ", transformation="
            + (int)this.transformation + ", lastX=" + (int)this.lastX + ", lastY=" + (int)this.lastY + ", oldX=" + (int)this.oldX
            + ", oldY=" + (int)this.oldY + ", layer=" + (int)this.layer + ", visible=" + this.visible + ", initialized="
            + this.initialized + ", animationSizes=" + this.frameCache + ", animationIndex=" + (int)this.animIndex
            + ", framePropertiesOffset=" + this.framePropertiesOffset + "}";
   }

   static {
      defaultState = new Rect2();
      activePlayers = new ArrayList<>();
   }

   /**
    * setOwner must run before setAnimIndex, which reads the set.
    */
   public AnimPlayer(GobSet owner, int index) {
      this.animIndex = -1;
      this.collisionBoxFilterType = -1;
      this.visible = true;
      this.setOwner(owner);
      this.setAnimIndex(index);
   }

   public AnimPlayer() {
      this.animIndex = -1;
      this.collisionBoxFilterType = -1;
      this.visible = true;
   }

   public AnimPlayer(Animation animSet) {
      this.animIndex = -1;
      this.collisionBoxFilterType = -1;
      this.visible = true;
      this.animSet = animSet;
   }

   public AnimPlayer(Animation animSet, int index) {
      this.animIndex = -1;
      this.collisionBoxFilterType = -1;
      this.visible = true;
      this.animSet = animSet;
      this.setAnimIndex(index);
   }
}
