/*
 * Acts as the application's main canvas. The constructor builds the per-session helpers, and the
 * START system event creates the rendering and sound resources and then registers an idle task.
 * That task ticks server commands, saves pending chat and map feedback, and either handles an
 * expired session or saves settings. Navigation to login goes through goToLoginScene, which
 * prefers the login-method picker whenever an alternate method is available. Login state depends
 * on disconnected, loggedPlayer and loginCode together, and interrupt and resume events pause
 * sound and, after long pauses, refresh the scene chain.
 */
package calnenix;

import app.session.LogoutScene;
import app.session.RemoveFriendsRequest;

import app.chat.ChatNotificationManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import app.command.ServerCommand;

import app.ui3.AppContext;

import app.ui3.Country;
import app.ui3.DownloadManager;
import app.ui3.LocalGamePersister;
import app.ui3.MutedPlayers;
import app.ui3.SettingsStore;
import app.ui3.UiFactory;

import app.seats.MapFeedbackManager;

import anim.MarkupFont;

import java.util.HashSet;

import app.io.LocalizedStrings;

import app.battle.DailyChallengeState;
import app.battle.UnitType;

import app.render.AppInstance;
import app.render.GameApplication.Orientation;
import app.render.GameApplication.SystemEvent;

import app.ai.GameSettings;

import ui.widget.UniformShader;

import ads.AdsHandler;
import app.net.HttpTransaction;
import app.session.LoginMethod;
import app.session.LoginOptions;
import app.storage.SaveStorage;

import app.animation.ShaderType;

import game.scene.GameApplication;
import game.scene.Scene;
import game.scene.SceneManager;

import text.StringUtils;

import calnenix.scene.InitialLoadingScene;
import calnenix.scene.account.LoginScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.games.CurrentGamesScene;
import calnenix.scene.menu.offline.SelectLoginMethodScene;

import workflow.Refreshable;
import workflow.Workflow;

public final class CalneNixCanvas extends GameApplication {

    /**
     * The idle task registered on START checks this flag, clears it and runs the private
     * sessionExpired method, so expiry is handled on an idle pass rather than where the flag is
     * set.
     */
    public boolean sessionExpired = false;

    /**
     * Holds one slot per ShaderType, indexed by ordinal and filled lazily by getCachedShader; a
     * null slot means that type has not been compiled yet.
     */
    private final UniformShader[] shaders = new UniformShader[ShaderType.values().length];

    public LocalizedStrings translation;

    /**
     * Starts true in the constructor, and isLoggedIn returns false while it stays true.
     */
    public boolean disconnected;

    public final SettingsStore greenArrowMap;

    public static int gamePlayMsElapsed;
    public static int onlinePlayerCount;
    /**
     * Recreated with an initial capacity of 512 each time START is handled.
     */
    public static StringBuilder sb;

    public MutedPlayers mutedPlayers;

    public final DailyChallengeState loggedPlayer;
    public final GameSettings settings;
    public final AdManager adManager;

    public final ChatNotificationManager chatNotificationHelper;
    public final MapFeedbackManager mapFeedbackHelper;
    public final LocalGamePersister localGamePersister;

    public final Workflow workflow;

    public final DownloadManager downloadManager;

    public LoginScene loginScene;
    public CurrentGamesScene currentGamesScene;

    public boolean firstLaunch;

    /**
     * logout sets this to null, and a null value alone makes isLoggedIn false.
     */
    public String loginCode;

    /**
     * interrupted makes repeated INTERRUPT or RESUME events take effect only once, and the two
     * timestamps give the pause length that decides whether resuming refreshes scenes.
     */
    private boolean interrupted;
    private long lastInterruptTime;
    private long lastResumeTime;

    public GameView resources;
    /**
     * Stays null until START; updateInputAndLogic skips it while it is null.
     */
    public UnitShaderCache unitResources;

    public AdReport spookyAnalyticsJSONObject;

    /**
     * Reads the id through the canvas returned by UiFactory.getCanvas, so callers need no canvas
     * reference.
     */
    public static int getLoggedPlayerId() {
        return UiFactory.getCanvas().loggedPlayer.id;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return (text != null) && (text.length() > 0);
    }

