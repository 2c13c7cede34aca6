/*
 * Runs a purchase dialog for one item type. The player picks a quantity with a spinner, sees the
 * total, optionally picks a gift recipient, and then confirms in a second dialog before a
 * SpendCurrencyRequest is sent. buildDialog and relayout both rebuild the content through
 * buildLayout, which recreates the labels and spinner but reuses the quantity model after the
 * first pass, so the chosen amount survives a relayout. The confirm flow goes through an
 * affordability check, then ConfirmPurchaseDialogScene, then purchaseCoins, whose success handler
 * records a stat, closes this dialog and shows the success message. giftRecipient is set by the
 * player picker and read by the request and the gift text.
 */
package calnenix.scene.iap;

import app.battle.CommandType;
import app.shop2.ItemType;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.input.ClickListener;
import app.ui3.UiFactory;
import java.util.ArrayList;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.LayoutBase;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.request.SpendCurrencyRequest;
import app.shop.PurchaseManager;
import app.request3.PlayerSyncCommand;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.Widget;
import ui.ScrollViewport;
import calnenix.AdReport;
import calnenix.scene.account.CoinConsumeScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;
import calnenix.scene.player.SelectPlayerDialogScene;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.NumberRangeModel;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;

/**
 * Dialog to configure the purchase of an item: lets the player select a quantity and shows the resulting price.
 */
public class ConfigureUnicoinSkuDialogScene extends MoreButtonsDialogScene {

    private final ItemType sku;

    /**
     * Created once in the constructor with no click action; addButtons attaches one only when the
     * item is available and not blocked for the player.
     */
    private final IconTextButton confirmButton;

    // this only gets filled when filling items as gifts.
    public CommandType giftRecipient;

    /**
     * Set as the onUnload of the success message box, so it runs after the player dismisses that
     * box; it is null when the one-argument constructor is used.
     */
    private final Runnable onConfirm;

    private Spinner quantitySpinner;

    /**
     * Created on the first buildLayout and kept afterwards, so later rebuilds reuse the same value
     * and listener.
     */
    private NumberRangeModel quantitySlider;

    private BitmapLabel priceLabel;

    private IconTextButton recipientButton;

    private Widget backgroundPanel;

    private WrappedTextLabel goldLabel;

    private Widget contentPanel;
    /** Scrolls the content when it is taller than the screen. */
    private ScrollViewport contentRoot;

    private WrappedTextLabel totalLabel;

    /**
     * With a null onConfirm, dismissing the success message runs nothing extra.
     */
    public ConfigureUnicoinSkuDialogScene(ItemType sku) {
        this(sku, null);
    }

    public ConfigureUnicoinSkuDialogScene(ItemType sku, Runnable onConfirm) {
        this.sku = sku;
        this.onConfirm = onConfirm;
        title = sku.getTitle();
        confirmButton = app.createSizedButton(this, getString(1276), null);
        app.setHighlighted(confirmButton, true);
        cancelable = true;
        // buildLayout scrolls the content itself when it is too tall.
        setAutoScroll(false);
        // imageUrl is copied only when it is non-empty, so buildLayout skips the download
        // otherwise.
        if (sku.imageUrl != null && !sku.imageUrl.isEmpty()) {
            imageUrl = sku.imageUrl;
        }
    }

