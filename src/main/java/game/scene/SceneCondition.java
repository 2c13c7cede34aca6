/*
 * Defines a single yes-or-no check for whether a condition is complete.
 */
package game.scene;

public interface SceneCondition {

    boolean isComplete();
}
