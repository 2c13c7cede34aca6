/*
 * Shows a dialog for a timed in-app offer, titled with string 1908, with its text taken from the
 * offer. The OK button starts with its label hidden. onShow asks the billing service for
 * inventory; when a product's SKU matches the offer label, it shows the price on OK and makes OK
 * close the dialog and start that purchase. An optional toggle built in setupButtons stores or
 * clears a hide-until time in the player's stats, and onHide restarts the games scene if the
 * toggle is left selected. Each update call rewrites the countdown text.
 */
package calnenix.scene.iap;

import app.render.AppInstance;

import app.billing.BillingService;
import app.billing.ProductInfo;
import app.billing.PurchaseInfo;

import app.ui3.UiFactory;

import app.input.ClickListener;

import app.shop2.TimedOffer;

import java.util.List;

import app.pointer.PointerInputEvent;

import app.shop.PurchaseManager;

import ui.widget.Widget;

import calnenix.scene.dialog.MoreButtonsDialogScene;

import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.WrappedTextLabel;

public class SpecialIapOfferDialogScene extends MoreButtonsDialogScene {

    /**
     * When false, setupButtons builds no toggle and purchaseButton stays null, which onHide checks
     * for.
     */
    private boolean showPurchaseButton = false;

    IconTextButton purchaseButton;
    private TimedOffer offer;
    /**
     * Created empty here and added to the button row only if the offer has not expired when
     * attachImage runs; update sets its text either way.
     */
    private WrappedTextLabel offerTimer;

    public SpecialIapOfferDialogScene(TimedOffer offer, boolean showPurchaseButton) {
        super(UiFactory.getInstance2().getString(1908), offer.getDisplayName());
        String description = offer.getDisplayName();
        // When the offer item has non-empty details, the text becomes a newline followed by
        // getDetails() instead of the display name.
        if (offer.item != null && offer.item.details != null && !offer.item.details.isEmpty()) {
            description = "\n" + offer.item.getDetails();
        }
        text = description;

        this.offer = offer;
        offerTimer = UiFactory.getInstance2().createLabel("");
        this.showPurchaseButton = showPurchaseButton;
    }

    /**
     * Create the dialog buttons.
     */
    @Override
    protected void setupButtons() {
        super.setupButtons();
        if (showPurchaseButton) {
            // toggle that hides the offer banner until the offer expires
            purchaseButton = app.createLabelButton(this, getString(1910));
            purchaseButton.getIcon().unlockSize();
            // The icon is sized to a square one line height wide, and the button gets spaceWidth
            // padding on all four sides.
            purchaseButton.getIcon().setSizeInternal(app.lineHeight, app.lineHeight);
            purchaseButton.getIcon().resetPolicy();
            purchaseButton.setPaddingSides(app.spaceWidth, app.spaceWidth, app.spaceWidth, app.spaceWidth);
            // A spacer and a blank sprite are placed before the toggle in the button row.
            dialogPanel.getButtonRow().addHorizontalSpacer(app.lineHeight);
            dialogPanel.getButtonRow().addChild(app.createBlankSprite());
            purchaseButton.setSelectionListener(new ItemCallback() {
                @Override
                public void invoke(Button button, boolean currentState) {
                    // Selecting stores the offer's expiry in milliseconds and deselecting stores
                    // 0; the player is saved at once, and the games scene, if any, is flagged to
                    // reload.
                    if (currentState) {
                        canvas.loggedPlayer.loadStats().put("HideSpecialIapOfferBannerUntilMillis", offer.getExpiry().getTime());
                    } else {
                        canvas.loggedPlayer.loadStats().put("HideSpecialIapOfferBannerUntilMillis", 0);
                    }
                    canvas.loggedPlayer.save();
                    if (canvas.currentGamesScene != null) {
                        canvas.currentGamesScene.reloadPending = true;
                    }
                }
            });
            dialogPanel.getButtonRow().addChild(purchaseButton);
        }
    }

    @Override
    protected void attachImage() {
        super.attachImage();
        // The label stays hidden until onShow finds a matching product and puts its price there.
        okButton.getLabel().setVisible(false);
        okButton.setText(getString(402));
        cancelButton.setText(getString(161));

        // Example: an expiry 30000 ms ahead gives a duration of 30000, so the timer is added,
        // while an expiry already past leaves it out.
        final long duration = offer.getExpiry().getTime() - System.currentTimeMillis();
        if (duration > 0) {
            dialogPanel.getButtonRow().addChild(offerTimer);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        // The games scene is restarted only when the toggle exists and is still selected as the
        // dialog hides.
        if (purchaseButton != null && purchaseButton.isSelected()) {
            if (canvas.currentGamesScene != null) {
                canvas.currentGamesScene.restartScene();
            }
        }
    }

    @Override
    public void update(int deltaTime) {
        super.update(deltaTime);
        offerTimer.setText(offer.getCountdownText());
    }

    @Override
    protected void onInit() {
        super.onInit();
    }

    @Override
    public void onShow() {
        super.onShow();
        BillingService billing = AppInstance.getInstance().getPlatform().getBillingService();
        if (billing != null) {
            billing.requestInventory(new BillingService.InventoryListener() {

                @Override
                public void onInventory(int responseCode, String responseMessage, List<ProductInfo> availableProducts, List<PurchaseInfo> productsWithPurchase, List<PurchaseInfo> subscriptionsWithPurchase) {
                    // Only the first product whose SKU equals the offer label is used; with no
                    // match, OK keeps its hidden label and earlier listener.
                    for (final ProductInfo offerInfo : availableProducts) {
                        if (offerInfo.getSku().equals(offer.getLabel())) {
                            okButton.setText(offerInfo.getPrice());
                            okButton.getLabel().setVisible(true);

                            final ProductInfo product = offerInfo;
                            okButton.setClickListener(new ClickListener() {

                                @Override
                                public void onClick(PointerInputEvent event, Widget w) {
                                    SpecialIapOfferDialogScene.this.close();
                                    // The purchase receives the product and a SKU that
                                    // PurchaseManager.sioSku builds from the offer label and
                                    // count.
                                    canvas.resources.inputController.purchaseWithLoading(product, PurchaseManager.sioSku(offer.getLabel(), offer.getCount()));
                                }
                            });
                            break;
                        }
                    }
                }
            });
        }
        // The offer description is passed to startImageDownload only when it is present and
        // non-empty.
        if (offer.getDescription() != null && !offer.getDescription().isEmpty()) {
            startImageDownload(offer.getDescription());
        }
    }
}