    private void buildLayout() {
        // For example, on a 1080-pixel-wide screen the content is 810 pixels wide.
        int dialogWidth = (int) (0.75f * SceneManager.getScreenWidth());
        buildControls();
        priceLabel = app.createTextWithWidth(sku.getDescription(), dialogWidth);
        priceLabel.setAlphaFraction(0.75f);
        goldLabel = app.createLabel(sku.formatAmount(sku.minimumQuantity, app.canvas.loggedPlayer));
        totalLabel = app.createLabel(sku.formatPrice(sku.minimumQuantity, app.canvas.loggedPlayer));

        // create spinner containing the quantity of coins
        quantitySpinner = app.createSpinner(this);

        // compute maximum coins we can afford
        int maximumAmount = sku.minimumQuantity;
        if (sku.price > 0) {
            maximumAmount = app.canvas.loggedPlayer.getUnicoins() / sku.price;
        }
        // compute maximum coins we can afford (currency)
        int maximumAmountCurrency = sku.minimumQuantity;
        if (sku.getCurrencyPrice() > 0) {
            maximumAmountCurrency = (int) (app.canvas.loggedPlayer.getCurrencyBalance() / sku.getCurrencyPrice());
        }
        // if we can afford more than minimum amount, increase range of spinner
        int maximumCount = sku.minimumQuantity;
        // Integer division rounds down. For example, with price 10 and 95 Unicoins, maximumAmount
        // is 9; with currency price 2.5 and a balance of 10, maximumAmountCurrency is 4. Without a
        // currency unit price, maximumCount is then max(max(1, 4), 9) = 9. If neither branch
        // applies, the range holds only minimumQuantity.
        if (sku.variableQuantity && sku.currencyUnitPrice > 0) {
            // when buying in a currency, we can't afford more than what our currency allows
            maximumCount = Math.max(1, (int) (app.canvas.loggedPlayer.getCurrencyBalance() / sku.currencyUnitPrice));
        } else if (sku.price > 0) {
            // when buying with Unicoins, do not allow purchasing less than what is allowed via currency
            maximumCount = Math.max(Math.max(1, maximumAmountCurrency), maximumAmount);
        }
        int minimumCount = sku.minimumQuantity;

        // create spinner model if not already done
        if (quantitySlider != null) {
            // On a rebuild, the kept model moves to the new spinner, and refreshPrice replaces the
            // total that was just recreated with the minimum-quantity price.
            quantitySpinner.setModel(quantitySlider);
            refreshPrice();
        } else {
            // On the first build, contentPanel is still null when setValue below is called, which
            // is why the listener checks it for null.
            quantitySpinner.setRange(minimumCount, maximumCount, minimumCount);
            quantitySlider = (NumberRangeModel) quantitySpinner.getModel();
            quantitySlider.addListener(new ModelObserver() {
                @Override public void onChanged(Object widget) {
                    ConfigureUnicoinSkuDialogScene.this.refreshPrice();
                    // force resize of dialog content
                    if (contentPanel != null) {
                        contentPanel.relayoutSoon();
                    }
                }
            });
            // set initial value to the default, capped at the maximum
            quantitySlider.setValue(Math.min(sku.defaultQuantity, maximumCount));
        }

        LayoutBase contentLayout = new VerticalStack(app.halfLineHeight);
        // Forcing children to full width lets each option row spread its label and value across
        // dialogWidth.
        contentLayout.setChildrenForcedToMaxWidth(true);
        contentPanel = new Widget();
        contentPanel.widthProperty.set(dialogWidth);
        contentPanel.resetWidthPolicy();
        contentPanel.setLayout(contentLayout);
        contentPanel.addChild(priceLabel);

        // The recipient row built in buildControls is shown only for gifts.
        if (sku == ItemType.GIFT_TO_PLAYER) {
            contentPanel.addChild(backgroundPanel);
        }
        // when allowing the choice of amount
        if (sku.variableQuantity) {
            contentPanel.addChild(createOptionRow(1133, quantitySpinner));
            contentPanel.addChild(createOptionRow(1134, goldLabel,
                    new Gap(99 - app.spaceWidth, 0)));
            contentPanel.addChild(app.createSeparator());
        }
        contentPanel.addChild(createOptionRow(1135, totalLabel,
                new Gap(99 - app.spaceWidth, 0)));
        // clear the dialog's content
        dialogPanel.getContent().detachAllChildren();

        // determine max dialog height
        int screenHeight = (int) SceneManager.getScreenHeight();
        float maxHeight = DialogScene.maxHeightRatio * screenHeight;
        // if the price label is taller than two thirds of the maximum height, wrap the content in a height-limited container
        if (priceLabel.getInnerHeight() > 2.0F * maxHeight / 3.0F) {
            contentRoot = app.createScrollPane();
            contentRoot.addChild(contentPanel);
            contentRoot.policyHeight = contentRoot.policyWidth = SizeRule.FROM_ITSELF;
            contentRoot.widthProperty.set(contentPanel.widthProperty.get());
            contentRoot.heightProperty.set(maxHeight);
            // The extent takes the full content size while the viewport is capped at maxHeight, so
            // scrolling reaches all of the content.
            contentRoot.setExtent(contentPanel.widthProperty.get(), contentPanel.heightProperty.get());
            dialogPanel.getContent().addChild(contentRoot);
        } else {
            dialogPanel.getContent().addChild(contentPanel);
        }
        if (imageUrl != null && ! imageUrl.isEmpty()) {
            startImageDownload(imageUrl);
        }
    }

    /**
     * Puts the localized label on the left and a filler before the children, so the children sit
     * at the right edge in the order given; a Gap can follow a widget to pad it.
     */
    private Widget createOptionRow(int textId, Widget... children) {
        WrappedTextLabel quantityLabel = app.createLabel(app.getLocalizedText(textId));
        LayoutBase content = new HorizontalStack(app.spaceWidth);
        content.setVerticalAnchor(Alignment.CENTER);
        Widget row = new Widget();
        row.setLayout(content);
        row.addChild(quantityLabel);
        row.addFiller();
        for (Widget child : children) {
            row.addChild(child);
        }
        return row;
    }

