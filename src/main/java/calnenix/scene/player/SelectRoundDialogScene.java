/*
 * Dialog that lists the given round numbers, with selectedRound preselected. onInit builds a
 * scroll panel, 80% of the shorter screen side tall, around the list. A pre-update task then
 * scrolls to the selected row.
 */
package calnenix.scene.player;

import java.util.ArrayList;

import app.layout.SizeRule;
import ui.ScrollViewport;

import game.scene.SceneManager;

import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.list.NumberListScene;

public class SelectRoundDialogScene extends ConfirmationDialogScene {

    /**
     * Read in createRoundList during onInit, so it must be assigned before the dialog is
     * initialised for the preselection to take effect.
     */
    public Integer selectedRound;

    public final NumberListScene roundList;

    public SelectRoundDialogScene(ArrayList<Integer> rounds) {
        this.title = getString(154);
        roundList = new NumberListScene(rounds);
    }

    protected ui.widget.Widget createRoundList() {
        roundList.items.set(selectedRound);
        // The list scrolls to the selection in a pre-update task, once its rows are laid out.
        SceneManager.addPreUpdateTask(new Runnable() {
            @Override
            public void run() {
                // The index is read when the task runs, not when it is scheduled.
                roundList.scrollToIndex(roundList.items.getSelectedIndex(), true);
            }
        });

        ui.widget.Widget wrapper = new ui.widget.Widget();
        wrapper.addChild(roundList);
        return wrapper;
    }

    @Override
    protected void onInit() {
        ScrollViewport mainPanel = app.createScrollViewport();
        mainPanel.policyWidth = SizeRule.FROM_CHILDREN;
        // For example, 864 on a 1080x1920 screen.
        mainPanel.heightProperty.set(Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight()) * 0.8f);

        mainPanel.layoutWeightX = 0;
        mainPanel.layoutWeightY = 0;
        mainPanel.addChild(createRoundList());

        mainPanel.padding.set(0, 5, 4, 5);

        setContent(mainPanel);
        super.onInit();
    }
}
