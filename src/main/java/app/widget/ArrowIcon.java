/*
 * Shows an animated guide arrow until it has been committed a set number of times for its tag. A
 * per-tag counter in the canvas's shared settings store decides at construction whether the arrow
 * appears. commitArrow raises and stores that counter and hides the arrow, and updateFrame
 * advances the actor only while the arrow is shown.
 */
package app.widget;

import anim.GobSet;
import app.ui3.AppContext;
import app.ui3.Setting;
import app.ui3.SettingsStore;
import scene.SceneActor;

public class ArrowIcon extends SceneActor {

    private boolean arrowShown = false;

    private final String arrowKey;
    private final SettingsStore greenArrowMap;

    private Setting arrowCounter;


    public ArrowIcon(String tag, int tShowCount) {
        this.tag = tag;
        arrowKey = this.tag;
        greenArrowMap = AppContext.getCanvas().greenArrowMap;
        arrowCounter = greenArrowMap.getOrCreate(arrowKey);
        // With the one-argument constructor tShowCount is 1, so a stored count of 0 shows the
        // arrow and a count of 1 or more keeps it hidden.
        if (arrowCounter.value < tShowCount) {
            showArrow();
        }
    }

    private void showArrow() {
        if (!content.hasAnimation()) {
            final GobSet tUIGobSet = AppContext.getResources().guiSheet;
            content.setAnimationSet(tUIGobSet.getAnimSet());
            content.setAnimation(18);
            arrowShown = true;
        }
    }

    private void hideArrow() {
        if (content.hasAnimation()) {
            content.clearAnimation();
            arrowShown = false;
        }
    }

    @Override
    public void updateFrame(int flags) {

        if (arrowShown) {
            super.updateFrame(flags);
        }
    }

    public void commitArrow() {
        if (arrowShown) {
            arrowCounter.value++;
            greenArrowMap.put(arrowKey, arrowCounter);
            hideArrow();
        }
    }

    public ArrowIcon(String t) {
        this(t, 1);
    }
}
