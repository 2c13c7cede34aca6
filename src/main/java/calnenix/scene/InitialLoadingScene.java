/*
 * Shows a loading bar and a logo while the app loads its assets in small steps, normally one step
 * per overlay update so the bar can animate between them. loadNextStep runs the work for the
 * current phase, advances both the phase and the bar, and after enough calls marks the app fully
 * initialized and launches it. In the first working phase, checkVersionAndCache compares the
 * stored app version with the current one and clears stored data when they differ. Launching
 * either opens a scene configured for debug mode or goes to the login scene and logs in from a
 * pre-update task.
 */
package calnenix.scene;

import anim.AnimPlayer;

import app.animation.OverlayCache;

import app.asset.AssetCache;
import app.render.TextureImage;
import app.asset.AssetLoader;

import app.battle.FeatureFlags;
import app.battle.UnitRace;

import app.command.CommandListener;

import app.config.AchievementImage;
import app.config.ClassHolder;
import app.config.GameConfig;

import app.diagnostics.Version;

import app.level2.LevelRegistry;

import app.render.AppInstance;
import app.render.GameApplication;

import app.session.LoginScene2;
import app.session.SystemInfoRequest;

import app.ui3.Country;
import app.ui3.Language;
import app.ui3.LevelProgress;
import app.ui3.Resource;
import app.ui3.UiFactory;

import app.widget.DownloadedImagePanel;

import data.Session;

import game.scene.Scene;
import game.scene.SceneManager;

import platform.AudioManager;
import app.session.LoginMethod;
import app.storage.SaveStorage;

import scene.LabelActor;

import ui.widget.TintedActor;

import calnenix.scene.iap.ShopScene;

