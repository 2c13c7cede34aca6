/*
 * Offers one button for each factor in SPEEDS over the game. A click sets that factor on the
 * game's replay controller and closes the dialog. The controller is taken from the game at
 * construction, so the new speed applies to that same replay.
 */
package calnenix.game.ui;

import action.ReplayController;
import app.battle.Game;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import ui.widget.Widget;

import calnenix.scene.ingame.GameInBackgroundFullscreenMenuScene;

/**
 * Picks the speed the game's replay plays at; the current speed is marked.
 */
public class ReplaySpeedDialogScene extends GameInBackgroundFullscreenMenuScene {

    /** The speeds offered, as factors of the normal speed. */
    private static final float[] SPEEDS = {0.5F, 1.0F, 2.0F, 4.0F};

    private final ReplayController replay;

    public ReplaySpeedDialogScene(Game game) {
        super(game);
        this.replay = game.playback;
    }

    @Override
    protected void initBackground() {
        super.initBackground();
        for (final float speed : SPEEDS) {
            // Whole factors drop the decimal, so 1.0 reads "1x" and 0.5 reads "0.5x".
            String label = (speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed)) + "x";
            // The comparison is exact, so a button is marked only when the controller's speed
            // equals one of SPEEDS; any other speed marks none.
            if (speed == replay.speed) {
                label = "> " + label + " <";
            }
            createButtonWithText(176, label, new ClickListener() {
                @Override
                public void onClick(PointerInputEvent evt, Widget caller) {
                    // Each listener holds its own loop value, so each button sets its own factor.
                    replay.speed = speed;
                    remove();
                }
            });
        }
    }
}
