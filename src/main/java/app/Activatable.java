package app;

import game.scene.Scene;
import update.Tickable;

/**
 * Content that is switched on when shown and off when hidden.
 */
public interface Activatable extends Tickable {
    void setActive(Scene stage, boolean active);

    /** Content that does not advance on its own ignores the tick. */
    @Override
    default void tick() {
    }
}
