package calnenix.scene.leaderboard;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import ranking.GameSetup;
import ranking.GameSetupHolder;
import ui.widget.Widget;

import calnenix.scene.menu.support.MenuDialogScene;

/**
 * Lists the leaderboards as buttons; the chosen one is handed to the holder.
 */
public class SelectLeaderboardMenuDialogScene extends MenuDialogScene {

    /**
     * @param showTeams whether the team boards are offered too
     */
    public SelectLeaderboardMenuDialogScene(final GameSetupHolder holder, int titleId, boolean showTeams) {
        super(titleId, -1);
        for (final GameSetup setup : GameSetup.values()) {
            if (setup.isTeamGame() && !showTeams) {
                continue;
            }
            addButtonWithTextId(setup.getIconId(), setup.getNameKey(), new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    close();
                    holder.setSetup(setup);
                }
            });
        }
    }
}
