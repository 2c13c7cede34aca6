/*
 * Shows a full-screen promotional banner with a title, a message and a shop panel chosen by banner
 * type, which cannot be dismissed until a countdown ends. The constructors settle the type, the
 * texts and three panels. onShow then builds the layout, blocks closing and, for gem and
 * subscription banners, starts an inventory load whose action hands itself back to the loader.
 * Each update, while the scene is not closing, either shows the seconds left on the header button
 * or, past the deadline, enables closing and swaps the countdown for a close icon; clicking that
 * button after the deadline runs the finish animation.
 */
package calnenix.scene.dialog;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.shop.PurchaseManager;
import app.shop.Predicate;
import app.shop.ShopScene2;
import app.shop.SubscriptionsScene;
import app.shop2.ItemType;
import app.layout.SizeRule;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import ui.widget.Alignment;
import ui.widget.Widget;
import scene.LabelActor;
import anim.Gob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import calnenix.scene.FullscreenInterstitialScene;

public class HouseBannerDialogScene extends FullscreenInterstitialScene {

    public enum BannerType {
        GEMS, SUBSCRIPTION, COINS_PREMIUM, NOTEPAD, GIFT_GRENADE, MSG_EFFECT
    }

    private BannerType bannerType;
    private String title;
    private String message;
    /**
     * Wall-clock time in milliseconds after which the banner may close; constructors without a
     * timeout leave it at 0, so closing is enabled on the first update.
     */
    private long deadline = 0;
    /**
     * Header button that carries the countdown text and later the close icon; it is created in
     * buildLayout, and update uses it without a null check.
     */
    private IconTextButton countdownLabel;
    /**
     * Kept in a field so the runnable can pass itself to the inventory loader.
     */
    private Runnable pendingAction;

    private final ShopScene2 gemsPanel;
    private final ShopScene2 defaultPanel;
    private final SubscriptionsScene subscriptionPanel;

