package app.timeline;

/**
 * TrackGroup emits getValue of children implementing this after each reporting advance.
 */
public interface Animatable {

    /**
     * @return True if animation is finished
     */
    boolean isComplete();

    boolean advance(int amount);

    void refresh();

    float getValue();

}