    private void purchaseCoins() {
        // Captured as final so the callback reports the same amount that was sent, even if the
        // spinner changes afterwards.
        final int amount = quantitySlider.getValue();
        // tells the server to charge the currency to the player's profile.
        ServerCommand command = new SpendCurrencyRequest(sku, PurchaseManager.buildReportName(app.canvas.loggedPlayer), amount,
                giftRecipient);
        command.addListener(new CommandListener() {

            @Override public void onResult(boolean result) {
                if (result) {
                    // register stat
                    AdReport report = UiFactory.getCanvas().spookyAnalyticsJSONObject;
                    // The stat value is unit cost times amount; for example, a unit cost of 3 and
                    // an amount of 4 give 12. A false result does nothing here.
                    report.addIapStat(sku.name(), sku.getUnitCost() * amount, amount);
                    // display confirmation message after coin consumption.
                    close();
                    // The success message is built only when the coin scene unloads, after the
                    // shop scene has been restarted.
                    CoinConsumeScene.create(CoinConsumeScene.CoinPack.forTokenScaled(sku, amount)).onUnload =
                            new Runnable() {
                        @Override public void run() {
                            // send the message about successful purchase
                            SceneManager.restartSceneOfClass(ShopScene.class);
                            String purchaseSuccessful = getString(838);
                            String henceforth = app.getPeriodText(1168);

                            if (sku.extendedNotice) {
                                henceforth += " " + app.getPeriodText(1378);
                                henceforth += " " + app.getPeriodText(1383);
                            } else {
                                henceforth += " " + app.getPeriodText(1170);
                            }

                            henceforth += " " + app.getPeriodText(1169);
                            Scene messageBox = new DialogScene(purchaseSuccessful, henceforth);
                            messageBox.onUnload = onConfirm;
                            SceneManager.pushScene(messageBox);
                        }
                    };
                }
            }
        });
        command.execute();
    }

    /** Builds the content; named so as not to hide the scene's onEnter, which runs before the dialog is built. */
    private void enterContent() {
        buildLayout();
    }

    /**
     * Player data is synced first, and the picker opens only when the sync succeeds.
     */
    private void chooseRecipient() {
        ServerCommand command = new PlayerSyncCommand();
        command.addListener(new CommandListener() {
            @Override public void onResult(boolean result) {
                if (result) {
                    openPlayerSelection();
                }
            }
        });
        command.execute();
    }

    /**
     * Builds into the shared textBuilder, so the returned string must be taken before the builder
     * is reset again.
     */
    private String formatLabel(int textId) {
        return textBuilder.reset().append('\u250e').appendWide(0xFF00).appendLocalText(textId).toString();
    }

    private void confirmPurchase() {
        int amount = quantitySlider.getValue();
        String speaker;
        // The gift text is built without a remove button because it goes into plain dialog text;
        // replace swaps every occurrence of each marker.
        if (sku == ItemType.GIFT_TO_PLAYER) {
            speaker = getString(1332)
                    .replace("#1", sku.formatPrice(amount, app.canvas.loggedPlayer))
                    .replace("#2", buildGiftText(false));
        } else {
            speaker = getString(1186).replace("#", sku.formatPrice(amount, app.canvas.loggedPlayer));
        }
        final ConfirmPurchaseDialogScene dialog = new ConfirmPurchaseDialogScene(speaker);
        dialog.confirmButton.setActionListener(new ClickListener() {
            @Override public void onClick(PointerInputEvent event, Widget widget) {
                // The confirmation dialog closes before the request starts, so success or failure
                // handling never runs under it.
                dialog.close();
                purchaseCoins();
            }
        });
        app.setHighlighted(dialog.confirmButton, true);
        SceneManager.pushScene(dialog);
    }

    private void openPlayerSelection() {
        // The list is a copy, so adding the current recipient does not change the player's
        // friends. The recipient is added when it is not a friend so it can still be selected.
        ArrayList<CommandType> players = new ArrayList<>(app.canvas.loggedPlayer.friends);
        if (giftRecipient != null && !players.contains(giftRecipient)) {
            players.add(giftRecipient);
        }
        final SelectPlayerDialogScene dialog = new SelectPlayerDialogScene(players, giftRecipient);
        dialog.showAddFriend = true;
        dialog.playerList.items.addObserver(new ModelObserver<CommandType>() {
            @Override public void onChanged(CommandType player) {
                // Null changes are ignored; a real selection closes the picker and updates the
                // recipient button text.
                if (player != null) {
                    dialog.close();
                    giftRecipient = player;
                    refreshGiftText();
                }
            }
        });

        SceneManager.pushScene(dialog);
    }