    /**
     * Reads bannerType, title and message, so it must run after a constructor has settled all
     * three.
     */
    private void buildLayout() {
        countdownLabel = app.createIconTextButton(-1, null, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // Clicks before the deadline are ignored, so the countdown cannot be skipped.
                if (System.currentTimeMillis() > deadline)
                    animateProgressFinish();
            }
        });

        viewport.getPopup().setIcon(countdownLabel);
        viewport.getPopup().setJustify(Alignment.MAX);
        viewport.setPopupText(title);
        addLayer(0, viewport);

        float marginH = app.halfLineHeight;
        float marginV = app.spaceWidth;
        Widget infoLabel = new BitmapLabel(app.baseFont, message);
        infoLabel.padding.set(marginH, marginV, marginH, marginV);
        infoLabel.policyWidth = SizeRule.FROM_PARENT;
        viewport.addChild(infoLabel);

        viewport.addChild(app.createDivider());

        // SUBSCRIPTION reaches this switch only if the constructor's random pick kept it; NOTEPAD
        // and the listed types share the filtered default panel.
        switch (bannerType) {
            case GEMS:
                viewport.addChild(gemsPanel);
                break;
            case SUBSCRIPTION:
                viewport.addChild(subscriptionPanel);
                break;
            case COINS_PREMIUM:
            case GIFT_GRENADE:
            case MSG_EFFECT:
            default:
                viewport.addChild(defaultPanel);
                break;
        }
    }

    @Override
    public void update(int elapsedTime) {
        super.update(elapsedTime);

        if (!isClosing()) {
            // Once past the deadline this branch runs on every update until the scene starts
            // closing, building a new close icon widget each time.
            if (System.currentTimeMillis() > deadline) {
                setCloseEnabled(true);

                countdownLabel.setText(null);
                Gob closeIcon = app.iconSheet.getIcon(69);
                Widget closeIconWidget = new LabelActor(closeIcon);
                closeIconWidget.widthProperty.setFloat(app.lineHeight);
                closeIconWidget.heightProperty.setFloat(app.lineHeight);
                countdownLabel.setIcon(closeIconWidget);
            } else {
                long timeLeftMillis = deadline - System.currentTimeMillis();
                // Seconds are rounded up by adding one after integer division: 2500 ms left shows
                // 3, 999 ms shows 1, and exactly 2000 ms shows 3.
                long timeLeftSeconds = timeLeftMillis / 1000 + 1;
                countdownLabel.setText(" " + timeLeftSeconds + " ");
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        buildLayout();
        // Closing is blocked after the base onShow, so only the deadline check in update can
        // enable it.
        setCloseEnabled(false);

        // bannerType is tested after the constructor's swap, so a requested SUBSCRIPTION that
        // became another type loads no inventory.
        if (bannerType == BannerType.GEMS || bannerType == BannerType.SUBSCRIPTION) {
            // the action passes itself on, so the inventory loading can run it again
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    PurchaseManager.loadInventory(null, gemsPanel, subscriptionPanel, pendingAction, false);
                }
            };

            // perform first iteration immediately
            pendingAction.run();
        }
    }

    /**
     * The timeout counts from construction, not from when the banner is shown.
     */
    public HouseBannerDialogScene(String title, String message, BannerType type, int timeoutMillis) {
        this(title, message, type);

        deadline = System.currentTimeMillis() + timeoutMillis;
    }

    public HouseBannerDialogScene(String title, String message, BannerType bannerType) {
        this(bannerType);

        this.title = title;
        this.message = message;
    }

    public HouseBannerDialogScene(BannerType bannerType) {
        this.bannerType = bannerType;
        // These string ids depend only on whether the type is NOTEPAD; the three-argument
        // constructor overwrites both texts afterwards.
        this.title = getString(bannerType == BannerType.NOTEPAD ? 1724 : 1697);
        this.message = getString(bannerType == BannerType.NOTEPAD ? 1726 : 1717);
        Random random = new Random();

        // Only SUBSCRIPTION is swapped, with a uniform pick over two types, or three when the
        // store supports subscriptions, so it survives one time in three there and never
        // otherwise.
        if (this.bannerType == BannerType.SUBSCRIPTION) {
            // a subscription banner is replaced by a randomly picked type
            List<BannerType> possiblePurchases = new ArrayList<>();
            possiblePurchases.add(BannerType.COINS_PREMIUM);
            possiblePurchases.add(BannerType.GIFT_GRENADE);

            if (AppInstance.getInstance().getStore().supportsSubscriptions()) {
                possiblePurchases.add(BannerType.SUBSCRIPTION);
            }

            this.bannerType = possiblePurchases.get(random.nextInt(possiblePurchases.size()));
        }

        gemsPanel = new ShopScene2(this);

        defaultPanel = new ShopScene2(this);
        // Returning true keeps an item in the default panel; the filter reads the outer
        // bannerType, so it follows the type after the swap.
        defaultPanel.setItemFilter(new Predicate<ItemType>() {
            @Override
            public boolean test(ItemType itemType) {
                // This check comes first, so disabled purchases hide every item, rewarded videos
                // included.
                if (canvas.settings.purchasesDisabled) {
                    return false;
                }

                if (itemType.isRewardedVideo())
                    return true;

                // Each remaining type hides the item it advertises: COINS_PREMIUM drops items with
                // an amount of 256, NOTEPAD the notepad item, GIFT_GRENADE items of that kind.
                if (HouseBannerDialogScene.this.bannerType == BannerType.COINS_PREMIUM)
                    return itemType.amount != 256L;

                if (HouseBannerDialogScene.this.bannerType == BannerType.NOTEPAD)
                    return itemType != ItemType.CALNENIX_NOTEPAD;

                if (HouseBannerDialogScene.this.bannerType == BannerType.GIFT_GRENADE)
                    return itemType.kind != ItemType.Kind.GIFT_GRENADE;

                // Any type not handled above, such as GEMS or SUBSCRIPTION, hides every item that
                // is not a rewarded video.
                return HouseBannerDialogScene.this.bannerType == BannerType.MSG_EFFECT
                        && itemType.kind != ItemType.Kind.MSG_EFFECT;
            }
        });
        // The default panel is given every ItemType and relies on the filter above to narrow them.
        defaultPanel.setItems(Arrays.asList(ItemType.values()));

        subscriptionPanel = new SubscriptionsScene(this);
    }
}
