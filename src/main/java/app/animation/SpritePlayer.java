package app.animation;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;

import app.battle.Game;
import app.battle.WarUnit;

/**
 * Plays a unit's Spine clips on the skeletons attached to it (the unit's base and hi-res frames),
 * so that they take the same pose.
 */
public class SpritePlayer extends AnimationState {

    /** The track that actions (attacks, transforms, burying) play on. */
    public static final int actionTrack = 0;

    /** Whether the unit rests in its idle or in its cooldown clips. */
    public enum Phase {
        IDLE,
        COOLDOWN
    }

    private final Array<Skeleton> skeletons = new Array<>(2);

    public Phase phase = Phase.IDLE;

    public SpritePlayer(AnimationStateData data) {
        super(data);
    }

    /** Sets the clip a track starts with, and the phase the unit rests in. */
    public TrackEntry start(int track, String name, Phase phase, boolean loop) {
        this.phase = phase;
        return setAnimation(track, name, loop);
    }

    /** Poses the skeleton now and lets it follow this player. */
    public void attach(Skeleton skeleton) {
        skeletons.add(skeleton);
        apply(skeleton);
        skeleton.updateWorldTransform();
    }

    /**
     * Plays clip once and then loops next. Returns the clip's length in seconds, or 0 when the sheet
     * has no such clip (nothing is played then).
     */
    public float playThen(int track, String clip, String next, Phase phase) {
        Animation animation = getData().getSkeletonData().findAnimation(clip);
        if (animation == null) {
            return 0f;
        }
        this.phase = phase;
        setAnimation(track, animation, false);
        if (getData().getSkeletonData().findAnimation(next) != null) {
            addAnimation(track, next, true, 0f);
        }
        return animation.getDuration();
    }

    /**
     * Plays the attack clip, delayed by offset seconds (the defender answers after the attacker),
     * and then returns to the unit's resting clip. Returns the time until the clip ends.
     */
    public float playAttack(Game game, WarUnit unit, WarUnit other, String name, float offset) {
        Animation animation = getData().getSkeletonData().findAnimation(name);
        if (animation == null) {
            return 0f;
        }
        TrackEntry entry;
        if (offset > 0f) {
            setEmptyAnimation(actionTrack, 0f);
            entry = addAnimation(actionTrack, animation, false, offset);
        } else {
            entry = setAnimation(actionTrack, animation, false);
        }
        addAnimation(actionTrack, unit.getAnimationId(game).name, true, 0f);
        return offset + entry.getAnimationEnd();
    }
}
