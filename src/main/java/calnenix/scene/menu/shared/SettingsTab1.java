/*
 * Builds the button panel shown inside SettingsScene, where the visible entries depend on login
 * state, vibration support and GameConfig.useHttps. The constructor builds every button and
 * listener once, through buildContent. Toggle listeners flip a setting and save canvas.settings
 * straight away. Link buttons record an event on the host, remove the host scene, and then open a
 * scene or URL. Choosing a new language rebuilds the settings or game scene, so the labels are
 * redrawn in that language.
 */
package calnenix.scene.menu.shared;

import app.account.AccountBaseScene;
import app.battle.Game;
import app.chat2.ChatText;
import app.config.GameConfig;
import app.input.ClickListener;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.render.GameApplication;
import app.ui3.Language;
import app.util2.Md5;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ItemVisitor;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.Widget;

import calnenix.scene.chat.SelectLanguageDialogScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.player.PlayerAccountScene;
import calnenix.scene.text.AboutScene;

public class SettingsTab1 extends AccountBaseScene {

    private IconTextButton languageButton;
    private IconTextButton musicToggle;
    private IconTextButton sfxToggle;
    private IconTextButton vibrationToggle;
    private IconTextButton myAccountButton;
    private IconTextButton aboutButton;
    private IconTextButton rateUsButton;
    private IconTextButton faqButton;
    private IconTextButton privacyButton;
    private IconTextButton translatorButton;
    /**
     * Written on press and read on release by the about button's state listener; the gap in
     * milliseconds decides whether tracing flips.
     */
    public long pressTime;

    private final Scene host;
    private final Game gameSession;
    private final Widget panel;

    public SettingsTab1(Scene host, Game context) {
        this.host = host;
        this.gameSession = context;

        // This scene's own padding is cleared; buildContent gives the inner panel its margins.
        setPaddingSides(0, 0, 0, 0);
        panel = buildContent();
        addChild(panel);
    }

    /**
     * Resolves labelKey through getText and passes the text and i to createButton unchanged.
     */
    private IconTextButton createLocalizedButton(int i, int labelKey) {
		return createButton(i, getText(labelKey));
	}

    /**
     * Every button created here uses the host scene and passes null as the last argument.
     */
    private IconTextButton createButton(int i, String s) {
		return app.createButton(host, i, s, null);
	}

