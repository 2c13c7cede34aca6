/*
 * Shows a list dialog with one button per entry of OnlineGameSettings.turnTimes, each labelled
 * with its formatted time. Times the settings disallow get a marker and a disabled button. A click
 * closes the dialog, writes the chosen time into data.timeLimit and runs the optional callback.
 * The button for the current timeLimit is handed back as the preferred node.
 */
package calnenix.scene.game.selector.dialog;

import app.battle.TextUtil;
import app.gamesettings.OnlineGameSettings;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.widget.Callback;
import app.widget.IconTextButton;
import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.menu.support.MenuDialogScene;

public class SelectTurnTimeDialogScene extends MenuDialogScene {

    /**
     * Button whose time equals data.timeLimit when the dialog was built; stays null if none
     * matches, and with repeated times the last match wins.
     */
    private IconTextButton selectedButton;

    public SelectTurnTimeDialogScene(final OnlineGameSettings data, final Callback callback) {
        compactButtons = true;
        anchor = Alignment.MIN;
        layout.gapY = app.spacing;

        title = getString(154);

        for (final int turnTime : OnlineGameSettings.turnTimes) {
            String text = TextUtil.formatTurnTime(turnTime, false);
            final boolean allowed = data.isTurnTimeAllowed(turnTime);

            // Mark turn times that are not allowed for these settings.
            if (!allowed) {
                text += " (\u2804)";
            }

            // turnTime is captured per loop pass, so each button stores its own value.
            final IconTextButton button = addIconButton(-1, text, new ClickListener() {
                @Override
                public void onClick(final PointerInputEvent event, final Widget widget) {
                    close();
                    data.timeLimit = turnTime;
                    // With a null callback the dialog only closes after storing the pick.
                    if (callback != null) {
                        callback.invoke();
                    }
                }
            });
            button.enabledProperty.setValue(allowed);
            if (turnTime == data.timeLimit) {
                selectedButton = button;
            }
        }
    }

    @Override
    public Widget getPreferredNode() {
        return selectedButton;
    }

}
