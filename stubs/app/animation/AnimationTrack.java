package app.animation;

import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;

/**
 * Stand-in for the animation runtime's animation tracks (as the code names it), on Spine's
 * animation state.
 */
public class AnimationTrack extends AnimationState {

    public AnimationTrack(AnimationStateData data) {
        super(data);
    }

    /**
     * An animation set on a track, with its timing in seconds.
     */
    public static class AnimationFrame {
        public final TrackEntry entry;

        public AnimationFrame(TrackEntry entry) {
            this.entry = entry;
        }

        /** The length of one play of the animation. */
        public float getDuration() {
            return entry.getAnimation().getDuration();
        }

        /** The time in the animation at which this entry ends. */
        public float getEndTime() {
            return entry.getAnimationEnd();
        }
    }
}
