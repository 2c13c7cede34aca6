/*
 * Builds a tabbed shop screen whose bank, subscriptions, shop and history panels are created in
 * the constructor and attached as tab options in buildTabs. buildTabs also records in slots the
 * tab group position of each ShopTab, or -1 for a tab it did not add, and onBroadcast and the
 * initial selection read that list. The constructor resolves the starting tab using the same
 * feature and platform checks, and sets hidden flags on some ItemType entries. It also registers
 * one CommandHandler for two server command types, which onExit removes again. onShow starts an
 * inventory load for the bank and subscriptions panels, while the static helpers open the shop or
 * a per-item dialog and keep the new-item count and flags in storage record 41.
 */
package calnenix.scene.iap;

import app.render.AppInstance;
import app.render.GameApplication;

import app.battle.CommandType;
import app.battle.Game;

import app.command.CommandHandler;
import app.command.CommandListener;
import app.command.ServerCommand;

import app.config.GameConfig;

import app.ui3.UiFactory;

import app.input.ClickListener;

import app.shop2.ItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.MainMenuBar;

import app.pointer.PointerInputEvent;

import app.request.ItemUpdateRequest;

import app.shop.Predicate;
import app.shop.PurchaseManager;
import app.shop.ShopScene2;
import app.shop.SubscriptionsScene;
import app.shop.TransactionHistoryScene;

import app.storage.SaveStorage;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.ChoiceGroup;
import ui.widget.Widget;

import calnenix.AdManager;
import calnenix.CalneNixCanvas;
import calnenix.scene.account.TabScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.SelectMerchStoreDialogScene;
import calnenix.scene.menu.online.BuyTokenOrWatchAdMenuScene;
import calnenix.scene.menu.online.ShopMenuScene;

import app.widget.IconTextButton;

public class ShopScene extends TabScene implements Scene.BroadcastListener {
    /**
     * Tab selected once the tab group is built; the constructor may replace the requested tab with
     * SHOP.
     */
    private ShopTab tab;
    /**
     * Menu bar that addBars puts first in the root layout.
     */
    private final MainMenuBar inputListener;
    /**
     * Panel of the Unicoins category, narrowed by the predicate set in the constructor and shown
     * under the SHOP tab.
     */
    private final ShopScene2 shopPanel;
    private final ShopScene2 unusedPanel;
    /**
     * Panel of the IAP category, shown under the BANK tab and passed to the inventory load in
     * onShow.
     */
    private final ShopScene2 bankPanel;
    private final TransactionHistoryScene historyPanel;
    private final SubscriptionsScene subscriptionsPanel;
    private IconTextButton menuButton;
    /**
     * Rebuilt on each onShow; it passes itself as an argument to PurchaseManager.loadInventory.
     */
    private Runnable refreshTask;
    /**
     * Kept in a field so onExit removes the same instance the constructor registered.
     */
    private final CommandHandler purchaseListener;
    /**
     * Indexed by ShopTab ordinal, each entry holding that tab's index in the tab group or -1; it
     * stays null until buildTabs runs, and onBroadcast reads it.
     */
    private List slots;

    /**
     * Constant order matters: buildTabs indexes its slot list by ordinal.
     */
    public enum ShopTab {

        /**
         * Icon and title ids are passed to createIndexedButton in buildTabs.
         */
        BANK(47, 1119),
        SUBSCRIPTIONS(121, 1704),
        SHOP(113, 1120),
        HISTORY(48, 1121);
        /**
         * The ID of the icon used to represent the tab
         */
        public final int iconId;
        /**
         * The ID of the title which represents this tab
         */
        public final int titleId;

