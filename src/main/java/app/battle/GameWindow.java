package app.battle;

import app.ui3.UiFactory;
import calnenix.scene.ingame.InGameWarReportScene;
import game.scene.SceneManager;
import ui.widget.Widget;

/**
 * The board's window: the screen area that the scenes showing the game size, and what the board's
 * buttons ask of it.
 */
public class GameWindow extends Widget {

    private final Game game;

    public GameWindow(Game game) {
        this.game = game;
    }

    /** Disabled, the board steps aside for the game's info (the Info button's scene, 357); its close enables it again. */
    public void setEnabled(boolean enabled) {
        this.enabledProperty.set(enabled);
        if (!enabled) {
            SceneManager.pushScene(new InGameWarReportScene(this.game, 357) {
                @Override
                public void onFinish() {
                    super.onFinish();
                    GameWindow.this.setEnabled(true);
                }
            }.setParent(this.game.scene));
        }
    }

    /** The undo button's offer when the undo subscription is absent. */
    public void openDialog() {
        UiFactory.getInstance2().showSubscriptionBanner();
    }

    /** The undo-subscribe button's offer. */
    public void openSubscriptionDialog() {
        UiFactory.getInstance2().showSubscriptionBanner();
    }

    public boolean canUndo(boolean flag) {
        return this.game.actionController.canUndoLast(flag);
    }
}
