/*
 * Builds a shop button for one offer: a panel of title, bonus, badge and price labels drawn over
 * the offer's artwork, with a click that starts a rewarded ad, buys a platform item, or opens a
 * merch-store or SKU dialog. The constructor creates the labels in buildLayout, then fills them in
 * updateLabels and updateBadge. It also requests a GUI resource that onRemovedFromScene releases.
 * Each frame, updateFrame advances the shader clock and sprite animations, picks a tint shader,
 * and rewrites the rewarded-ad price so the cooldown counts down. The inner OfferPanel draws the
 * artwork before the labels and a reflection sweep over them while reflectionTimer animates.
 */
package app.shop;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import anim.AnimPlayer;
import anim.BoxFrame;
import anim.ColorUtil;
import anim.DrawCall;
import anim.Drawable2;
import anim.GobSet;
import anim.NinePatchSprite;

import app.animation.ShaderType;
import app.config.GameConfig;
import app.battle.TextUtil;
import app.battle.UnitType;
import app.binding.FloatProperty;
import app.input.ClickListener;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.billing.PremiumOffer;
import app.render.GameApplication;
import app.render.Graphics;
import jg.platform.iap.impl.GooglePlayBilling;
import app.seats.TextBuilder;
import app.shop2.ItemType;
import app.shop2.ProductWrapper;
import app.ui3.Resource;
import app.ui3.UiFactory;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;

import game.scene.SceneManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ui.widget.Alignment;
import ui.widget.UniformShader;
import ui.widget.Widget;

import calnenix.AdManager;
import calnenix.CalneNixCanvas;
import calnenix.game.ui.Toast;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.RewardedAdDialogScene;
import calnenix.scene.dialog.SelectMerchStoreDialogScene;
import calnenix.scene.iap.ConfigureUnicoinSkuDialogScene;

public class IapOfferDialogScene extends IconTextButton {
    private final ProductWrapper offer;

    /**
     * Read only while drawing: the reflection shader gets this value times 7 as its time, and its
     * alpha is min(value, 1) * 0.65, so the sweep fades in over the first unit. The reflection is
     * drawn only while this property is animating.
     */
    public FloatProperty reflectionTimer = new FloatProperty("reflectionTime");

    /**
     * When true, the constructor skips the button frame and the fixed 454x560 size, no labels are
     * added to the panel, and sprites are drawn at scale 0.75 instead of 2.
     */
    private boolean compact;

    private Widget panel;
    private BitmapLabel titleLabel;
    private WrappedTextLabel badgeLabel;
    private WrappedTextLabel bonusLabel;
    private WrappedTextLabel priceLabel;

    /**
     * Created lazily by loadSprite on the first draw of a bundle that has a unit kind, then
     * reused; updateFrame advances it once it exists.
     */
    private AnimPlayer frameSprite;
    /**
     * Filled once, for bundles with exactly three components, and advanced together in
     * updateFrame.
     */
    private AnimPlayer[] itemSprites;

    /**
     * Holds the display title after currency words are replaced; the FIRST_BUY badge parses its
     * digits to work out the bonus amount.
     */
    private String priceText;

    private final UiFactory context;
    private final CalneNixCanvas canvas;

    /**
     * Requested in the constructor and released when the widget leaves the scene; drawOffer reads
     * its value as a GobSet for three-item bundles.
     */
    private Resource<GobSet> resourceHandle;
    /**
     * Seconds of animation time for the item shader's uniform 0; it wraps back to 0 once it passes
     * 5.
     */
    public float shaderTime = 0;

    public IapOfferDialogScene(ProductWrapper offer) {
        this(offer, false);
    }

