/*
 * Offers three difficulty buttons for a saved mission. Each click reports the level as 0, 1 or 2,
 * closes the dialog and writes the level into the SavedMission the caller passed in. It then fires
 * the optional callback so the caller can react to the change.
 */
package calnenix.scene.menu.offline;

import app.ai.Mission;
import app.ai.SavedMission;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.widget.Callback;
import ui.widget.Widget;

import calnenix.scene.menu.support.MenuDialogScene;

public class SelectDifficultyLevelMenuScene extends MenuDialogScene {

    /**
     * This is the caller's own object, and the chosen difficulty is written into it, so the caller
     * sees the result without any return value.
     */
    private final SavedMission savedMission;
    private final Callback callback;

    /**
     * callback may be null, and then choosing a level only updates the mission.
     */
    public SelectDifficultyLevelMenuScene( SavedMission m, Callback callback ) {
        this.savedMission = m;
        this.callback = callback;
        this.actionButtonAtBottomOfPanelDebug = true;

        this.title = getString(682);

        addButtonForTextId(684, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                sendTracking("SET_DIFFICULTY", "value", 0L);
                // remember that the current setting is easy
                close();
                setDifficulty(Mission.Difficulty.EASY);
            }
        });

        addButtonForTextId(683, new ClickListener() { 
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                sendTracking("SET_DIFFICULTY", "value", 1L);
                // remember that the current setting is normal
                close();
                setDifficulty(Mission.Difficulty.NORMAL);
            }
        });

        addButtonForTextId(685,  new ClickListener() { 
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                sendTracking("SET_DIFFICULTY", "value", 2L);
                // remember that the current setting is hard
                close();
                setDifficulty(Mission.Difficulty.HARD);
            }
        });
    }

    /**
     * The field is set before the callback runs, so a callback that reads the mission already sees
     * the new level.
     */
    private void setDifficulty( Mission.Difficulty difficulty ) {
        this.savedMission.difficulty = difficulty;
        if( this.callback != null ) {
            this.callback.invoke();
        }
    }
}