    private Widget buildContent() {
        // Its label is filled in further down, once the current language has been looked up.
        languageButton = app.createLoginButton(host, null);

        myAccountButton = createLocalizedButton(45, 124);
        aboutButton = createLocalizedButton(104, 113);

        rateUsButton = createLocalizedButton(34, 1061);
        // The FAQ label is a literal rather than a looked-up text, so it reads the same under
        // every language.
        faqButton = createButton(25, "FAQ");
        privacyButton = createButton(16, getText(1718));
        translatorButton = createButton(114, getText(890));

        musicToggle = app.createLabelButton(host, getText(142));
        sfxToggle = app.createLabelButton(host, getText(141));
        vibrationToggle = app.createLabelButton(host, getText(214));

        // The initial states come from the live settings before any listener is attached, so these
        // calls cannot trigger a toggle.
        vibrationToggle.setSelected(canvas.vibrationIsEnabled());
        musicToggle.setSelected(resources.isMusicPlaying());
        sfxToggle.setSelected(resources.isSfxEnabled());

        // The passed state is ignored; toggleMusic decides the direction from whether music is
        // currently playing.
        musicToggle.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button button, boolean state) {
				toggleMusic();
			}
		});
        sfxToggle.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button button, boolean state) {
				toggleSfx();
			}
		});
        vibrationToggle.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button button, boolean state) {
					// The vibration flag is flipped and saved at once, so it persists even if the
					// dialog is closed right after.
					canvas.toggleVibration();
	                canvas.settings.save();
			}
		});

        Language currentLanguage = Language.get(canvas.settings.language);
        // The label joins the localized prefix, the flag glyph for the language's country code,
        // and the language's native name, separated by spaces.
        languageButton.setText(app.getLocalizedText(143) + ' ' + ChatText.glyphForName(currentLanguage.countryCode) + ' ' + currentLanguage.nativeName);
        languageButton.setClickListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget target) {
				openLanguageDialog();
			}
		});

        myAccountButton.setClickListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget target) {
				host.trackEvent("MY_ACCOUNT");
                // The host is removed before the account scene opens, so the settings dialog is
                // not left underneath it.
                host.remove();
                PlayerAccountScene.open();
			}
		});
        // holding the about button for more than five seconds toggles tracing
        aboutButton.setStateListener(new ItemVisitor() {
			@Override
			public void accept(Button item, boolean state) {
                if(state) {
                    pressTime = System.currentTimeMillis();
                } else {
                    long releaseTime = System.currentTimeMillis();

                    // For example, a press at t=1000 and a release at t=6500 give 5500 > 5000, so
                    // tracing flips; a hold of exactly 5000 ms does not.
                    if(releaseTime - pressTime > 5000) {
                        canvas.settings.tracingEnabled = !canvas.settings.tracingEnabled;
                        canvas.settings.save();
                    }
                }
			}
		});
        aboutButton.setClickListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget target) {
				host.trackEvent("ABOUT");
                host.remove();
                SceneManager.setScene(new AboutScene());
			}
		});

        rateUsButton.setClickListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget target) {
                host.trackEvent("RATE_US");
                host.remove();
                AppInstance.getInstance().openUrl(AppInstance.getInstance().getStore().getRateUsUrl());
			}
		});
        faqButton.setClickListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget target) {
                host.trackEvent("FAQ");
                host.remove();
                AppInstance.getInstance().openUrl(GameConfig.getFaqUrl());
			}
		});
        privacyButton.setClickListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget target) {
                host.trackEvent("PRIVACY_POLICY");
                host.remove();
                AppInstance.getInstance().openUrl(GameConfig.getPrivacyPolicyUrl());
			}
		});
        translatorButton.setClickListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget target) {
                host.trackEvent("TRANSLATOR_BUTTON");
                host.remove();

                // The device id is MD5-hashed before it goes into the URL. The source language is
                // always en, and the target is the current language code in lower case. Each
                // placeholder is replaced wherever it appears.
                final String deviceId = Md5.hash(AppInstance.getInstance().getStore().getDeviceId());
                String targetLanguage = Language.get(canvas.settings.language).languageCode.toLowerCase();
                String rawUrl = GameConfig.getTranslationUrl();
                String langConfig = rawUrl
                        .replace("%LanguageFrom%", "en")
                        .replace("%DeviceId%", deviceId)
                        .replace("%LanguageTo%", targetLanguage);
                AppInstance.getInstance().openUrl(langConfig);
			}
		});

        Widget panel = new Widget();
        float hborder = app.lineHeight;
        float vborder = app.spaceWidth * 2;
        // The four padding sides alternate between lineHeight and twice spaceWidth.
        panel.setPaddingSides(hborder, vborder, hborder, vborder);
        panel.setLayout(new VerticalStack(app.smallPadding).setFullWidth(true));

        // The account entry is added, and recoloured, only when a player is logged in.
        if(canvas.isLoggedIn()) {
            panel.addChild(myAccountButton);
            app.setBlueToGreen(myAccountButton, true);
        }

        panel.addChild(languageButton);
        panel.addChild(musicToggle);
        panel.addChild(sfxToggle);
        if(canvas.vibrationSupported) {
            panel.addChild(vibrationToggle);
        }

        // A blank sprite separates the toggles from the link buttons below.
        panel.addChild(app.createBlankSprite());

        // Rate-us needs both HTTPS and the platform's permission, while FAQ and the translator
        // need only HTTPS.
        boolean rateAllowed = GameConfig.useHttps && !GameApplication.rateUsDialogNotAllowed();
        if(rateAllowed) {
            panel.addChild(rateUsButton);
        }
        panel.addChild(aboutButton);
        if(GameConfig.useHttps) {
            panel.addChild(faqButton);
            panel.addChild(translatorButton);
        }

        // Layout is validated before returning, so the panel's size properties hold measured
        // values.
        panel.validateLayout();
        panel.resetPolicy();
        return panel;
    }

    /**
     * Opens the language picker with a subclass whose applyLanguage tears down the current menus
     * when a language is applied successfully.
     */
    private void openLanguageDialog() {
        Language language = Language.get(canvas.settings.language);
        SceneManager.setScene(new SelectLanguageDialogScene(language) {
            @Override
            protected boolean applyLanguage(Language language) {
                boolean result = super.applyLanguage(language);
                if(result) {
                    // The picker and the host settings scene are both removed before a replacement
                    // scene is chosen.
                    remove();
                    host.remove();

                    // Inside a game, the HUD is hidden and settings reopen with the same session.
                    if(gameSession != null) {
                        gameSession.hud.hide();
                        SceneManager.setScene(new SettingsScene(gameSession));
                    } else {
                        if(canvas.isLoggedIn()) {
                            // Whether a ShopScene is on the stack is read before goToCurrentGames
                            // runs, so it reflects the stack as it was when the language changed;
                            // if one was there, the shop reopens on its BANK tab.
                            boolean reopenShop = SceneManager.isInStack(ShopScene.class);
                            canvas.goToCurrentGames();
                            if(reopenShop) {
                                SceneManager.setScene(new ShopScene(ShopScene.ShopTab.BANK));
                            }
                        } else {
                            // Outside a game and logged out, the settings scene reopens with a
                            // null session.
                            SceneManager.setScene(new SettingsScene(gameSession));
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Playback is flipped based on what resources reports, not on the button's state, and the
     * settings are then saved.
     */
    private void toggleMusic() {
        if(resources.isMusicPlaying()) {
            resources.stopMusic();
        } else {
            resources.startMusic();
        }
        canvas.settings.save();
    }

    /**
     * The effects flag is flipped. The click sound plays only when effects are now on, then the
     * settings are saved.
     */
    private void toggleSfx() {
        if(resources.toggleSfx()) {
            resources.playSound("sfx/gui_button.wav");
        }
        canvas.settings.save();
    }

    @Override
    public float getLeftSpace() {
        return panel.heightProperty.getValue();
    }

    @Override
    public float getRightSpace() {
        return panel.widthProperty.getValue();
    }
}
