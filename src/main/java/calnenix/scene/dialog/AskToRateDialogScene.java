package calnenix.scene.dialog;

import app.battle.FeatureFlags;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.widget.IconTextButton;
import ui.widget.OverlayPanel;
import ui.widget.Widget;

/**
 * Asks the player to rate the game. Rating opens the store page; rating and declining both set
 * flag 31 so the question is not asked again, while "remind me" only closes the dialog.
 */
public class AskToRateDialogScene extends DialogScene {

    public final IconTextButton rateButton;
    public final IconTextButton remindButton;
    public final IconTextButton declineButton;

    public AskToRateDialogScene() {
        // Text 1061 is the settings' "rate us" label.
        super(1061, -1);
        cancelable = false;
        rateButton = app.createButton(this, 34, getString(1061), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
                FeatureFlags.setFlag((byte) 31, true);
                AppInstance.get().openUrl(AppInstance.get().getAdsHandler().getStoreUrl());
            }
        });
        remindButton = app.createButton(this, -1, app.cancelLabel, getButtonListener());
        declineButton = app.createButton(this, 35, app.getYesNoText(false), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
                FeatureFlags.setFlag((byte) 31, true);
            }
        });
    }

    @Override
    protected void addButtons(OverlayPanel row) {
        row.addChild(rateButton);
        row.addChild(remindButton);
        row.addChild(declineButton);
    }
}