    /**
     * Cancels pending server commands before switching to the login flow, then shows message 55
     * over the new scene.
     */
    private void sessionExpired() {
        ServerCommand.cancelAll();
        goToLoginScene();
        DialogScene.showMessage(55);
    }

    public CalneNixCanvas(AppInstance appInstance) {
        super(appInstance);

        boolean canDisplay = SceneManager.debugMode;

        MarkupFont.releaseStatics();

        this.adManager = new AdManager(this);

        this.loggedPlayer = new DailyChallengeState();
        // Id 0 and an empty id set give a blank player before any login.
        this.loggedPlayer.id = 0;
        this.loggedPlayer.idSet = new HashSet<>();

        this.settings = new GameSettings(this);

        this.chatNotificationHelper = new ChatNotificationManager();
        this.mapFeedbackHelper = new MapFeedbackManager();
        this.localGamePersister = new LocalGamePersister(this);

        this.workflow = new Workflow(this);
        this.downloadManager = new DownloadManager();
        {
            // Because the canvas starts disconnected, isLoggedIn is false until this is cleared.
            this.disconnected = true;
        }

        this.greenArrowMap = new SettingsStore();
        {
            this.spookyAnalyticsJSONObject = new AdReport();
        }
    }

    /**
     * Vibrates with argument 100, and when the UiFactory instance is not active, stops current
     * sound before the chime plays.
     */
    public void alertGameInTurn() {
        vibrationActivate(100);

        if (!UiFactory.getInstance2().isActive())
            resources.stopSound();

        resources.playSound("sfx/gui_chime.wav");
    }

    /**
     * goToLoginScene and goToCurrentGames hand these fields to SceneManager, so this must run
     * before either is called; until then both are null.
     */
    public void allocateScreens() {
        loginScene = new LoginScene();
        currentGamesScene = new CurrentGamesScene();
    }

    /**
     * Checks Facebook, then Google, then Guest, returning true on the first available one and
     * false only when none of the three is available.
     */
    public boolean areAlternateLoginMethodsAvailable() {
        AdsHandler ads = AppInstance.getInstance().getAdsHandler();
        if (ads.isAvailable(LoginMethod.Facebook)) {
            return true;
        } else if (ads.isAvailable(LoginMethod.Google)) {
            return true;
        } else if (ads.isAvailable(LoginMethod.Guest)) {
            return true;
        }
        return false;
    }

    /**
     * Both the stored username and the stored password must be non-null and non-empty.
     */
    public boolean areLoginCredentialFilled() {
        return !isEmpty(settings.username) && !isEmpty(settings.password);
    }

    /**
     * Deletes six save-storage keys, then clears map feedback and all chat notifications.
     * newAccountRegistered deletes the same keys except 36 (its 0x41 equals 65 here) and leaves
     * map feedback intact.
     */
    public void clearAccountFromDevice() {
        SaveStorage storage = AppInstance.getInstance().getSaveStorage();
        {
            storage.delete(2);
            storage.delete(0x3F);
            storage.delete(0x40);
            storage.delete(65);
            storage.delete(36);
            storage.delete(55);
        }

        this.mapFeedbackHelper.clear();
        this.chatNotificationHelper.deleteAll();
    }

    @Override
    public Scene createFirstScene() {
        return new InitialLoadingScene();
    }

    public UniformShader createShader(ShaderType type) {
        // With pedantic off, libGDX does not throw when code sets a uniform or attribute that the
        // compiled program lacks.
        ShaderProgram.pedantic = false;

        FileHandle fragment = Gdx.files.internal(type.fragmentPath);
        UniformShader shader;
        // A non-empty vertexPath selects a vertex-plus-fragment build, and that file must exist;
        // otherwise only the fragment source goes to UniformShader.fromFragment.
        if (type.vertexPath != null && !type.vertexPath.isEmpty()) {
            FileHandle vertex = Gdx.files.internal(type.vertexPath);
            if (!vertex.exists()) {
                throw new RuntimeException("Vertex shader not found: " + type.vertexPath);
            }
            shader = UniformShader.fromSource(type.name(), vertex.readString(), fragment.readString(), type.options);
        } else {
            shader = UniformShader.fromFragment(type.name(), fragment.readString(), type.options);
        }
        // A failed compile throws with the shader type and the compiler log, so a broken shader
        // surfaces at its first use.
        if (!shader.isCompiled()) {
            throw new RuntimeException("type:" + type + ", " + shader.getLog());
        }

        return shader;
    }