    public IapOfferDialogScene(ProductWrapper offer, boolean compact) {
        super();
        this.offer = offer;
        this.compact = compact;
        context = UiFactory.getInstance2();
        canvas = context.canvas;
        this.inScene = true;
        resourceHandle = canvas.downloadManager.request("gui/iap.rsc");

        // Only the full-size variant gets the framed button look with its pressed and normal
        // states.
        if (!compact) {
            BoxFrame image = context.getImage(14);
            context.applyButtonStates(this, image);

            setAnchor(this.context.getStateSprite(image, UiFactory.ButtonState.NORMAL).copy());
            padding.set(0, 7, 0, 7);
            setSizeInternal(454.0f, 560.0f);
        }
        setAlignment(Alignment.CENTER, Alignment.CENTER);

        // buildLayout must run before updateLabels, because updateLabels writes to labels that
        // buildLayout creates.
        invalidateLayout();

        buildLayout();
        // Labels are set once here; afterwards only updateFrame rewrites the rewarded-ad price
        // line.
        updateLabels();
    }

    private void buildLayout() {
        panel = new OfferPanel(offer);
        panel.policyHeight = panel.policyWidth = SizeRule.FROM_PARENT;

        // Items are spaced by a quarter of a line height. The padding is 0.75 of a half line on
        // top and 0.75 of a full line at the bottom, with one space width at the sides.
        LayoutBase layout = new VerticalStack(context.halfLineHeight / 2.0f).setHorizontalAnchor(Alignment.CENTER);
        layout.padding.set(context.halfLineHeight * 0.75f, context.spaceWidth, context.lineHeight * 0.75f, context.spaceWidth);
        panel.layoutWeightX = 1.0f;
        panel.setLayout(layout);

        titleLabel = context.createTextBlock("");
        titleLabel.setTextAlignment(Alignment.CENTER);
        titleLabel.layoutWeightX = 1.0f;

        badgeLabel = context.createWrappedLabel("");
        bonusLabel = context.createWrappedLabel("");
        // The bonus line stays hidden unless updateBadge handles a FIRST_BUY badge.
        bonusLabel.visibleProperty.set(false);
        priceLabel = context.createWrappedLabel("");

        // Compact buttons still create the labels, so updateLabels and updateBadge can set text
        // safely, but only the drawn artwork shows.
        if (!compact) {
            panel.add(titleLabel);
            panel.add(bonusLabel);
            panel.add(badgeLabel);
            // The filler takes the free height, which pushes the price label to the bottom of the
            // panel.
            panel.addFiller();
            panel.add(priceLabel);
        }

        setIcon(panel);
    }

    /**
     * Returns null when the offer is disabled or isPurchased is true, and updateBadge treats null
     * as an order to hide both badge and bonus.
     */
    private PremiumOffer.OfferBadge getBadge() {
        PremiumOffer.OfferBadge badge = null;
        if (offer.isEnabled() && !isPurchased()) {
            badge = offer.getOfferType();
        }
        return badge;
    }

    /**
     * The remaining time is the cooldown minus the time since the last ad, e.g. a 300 s cooldown
     * (300000 ms) with 120000 ms elapsed appends 180000 ms formatted as a duration.
     */
    private String getTimeLeftText() {
        String timeLeftString = context.getText(110);
        if (isCountdownActive()) {
            long countdownLeft = TimeUnit.SECONDS.toMillis(GameConfig.REWARDED_AD_COOLDOWN_SECONDS);
            long timeLeft = countdownLeft - canvas.loggedPlayer.getMillisSinceRewardedAd();
            TextUtil.appendDuration(CalneNixCanvas.sb, timeLeft, true, false);
            timeLeftString += " " + CalneNixCanvas.sb.toString();
        }
        return timeLeftString;
    }

