/*
 * Menu dialog offering three team sizes; choosing one closes the menu and opens a TeamAccountScene
 * for a newly created team of that size.
 */
package calnenix.scene.team;

import app.widget.IconTextButton;

import app.input.ClickListener;

import app.battle.Team;

import app.pointer.PointerInputEvent;

import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.menu.support.MenuDialogScene;

public class SelectTeamSizeMenuDialogScene extends MenuDialogScene {

    /**
     * The three arrays are parallel: index i pairs a size with its title and description string
     * ids, so they must keep the same length.
     */
    private static final int[] teamSizes = {2, 3, 4};
    private static final int[] teamSizeTitleIds = {1025, 1026, 1027};
    private static final int[] teamSizeDescIds = {169, 170, 171};
    private IconTextButton firstSizeButton;

    public SelectTeamSizeMenuDialogScene() {
        compactButtons = true;
        anchor = Alignment.MIN;
        title = getString(1015);

        for (int i = 0; i < teamSizes.length; i++) {
            // Copied into a final local so each click listener keeps the size of its own button.
            final int size = teamSizes[i];
            IconTextButton button = addButtonWithTextId(teamSizeDescIds[i], teamSizeTitleIds[i], new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    close();
                    SceneManager.show(new TeamAccountScene(Team.createTeam(size)));
                }
            });
            if (i == 0) {
                // Kept so getPreferredNode returns the button for the first size, 2.
                firstSizeButton = button;
            }
        }
    }

    @Override
    public Widget getPreferredNode() {
        return firstSizeButton;
    }
}