    @Override
    public void dispose() {
        // Calls super first, then clears the SceneManager and AppContext singletons and resets
        // static server-command and country state so that a later canvas does not see them.
        super.dispose();

        SceneManager.setInstance(null);
        ServerCommand.resetAll();
        AppContext.setInstance(null);
        Country.reset();
    }

    /**
     * Compiles on the first request for a type and reuses that instance afterwards. If compiling
     * throws, the slot stays null and the next call tries again.
     */
    public UniformShader getCachedShader(ShaderType type) {
        UniformShader shader = shaders[type.ordinal()];
        if (shader == null) {
            shader = createShader(type);
            shaders[type.ordinal()] = shader;
        }
        return shader;
    }

    /**
     * Returns 1 when width exceeds height and 0 otherwise; a square screen also gives 0.
     */
    public int getOrientationOffset() {
        return (getWidth() > getHeight()) ? 1 : 0;
    }

    /**
     * Translation entries mark line breaks as a backslash followed by n, which become real
     * newlines; the replace is skipped when the text contains no backslash.
     */
    public String getText(int index) {
        String text = this.translation.getString(index);
        if (text.indexOf('\\') != -1) {
            text = StringUtils.replaceAll(text, "\\n", "\n");
        }
        return text;
    }

    public void goToCurrentGames() {
        SceneManager.setFirstScene(currentGamesScene);
    }

    /**
     * For example, if only Guest is available, the player goes to the method picker; with none
     * available, the stored loginScene becomes the first scene.
     */
    public void goToLoginScene() {
        if (areAlternateLoginMethodsAvailable()) {
            goToSelectLoginMethod();
        } else {
            SceneManager.setFirstScene(loginScene);
        }
    }

    /**
     * Does nothing when the picker is already current, so repeated calls don't replace it; the
     * check compares exact classes.
     */
    public void goToSelectLoginMethod() {
        Scene currentScene = SceneManager.getCurrentSceneStatic();
        if (currentScene == null || (currentScene.getClass() != SelectLoginMethodScene.class)) {
            SceneManager.setFirstScene(new SelectLoginMethodScene());
        }
    }

    /**
     * Each key helper passes a fixed index to keyIsTyped or keyIsPressed, and the typed and
     * pressed queries for a direction share one index (up 1, left 2, right 3, down 4).
     */
    public boolean isKeyBackTyped() {
        return keyIsTyped(8);
    }

    public boolean isKeyDownPressed() {
        return keyIsPressed(4);
    }

    public boolean isKeyDownTyped() {
        return keyIsTyped(4);
    }

    public boolean isKeyLeftPressed() {
        return keyIsPressed(2);
    }

    public boolean isKeyLeftTyped() {
        return keyIsTyped(2);
    }

    public boolean isKeyMenuTyped() {
        return keyIsTyped(7);
    }

    public boolean isKeyRightPressed() {
        return keyIsPressed(3);
    }

    public boolean isKeyRightTyped() {
        return keyIsTyped(3);
    }

    public boolean isKeySelectTyped() {
        return keyIsTyped(5);
    }

    public boolean isKeyUpPressed() {
        return keyIsPressed(1);
    }

    public boolean isKeyUpTyped() {
        return keyIsTyped(1);
    }

    /**
     * All three must hold; because logout clears loginCode without touching disconnected, logging
     * out makes this false even while still connected.
     */
    public boolean isLoggedIn() {
        return !this.disconnected
                && this.loggedPlayer.isValid()
                && (this.loginCode != null);
    }

    public boolean isOAuthUsed() {
        return this.settings.getLoginMethod().isOAuth();
    }

