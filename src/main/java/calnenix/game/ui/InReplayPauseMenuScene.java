/*
 * Builds the pause menu of a replay over the game: one button for the settings, one for leaving
 * the replay and a close button in the footer. Both buttons remove this menu before they act.
 */
package calnenix.game.ui;

import app.battle.Game;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import game.scene.SceneManager;
import ui.widget.Widget;

import calnenix.scene.ingame.GameInBackgroundFullscreenMenuScene;
import calnenix.scene.menu.shared.SettingsScene;

/**
 * Options menu while a replay plays: settings, or leaving the replay.
 */
public class InReplayPauseMenuScene extends GameInBackgroundFullscreenMenuScene {

    public InReplayPauseMenuScene(Game game) {
        super(game);
        titleText = getString(243);
    }

    @Override
    protected void initBackground() {
        super.initBackground();
        createButtonWithText(90, getString(462), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                trackEvent("SETTINGS");
                // The menu is taken off before SettingsScene is shown, so the two are not open at
                // once.
                remove();
                SceneManager.showScene(new SettingsScene(gameContext));
            }
        });
        createMenuButton(101, 229, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                // Closes this menu and the replay's game scene.
                remove();
                gameContext.scene.remove();
            }
        });
        // The footer's close button only dismisses this menu, and the replay goes on.
        footerWidget = app.createCloseButton(this);
    }
}
