/*
 * Community menu in which each button sends a tracking event, closes the menu and opens its
 * target. The targets are the global leaderboards, adding a friend, finding a player profile, the
 * forum in the app's URL handler, the online map browser and the map editor. The forum button
 * exists only when GameConfig.useHttps is set. Every button except the map editor is disabled
 * while the canvas reports it is disconnected.
 */
package calnenix.scene.menu.online;

import app.config.GameConfig;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.widget.IconTextButton;
import ranking.GameSetup;
import game.scene.SceneManager;
import ui.widget.Widget;

import calnenix.maps.editor.scene.MapBrowserScene;
import calnenix.maps.editor.scene.MapEditorScene;
import calnenix.scene.dialog.AddFriendDialogScene;
import calnenix.scene.dialog.FindPlayerProfileDialogScene;
import calnenix.scene.leaderboard.LeaderboardScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class CommunityMenuScene extends MenuDialogScene {

    public CommunityMenuScene() {
        title = getString(127);
        final IconTextButton leaderboardsButton = addButtonWithTextId(37, 911, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                trackEvent("LEADERBOARDS");
                close();
                LeaderboardScene.open(GameSetup.GLOBAL);
            }
        });
        final IconTextButton addFriendButton = addButtonWithTextId(21, 309, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                trackEvent("ADD_FRIEND");
                close();
                SceneManager.show( new AddFriendDialogScene());
            }
        });
        final IconTextButton findPlayerButton = addButtonWithTextId(23, 1264, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                trackEvent("FIND_PLAYER");
                close();
                SceneManager.show( new FindPlayerProfileDialogScene());
            }
        });
        // The forum button is not kept in a variable, so its enabled state is set inline on the
        // returned button.
        if( GameConfig.useHttps ) {
            addButtonWithTextId(25, 771, new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget w) {
                    trackEvent("FORUM");
                    close();
                    // open the forum
                    AppInstance.get().openUrl(GameConfig.getForumUrl());
                }
            }).enabledProperty.setBoolean(!canvas.disconnected);
        }
        final IconTextButton browseMapButton =  addButtonWithTextId(64, 1309, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent pe, Widget p) {
                trackEvent("BROWSE_MAP");
                close();
                // show online maps browser
                SceneManager.show(new MapBrowserScene(true));
            }
        });

        addButtonWithTextId(46, 804, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent pe, Widget p) {
                trackEvent("MAP_EDITOR");
                close();
                // show the map editor
                SceneManager.show(new MapEditorScene());
            }
        });

        // These states are read once, at construction, and nothing in this class updates them when
        // canvas.disconnected changes later.
        leaderboardsButton.enabledProperty.setBoolean(!canvas.disconnected);
        addFriendButton.enabledProperty.setBoolean(!canvas.disconnected);
        findPlayerButton.enabledProperty.setBoolean(!canvas.disconnected);
        browseMapButton.enabledProperty.setBoolean(!canvas.disconnected);
    }
}
