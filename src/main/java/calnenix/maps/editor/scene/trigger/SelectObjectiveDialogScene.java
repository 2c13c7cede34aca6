/*
 * Lists the mission's outcomes as buttons labelled by name and reports the picked outcome, with
 * its list index, to an ObjectiveListener. onInit adds the buttons before the base initialisation
 * runs. After the layout is validated, content taller than the allowed share of the screen is
 * replaced by a scaled scroll viewport.
 */
package calnenix.maps.editor.scene.trigger;

import java.util.List;

import app.input.ClickListener;

import app.ai.Mission;

import app.pointer.PointerInputEvent;

import game.rule.Outcome;

import ui.ScrollViewport;

import game.scene.SceneManager;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.menu.support.MenuDialogScene;

import ui.widget.Widget;

public class SelectObjectiveDialogScene extends MenuDialogScene {

    private Mission mission;
    private ObjectiveListener listener;

    public SelectObjectiveDialogScene(Mission aMission, ObjectiveListener listener) {
        super("Select objective", null);
        this.mission = aMission;
        this.listener = listener;
    }

    @Override
    protected void onInit() {
        List<Outcome> objectives = mission.rules.getOutcomes();
        for (int i = 0; i < objectives.size(); i++) {
            Outcome objective = objectives.get(i);
            // The loop variable i is not effectively final, so it cannot be read from the
            // anonymous listener; ObjectiveEntry holds a copy of the index and the outcome for
            // each button.
            final ObjectiveEntry entry = new ObjectiveEntry(i, objective);
            addButtonWithText(objective.getName(), new ClickListener() {

                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    // The dialog closes before the listener is notified.
                    close();
                    listener.onObjectiveSelected(entry.getIndex(), entry.getObjective());
                }
            });
        }
        super.onInit();
        contentPanel.validateLayout();

        // The limit is maxHeightRatio times the screen height, e.g. a ratio of 0.8 on a screen
        // 1000 high allows 800. Taller content is removed from the dialog and added back inside a
        // viewport built by app.scaleToFit.
        if (contentPanel.heightProperty.getValue() > SceneManager.getScreenHeight() * DialogScene.maxHeightRatio) {
            dialogPanel.getContent().removeChild(contentPanel);
            ScrollViewport scrollViewport = app.scaleToFit(contentPanel, DialogScene.maxHeightRatio);
            dialogPanel.getContent().addChild(scrollViewport);
        }
    }

    class ObjectiveEntry {

        private int index;
        private Outcome objective;

        ObjectiveEntry(int i, Outcome o) {
            this.index = i;
            this.objective = o;
        }

        public int getIndex() {
            return index;
        }

        public Outcome getObjective() {
            return objective;
        }
    }
}
