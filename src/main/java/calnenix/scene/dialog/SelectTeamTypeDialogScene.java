/*
 * Asks the player to pick one of two options, which set teamsEnabled on the given settings to true
 * or false and close the dialog. The dialog hands back no result, so a caller reads the choice
 * from the settings once it closes, as the team toggle in CreateCustomOnlineGameScene does from
 * onCloseAction.
 */
package calnenix.scene.dialog;

import app.gamesettings.OnlineGameSettings;

import app.pointer.PointerInputEvent;

import ui.event.PointerListener;

import ui.widget.Widget;

import calnenix.scene.menu.support.MenuDialogScene;

public class SelectTeamTypeDialogScene extends MenuDialogScene {
    public SelectTeamTypeDialogScene(final OnlineGameSettings settings) {
        addIconButton(24, getString(1531), new PointerListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                settings.setTeamsEnabled(true);
                close();
            }
        });
        addIconButton(23, getString(1532), new PointerListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                settings.setTeamsEnabled(false);
                close();
            }
        });
        title = getString(1530);
    }
}