        ShopTab(int iconId, int titleId) {
            this.iconId = iconId;
            this.titleId = titleId;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // constructors
    ///////////////////////////////////////////////////////////////////////////
    public ShopScene(ShopTab tab) {
        // A requested tab whose condition fails here falls back to SHOP, which buildTabs always
        // adds. Without this, buildTabs would look up a slot of -1 for a tab it never added.
        if (tab == ShopTab.SUBSCRIPTIONS && (!AppInstance.getInstance().getPlatform().supportsSubscriptions() || !GameConfig.isFeatureEnabled())) {
            this.tab = ShopTab.SHOP;
        } else if (tab == ShopTab.BANK && !GameConfig.isFeatureEnabled()) {
            this.tab = ShopTab.SHOP;
        } else {
            this.tab = tab;
        }
        inputListener = new MainMenuBar(this);

        // The external merch store item is shown only when merch offers exist and HTTPS is on; the
        // next check hides it again in ogres mode or on Steam, so it must stay after this one.
        if (!SelectMerchStoreDialogScene.merchOffers.isEmpty() && GameConfig.useHttps) {
            ItemType.MERCH_EXTERNAL_STORE.setHidden(false);
        } else {
            ItemType.MERCH_EXTERNAL_STORE.setHidden(true);
        }
        if (GameConfig.ogresMode || GameApplication.isSteam()) {
            ItemType.MERCH_EXTERNAL_STORE.setHidden(true);
        }
        // The Steam starter pack is hidden each time a shop scene is built, whatever flag it had
        // before.
        ItemType.STEAM_PLAYER_STARTER_PACK.setHidden(true);

        historyPanel = new TransactionHistoryScene(this);

        subscriptionsPanel = new SubscriptionsScene(this);

        bankPanel = new ShopScene2(this);
        bankPanel.setCategory("IAP");

        unusedPanel = new ShopScene2(this);
        List unusedItems = new ArrayList();
        if (canvas.loggedPlayer.getProperties() != null) {
            ItemType[] sa = ItemType.values();
            for (ItemType i : sa) {
                if (canvas.loggedPlayer.getProperties().containsKey(i.name())) {
                    unusedItems.add(i);
                }
            }
        }

        shopPanel = new ShopScene2(this);
        shopPanel.setCategory("Unicoins");
        // Returns true for category 256 items when the player has this flag, for hidden items, and
        // for the undo token once the player owns the infinite undo item. The showAllItems check
        // comes first, so it turns every other branch off, and the isHidden flags set above feed
        // into this test.
        shopPanel.setItemFilter(new Predicate<ItemType>() {

            @Override
            public boolean test(ItemType object) {
                if (canvas.settings.showAllItems) {
                    return false;
                }
                // Category 256 items without the flag fall through to the hidden check below.
                if (object.category == 256L) {
                    if (canvas.loggedPlayer.hasFlag(4503599627370496L)) {
                        return true;
                    }
                }
                if (object.isHidden()) {
                    return true;
                }
                if (object == ItemType.UNDO_TURN_TOKEN) {
                    return ItemType.UNDO_TURN_INFINITE.isOwnedBy(canvas.loggedPlayer);
                }
                return false;
            }
        });
        // Starts with every ItemType; loadSkuList may later replace the list with the same values
        // after a server change.
        shopPanel.setItems(Arrays.asList(ItemType.values()));
        loadSkuList();

        // On success the history panel is refreshed for both registered command types, and only
        // type 58 also relays out the bank and shop panels.
        purchaseListener = new CommandHandler() {
            @Override
            public boolean handle(final ServerCommand command, final boolean success) {
                if (success) {
                    historyPanel.refresh();
                    if (command.commandType == 58) {
                        bankPanel.refreshLayout();
                        shopPanel.refreshLayout();
                    }
                }
                return false;
            }
        };
        ServerCommand.registerHandler((byte) 58, purchaseListener);
        ServerCommand.registerHandler((byte) 56, purchaseListener);
    }

    ///////////////////////////////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////////////////////////////
    public static void showSuggestDialog(final String title, final String text, final Game game, final ItemType item) {
        // A null item is tracked with sku -1; otherwise the item's ordinal is sent.
        UiFactory.getInstance2().canvas.currentGamesScene.sendTracking("SUGGEST_TO_SHOP_FOR", "sku", item == null ? -1 : item.ordinal());
        final DialogScene dialog;
        // The buy-or-watch-ad dialog is used only for the undo and build tokens, and only when a
        // rewarded ad is available for that item; every other case gets a plain dialog.
        if (AdManager.isRewardedAvailableFor(item) && (item == ItemType.UNDO_TURN_TOKEN || item == ItemType.BUILD_UNIT_TOKEN)) {
            dialog = new BuyTokenOrWatchAdMenuScene(title, text, game, item);
        } else {
            dialog = new DialogScene(title, text);
        }
        // OK closes the dialog first and then opens the item through showSku; with a null item
        // that opens the shop on the BANK tab.
        dialog.setOkListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                dialog.close();
                ShopScene.showSku(item);
            }
        });
        SceneManager.show(dialog);
    }

    public static void showSku(final ItemType item) {
        showSkuThen(item, null);
    }

    public static void showSkuThen(final ItemType item, final Runnable onDone) {
        showSkuThenRun(item, onDone, null);
    }

    /**
     * A null item opens the whole shop on BANK at once, which the constructor turns into SHOP when
     * the feature is off. Otherwise the configuration dialog is posted to SceneManager rather than
     * shown in this call, with the CommandType stored as its giftRecipient.
     */
    public static void showSkuThenRun(final ItemType item, final Runnable onDone, final CommandType type) {
        if (item == null) {
            SceneManager.show(new ShopScene(ShopScene.ShopTab.BANK));
            return;
        }
        SceneManager.post(new Runnable() {
            @Override
            public void run() {
                final ConfigureUnicoinSkuDialogScene configScene;
                configScene = new ConfigureUnicoinSkuDialogScene(item, onDone);
                configScene.giftRecipient = type;
                SceneManager.show(configScene);
            }
        });
    }

    private void createMenuButton() {
        // The created button opens ShopMenuScene; addBars adds it to layer 2 only when HTTPS is in
        // use.
        menuButton = app.createMenuButton(this, null);
        menuButton.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                SceneManager.show(new ShopMenuScene());
            }
        });
    }

    public static void openTab(final ShopTab tab) {
        SceneManager.show(new ShopScene(tab));
    }

    public static void suggestPurchase(String dialogText, Game game, ItemType item) {
        // The caller's text becomes the dialog title, and the period text for string 1173 becomes
        // its body.
        showSuggestDialog(dialogText, UiFactory.getInstance2().getPeriodText(1173), game, item);
    }

    /**
     * Record layout: byte 0 holds the count, then one byte per ItemType in ordinal order, 1 if
     * isNew and 0 otherwise, so N item types give N+1 bytes. The count is cast to a byte, so a
     * count of 200 is stored as -56.
     */
    public static void saveTokenState(final int undoTokens) {
        final SaveStorage r = AppInstance.getInstance().getStorage();
        CalneNixCanvas uni = UiFactory.getCanvas();
        uni.loggedPlayer.newItemCount = undoTokens;
        final byte[] data = new byte[1 + ItemType.values().length];
        data[0] = (byte) uni.loggedPlayer.newItemCount;
        for (int i = 0; i < ItemType.values().length; i++) {
            data[1 + i] = (byte) (ItemType.values()[i].isNew ? 1 : 0);
        }
        r.write(41, data);
    }

    public static void loadTokenState() {
        final SaveStorage r = AppInstance.getInstance().getStorage();
        final byte[] data = r.read(41);
        boolean needSave = false;
        // A missing record, or one whose length no longer matches the ItemType count (for example
        // after items are added), is rewritten with the count set to the number of isNew items.
        if (data == null || data.length != 1 + ItemType.values().length) {
            int counter = 0;
            for (final ItemType i : ItemType.values()) {
                counter += (i.isNew ? 1 : 0);
            }
            ShopScene.saveTokenState(counter);
        } else {
            CalneNixCanvas uni = UiFactory.getCanvas();
            // The stored count is restored, and each item that is new now but was stored as 0 adds
            // one and forces a rewrite. The rewrite stores it as 1, so the same item is not
            // counted again on the next load.
            uni.loggedPlayer.newItemCount = data[0];
            for (final ItemType i : ItemType.values()) {
                if (data[i.ordinal() + 1] == 0 && i.isNew) {
                    uni.loggedPlayer.newItemCount++;
                    needSave = true;
                }
            }
            if (needSave) {
                saveTokenState(uni.loggedPlayer.newItemCount);
            }
        }
    }

    /**
     * Asks the server for item updates and replaces the shop panel's list only when the request
     * succeeds and reports a change.
     */
    public void loadSkuList() {
        final ItemUpdateRequest request = new ItemUpdateRequest();
        request.addListener(new CommandListener() {

            @Override
            public void onResult(boolean success) {
                if (success && request.changed) {
                    if (shopPanel != null) {
                        shopPanel.setItems(Arrays.asList(ItemType.values()));
                    }
                }
            }
        });
        request.execute();
    }

    @Override
    public void onExit() {
        super.onExit();
        // These must match the two registerHandler calls in the constructor, or the handler keeps firing
        // after the scene is closed; a purchase dialog over the shop only hides it, and its reply refreshes the history.
        ServerCommand.removeHandler((byte) 58, purchaseListener);
        ServerCommand.removeHandler((byte) 56, purchaseListener);
    }

    @Override
    public void update(int deltaTime) {
        super.update(deltaTime);
        if (isActive()) {
            if (canvas.loggedPlayer.newItemCount > 0) {
                ShopScene.saveTokenState(0);
                canvas.currentGamesScene.requestRefresh();
            }
        }
    }

    @Override
    public void onBroadcast(Scene.BroadcastEvent evt) {
        if (evt.type == Scene.BroadcastEvent.BroadcastType.CHANGE_TAB) {
            if (evt.target instanceof ShopTab) {
                final ShopTab tab = (ShopTab)evt.target;
                final int index = (Integer) slots.get(tab.ordinal());
                if (index >= 0) {
                    getTabGroup().setSelectedIndex(index);
                }
            }
        }
    }

    public boolean isTransparent() {
        return false;
    }

    /** Adds the menu bar, the title bar and the menu button; buildTabs runs it once the frame exists. */
    private void addBars() {
        // The menu bar goes at the top of the tab column.
        rootLayout.addChildWithPriority(0, inputListener);
        createMenuButton();
        addToLayer(2, getHeaderWidget());
        // The menu button is created with the tabs but added to the layer only when HTTPS is in
        // use.
        if (GameConfig.useHttps) {
            addToLayer(2, menuButton);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        refreshTask = new Runnable() {

            @Override
            public void run() {
                // Refresh is requested only outside debug mode and while the platform is
                // connected; otherwise the load runs with refresh false.
                final boolean refresh = !GameConfig.debugMode && AppInstance.getInstance().getPlatform().isConnected();
                PurchaseManager.loadInventory(null, bankPanel, subscriptionsPanel, refreshTask, refresh);
            }
        };
        refreshTask.run();
    }

    /**
     * Create the tab labels for the scene.
     *
     * @param group the tab group to fill
     */
    @Override
    protected void buildTabs(final ChoiceGroup group) {
        // The bars are added each time the tabs are built, before any option.
        addBars();
        slots = new ArrayList();
        int count = 0;
        for (final ShopTab it : ShopTab.values()) {
            // Every tab starts at -1, so a tab that is left out keeps an index that onBroadcast
            // skips.
            slots.add(-1);
        }
        // BANK needs the feature flag, and SUBSCRIPTIONS needs both that flag and platform
        // support, so SUBSCRIPTIONS is never added without BANK. Example: with the flag on and no
        // subscription support, BANK is 0, SHOP 1, HISTORY 2 and SUBSCRIPTIONS -1.
        if (GameConfig.isFeatureEnabled()) {
            group.addOption(group.createIndexedButton(this, ShopTab.BANK.iconId, ShopTab.BANK.titleId), bankPanel);
            slots.set(ShopTab.BANK.ordinal(), count++);

            if (AppInstance.getInstance().getPlatform().supportsSubscriptions()) {
                group.addOption(group.createIndexedButton(this, ShopTab.SUBSCRIPTIONS.iconId, ShopTab.SUBSCRIPTIONS.titleId), subscriptionsPanel);
                slots.set(ShopTab.SUBSCRIPTIONS.ordinal(), count++);
            }
        }

        // SHOP and HISTORY are always added, after any bank or subscription tabs.
        group.addOption(group.createIndexedButton(this, ShopTab.SHOP.iconId, ShopTab.SHOP.titleId), shopPanel);
        slots.set(ShopTab.SHOP.ordinal(), count++);
        group.addOption(group.createIndexedButton(this, ShopTab.HISTORY.iconId, ShopTab.HISTORY.titleId), historyPanel);
        slots.set(ShopTab.HISTORY.ordinal(), count++);
        // With the flag off, SHOP is 0 and HISTORY 1, and a BANK request arrives here already
        // turned into SHOP, so index 0 is selected.
        group.setSelectedIndex((Integer) slots.get(tab.ordinal()));
    }
}
