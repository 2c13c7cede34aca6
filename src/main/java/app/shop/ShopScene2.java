/*
 * Scrollable shop panel that turns premium offers into offer views and highlights one view at a
 * time. Callers pass offers or an error message through setItemsWithMessage, which marks the panel
 * active and rebuilds its children through refreshLayout and refreshItems; until then only the
 * loading screen shows. Wide screens use a horizontal stack with horizontal scrolling, others a
 * two-column grid with vertical scrolling. validateLayout reselects this layout whenever the
 * current one is invalid. Each frame advances the highlighted view's timer and picks a random new
 * view when it finishes.
 */
package app.shop;

import anim.GobSet;

import app.billing.PremiumOffer;
import app.layout.GridLayout;
import app.layout.HorizontalStack;
import app.shop2.ItemType;
import app.shop2.ProductWrapper;
import app.ui3.LoadingScreen;
import app.ui3.Resource;
import app.ui3.UiFactory;
import app.util2.SortedLists;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.ScrollViewport;
import ui.widget.ChoiceGroup;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class ShopScene2 extends ScrollViewport implements ChoiceGroup.Selectable {
    /**
     * Views in display order, indexed by selectedIndex; refreshItems rebuilds this list.
     */
    private final List<app.shop.IapOfferDialogScene> itemViews = new ArrayList<>();
    private final UiFactory app = UiFactory.getInstance2();
    private final CalneNixCanvas canvas;
    private final HorizontalStack listScroller;
    private final GridLayout compactScroller;
    private final Widget layout3;
    private final LoadingScreen messageView;
    /**
     * Set by setItemsWithMessage; refreshLayout does nothing until it is set.
     */
    private boolean active3;
    /**
     * A non-null value means the message view is shown instead of the item layout.
     */
    private String errorMessage;
    private List<PremiumOffer> items = new ArrayList<>();
    /**
     * Index of the highlighted view; it is clamped before use because the list can shrink.
     */
    private int selectedIndex;
    private Resource<GobSet> iapResource;
    /**
     * Offers for which test returns true are removed from items.
     */
    private Predicate<PremiumOffer> itemFilter;
    private String category;

    /**
     * selectLayout runs here, but refreshLayout returns early because active3 is still false. The
     * resource requested here is released in onRemovedFromScene.
     */
    public ShopScene2(final Scene scene) {
        canvas = app.canvas;
        listScroller = new HorizontalStack(12.0F);
        listScroller.padding.bottom = listScroller.padding.top = app.lineHeight;
        compactScroller = new GridLayout(2, 0, 12.0F, app.halfLineHeight);
        compactScroller.maxHeightCalculatedPerRow = true;
        layout3 = new Widget();
        messageView = new LoadingScreen(scene);
        addChild(messageView);
        app.applyStyle(this);
        selectLayout();
        iapResource = canvas.downloadManager.request("gui/iap.rsc");
    }

    private ArrayList<ProductWrapper> wrapItems() {
        final ArrayList<ProductWrapper> proxies = new ArrayList<>();
        for (final PremiumOffer offerThis : items) {
            proxies.add(new ProductWrapper(offerThis));
        }
        return proxies;
    }

    private boolean hasErrorMessage() {
        return errorMessage != null;
    }

    /**
     * Filtered offers are removed from items itself, so the removal persists for later refreshes.
     * Walking backward keeps the remaining indices valid during removal. The wrappers are then
     * ordered by getCode through SortedLists.compareFloat.
     */
    private void refreshItems() {
        if (itemFilter != null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                final PremiumOffer p = items.get(i);
                if (itemFilter.test(p)) {
                    items.remove(i);
                }
            }
        }
        final ArrayList<ProductWrapper> wrapped = wrapItems();
        Collections.sort(wrapped, new Comparator<ProductWrapper>() {
            @Override
            public int compare(final ProductWrapper i1, final ProductWrapper i2) {
                return SortedLists.compareFloat(i1.getCode(), i2.getCode());
            }
        });
        // Views and spacers are rebuilt from scratch on every call, so the spacers always match
        // the current screen shape.
        itemViews.clear();
        layout3.detachAllChildren();
        if (SceneManager.getInstance().isScreenWider()) {
            layout3.addHorizontalSpacer(0.0F);
        } else {
            layout3.addVerticalSpacer(0.0F);
            layout3.addVerticalSpacer(0.0F);
        }

        // inject the proxies
        for (final ProductWrapper proxyThis : wrapped) {
            // Ownership is checked at refresh time, so the token stays hidden or shown until the
            // next refresh.
            if (proxyThis.isLocalItem() && proxyThis.getLocalItem() == ItemType.UNDO_TURN_TOKEN && ItemType.UNDO_TURN_INFINITE.isOwnedBy(canvas.loggedPlayer)) {
                // skip because the infinite undo token is available
                continue;
            }
            // wrap proxy in view
            final app.shop.IapOfferDialogScene view = new app.shop.IapOfferDialogScene(proxyThis);
            itemViews.add(view);
            layout3.addChild(view);
        }
        if (SceneManager.getInstance().isScreenWider()) {
            layout3.addHorizontalSpacer(app.spacing * 2.0F);
        } else {
            layout3.addVerticalSpacer(app.getFontHeight());
            layout3.addVerticalSpacer(app.getFontHeight());
        }
        layout3.addVerticalSpacer(UiFactory.extraOffsetX * 2.0F);
    }

    /**
     * Clamps selectedIndex because refreshItems may have produced fewer views; index 5 with 3
     * views becomes 2. Nothing happens while itemViews is empty.
     */
    private void advanceItemAnimation(final int actorPaintCycle) {
        if (!itemViews.isEmpty()) {
            selectedIndex = Math.min(selectedIndex, itemViews.size() - 1);
            final app.shop.IapOfferDialogScene iconView = itemViews.get(selectedIndex);
            iconView.reflectionTimer.advance(actorPaintCycle);
            if (!iconView.reflectionTimer.isFinished()) {
                // repeat same item
            } else {
                // pick a new item
                pickRandomItem();
            }
        }
    }

    /**
     * Callers must ensure itemViews is non-empty, because Random.nextInt throws on a bound of 0. A
     * second draw happens once if the first repeats the last index or hits a purchased view, and
     * that second draw is kept as it is. The chosen view's timer runs from 0 to 1 over 3750.
     */
    private app.shop.IapOfferDialogScene pickRandomItem() {
        final int lastSelected = selectedIndex;
        final Random rng = new Random();
        // pick a random element
        selectedIndex = rng.nextInt(itemViews.size());
        // pick once more if it is the same or already purchased
        final app.shop.IapOfferDialogScene iconView2 = itemViews.get(selectedIndex);
        if (lastSelected == selectedIndex || iconView2.isPurchased()) {
            selectedIndex = rng.nextInt(itemViews.size());
        }
        // highlight next element
        final app.shop.IapOfferDialogScene iconView = itemViews.get(selectedIndex);
        iconView.reflectionTimer.start(0.0, 1.0, 3750);
        return iconView;
    }

    /**
     * Calling refreshLayout afterwards rebuilds the items, so the spacers match the newly chosen
     * orientation.
     */
    private void selectLayout() {
        if (SceneManager.getInstance().isScreenWider()) {
            layout3.setLayout(listScroller);
            setHorizontalScroll();
        } else {
            layout3.setLayout(compactScroller);
            setVerticalScroll();
        }
        refreshLayout();
    }

    @Override
    public void validateLayout() {
        // A change of screen shape switches between list and grid before the base layout runs.
        if (!getLayout().isValid()) {
            selectLayout();
        }
        super.validateLayout();
    }

    /**
     * Only one of messageView and layout3 is attached at a time. Items are rebuilt on every call,
     * then this widget and its parent are laid out.
     */
    public void refreshLayout() {
        if (active3) {
            detachAllChildren();
            if (hasErrorMessage()) {
                addChild(messageView);
            } else {
                addChild(layout3);
            }
            refreshItems();
            layoutIfNeeded();
            final Widget parentWidget = getParent();
            if (parentWidget != null) {
                parentWidget.layoutIfNeeded();
            }
        }
    }

    /** The shop category the panel lists: "IAP" for store products, "Unicoins" for items. */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setItemFilter(Predicate isOffer) {
        this.itemFilter = isOffer;
    }

    @Override
    public void onRemovedFromScene() {
        super.onRemovedFromScene();
        // Releases the resource requested in the constructor.
        canvas.downloadManager.release(iapResource, "dispose");
    }

    @Override
    public void setActive(final Scene scene, final boolean active) {

    }

    public void setItems(final List<? extends PremiumOffer> offers) {
        setItemsWithMessage(offers, null, null);
    }

    /**
     * With a message, offers is not read and the old items stay; the message view gets mainTask as
     * its retry action and hides its spinner. Without a message, offers must be non-null and is
     * copied, so later filtering leaves the caller's list unchanged.
     */
    public void setItemsWithMessage(final List<? extends PremiumOffer> offers, final String errorMessage, final Runnable mainTask) {
        active3 = true;
        this.errorMessage = errorMessage;
        if (hasErrorMessage()) {
            messageView.setText(errorMessage);
            messageView.setRetryAction(mainTask);
            messageView.setSpinnerVisible(false);
        } else {
            items = new ArrayList<>(offers);
        }
        refreshLayout();
    }

    @Override
    public void updateFrame(final int actorPaintCycle) {
        super.updateFrame(actorPaintCycle);
        // The highlight advances once per frame, after the base update.
        advanceItemAnimation(actorPaintCycle);
    }

    public void onShow() {
    }
}