    private void updateLabels() {
        // The button is enabled only for an enabled offer whose isPurchased check is false.
        enabledProperty.set(offer.isEnabled() && !isPurchased());

        setOnClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget listener) {
                // Rewarded ads are checked first, so a rewarded offer never falls through to a
                // purchase or a store dialog.
                if (GooglePlayBilling.isRewardedAd(offer)) {
                    if (isCountdownActive()) {
                        // Info about time left before next ad.
                        Toast.show(getTimeLeftText());
                    } else {
                        // The dialog is declared final so the inner OK listener can close it
                        // before the ad is shown.
                        final ConfirmationDialogScene dialog = new ConfirmationDialogScene(1402, 1729);
                        dialog.okButton.setOnClickListener(new ClickListener() {
                            @Override
                            public void onClick(PointerInputEvent rock, Widget widget) {
                                dialog.close();
                                RewardedAdDialogScene.showUnicoinsAd();
                            }
                        });

                        SceneManager.push(dialog);
                    }
                } else if (offer.isPlatformItem()) {
                    canvas.resources.inputController.purchaseItem(offer.getPlatformItem());
                } else if (offer.isLocalItem() && !offer.getLocalItem().externalStores.isEmpty() && offer.getLocalItem().equals(ItemType.MERCH_EXTERNAL_STORE)) {
                    SceneManager.push(new SelectMerchStoreDialogScene());
                } else {
                    SceneManager.push(new ConfigureUnicoinSkuDialogScene(offer.getLocalItem()));
                }
            }
        });

        priceText = offer.getTitle();
        // Platform items other than rewarded ads show their amount followed by the currency glyph
        // instead of the store title.
        if (offer.isPlatformItem() && !GooglePlayBilling.isRewardedAd(offer)) {
            priceText = offer.getPlatformItem().getAmount() + " \u2886";
        }

        // The order matters: replacing "UniGems" before "Gems" keeps "UniGems" from becoming "Uni"
        // plus the glyph.
        priceText = priceText.replace("UniGems", "\u2886");
        priceText = priceText.replace("Gems", "\u2886");
        priceText = priceText.replace("UniCoins", "\u2852");
        titleLabel.setText(priceText);
        titleLabel.setFont(context.fontPlain);

        if (!canvas.adManager.isAdsDisabled()) {
            PurchaseManager.isIapSku(offer.getProductId());
        }

        String packageItemPrice;
        // Price text follows a priority order: purchased text first, then the rewarded-ad label,
        // then the platform price, then the local price formatted for quantity 1, and "?" when the
        // offer is neither kind.
        if (isPurchased()) {
            packageItemPrice = context.getText(1181);
        } else if (GooglePlayBilling.isRewardedAd(offer)) {
            packageItemPrice = context.getText(1521);
        } else if (offer.isPlatformItem()) {
            packageItemPrice = offer.getPlatformItem().getPrice();
        } else if (offer.isLocalItem()) {
            packageItemPrice = offer.getLocalItem().formatPrice(1, canvas.loggedPlayer);
        } else {
            packageItemPrice = "?";
        }
        priceLabel.setText(TextBuilder.wrapColored(packageItemPrice, 128, 0));

        // Runs after priceText is final, because the FIRST_BUY branch derives its bonus from it.
        updateBadge();

        // For rewarded ads the price line becomes a live countdown, the normal label, or text 110
        // when AdManager reports no ad available.
        if (GooglePlayBilling.isRewardedAd(offer)) {
            if (isCountdownActive()) {
                priceLabel.setText(TextBuilder.wrapColored(getTimeLeftText(), 128, 0));
            } else if (AdManager.isRewardedAvailableFor(offer)) {
                priceLabel.setText(TextBuilder.wrapColored(packageItemPrice, 128, 0));
            } else {
                String enabledText = context.getText(110);
                priceLabel.setText(TextBuilder.wrapColored(enabledText, 128, 0));
            }
        }
    }

    /**
     * True while fewer milliseconds have passed since the last rewarded ad than the cooldown, e.g.
     * 59000 ms elapsed against a 60 s cooldown is still active.
     */
    private boolean isCountdownActive() {
        long countdownLeft = TimeUnit.SECONDS.toMillis(GameConfig.REWARDED_AD_COOLDOWN_SECONDS);
        return canvas.loggedPlayer.getMillisSinceRewardedAd() < countdownLeft;
    }

    private void updateBadge() {
        // Any exception here leaves the labels as they were, e.g. Integer.valueOf("") throws when
        // priceText has no digits.
        try {
            PremiumOffer.OfferBadge type = getBadge();
            if (type == null) {
                badgeLabel.visibleProperty.set(false);
                bonusLabel.visibleProperty.set(false);
                return;
            }

            int percentageDiscount = 0;

            switch (type) {
                case SALE: {
                    ItemType localItem = offer.getLocalItem();
                    if (localItem != null) {
                        int regularPrice = localItem.regularPrice;
                        // A zero regular price is skipped, which avoids dividing by zero; for
                        // example a discount of 25 on a price of 100 gives 25 percent.
                        if (regularPrice != 0) {
                            percentageDiscount = localItem.discountAmount * 100 / regularPrice;
                            canvas.getText(1406);
                        }
                    }
                }
                break;
                case FIRST_BUY:
                    // The bonus is shown in red, or in green in ogres mode.
                    int bonusColor = 0x00FF0000;
                    if (GameConfig.isOgresMode()) {
                        bonusColor = 0x00228822;
                    }
                    // Only digits are kept, so a title of "500 <glyph>" gives 500, and a bonus
                    // percent of 20 gives 500 * 20 / 100 = 100. Integer division drops any
                    // fraction.
                    int bonusGemsFirstBuy = Integer.valueOf(priceText.replaceAll("[^0-9]", "")) * GameConfig.FIRST_BUY_BONUS_PERCENT / 100;
                    context.textUtil.reset().openColorRgb(128, bonusColor)
                            .appendText("  +" + bonusGemsFirstBuy + " ").appendText("\u2886  ")
                            .closeBox();
                    bonusLabel.setText(context.textUtil.toString());
                    bonusLabel.visibleProperty.set(true);
                    // The bonus line is pinned to the left edge instead of being centred like the
                    // title.
                    bonusLabel.anchorX = Alignment.MIN;
                    bonusLabel.xProperty.setFloat(0);
                    bonusLabel.setFont(UiFactory.getInstance2().fontWhite);

                    canvas.getText(1769);
                    break;
                case BEST_VALUE:
                    canvas.getText(1407);
                    break;
                case MOST_POPULAR:
                    canvas.getText(1405);
                    break;
                case NEW:
                    canvas.getText(1404);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Badge is optional; failures are ignored
        }
    }

    @Override
    public void onRemovedFromScene() {
        super.onRemovedFromScene();
        // This balances the request made in the constructor.
        canvas.downloadManager.release(resourceHandle, "dispose");
    }

    public ProductWrapper getOffer() {
        return offer;
    }

    /**
     * Returns offer.isAvailableFor for the logged player. This value drives the enabled state, the
     * badge, the price text and the green tint.
     */
    public boolean isPurchased() {
        return offer.isAvailableFor(canvas.loggedPlayer);
    }

    @Override
    public void updateFrame(int deltaMillis) {
        super.updateFrame(deltaMillis);
        // The time is kept in seconds and wraps past 5, e.g. 4.99 + 0.016 = 5.006, which resets to
        // 0 on that frame.
        shaderTime += deltaMillis / 1000f;
        if (shaderTime > 5 /*sec*/) {
            shaderTime = 0;
        }

        // Sprites exist only after the panel has drawn a bundle, hence the null checks.
        if (frameSprite != null) {
            frameSprite.update(deltaMillis);
        }
        if (itemSprites != null) {
            for (AnimPlayer itemSprite : itemSprites) {
                itemSprite.update(deltaMillis);
            }
        }

        // Tint if purchased, grey out if disabled
        shader = isPurchased() ?
                canvas.getCachedShader(ShaderType.GREEN_DESATURATION) :
                (!offer.isEnabled()) ?
                        canvas.getCachedShader(ShaderType.GREY_DESATURATION) : null;

        // Rewritten every frame so the countdown text ticks down and switches back to the ad label
        // when the cooldown ends.
        if (GooglePlayBilling.isRewardedAd(offer)) {
            if (isCountdownActive()) {
                priceLabel.setText(TextBuilder.wrapColored(getTimeLeftText(), 128, 0));
            } else {
                priceLabel.setText(TextBuilder.wrapColored(context.getText(1521), 128, 0));
            }
        }
    }

    /**
     * The inner class reads the outer button's compact flag, labels, sprites, shader clock and
     * reflection timer.
     */
    public class OfferPanel extends Widget {
        private final ProductWrapper offer;

        OfferPanel(ProductWrapper offer) {
            this.offer = offer;
        }

        private void drawSprite(Graphics g, Drawable2 sprite, float x, float y) {
            // Centering uses the scaled sprite size against the panel's inner size; the scale is
            // reset to 1 afterwards so later drawing is unaffected.
            float scale = compact ? 0.75f : 2.0f;
            x += Alignment.CENTER.scaleToAnchor(getInnerWidth() - sprite.getWidth(0) * scale);
            y += Alignment.CENTER.scaleToAnchor(getInnerHeight() - sprite.getHeight(0) * scale);
            g.setScale(scale);
            g.translate(x, y);
            sprite.draw(g, 0, 0, 0);
            g.translate(-x, -y);
            g.setScale(1);
        }

        private void drawOffer(Graphics g, float x, float y) {
            // Draw entire package
            if (badgeLabel.visibleProperty.get()) {
                // Moves the artwork down 30 units when the badge is visible, making room for it.
                y += 30;
            }
            NinePatchSprite anim = null;

            // Bundles with a unit kind draw a single frame sprite, and bundles of exactly three
            // components draw a three-slot layout; any other bundle draws no artwork.
            boolean drawBundleCollection = offer.isLocalItem() && offer.getLocalItem().isBundle();
            if (drawBundleCollection) {
                UnitType.UnitKind unitFrame = offer.getLocalItem().unitKind;
                ItemType[] items = offer.getLocalItem().getComponents();
                if (unitFrame != null) {
                    frameSprite = loadSprite(unitFrame, frameSprite);
                    // The sprite offsets are doubled to match the scale of 2 used in the full-size
                    // layout.
                    drawSprite(g, frameSprite, x - frameSprite.getOffsetX() * 2, y - frameSprite.getOffsetY() * 2);
                } else if (items.length == 3) {
                    // Animation 24 of the requested GobSet supplies the slot positions; the first
                    // three draw calls of frame 0 place the items.
                    anim = ((GobSet) resourceHandle.value).getAnim(24);
                    drawSprite(g, anim, x, y);
                    if (itemSprites == null) {
                        itemSprites = new AnimPlayer[3];
                        for (int i = 0; i < items.length; i++) {
                            ItemType item = items[i];
                            itemSprites[i] =
                                    loadSprite(item.unitKind, itemSprites[i]);
                        }
                    }
                    List<DrawCall> gobs = anim.getGobs(0);
                    for (int i = 0; i < items.length; i++) {
                        DrawCall gob = gobs.get(i);
                        // Each slot sits at 60 + x + 2 * gob.x; with gob.x = 10 and x = 0 that is
                        // 80. The y value works the same way with 140.
                        float itemX = 80 + x - 20 + gob.x * 2;
                        float itemY = 160 + y - 20 + gob.y * 2;
                        itemSprites[i].drawAt(g, itemX, itemY);
                    }
                }
            } else {
                // The sprite index is 0 for rewarded ads, the platform icon index plus 1 for
                // platform items, and otherwise the local item's own index.
                int spriteIndex = GooglePlayBilling.isRewardedAd(offer) ? 0 :
                        offer.isPlatformItem() ? offer.getPlatformItem().getIconIndex() + 1
                                : offer.getLocalItem().getSpriteIndex();
                anim = context.iapSheet.getAnim(spriteIndex);
                ShaderProgram defaultShader = g.getShader();
                // Item shaders with at most one uniform get the shader time and draw the sprite
                // itself; the sprite is drawn with the default shader otherwise.
                if (offer.getLocalItem() != null && offer.getLocalItem().shader != null
                        && offer.getLocalItem().shader.uniformValues.length <= 1) {
                    if (offer.getLocalItem().shader.uniformValues.length > 0) {
                        offer.getLocalItem().shader.uniformValues[0] = shaderTime;
                    }
                    g.setShader(offer.getLocalItem().shader);
                } else {
                    g.setShader(canvas.getCachedShader(ShaderType.DEFAULT));
                }
                drawSprite(g, anim, x, y);
                // Shaders with more uniforms are used only for a second pass: a unit icon drawn
                // over the panel, fed time, panel size and position in slots 0 to 4 as far as the
                // array reaches.
                if (offer.getLocalItem() != null && offer.getLocalItem().shader != null && offer.getLocalItem().shader.uniformValues.length > 1) {
                    UniformShader shader = offer.getLocalItem().shader;
                    if (shader.uniformValues.length > 0) {
                        offer.getLocalItem().shader.uniformValues[0] = shaderTime;
                    }
                    if (shader.uniformValues.length > 1) {
                        offer.getLocalItem().shader.uniformValues[1] = widthProperty.getFloat();
                    }
                    if (shader.uniformValues.length > 2) {
                        offer.getLocalItem().shader.uniformValues[2] = heightProperty.getFloat();
                    }
                    if (shader.uniformValues.length > 3) {
                        offer.getLocalItem().shader.uniformValues[3] = x;
                    }
                    if (shader.uniformValues.length > 4) {
                        offer.getLocalItem().shader.uniformValues[4] = y;
                    }
                    g.setShader(offer.getLocalItem().shader);
                    context.getUnitIcon().drawScaled(g, x, y, 0, widthProperty.getFloat(), heightProperty.getFloat());
                }
                // Restores the shader captured on entry, so children draw with whatever was active
                // before.
                g.setShader(defaultShader);
            }
        }

        private void drawReflection(Graphics g, float x, float y) {
            ShaderProgram defaultShader = g.getShader();

            UniformShader shader = canvas.getCachedShader(ShaderType.WINDOW_REFLECTION);
            float timeBeforeLastAttack = reflectionTimer.getFloat();

            float reflectionSpeedMultiplier = 7;
            timeBeforeLastAttack *= reflectionSpeedMultiplier;
            GameApplication.setTimeBasedShaderUsed();
            shader.uniformValues[0] = timeBeforeLastAttack;

            g.savePaint();
            g.setPaintARGB(ColorUtil.argbFromFloats(Math.min(reflectionTimer.getFloat(), 1.0f) * 0.650f, 1.0f, 1.0f, 0.95f));
            g.setShader(shader);
            // A 440x560 region of the GUI sheet is drawn at the panel origin with the reflection
            // shader and the faded paint.
            g.drawScaledRegion(context.guiSheet.image, 0, 0,
                    440, 560,
                    0,
                    x, y, 0);
            g.setShader(defaultShader);
            g.pushPaint();
        }

        /**
         * Returns the given sprite unchanged when it already exists, so callers can store the
         * result back and pay the creation cost once.
         */
        private AnimPlayer loadSprite(UnitType.UnitKind unitFrame, AnimPlayer frameSprite) {
            if (frameSprite == null) {
                UnitType unitFrameType = UnitType.fromKind(unitFrame);
                frameSprite = UiFactory.getInstance2().createIconAt(unitFrameType, 0);
            }
            return frameSprite;
        }

        @Override
        protected void drawChildren(Graphics g, float x, float y) {
            drawOffer(g, x, y);
            super.drawChildren(g, x, y);

            // reflection
            if (reflectionTimer.isAnimating()) {
                drawReflection(g, x, y);
            }
        }
    }
}