    public boolean isCalneNixAccountUsed() {
        return this.settings.getLoginMethod() == LoginMethod.CalneNix;
    }

    /**
     * Requests a refresh of the current-games scene and clears feedback before resetting the
     * player, then navigates to the login flow.
     */
    public void logout() {
        currentGamesScene.requestRefresh();

        mapFeedbackHelper.clear();

        loggedPlayer.reset();

        loginCode = null;

        goToLoginScene();
    }

    /**
     * Deletes five save-storage keys and all chat notifications but, unlike
     * clearAccountFromDevice, keeps key 36 and map feedback.
     */
    public void newAccountRegistered() {
        SaveStorage storage = AppInstance.getInstance().getSaveStorage();
        {
            storage.delete(2);
            storage.delete(0x40);
            storage.delete(0x3F);
            storage.delete(0x41);
            storage.delete(55);
        }

        this.chatNotificationHelper.deleteAll();
    }

    @Override
    public void onSystemEvent(SystemEvent event) {
        // Each event is handled here before super.onSystemEvent runs, except that the idle task is
        // added only after super has processed START.
        if (event == SystemEvent.START) {
            AppInstance.getInstance().getAdsHandler().init();
            sb = new StringBuilder(512);

            UnitType.init();

            // GameView must exist before UnitShaderCache, which takes its renderer, and before the
            // audio player is attached to its sound.
            resources = new GameView(this);

            unitResources = new UnitShaderCache(resources.renderer);

            resources.sound.soundPlayer = AppInstance.getInstance().getAudio();

        } else if (event == SystemEvent.SIZE_CHANGED) {
            updateCanvasSizeChanged();
        } else if (event == SystemEvent.INTERRUPT) {
            // Ignored before start completes or while exiting, and only the first INTERRUPT of a
            // run records a timestamp and stops sound.
            if (isStartCompleted() && !isExitingApp()) {
                if (!interrupted) {
                    interrupted = true;
                    lastInterruptTime = System.currentTimeMillis();
                    resources.stopAllSound();
                }
            }
        } else if (event == SystemEvent.RESUME) {
            if (isStartCompleted() && !isExitingApp()) {
                if (interrupted) {
                    interrupted = false;
                    lastResumeTime = System.currentTimeMillis();
                    // For example, interrupted at 10,000 and resumed at 19,500 gives 9,500, which
                    // is above 8,000, so scenes refresh; music restarts in either case.
                    long elapsedTime = lastResumeTime - lastInterruptTime;
                    // refresh scenes after a pause of more than 8 seconds
                    if (elapsedTime > (8 * 1000)) {
                        refreshScene();
                    }
                    resources.playMusic();
                }
            }
        } else if (event == SystemEvent.EXIT) {
            // Shuts down ads and cancels commands before dispose, and the event still reaches
            // super afterwards.
            AppInstance.getInstance().getAdsHandler().shutdown();

            ServerCommand.cancelAll();
            dispose();
        }

        super.onSystemEvent(event);

        if (event == SystemEvent.START) {
            SceneManager.addIdleTask(new Runnable() {
                @Override
                public void run() {
                    ServerCommand.tickAll();
                    chatNotificationHelper.saveIfChanged();
                    mapFeedbackHelper.saveIfUnsaved();

                    // Expiry takes priority over saving, so when both are pending, needsSave stays
                    // set until a later pass.
                    if (sessionExpired) {
                        sessionExpired = false;
                        sessionExpired();
                    } else if (loggedPlayer.needsSave) {
                        loggedPlayer.needsSave = false;
                        settings.save();
                    }
                }

                @Override
                public String toString() {
                    return "CommandProcessor/ChatNotificationSaver/SessionManager:" + super.toString();
                }
            });
        }
    }

    public void refreshScene() {
        // Walks from the current scene through getNextScene, refreshing each Refreshable, and does
        // nothing when no scene is current.
        for (Scene screen = SceneManager.getCurrentSceneStatic(); screen != null; screen = screen.getNextScene()) {
            if (screen instanceof Refreshable) {
                ((Refreshable) screen).refresh();
            }
        }
    }

