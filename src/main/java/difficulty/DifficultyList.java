/*
 * Shows a mission's difficulty as a single button in a horizontal stack; a click opens the
 * difficulty selection scene on the same mission, and when that scene calls back, the label is
 * refreshed from the mission and the caller's callback runs.
 */
package difficulty;

import app.ai.SavedMission;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.Callback;
import app.widget.IconTextButton;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Widget;

import calnenix.scene.menu.offline.SelectDifficultyLevelMenuScene;

/**
 * A button that shows a mission's difficulty and opens the difficulty choice; the choice is
 * written into the mission, then the button's text and the optional callback follow.
 */
public class DifficultyList extends Widget {

    private final SavedMission mission;
    private final IconTextButton button;

    public DifficultyList(Scene scene, SavedMission mission, final Callback callback) {
        this.mission = mission;
        final UiFactory app = UiFactory.getInstance2();
        // The label is the text for the difficulty's value at construction time; it changes later
        // only through the callback below.
        button = app.createButton(scene, -1, app.getString(mission.difficulty.value), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SceneManager.show(new SelectDifficultyLevelMenuScene(DifficultyList.this.mission, new Callback() {
                    @Override
                    public void invoke() {
                        // Rereads the mission's difficulty instead of keeping a value, so the
                        // label matches whatever the mission holds when the selection scene calls
                        // back.
                        button.setText(app.getString(DifficultyList.this.mission.difficulty.value));
                        // The callback may be null; then only the label changes.
                        if (callback != null) {
                            callback.invoke();
                        }
                    }
                }));
            }
        });
        setLayout(new HorizontalStack());
        addChild(button);
    }
}
