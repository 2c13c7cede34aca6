package app;

import game.scene.Scene;

/**
 * Content that is switched on when shown and off when hidden.
 */
public interface Activatable {
    void setActive(Scene stage, boolean active);
}
