/*
 * Top menu bar with a profile or login button and buttons for gold, credits, online players
 * (leaderboard), messages and settings. buildButtons creates and arranges the buttons, first from
 * the constructor and again when the player logs in. updateFrame refreshes the button texts from
 * the logged player, the unread badge and the enabled states, and it redoes the padding when the
 * screen orientation changes. drawSelf runs backIfNeeded and updateFlag before drawing, so the bar
 * still updates inside a scene that is not running.
 */
package app.ui;

import anim.Gob;
import app.account.Sized;
import app.animation.ShaderType;
import app.battle.CommandType;
import app.battle.DailyChallengeState;
import app.command.CommandListener;
import app.config.GameConfig;
import app.input.ClickListener;
import app.layout.SizeRule;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.request3.MissionSelectCommand;
import app.seats.TextBuilder;
import app.ui3.Country;
import app.ui3.CountBadge;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import ranking.GameSetup;
import scene.LabelActor;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.UniformShader;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;
import calnenix.scene.chat.PrivateMessageCenterScene;
import calnenix.scene.chat.PrivateMessage2;
import calnenix.scene.chat.PrivateMessageThreadScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.SelectLoginMethodDialogScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.leaderboard.LeaderboardScene;
import calnenix.scene.menu.shared.SettingsScene;
import calnenix.scene.player.PlayerProfileScene;

public class MainMenuBar extends SubTitlePanel {
    private CountBadge unreadBadge;
    private IconTextButton profileButton;
    private IconTextButton loginButton;
    private IconTextButton shopButton;
    private IconTextButton bankButton;
    private IconTextButton leaderboardButton;
    private IconTextButton messagesButton;
    private IconTextButton settingsButton;
    /**
     * Login state captured by the last buildButtons; updateFrame compares it with the canvas to
     * detect a login.
     */
    private boolean loggedIn;
    /**
     * Orientation used for the current padding; updateFrame re-pads when the screen orientation
     * differs from it.
     */
    private boolean landscape;

    private final UiFactory app = UiFactory.getInstance2();
    private final CalneNixCanvas canvas = app.canvas;
    private final TextBuilder textBuilder = new TextBuilder();

    public MainMenuBar(Scene scene) {
        // The bar's background is the nine-patch of GUI-sheet entry 62.
        super(UiFactory.getInstance2().guiSheet.getEntry(62).getNinePatch());
        buildButtons(scene);
    }

    /**
     * Runs on every draw. The flag shader is applied when any of the three flag bits is set, with
     * uniforms taken from the flag of the country looked up by the player's description. Otherwise
     * the shader is cleared.
     */
    private void updateFlag() {
        UniformShader shader;
        final DailyChallengeState placement = canvas.loggedPlayer;
        if (placement.hasFlag(4L)
                || placement.hasFlag(8L)
                || placement.hasFlag(16384L)) {

            shader = canvas.getCachedShader(ShaderType.FLAG);
        } else {
            shader = null;
        }

        profileButton.getIconWidget().shader = shader;
        if(shader != null) {
            Country.setShaderUniforms(shader, Country.getByIso(placement.description).flagImage);
        }
    }