public class InitialLoadingScene
        extends FullscreenScene {

    /**
     * Counts calls to loadNextStep and decides when loading ends, while phase selects the work for
     * each call.
     */
    private byte step;
    private AnimPlayer loadingBar;
    private TintedActor backgroundLayer;
    private LabelActor loadingSprite;
    private LabelActor logoSprite;

    /**
     * Allow delaying first loading steps to show the animation
     */
    private byte phase = -1;

    private void launchApp() {
        // In debug mode with a configured class, that class becomes the first scene and login is
        // skipped. If instantiation fails, only the stack trace is printed, and login is still
        // skipped.
        if (SceneManager.debugMode && ClassHolder.type != null) {
            try {
                Scene scene = (Scene) ClassHolder.type.newInstance();
                SceneManager.setFirstScene(scene);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        canvas.goToLoginScene();
        // Read here because checkVersionAndCache set it during phase 0. A first launch logs in as
        // a guest; otherwise LoginMethod.Unknown routes through LoginScene2.login instead of
        // loginWithMethod.
        boolean firstRun = canvas.firstLaunch;
        // automatically go to login scene in the background
        SceneManager.addPreUpdateTask(new Runnable() {
            @Override
            public void run() {
                finishLogin(firstRun ? LoginMethod.Guest : LoginMethod.Unknown);
            }
        });
    }

    private void loadNextStep() {
        long start = System.currentTimeMillis();
        AudioManager audio = AppInstance.getInstance().getAudioManager();
        // phase starts at -1, so the first call does no work and the screen can appear before
        // loading begins. Phase values past 15 match no case.
        switch (phase) {
            case -1:
                logStep(start, "do nothing to minimize wait before display");
                break;
            case 0:
                audio.playSound("sfx/gui_button.wav");
                // Sets firstLaunch, which launchApp reads once loading ends.
                checkVersionAndCache();
                Language.initAll();
                canvas.settings.load();
                logStep(start, "SFX + load settings");
                break;
            case 1:
                UiFactory.getInstance2().loadHeadingFont();
                logStep(start, "load fonts 1/3");
                break;
            case 2:
                audio.playSound("sfx/gui_build.wav");
                UiFactory.getInstance2().loadButtonFont();
                logStep(start, "SFX + load fonts 2/3");
                break;
            case 3:
                audio.playSound("sfx/gui_chime.wav");
                UiFactory.getInstance2().loadTextFonts();
                logStep(start, "SFX + load fonts 3/3");
                break;
            case 4:
                UiFactory.getInstance2().loadGuiSheet();
                logStep(start, "load GUI");
                break;
            case 5:
                Country.getFlags();
                logStep(start, "load flags");
                break;
            case 6:
                UiFactory.getInstance2().loadIconSheet();
                logStep(start, "load icons");
                break;
            case 7:
                // In ogresMode, phases 7 to 10 load overlay sheets instead of the LUT and unit
                // races, although phases 8 to 10 keep the race names in their log titles.
                if (GameConfig.ogresMode) {
                    OverlayCache.ensureLoaded(OverlayCache.SheetType.CURSOR);
                    logStep(start, "load bases spine animations");
                } else {
                    canvas.unitResources.lut = (TextureImage) AssetCache.getCachedFile("units/lut.png");
                    logStep(start, "load LUT");
                }
                break;
            case 8:
                if (GameConfig.ogresMode) {
                    OverlayCache.ensureLoaded(OverlayCache.SheetType.MARINE);
                } else {
                    canvas.unitResources.loadRace(UnitRace.Sapiens);
                }
                logStep(start, "load Sapiens");
                break;
            case 9:
                if (GameConfig.ogresMode) {
                    OverlayCache.ensureLoaded(OverlayCache.SheetType.MECHA);
                } else {
                    canvas.unitResources.loadRace(UnitRace.Titans);
                }
                logStep(start, "load Titans");
                break;
            case 10:
                if (GameConfig.ogresMode) {
                    OverlayCache.ensureLoaded(OverlayCache.SheetType.PINZER);
                } else {
                    canvas.unitResources.loadRace(UnitRace.Khraleans);
                }
                // Runs in phase 10 whichever mode is active.
                resources.loadSprites();
                logStep(start, "load Khraleans");
                break;
            case 11:
                new SystemInfoRequest().loadSystemInfo();
                logStep(start, "loadFromFileSystem");
                break;
            case 12:
                UiFactory.getInstance2().loadImageSheet();
                UiFactory.getInstance2().loadIapSheet();
                resources.applyTheme(canvas.settings.language);
                logStep(start, "large images + finalize");
                break;
            case 13:
                resources.setupDisplay();
                logStep(start, "mergeGuiAndFonts");
                break;
            case 14:
                LevelRegistry.registerLevels();
                canvas.unitResources.initialize();
                UiFactory.getInstance2().initStyles();
                // Screens are allocated in the same step, right after levels, unit resources and
                // styles are set up.
                canvas.allocateScreens();
                ShopScene.loadTokenState();
                logStep(start, "initialize Maps, Anims, Alloc scenes");
                break;
            case 15:
                // Only on an emulator whose OS name lacks "win": starts one download per
                // achievement image and adds an idle task that polls it. The task prints the
                // outcome and removes itself once the download has failed or loaded.
                if (GameApplication.isEmulator() && !System.getProperty("os.name").toLowerCase().contains("win")) {
                    for (final AchievementImage imgType : AchievementImage.values()) {
                        final DownloadedImagePanel img = new DownloadedImagePanel(canvas);
                        img.startDownload(imgType.getUrl(), GameConfig.getHostUrl());
                        SceneManager.addIdleTask(new Runnable() {
                            @Override
                            public void run() {
                                if (img.getDownloadTask().state == Resource.ResourceState.FAILED) {
                                    System.err.println("Image " + img.getDownloadTask().getId() + " not found on server: " + GameConfig.imageServer);
                                    SceneManager.removeIdleTask(this);
                                } else if (img.getDownloadTask().state == Resource.ResourceState.LOADED) {
                                    System.out.println("Image " + img.getDownloadTask().getId() + " loaded successfully.");
                                    SceneManager.removeIdleTask(this);
                                }
                            }
                        });
                    }
                }
                break;
        }

        phase++;

        // allow progress bar to execute animation
        loadingBar.restart();
        // Progress grows by 45 per phase: phase 4 gives 180 and phase 16 gives 720.
        loadingBar.update(phase * 720 / 16);

        // step is tested before it is incremented, so the 18th call launches the app. By then
        // phase is 17 and every case has run, and appFullyInitialized stops updateOverlay from
        // calling this again.
        if (step > 16) {
            canvas.appFullyInitialized = true;
            launchApp();
        }
        step++;
    }

    private void finishLogin(LoginMethod loginType) {
        LoginScene2.LoginParams params = new LoginScene2.LoginParams();
        params.showOnStart = true;
        // The current session, when there is one, is added as a callback to the login parameters.
        CommandListener nextCallback = Session.getCurrent();
        if (nextCallback != null) {
            params.addCallback(nextCallback);
        }
        if (loginType == LoginMethod.Unknown) {
            LoginScene2.login(params);
        } else {
            LoginScene2.loginWithMethod(params, loginType);
        }
        canvas.midlet.getContext().setReady(true);
    }

    private void logStep(long start, String title) {
    }

    private void sendVersion() {
        // Written to slot 12, the slot that checkVersionAndCache reads back on the next start.
        byte[] version = canvas.appVersion.getBytes();
        AppInstance.getInstance().getSaveStorage().write(12, version);
    }

    private void layoutSprites() {
        float width = SceneManager.getScreenWidth();
        float height = SceneManager.getScreenHeight();
        // position loading bar at:
        float offset = width > height ? (height / 3.0f) : (height / 2.0f);
        float y = 1.0f + offset;
        backgroundLayer.setSizeInternal(width, height);
        loadingSprite.setPosition(width / 2, y);
        // The logo is anchored at the horizontal centre of the bottom edge.
        logoSprite.setPosition(width / 2, height);
    }

    private void checkVersionAndCache() {
        // the stored app data is cleared whenever the stored version differs or is missing
        boolean deleteAchievementsData = false;
        try {
            Version current = new Version(canvas.appVersion);
            byte[] res = AppInstance.getInstance().getSaveStorage().read(12);
            if (res != null) {
                String raw = new String(res);
                Version stored = new Version(raw);
                if (SceneManager.debugMode) {
                    System.out.println("Version stored: " + raw + ", current:" + canvas.appVersion);
                }
                // Identical version text returns before sendVersion and all deletions, so nothing
                // is rewritten or cleared while the version is unchanged.
                if (raw.equals(canvas.appVersion)) {
                    // exit early
                    return;
                }
                Version upcoming = new Version(1, 2, 0);
                // True only when crossing 1.2.0 upwards: stored 1.1.5 with current 1.3.0 clears
                // the extra slots, but stored 1.2.4 with current 1.3.0 does not.
                deleteAchievementsData = current.isGreaterThanOrEqual(upcoming)
                        && stored.isLessThan(upcoming);
                handleVersionUpgrade(current, stored);
            } else {
                // No stored version means a first launch: the flag is set, the extra slots are
                // marked for clearing, and the level progress records the current version.
                canvas.firstLaunch = true;
                deleteAchievementsData = true;
                LevelProgress.load().setVersion(canvas.appVersion);
            }
        } catch (Exception e) {
            // A read or parse failure is only printed. The version is still written, slots 6 to 11
            // are still cleared, and deleteAchievementsData keeps whatever value it had reached.
            e.printStackTrace();
        }
        sendVersion();
        SaveStorage storage = AppInstance.getInstance().getSaveStorage();
        // Cleared on every version change, on a first launch and after a failed check.
        for (int i = 6; i < 12; i++) {
            storage.delete(i);
        }
        if (deleteAchievementsData) {
            storage.delete(63);
            storage.delete(64);
            storage.delete(65);
            for (int i = 66; i <= 83; i++) {
                storage.delete(i);
            }
        }
    }

    /**
     * Executed when the stored app version differs from the current one
     */
    private void handleVersionUpgrade(Version current, Version stored) {
        // Slot 1 is deleted only when upgrading from below V1_9_62, while the flag reset below
        // happens on every version change.
        if (stored.isLessThan(Version.V1_9_62)) {
            AppInstance.getInstance().getSaveStorage().delete(1);
        }
        FeatureFlags.setFlag((byte) 31, false);
    }

    @Override
    public void updateOverlay(int lifeTime) {
        super.updateOverlay(lifeTime);
        // Positions are recomputed on every update, so the layout follows a rotation during
        // loading.
        layoutSprites();
        if (canvas.appFullyInitialized) {
            return;
        }
        // On an emulator, one update runs steps until step reaches 16; elsewhere each update runs
        // one step so the bar can animate. Either way, the last two steps come on later updates.
        do {
            loadNextStep();
        } while (GameApplication.isEmulator() && step < 16);
    }

    @Override
    public void onShow() {
        super.onShow();
        loadingBar = new AnimPlayer();
        loadingBar.setOwner(AssetLoader.loadModel("loading/loading.rsc"));
        loadingBar.setAnimIndex2(0);
        loadingSprite = new LabelActor(loadingBar);
        loadingSprite.needsRelayout = true;
        loadingSprite.setSizeInternal(loadingSprite.widthProperty.getFloatValue() * 2, loadingSprite.heightProperty.getFloatValue() * 2);

        backgroundLayer = new TintedActor(0);

        logoSprite = new LabelActor(AssetLoader.loadModel("loading/tbsgames.rsc").getAnimPlayer(0));
        logoSprite.needsRelayout = true;

        // The tinted background sits on layer 0, below the bar and the logo, which share layer 1.
        addLayer(0, backgroundLayer);
        addLayer(1, loadingSprite);
        addLayer(1, logoSprite);
    }

}
