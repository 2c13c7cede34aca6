/*
 * Shows the store's subscription products as a scrolling list of selectable rows and handles
 * subscribing, restoring, managing and viewing the legal pages. On the first updateFrame after the
 * static inventoryRequested flag is cleared, loadInventory asks the billing service for products
 * and purchases. Its callback runs updateProducts (filter and sort), then updateSubscribed
 * (collect owned subscription SKUs), then rebuildLayout (rebuild every widget), in that order.
 * Until a non-empty product list arrives, only the loading panel is shown, and its retry action
 * calls loadInventory again. The static selectedProduct is what the subscribe button purchases,
 * and every instance shares it.
 */
package app.shop;

import app.config.GameConfig;
import app.billing.BillingService;
import app.billing.ProductInfo;
import app.billing.PurchaseInfo;
import app.diagnostics.TextSize;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.Spacer;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.seats.TextBuilder;
import app.ui3.LoadingScreen;
import app.ui3.UiFactory;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.SelectionListener;
import ui.widget.ChoiceGroup;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SubscriptionsScene
        extends ScrollViewport
        implements ChoiceGroup.Selectable {

    /**
     * Static, so one instance's request covers every instance. resetRequested clears it, which
     * makes the next updateFrame reload.
     */
    private static boolean inventoryRequested;

    /**
     * SKUs of active subscription purchases, refilled by updateSubscribed. When one of these
     * appears in the list, the screen switches to its "already subscribed" mode.
     */
    HashSet<String> subscribedSkus = new HashSet<>();

    /**
     * Set by rebuildLayout when a listed product is among subscribedSkus. While true, clicks keep
     * owned rows selected instead of changing the selection, and the subscribe button is left out.
     */
    private boolean subscriptionActive = false;

    private final UiFactory app = UiFactory.getInstance2();

    /**
     * Available products kept in ascending price-per-unit order. rebuildLayout builds one row per
     * entry in this order.
     */
    ArrayList<ProductInfo> sortedProducts;
    /**
     * Check boxes of the current rows, each tagged with its ProductInfo. showProductDetails and
     * the click handler find rows through these tags.
     */
    private ArrayList<IconTextButton> productRows;

    /**
     * Static and shared by all instances. rebuildLayout clears it, and the subscribe button buys
     * whatever it holds when clicked, doing nothing while it is null.
     */
    private static ProductInfo selectedProduct;

    /**
     * Shows the selected product's title, price, trial note and legal text. rebuildLayout places
     * this one label into each rebuilt layout.
     */
    private BitmapLabel infoText = null;
    private List<PurchaseInfo> purchases = new ArrayList();
    private List<ProductInfo> products = new ArrayList();

    private final CalneNixCanvas canvas;
    private final LoadingScreen loadingPanel;
    private final Widget listContainer;


    /**
     * Only the loading panel is attached here; the list container is added later by rebuildLayout
     * once products are known.
     */
    public SubscriptionsScene(Scene editorScene) {
        canvas = app.canvas;

        policyWidth = SizeRule.FROM_PARENT;

        infoText = app.createTextBlock("");
        infoText.padding.set(
                app.lineHeight,
                app.spaceWidth,
                app.lineHeight,
                app.spaceWidth);

        listContainer = new Widget(new VerticalStack());
        listContainer.policyWidth = SizeRule.FROM_PARENT;
        listContainer.policyHeight = SizeRule.FROM_CHILDREN;
        listContainer.layoutWeightX = 1;
        listContainer.layoutWeightY = 0;

        // The retry action lets the user restart the inventory request from the empty or error
        // state without waiting for resetRequested.
        loadingPanel = new LoadingScreen(editorScene);
        loadingPanel.setRetryAction(new Runnable() {
            @Override
            public void run() {
                loadInventory();
            }
        });
        addChild(loadingPanel);
        app.applyStyle(this);
        sortedProducts = new ArrayList<>();
        productRows = new ArrayList<>();
    }


    /**
     * Builds the restore, terms and privacy buttons. The size mode set on the first line applies
     * to every button created before resetSizeMode, so new buttons must be created between those
     * two calls.
     */
    private Widget buildOptionsPanel() {
        app.imageSize = app.textSize = TextSize.SMALL;
        Widget panel = new Widget();
        panel.setLayout(new VerticalStack(Alignment.CENTER, Alignment.CENTER));
        panel.getLayout().gapY = app.lineHeight;

        // Inside the anonymous listeners below, this refers to the listener, so the scene is
        // captured here to call relayoutSoon.
        SubscriptionsScene self = this;
        
        final IconTextButton restoreBtn = app.createSizedButton(getScene(), canvas.getText(1968),

                new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget w) {
                        // Disabling the button and starting an alpha animation ending at 240 marks
                        // the restore as running. The SelectionListener below uses exactly those
                        // three conditions to detect that the restore has finished.
                        w.enabledProperty.setBoolean(false);

                        w.alphaProperty.animate(255, 240, 5000);
                        if (w instanceof IconTextButton) {
                            ((IconTextButton) w).setText(app.getMessageText(110));
                            self.relayoutSoon();
                        }
                        BillingService bindServ = AppInstance.getInstance().getSession().getBillingService();
                        if (bindServ != null) {
                            // The restore result is passed to the input controller; this scene's
                            // own lists are not refreshed by this request.
                            bindServ.requestInventory(new BillingService.InventoryListener() {
                                @Override
                                public void onInventory(int responseCode, String message,
                                                        List<ProductInfo> inventory, List<PurchaseInfo> purchases, List<PurchaseInfo> activeSubscriptions) {
                                    UiFactory.getCanvas().resources.inputController.restoreSubscriptions(inventory, purchases);
                                }
                            });
                        }
                    }
                });
        restoreBtn.owner = new SelectionListener() {
            @Override
            public void onSelect(Widget w, int index) {
                // Fires only when the button is disabled, its animation has stopped and the
                // animation target is 240, meaning a restore started by the click above has run
                // its course. It then swaps in the finished text and sets the start alpha back to
                // 255.
                if (!restoreBtn.enabledProperty.getBoolean() && !restoreBtn.alphaProperty.isRunning() && restoreBtn.alphaProperty.getEnd() == 240) {
                    restoreBtn.setText(app.getMessageText(1967));
                    restoreBtn.alphaProperty.setStart(255);
                    self.relayoutSoon();
                }
            }
        };
        // The restore button is offered only when purchases exist or the platform code is 'i'.
        if (purchases.isEmpty() == false || AppInstance.getInstance().getSession().getPlatformCode() == 'i') {
            panel.addChild(restoreBtn);
        }

        panel.addChild(app.createSizedButton(getScene(), app.getMessageText(778),
                new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget w) {
                        AppInstance.getInstance().openUrl(GameConfig.getTermsUrl());
                    }
                }));

        panel.addChild(app.createSizedButton(getScene(), app.getMessageText(1718),
                new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget w) {
                        AppInstance.getInstance().openUrl(GameConfig.getPrivacyPolicyUrl());
                    }
                }));

        panel.addVerticalSpacer(app.lineHeight);

        app.resetSizeMode();
        return panel;
    }

    /**
     * Replaces products every time but keeps the previous purchases when purchaseList is null. It
     * then rebuilds sortedProducts from scratch, so a call with an empty productList leaves it
     * empty and rebuildLayout shows the "no products" state.
     */
    private void updateProducts(List<ProductInfo> productList, List<PurchaseInfo> purchaseList) {
        this.products = productList;
        if (purchaseList != null) {
            this.purchases = purchaseList;
        }
        
        this.sortedProducts.clear();
        
        // Combined with the non-short-circuit |, so hasFeature is evaluated even when a config
        // flag is already true. Which config flags are used depends on whether the account type is
        // 0.
        boolean isBroadband = (AppInstance.getInstance().getSession().getAccountType() == 0
                ? GameConfig.specialOfferDefaultFlag | GameConfig.specialOfferPlatformFlag
                : GameConfig.specialOfferFlag)
                | canvas.loggedPlayer.hasFeature(562949953421312L);
        
        // In case the user has a broadband feature he should not see the yearly option
        boolean hideYearlyOption = false;
        // The yearly SKU is skipped only when the platform special-offer flag is off and
        // isBroadband is true.
        if (!GameConfig.specialOfferPlatformFlag && isBroadband) {
            hideYearlyOption = true;
        }

        for (ProductInfo newInfo : productList) {
            // A product is listed when it is available and it is either not the special-offer SKU,
            // or special offers are enabled in settings, or isBroadband holds, or it is the
            // player's last requested SKU.
            if ((newInfo.getSku().equals("pro_subscription_special_offer") == false || canvas.settings.showSpecialOffers || isBroadband || isLastRequestedSku(newInfo.getSku())) && newInfo.isAvailable()) {
                
                if (hideYearlyOption && newInfo.getSku().equals("pro_subscription_yearly")) {
                    continue;
                }
                
                // keep the list ordered by price per unit, ascending
                int insertLocation = 0;
                for (ProductInfo p : sortedProducts) {
                    if (newInfo.getPriceAmount() / newInfo.getUnits() < p.getPriceAmount() / p.getUnits())
                    {
                        break;
                    }
                    insertLocation++;
                }
                sortedProducts.add(insertLocation, newInfo);
            }
        }
    }

    /**
     * Makes the next updateFrame of any instance request the inventory again and drops the billing
     * cache. This assumes the session has a billing service.
     */
    public static void resetRequested() {
        inventoryRequested = false;

        AppInstance.getInstance().getSession().getBillingService().invalidateCache();
    }

    /**
     * Selects the row whose check box tag equals p and deselects all others, so at most one row
     * ends up selected. It stores p as selectedProduct and fills infoText. Rows not yet added to
     * productRows are untouched.
     */
    private void showProductDetails(ProductInfo p) {
        selectedProduct = p;
        for (IconTextButton box : productRows) {
            if (box.getTag() == null || !box.getTag().equals(p)) {
                box.setSelected(false);
            } else {
                box.setSelected(true);

                String freeTrialHeader = "";
                // Periods are ISO 8601 durations: three days gets one trial header, and one week
                // (written as either P1W or P7D) gets another. Any other period gets no header.
                if (p.getPeriod().equals("P3D")) {
                    freeTrialHeader = TextBuilder.wrapSized(app.getMessageText(1706), 0xFF00FF00) + "\n\n";
                } else if (p.getPeriod().equals("P1W") || p.getPeriod().equals("P7D")) {
                    freeTrialHeader = TextBuilder.wrapSized(app.getMessageText(1707), 0xFF00FF00) + "\n\n";
                }
                String agreementText = AppInstance.getInstance().getSession().getBillingService().getSubscriptionsLegalAgreement();
                infoText.setText(TextBuilder.wrapSized(p.getTitle() + " - " + p.getPriceText(), 0xFFFFFF00) + "\n\n"
                        + freeTrialHeader
                        + app.getMessageText(1682)
                        + "\n" + agreementText);
            }
        }
    }

    /**
     * Rebuilds the whole view from sortedProducts and subscribedSkus, so it must run after
     * updateProducts and updateSubscribed. It also resets subscriptionActive and selectedProduct,
     * which are set again while the rows are built.
     */
    private void rebuildLayout() {

        subscriptionActive = false;

        detachAllChildren();
        selectedProduct = null;
        
        // Counts only available products. A zero count sends the scene to the loading panel with a
        // message instead of the list.
        int productCount = 0;
        if (!sortedProducts.isEmpty()) {
            for (ProductInfo p : sortedProducts) {
                if (p.isAvailable()) {
                    productCount++;
                }
            }
        }

        // Products in row order, used at the end to pick the first row as the default selection.
        final ArrayList<Object> rowProds = new ArrayList<>();
        if (productCount > 0) {

            addChild(listContainer);
            listContainer.detachAllChildren();
            productRows.clear();
            // Becomes true only when some row is subscribed or matches the last requested SKU.
            // That decides whether the manage/cancel button is added.
            boolean added = false;
            for (final ProductInfo p : sortedProducts) {

                if (p.isAvailable()) {

                    IconTextButton outerWrapper = new IconTextButton();
                    outerWrapper.setLayout(new VerticalStack());
                    outerWrapper.policyWidth = SizeRule.FROM_PARENT;
                    outerWrapper.policyHeight = SizeRule.FROM_CHILDREN;
                    
                    IconTextButton subscriptionItem = new IconTextButton();
                    subscriptionItem.setLayout(new VerticalStack());
                    subscriptionItem.setAlignment(Alignment.CENTER, Alignment.CENTER);
                    subscriptionItem.padding.set(app.halfLineHeight, 0, app.halfLineHeight, 0);
                    subscriptionItem.policyWidth = outerWrapper.policyWidth;

                    WrappedTextLabel description = new WrappedTextLabel(app.buttonFont, p.getDescription());
                    WrappedTextLabel label = app.createLabel(p.getLabel());

                    Widget labels = new OverlayPanel(new HorizontalStack().setHorizontalAnchor(Alignment.CENTER));
                    Widget horizontalPanel = new OverlayPanel(new VerticalStack().setHorizontalAnchor(Alignment.CENTER));

                    horizontalPanel.addChild(description);
                    horizontalPanel.addChild(label);

                    labels.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_CHILDREN);
                    // Fixed at 90% of the screen width rather than sized by its children, so long
                    // descriptions wrap inside this width.
                    labels.widthProperty.setFloat(SceneManager.getScreenWidth() * .9f);

                    labels.setLayout(new HorizontalStack(app.spaceWidth));

                    IconTextButton checkBox = app.createCheckBoxWith(getScene(), "", app.buttonFont);
                    labels.addHorizontalSpacer(app.spaceWidth);
                    labels.addChild(checkBox);
                    labels.addChild(new Spacer(app.spaceWidth, app.spaceWidth));
                    labels.addChild(horizontalPanel);
                    labels.addChild(new Spacer(app.spaceWidth, app.spaceWidth));

                    checkBox.setTag(p);
                    // Both the check box and the row share this listener, so clicking anywhere on
                    // the row acts the same. While a subscription is active, a click just
                    // reapplies the selection to the owned SKUs, so the user cannot move it to
                    // another product.
                    ClickListener cl = new ClickListener() {
                        @Override
                        public void onClick(PointerInputEvent event, Widget w) {
                            // show description for clicked/touched item
                            if (!subscriptionActive) {
                                showProductDetails(p);

                            } else if (subscriptionActive && subscribedSkus.size() > 0) {
                                for (IconTextButton box : productRows) {
                                    ProductInfo prod = (ProductInfo) box.getTag();
                                    if (prod != null) {
                                        if (subscribedSkus.contains(((ProductInfo) prod).getSku())) {
                                            box.setSelected(true);
                                        } else {
                                            box.setSelected(false);
                                        }
                                    }
                                }
                            }
                        }
                    };

                    checkBox.setActionListener(cl);
                    subscriptionItem.setActionListener(cl);
                    // Only check boxes are tracked, and their tags are what showProductDetails
                    // matches against.
                    productRows.add(checkBox);

                    subscriptionItem.addChild(labels);
                    
                    outerWrapper.addChild(subscriptionItem);
                    outerWrapper.addChild(app.createBlankSprite());
                    listContainer.addChild(outerWrapper);

                    rowProds.add(p);
                    // Subscribed rows take priority over the last requested SKU. Because
                    // showProductDetails deselects other rows, the last matching row in list order
                    // ends up selected. Rows matching neither skip the added flag through
                    // continue.
                    if (subscribedSkus.contains(p.getSku())) {
                        showProductDetails(p);
                        subscriptionActive = true;
                    } else if (isLastRequestedSku(p.getSku())) {
                        showProductDetails(p);
                    } else {
                        continue;
                    }
                    added = true;
                }
            }
            final String txtSubscribe = this.app.getMessageText(1705);
            final String txtCancel = this.app.getMessageText(288);

            // With an owned subscription, every row except the selected one is disabled, so the
            // selection cannot change.
            if (subscriptionActive) {
                for (IconTextButton checkBox : productRows) {
                    if (!checkBox.isSelected()) {
                        checkBox.enabledProperty.setBoolean(false);
                    }
                }
            }
            final IconTextButton subscribeBtn = app.createSizedButton(getScene(), txtSubscribe,

                    new ClickListener() {
                        @Override
                        public void onClick(PointerInputEvent event, Widget w) {
                            if (selectedProduct != null) {
                                canvas.resources.inputController.purchaseItem(selectedProduct);
                            }
                        }
                    });
            subscribeBtn.setIconColor(app.iconSheet.getIcon(26));

            final Widget cancelBtn = app.createActionButton(getScene(), 87, txtCancel,
                    new ClickListener() {
                        @Override
                        public void onClick(PointerInputEvent event, Widget w) {
                            canvas.resources.inputController.openSubscriptionManagement("");
                        }
                    });
            // The cancel button opens the platform's subscription management with an empty
            // argument rather than cancelling inside the app.
            cancelBtn.setPaddingSides(app.lineHeight, 0, 0, 0);

            
            // Button row
            IconTextButton subscriptionButtonsRow = new IconTextButton();
            subscriptionButtonsRow.setLayout(new VerticalStack());
            subscriptionButtonsRow.policyWidth = SizeRule.FROM_PARENT;
            subscriptionButtonsRow.policyHeight = SizeRule.FROM_CHILDREN;
           
            IconTextButton buttonWrapper = new IconTextButton();
            buttonWrapper.setLayout(new VerticalStack());
            buttonWrapper.setAlignment(Alignment.CENTER, Alignment.CENTER);
            buttonWrapper.padding.set(app.halfLineHeight, 0, app.halfLineHeight, 0);
            buttonWrapper.policyWidth = subscriptionButtonsRow.policyWidth;
            // The subscribe button is shown only while no subscription is active; otherwise only
            // the management button can appear.
            if (!subscriptionActive) {
                buttonWrapper.addChild(subscribeBtn);
                app.setBlueToGreen(subscribeBtn, true);
            }

            if (added) {
                buttonWrapper.addChild(cancelBtn);
            }
            subscriptionButtonsRow.addChild(buttonWrapper);
            listContainer.addChild(subscriptionButtonsRow);

            // Panel with restore, terms and privacy policy
            IconTextButton optionsRow = new IconTextButton();
            optionsRow.setLayout(new VerticalStack());
            optionsRow.policyWidth = SizeRule.FROM_PARENT;
            optionsRow.policyHeight = SizeRule.FROM_CHILDREN;
            
            IconTextButton optionsRowWrapper = new IconTextButton();
            optionsRowWrapper.setLayout(new VerticalStack());
            optionsRowWrapper.setAlignment(Alignment.CENTER, Alignment.CENTER);
            optionsRowWrapper.padding.set(app.halfLineHeight, 0, app.halfLineHeight, 0);
            optionsRowWrapper.policyWidth = optionsRow.policyWidth;
            optionsRowWrapper.addChild(infoText);
            optionsRowWrapper.addVerticalSpacer(app.lineHeight);
            // buildOptionsPanel is rebuilt on each layout pass, so its restore button state resets
            // whenever the inventory reloads.
            optionsRowWrapper.addChild(buildOptionsPanel());
            optionsRowWrapper.addVerticalSpacer(app.lineHeight * 3);
            optionsRow.addChild(optionsRowWrapper);
            listContainer.addChild(optionsRow);

            // When no row was subscribed or last requested, the first row is selected so infoText
            // and the subscribe button always have a product.
            if ((selectedProduct == null) && rowProds.size() > 0 && rowProds.get(0) != null) {
                ProductInfo f = (ProductInfo) rowProds.get(0);
                showProductDetails(f);
            }
        } else {
            // Reached when the inventory held no available products. The spinner is hidden, and
            // the retry action set in the constructor stays available to request again.
            this.loadingPanel.setText(this.app.getMessageText(756));
            this.loadingPanel.setSpinnerVisible(false);
            addChild(this.loadingPanel);
        }

        layoutIfNeeded();
    }

    /**
     * Does nothing when the session has no billing service, leaving the loading panel in place.
     * The callback order matters because rebuildLayout reads both the sorted products and the
     * subscribed SKUs.
     */
    public void loadInventory() {
        // query both the in-app products and the subscriptions

        BillingService bindServ = AppInstance.getInstance().getSession().getBillingService();
        if (bindServ != null) {
            bindServ.requestInventory(new BillingService.InventoryListener() {
                @Override
                public void onInventory(int responseCode, String message, List<ProductInfo> inventory, List<PurchaseInfo> purchases, List<PurchaseInfo> subPurchases) {
                    updateProducts(inventory, purchases);
                    updateSubscribed(subPurchases);
                    rebuildLayout();
                }
            });
        }

    }

    /**
     * Clears the previous set first, so SKUs missing from the latest result drop out. Only
     * purchases of the subscription type are kept.
     */
    public void updateSubscribed(List<PurchaseInfo> subPurchases) {
        subscribedSkus.clear();
        for (PurchaseInfo info : subPurchases) {
            if (info.getType().equals(ProductInfo.ProductType.SUBS_SKU)) {
                subscribedSkus.add(info.getSku());
            }
        }
    }

    @Override
    public void onRemovedFromScene() {
    }

    /**
     * Called on activation and deactivation alike, so either one clears the billing cache and
     * schedules a fresh inventory request.
     */
    @Override
    public void setActive(Scene scene, boolean isActive) {
        resetRequested();
    }

    /**
     * Compares against the player attribute LastRequestedSubscriptionSku and returns false when
     * the attribute is absent.
     */
    public boolean isLastRequestedSku(String inputSku) {
        if (canvas.loggedPlayer.getAttributes().containsKey("LastRequestedSubscriptionSku")) {
            if (inputSku.equals(canvas.loggedPlayer.getAttributes().get("LastRequestedSubscriptionSku"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateFrame(int delta) {
        super.updateFrame(delta);

        // The flag is set before the request so later frames do not repeat it while the
        // asynchronous reply is pending.
        if (!inventoryRequested) {
            inventoryRequested = true;
            loadInventory();
        }
    }
}