    private void buildButtons(Scene scene) {
        landscape = SceneManager.getInstance().isScreenWider();
        getLayout().setHorizontalAnchor(Alignment.MIN);
        updateLayout();
        setAlphaFraction(0.95F);
        // Tagged as "ProfileBar" within the given scene.
        setSceneAndTag(scene, "ProfileBar");

        profileButton = app.createAvatarButton(scene, null, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                logMessage("MY_PROFILE");

                Scene scene = SceneManager.getCurrentSceneStatic();
                // Opens the player's own profile unless the current scene already shows that same
                // profile, so repeated taps do not stack copies.
                if(!(scene instanceof PlayerProfileScene && ((PlayerProfileScene) scene).profile.id == canvas.loggedPlayer.id)) {
                    PlayerProfileScene.openProfile(canvas.loggedPlayer.id);
                }
            }
        });

        loginButton = createLoginButton(scene);

        // Inside the shop, a tap shows message 1131 when the feature is enabled and otherwise does
        // nothing. Elsewhere it opens the bank tab when gold is below 100 and the feature is
        // enabled; for example, gold 40 opens BANK and gold 150 opens SHOP.
        shopButton = createButton(scene, 10, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                if (SceneManager.getCurrentSceneStatic() instanceof ShopScene) {
                    if (GameConfig.isFeatureEnabled()) {
                        SceneManager.pushScene(DialogScene.createMessage(1131));
                    }
                } else {
                    ShopScene.openTab(canvas.loggedPlayer.getGold() < 100 && GameConfig.isFeatureEnabled()
                            ? ShopScene.ShopTab.BANK
                            : ShopScene.ShopTab.SHOP);
                }
            }
        });

        // Same rule as the shop button, but driven by credits and message 1693.
        bankButton = createButton(scene, 12, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                if (SceneManager.getCurrentSceneStatic() instanceof ShopScene) {
                    if (GameConfig.isFeatureEnabled()) {
                        SceneManager.pushScene(DialogScene.createMessage(1693));
                    }
                } else {
                    ShopScene.openTab(canvas.loggedPlayer.getCredits() < 100 && GameConfig.isFeatureEnabled()
                            ? ShopScene.ShopTab.BANK
                            : ShopScene.ShopTab.SHOP);
                }
            }
        });

        leaderboardButton = createButton(scene, 194, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                scene.trackEvent("LEADERBOARDS");

                // The leaderboard is pushed only after the command succeeds; on failure the tap
                // has no visible effect.
                final MissionSelectCommand command = new MissionSelectCommand(GameSetup.DEFAULT);
                command.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            SceneManager.pushScene(new LeaderboardScene(command));
                        }
                    }
                });
                command.execute();
            }
        });

        messagesButton = createButton(scene, 26, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                Scene scene = SceneManager.getCurrentSceneStatic();
                // No-op in the message center. From a thread view the tap removes that scene; only
                // from elsewhere does it open the inbox.
                if (scene instanceof PrivateMessageCenterScene) {
                    return;
                }

                if (scene instanceof PrivateMessageThreadScene) {
                    SceneManager.removeScene(scene);
                    return;
                }

                logMessage("MESSAGES");
                SceneManager.pushScene(new PrivateMessageCenterScene(PrivateMessage2.Folder.INBOX));
            }
        });

        settingsButton = createButton(scene, 90, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                logMessage("SETTINGS");
                SceneManager.pushScene(new SettingsScene(null));
            }
        });

        // Settings and messages icons are fitted into a 56x56 box.
        final float spriteSize = 56;
        LabelActor label = settingsButton.getIconWidget();
        label.sizeToFit(spriteSize, spriteSize);
        label = messagesButton.getIconWidget();
        label.sizeToFit(spriteSize, spriteSize);

        unreadBadge = new CountBadge(messagesButton);
        // The badge is drawn through the button's pre-draw hook; setUnreadBadge sets the count it
        // shows.
        messagesButton.preDrawHook = unreadBadge;

        profileButton.setRowHeight(8);
        profileButton.getIconWidget().setCenterContent(true);

        shopButton.setRowHeight(8);
        shopButton.setJustify(Alignment.MAX);
        shopButton.getIconWidget().setCenterContent(true);

        leaderboardButton.setRowHeight(8);
        leaderboardButton.setJustify(Alignment.MAX);
        leaderboardButton.getIconWidget().setCenterContent(true);
        leaderboardButton.setSceneAndTag(scene, "OnlinePlayers");

        // Fillers between the buttons spread them across the bar. Only one of profile and login is
        // attached, chosen by the current login state.
        addFiller();
        loggedIn = canvas.isLoggedIn();
        setChildAttached(profileButton, loggedIn);
        setChildAttached(loginButton, !loggedIn);

        addFiller();
        addChild(shopButton).addFiller();
        addChild(bankButton).addFiller();
        addChild(leaderboardButton).addFiller();
        addChild(messagesButton).addFiller();
        addChild(settingsButton).addFiller();

        setTag(MainMenuBar.class);
    }

    /**
     * When the bar belongs to a scene that is not running, the draw pass calls updateFrame(0) so
     * the texts and states keep updating.
     */
    private void backIfNeeded() {
        final Scene scene = getScene();

        if (scene != null && !scene.isRunning()) {
            updateFrame(0);
        }
    }

    /**
     * Left padding is 4 in landscape and extraOffsetX + 4 in portrait. The bar lays itself out and
     * then invalidates its parent so the new size propagates.
     */
    private void updateLayout() {
        landscape = SceneManager.getInstance().isScreenWider();
        if (landscape) {
            getLayout().padding.set(4, 0, 0, 0);
        } else {
            getLayout().padding.set(UiFactory.extraOffsetX + 4, 0, 0, 0);
        }

        layoutIfNeeded();
        invalidateParentLayout();
    }

    /**
     * While disconnected this returns early and leaves the badge and button as they were.
     * Otherwise a positive unread count turns on the blue-to-green tint and the fade alpha of 64.
     */
    public static void setUnreadBadge(IconTextButton button, CountBadge badge) {
        final UiFactory app = UiFactory.getInstance2();
        final CalneNixCanvas canvas = app.canvas;

        if (canvas.disconnected) {
            return;
        }

        final int count = canvas.loggedPlayer.unreadCount;
        boolean enabled = count > 0;

        if (badge != null) {
            badge.count = count;
        }

        app.setBlueToGreen(button, enabled);
        app.setFadeAlpha(button, 64, enabled);
    }

    public IconTextButton createButton(Scene scene, int icon, ClickListener clickListener) {
        // An icon of -1 gives a button with no sprite.
        Gob sprite = icon == -1 ? null : app.iconSheet.get(icon);
        return UiFactory.getInstance2().createAvatarButton(scene, sprite, clickListener);
    }

    @Override
    protected void drawSelf(Graphics g, float parentX, float parentY) {
        backIfNeeded();
        updateFlag();
        super.drawSelf(g, parentX, parentY);
    }

    public IconTextButton createLoginButton(Scene scene) {
        final IconTextButton b = app.createPlainButton(app.getString(164), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget button) {
                SceneManager.pushScene(new SelectLoginMethodDialogScene());
            }
        });
        b.setFont(app.fontBold);
        app.setBlueToGreen(b, true);
        b.setAlignment(Alignment.CENTER, Alignment.CENTER);
        b.setSceneAndTag(scene, null);

        // Height is fixed at 72.
        b.heightProperty.set(72);
        b.policyHeight = SizeRule.FROM_ITSELF;

        b.getLabel().setJustify(Alignment.CENTER);
        b.resetHeightPolicy();
        b.setExtras(-15, -30, 30, 60);

        return b;
    }

    public IconTextButton getBankButton() {
        return bankButton;
    }

    /**
     * When the current scene implements Sized, its getHeight is added to gold and the result is
     * clamped at zero; for example, gold 50 with -80 gives 0. Other scenes get the raw gold.
     */
    public int getAdjustedGold(CommandType placement) {
        final int gold = placement.getGold();
        final Scene scene = SceneManager.getCurrentSceneStatic();

        if (scene instanceof Sized) {
            return Math.max(0, gold + ((Sized) scene).getHeight());
        }

        return gold;
    }

    public IconTextButton getShopButton() {
        return shopButton;
    }

    /**
     * Same as getAdjustedGold but adds the scene's getWidth to credits.
     */
    public int getAdjustedCredits(CommandType placement) {
        final int credits = placement.getCredits();
        final Scene scene = SceneManager.getCurrentSceneStatic();

        if (scene instanceof Sized) {
            return Math.max(0, credits + ((Sized) scene).getWidth());
        }

        return credits;
    }

    @Override
    public void updateFrame(int dt) {
        super.updateFrame(dt);
        final DailyChallengeState loggedPlayer = canvas.loggedPlayer;
        final Country country = Country.getByIso(loggedPlayer.description);
        profileButton.setIconColor(country.flagImage);
        boolean textChanged = false;
        // The |= operator evaluates both sides, so all four setText calls run every frame, and one
        // relayout happens when any of them changed.
        textChanged |= leaderboardButton.setText(CalneNixCanvas.onlinePlayerCount + "");
        textChanged |= profileButton.setText(loggedPlayer.name + "");
        textChanged |= shopButton.setText(getAdjustedGold(loggedPlayer) + "");
        textChanged |= bankButton.setText(getAdjustedCredits(loggedPlayer) + "");

        if (textChanged) {
            relayoutNow();
        }

        // Only the change from logged out to logged in rebuilds the bar; buildButtons also
        // refreshes loggedIn.
        if (!loggedIn && canvas.isLoggedIn()) {
            detachAllChildren();
            buildButtons(getScene());
        }

        setUnreadBadge(messagesButton, unreadBadge);

        // While disconnected the four network buttons are disabled; the profile and settings
        // buttons stay enabled.
        boolean enabled = !canvas.disconnected;
        shopButton.enabledProperty.set(enabled);
        bankButton.enabledProperty.set(enabled);
        leaderboardButton.enabledProperty.set(enabled);
        messagesButton.enabledProperty.set(enabled);

        if (SceneManager.getInstance().isScreenWider() != landscape) {
            updateLayout();
        }
    }
}