    @Override
    public void render(OrthographicCamera camera, int a) {
        // With fixedFps, the FPS history is reduced to a single entry of 100 before every frame,
        // so super's render sees only that value.
        if (settings.fixedFps) {
            fpsQueueArray.clear();
            fpsQueueArray.add(100);
            fpsQueueIndex = 0;
        }
        super.render(camera, a);
    }

    public void reportSpookyAnalytics() {
        // Wraps the report in a JSON array. Content-Length is taken from the same encoded bytes
        // that are sent, and the report resets only after execute returns; any exception is
        // printed and the report is kept for a later attempt.
        String json = "[" + spookyAnalyticsJSONObject.toString() + "]";
        try {
            HttpTransaction transaction = new HttpTransaction(null);
            transaction.setUrl(AdReport.endpoint);
            transaction.setHeader("Connection", "keep-alive");
            byte[] body = json.getBytes();
            transaction.setHeader("Content-Length", Integer.toString(body.length));
            transaction.setHeader("Accept-Encoding", "gzip");
            transaction.setBody(body);
            transaction.execute();
            spookyAnalyticsJSONObject.resetReport();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendDeleteCommand(RemoveFriendsRequest.ItemList itemlist) {
        // Resets the login method to Unknown and cancels pending commands before queuing the
        // removal request.
        this.settings.setLoginMethod(LoginMethod.Unknown);
        ServerCommand.cancelAll();
        new RemoveFriendsRequest(itemlist).execute();
    }

    /**
     * Unlike sendDeleteCommand, it also runs logout locally as soon as execute returns.
     */
    public void sendLogoutCommand(LogoutScene.LogoutParams params, LoginOptions listener) {
        this.settings.setLoginMethod(LoginMethod.Unknown);
        ServerCommand.cancelAll();
        new LogoutScene(params, listener).execute();
        logout();
    }

    public void setPreferredOrientation(int value) {
        settings.preferredOrientation = value;
        // Applies the stored value at once.
        updatePreferredOrientation();
    }

    public void toggleVibration() {
        vibrationSetEnabled(!vibrationIsEnabled());
        // Vibrates with argument 300 only when the toggle has just turned vibration on.
        if (vibrationIsEnabled()) {
            vibrationActivate(300);
        }
    }

    public void updateCanvasSizeChanged() {
        // Key states from before the size change are dropped.
        keyResetStates();
    }

    public void updateCredentials(String username, String password) {
        // Each call may run settings.save, so with the CalneNix method settings are saved twice,
        // username first.
        updateUsername(username);
        updatePassword(password);
    }

    @Override
    public void updateInputAndLogic(int delta) {
        super.updateInputAndLogic(delta);

        // msElapsed comes from the base class, while delta drives the consent sync and the detail
        // level.
        adManager.updateDownloads(msElapsed);
        ConsentManager.getInstance().syncAdsFlag(delta);

        if (unitResources != null)
            unitResources.setDetailLevel(delta);
    }

    /**
     * The logged player always gets the new value. Settings persist it only for the CalneNix login
     * method.
     */
    public void updatePassword(String value) {
        this.loggedPlayer.password = value;
        if (isCalneNixAccountUsed()) {
            this.settings.password = value;
            this.settings.save();
        }
    }

    public void updatePreferredOrientation() {
        int orientation = settings.preferredOrientation;
        // Values 0, 1 and 2 map to unspecified, no rotation and 90 degrees; any other value leaves
        // the orientation unchanged.
        if (orientation == 0) {
            setOrientation(Orientation.UNSPECIFIED);
        } else if (orientation == 1) {
            setOrientation(Orientation.ROTATE_NONE);
        } else if (orientation == 2) {
            setOrientation(Orientation.ROTATE_90);
        }
    }

    /**
     * Same rule as updatePassword: stored in settings only for the CalneNix login method.
     */
    public void updateUsername(String value) {
        this.loggedPlayer.username = value;
        if (isCalneNixAccountUsed()) {
            this.settings.username = value;
            this.settings.save();
        }
    }
}