    private void refreshPrice() {
        int amount = quantitySlider.getValue();
        String label = sku.formatPrice(amount, app.canvas.loggedPlayer);
        // For a blocked item, the fixed text replaces the computed price.
        if (sku.isBlockedFor(app.canvas.loggedPlayer)) {
            label = formatLabel(1181);
        }
        totalLabel.setText(label);
    }

    @Override protected void addButtons(OverlayPanel buttonsPanel) {
        setCancelable(false);
        // The cancel button is the close button.
        showOkButton = false;

        // when no local currency buy button is shown, only show close button
        if (sku.isAvailableFor(app.canvas.loggedPlayer) && !sku.isBlockedFor(app.canvas.loggedPlayer)) {
            confirmButton.setActionListener(new ClickListener() {
                @Override public void onClick(PointerInputEvent event, Widget widget) {
                    int amount = quantitySlider.getValue();
                    // An amount that cannot be paid leads to showBankHint instead of the
                    // confirmation dialog.
                    if (sku.isAffordable(amount, app.canvas.loggedPlayer)) {
                        // asks for final confirmation
                        confirmPurchase();
                    } else {
                        showBankHint();
                    }
                }
            });
            buttonsPanel.addChild(confirmButton);
        }
        super.addButtons(buttonsPanel);
    }

    @Override public void update(int elapsedTimeMillis) {
        super.update(elapsedTimeMillis);
        // Runs every frame, so a gift stays unconfirmable until a recipient is chosen and becomes
        // confirmable as soon as one is set.
        confirmButton.enabledProperty.set(sku != ItemType.GIFT_TO_PLAYER || giftRecipient != null);
    }

    /**
     * Recreated on every buildLayout; refreshGiftText fills in the current recipient, so a chosen
     * recipient still shows after a rebuild.
     */
    public void buildControls() {
        recipientButton = app.createLoginButton(this, new ClickListener() {
            @Override public void onClick(PointerInputEvent event, Widget widget) {
                chooseRecipient();
            }
        });
        recipientButton.setListener(app.createStandardLabel(app.getLocalizedText(1245)));

        refreshGiftText();

        backgroundPanel = new Widget(new HorizontalStack().setAlignment(Alignment.CENTER));
        backgroundPanel.layoutWeightX = 1;
        backgroundPanel.addChild(recipientButton.getListener());
        backgroundPanel.addChild(recipientButton);
    }

    @Override protected void buildDialog() {
        super.buildDialog();
        // The base dialog is built first, so buildLayout can clear and refill its content panel.
        resetDialog();
        buildLayout();
    }

    public String buildGiftText(boolean addRemoveButton) {
        // textBuilder is shared with formatLabel; reset clears earlier text and toString copies the
        // result out before the next use.
        textBuilder.reset();
        // With no recipient, nothing is appended after the reset.
        if (giftRecipient != null) {
            textBuilder.appendPlayerIcon(giftRecipient).appendPlayer(giftRecipient);
            if (addRemoveButton) {
                textBuilder.appendRemoveButton(giftRecipient);
            }
        }
        return textBuilder.toString();
    }

    public void showBankHint() {
        // message box.
        final DialogScene dialog = DialogScene.showMessage(1180, 1166);

        // The message is always shown, but its OK action leads to the bank only when even a single
        // unit cannot be paid; otherwise OK keeps its default behavior.
        if (!sku.isAffordable(1, app.canvas.loggedPlayer)) {
            dialog.setOkListener(new ClickListener() {
                @Override public void onClick(PointerInputEvent event, Widget widget) {
                    dialog.close();
                    close();
                    // A new shop is pushed when none is open; otherwise the open shop is told to
                    // switch to the bank tab.
                    if (SceneManager.findScene(ShopScene.class) == null) {
                        SceneManager.pushScene(new ShopScene(ShopScene.ShopTab.BANK));
                    } else {
                        SceneManager.broadcastEventTo(Scene.BroadcastEvent.BroadcastType.CHANGE_TAB,
                                ShopScene.ShopTab.BANK, ShopScene.class);
                    }
                }
            });
        }
    }

    public void refreshGiftText() {
        // The recipient button includes a remove button, unlike the confirmation text.
        recipientButton.setText(buildGiftText(true));
    }

    @Override public void relayout() {
        // The content is rebuilt before the base relayout so that the base lays out the new
        // widgets.
        enterContent();
        super.relayout();
    }

}
