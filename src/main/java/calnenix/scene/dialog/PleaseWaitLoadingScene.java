/*
 * Base for loading screens that show a titled message panel and pull work from a subclass, one
 * step per frame. The loop closes the scene when the subclass reports that everything is loaded.
 */
package calnenix.scene.dialog;

import app.widget.MenuHost;
import app.ui3.UiFactory;
import ui.widget.Widget;

public abstract class PleaseWaitLoadingScene extends AnimatedGameOverlayScene {
    private final UiFactory textResources = UiFactory.getInstance();

    private void buildMessage() {
        String title = textResources.getString(110);
        String description = textResources.getString(339);

        MenuHost messageContent = textResources.createTitledPanel(title);

        Widget panel = messageContent.getContent();
        panel.addChild(textResources.createTextLabel(description));
        panel.addVerticalSpacer(textResources.lineHeight);

        panel.addChild(textResources.createSpacer());

        showPanel(messageContent);
    }

    /**
     * Loads the next part of the content.
     *
     * @return {@code true} once everything is loaded
     */
    public abstract boolean advanceLoading();

    @Override
    public void update(int i) {
        super.update(i);

        // Loading waits until the update count reaches 2, so the message panel can appear first;
        // from then on advanceLoading runs once per frame.
        if (getUpdateCount() >= 2) {
            boolean isFinished;
            isFinished = advanceLoading();

            if (isFinished)
                close();
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        buildMessage();
    }
}
