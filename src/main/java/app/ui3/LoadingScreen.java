/*
 * Shows a loading message with a spinner and an optional retry link, stacked vertically and
 * centred. The constructor adds the label and then calls refresh, which adds the spinner, removes
 * the retry link and shows the loading text. Callers switch to an error state with setText,
 * setSpinnerVisible(false) and setRetryAction.
 */
package app.ui3;

import app.input.ClickListener;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.StateBackground;
import scene.LabelActor;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;

public class LoadingScreen extends StateBackground {
    private final UiFactory        context;
    private final BitmapLabel      label;
    private final LabelActor       spinner;
    private final IconTextButton   retryButton;
    private       Runnable         onComplete;

    public LoadingScreen(Scene scene) {
        context = UiFactory.getInstance2();

        setLayout(new VerticalStack(context.lineHeight).setHorizontalAnchor(Alignment.CENTER).setChildrenForcedToMaxHeight(false));

        // The top gap is a sixth of the shorter screen side: a 1080-pixel-wide portrait screen
        // gives 180.
        float scale = Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());

        label = context.createTextWithWidth("", 633.0F);
        label.setTextAlignment(Alignment.CENTER);
        label.fitToContent();

        spinner = context.createSpacer();
        spinner.needsRelayout = false;

        // The click runs the action first and then refresh, which clears it. The link is therefore
        // gone after one use, and refresh clears any action the callback itself set.
        retryButton = context.createLinkButton(scene, context.getText(279), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                if (null != onComplete) {
                    onComplete.run();
                    refresh();
                }
            }
        });

        setSceneAndTag(scene, "LoadingSpriteWithText&Retry");
        layoutWeightX = 1.0F;
        addVerticalSpacer(scale / 6.0F);
        addChild(label);
        refresh();
    }

    private void refresh() {
        hideRetry();
        setSpinnerVisible(true);
        showLoadingText();
    }

    public BitmapLabel getLabel() {
        return label;
    }

    public void hideRetry() {
        setRetryAction(null);
    }

    public void showLoadingText() {
        setText(context.getText(110));
    }

    /**
     * The spinner and the retry link are appended after the label when shown, so they sit below it
     * in the stack.
     */
    public void setSpinnerVisible(boolean visible) {
        if (visible) {
            addChild(spinner);
        }
        else {
            removeChild(spinner);
        }
    }

    /**
     * Passing null both forgets the action and removes the link.
     */
    public void setRetryAction(Runnable onComplete) {
        this.onComplete = onComplete;
        if (null != onComplete) {
            addChild(retryButton);
        }
        else {
            removeChild(retryButton);
        }
    }

    public void setText(String text) {
        getLabel().setText(text);
    }
}
