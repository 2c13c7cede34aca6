/*
 * Logs the player in with command 20 and picks the route from the login method. Offline skips the
 * server. Guest, Google and Facebook go through a FriendsRequest when the platform offers them.
 * The game's own account sends the username and hashed password directly. runLogin builds the
 * command, adds a success callback and the caller's listeners, then executes it. On reply,
 * hasPayload runs readLoginResponse to fill the logged player and settings, then stores the
 * credentials and records thresholds. LoginParams carries the credentials, callbacks and
 * navigation flags between these steps.
 */
package app.session;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.ai.GameSettings;
import app.battle.DailyChallengeState;
import app.config.GameConfig;
import app.battle.PlayerUtils;
import app.battle.UnitRace;
import app.command.CommandHandler;
import app.command.CommandListener;
import app.command.ServerCommand;
import json.JsonArray;
import json.JsonObject;
import app.json.JsonException;
import app.json.JsonParser;
import app.level2.MapInfo;
import app.input.ClickListener;
import app.session.LoginMethod;
import app.session.LoginOptions;
import app.pointer.PointerInputEvent;
import app.request3.GameLoadRequest;
import app.request.ItemUpdateRequest;
import app.render.AppInstance;
import app.render.GameApplication;
import protocol.Request;
import protocol.RequestNode;
import app.request2.CachedResponseRequest;
import app.ui3.UiFactory;
import app.util2.DateUtil;
import app.util2.Md5;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.RetryLoginOrPlayOfflineDialogScene;
import calnenix.scene.dialog.SelectLoginMethodDialogScene;
import calnenix.scene.player.PlayerAccountScene;

public class LoginScene2 extends ServerCommand {
    /**
     * readLoginResponse stores this method into settings on success and checks it against the
     * server in debug mode; it is CalneNix when no account options are given.
     */
    public final LoginMethod loginType;
    public final LoginOptions account;
    public LoginParams params;
    /**
     * Set by reply tag 215; the success callback shows the account dialog once and then clears it,
     * but only when goToGames is set.
     */
    private boolean pendingAccountDialog;
    /**
     * Set when the version in reply tag 511 exceeds GameConfig.maxVersion; hasPayload then runs a
     * SystemInfoRequest.
     */
    private boolean showWelcome;

    /**
     * The command is silent when params.showOnStart is set.
     */
    private LoginScene2(LoginParams params, LoginOptions account) {
        super((byte) 20);
        this.sceneMode = 344;
        this.params = params;
        this.loginType = account != null ? account.method : LoginMethod.CalneNix;
        this.account = account;
        this.setSilent(params.showOnStart);
    }

    /**
     * When a login method is already set up, logs in without going to the games list and reports
     * to the listener through params. Otherwise it registers a handler for command 20 that reports
     * only a successful login, and opens the method chooser; a failure never reaches the listener.
     */
    public static void showLogin(final CommandListener listener) {
        final CalneNixCanvas canvas = UiFactory.getCanvas();
        if (canvas.settings.getLoginMethod().isSetUp()) {
            app.session.LoginScene2.LoginParams params = new app.session.LoginScene2.LoginParams();
            params.goToGames = false;
            params.addCallback(listener);
            login(params);
        } else {
            ServerCommand.registerHandler((byte) 20, new CommandHandler() {
                @Override
                public boolean handle(ServerCommand command, boolean success) {
                    if (success) listener.onResult(true);
                    return true;
                }
            });
            SceneManager.pushScene(new SelectLoginMethodDialogScene());
        }
    }

    /**
     * Uses the login method saved in settings.
     */
    public static void login(final app.session.LoginScene2.LoginParams params) {
        final CalneNixCanvas canvas = UiFactory.getCanvas();
        final LoginMethod loginType = canvas.settings.getLoginMethod();
        loginWithMethod(params, loginType);
    }

    public static void loginWithMethod(final app.session.LoginScene2.LoginParams params, final LoginMethod loginType) {
        final CalneNixCanvas canvas = UiFactory.getCanvas();
        switch (loginType) {
            case Offline:
                // Offline marks the canvas disconnected and opens the games list without calling
                // any callback.
                canvas.disconnected = true;
                canvas.settings.setLoginMethod(LoginMethod.Offline);
                canvas.goToCurrentGames();
                return;
            case Guest:
            case Google:
            case Facebook:
                // If the platform does not offer the method, every callback gets false at once.
                if (AppInstance.getInstance().getPlatform().isAvailable(loginType))
                    new FriendsRequest(loginType, params).execute();
                else for (CommandListener listener : params.callbacks) listener.onResult(false);
                return;
            case CalneNix:
                // Without filled credentials it returns silently, and no callback is called.
                if (!canvas.areLoginCredentialFilled()) return;
                loginCalneNix(params);
                return;
        }
    }

    public static void runLogin(final app.session.LoginScene2.LoginParams params, LoginOptions account) {
        final CalneNixCanvas canvas = UiFactory.getCanvas();
        final LoginScene2 scene = new LoginScene2(params, account);
        // Runs after a successful login. It navigates, refreshes the price list, raises the stored
        // game counters and moves the install date back.
        scene.addCallback(new Runnable() {
            @Override
            public void run() {
                if (scene.params.goToGames) {
                    canvas.goToCurrentGames();
                    if (scene.pendingAccountDialog) {
                        scene.pendingAccountDialog = false;
                        scene.showAccountDialog();
                    }
                }

                // Cleared here so an earlier offline choice no longer marks the canvas
                // disconnected.
                canvas.disconnected = false;
                // The price list, whose prices the dialogs that spend coins read, shop opened or not.
                new ItemUpdateRequest().start();
                DailyChallengeState loggedPlayer = canvas.loggedPlayer;
                // roundsPerSession counts team games, so 3 wins, 1 loss and 1 draw give 5; the
                // total adds the solo wins, losses and draws to that.
                final int roundsPerSession = loggedPlayer.teamWins + loggedPlayer.teamLosses + loggedPlayer.teamDraws;
                final long totalGamesPlayed = loggedPlayer.wins + loggedPlayer.losses + loggedPlayer.draws + roundsPerSession;
                try {
                    // Stored counters only grow, and lower values leave them as they are; a
                    // NumberFormatException from these calls stops the updates and is ignored.
                    if (totalGamesPlayed > GameApplication.getGameRoundsPlayed()) {
                        GameApplication.setGameRoundsPlayed(totalGamesPlayed);
                    }
                    if (roundsPerSession > GameApplication.getSessionsCount()) {
                        GameApplication.setSessionsCount(roundsPerSession);
                    }
                } catch (NumberFormatException e) {
                }
                final String savedInstallDate = GameApplication.getPersistentVariableValue(GameApplication.INSTALL_DATE_KEY, "");
                try {
                    // With no saved date, now is used. The install date moves back to the last
                    // login date whenever that is earlier, so it keeps the earliest date seen,
                    // stored as yyyy-MM-dd in the US locale. Any parse failure skips the update.
                    final Date currentInstallDate = savedInstallDate.isEmpty() ? new Date() : DateUtil.parseDate(savedInstallDate);
                    final Date lastLoginDate = DateUtil.parseDate(canvas.loggedPlayer.lastLoginText);
                    if (lastLoginDate.before(currentInstallDate)) {
                        SimpleDateFormat fullYearDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        GameApplication.setPersistentVariableValue(GameApplication.INSTALL_DATE_KEY, fullYearDateFormat.format(lastLoginDate));
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        // The params' listeners are attached to the command itself, so they receive its result.
        for (CommandListener listener : params.callbacks) scene.addListener(listener);
        scene.execute();
    }


    /**
     * Passing no account options leaves node 359 out of the request.
     */
    public static void loginCalneNix(final app.session.LoginScene2.LoginParams params) {
        runLogin(params, null);
    }

    /**
     * Returns true only if tag 4 appeared, and only then are the settings saved; a reply without
     * tag 6 at depth 2 returns false at once.
     */
    private boolean readLoginResponse() {
        xmlParser.setData(responseBody);
        if (!xmlParser.skipToTagAt((short) 6, 2)) return false;
        boolean loggedIn = false;
        while (!xmlParser.isDocEnd()) {
            xmlParser.nextEvent();
            if (xmlParser.isCurrentTag((short) 5)) {
                canvas.loggedPlayer.id = xmlParser.nextInt();
                // The key uses the username the logged player already held, because hasPayload
                // updates the name only after this parse.
                AppInstance.getInstance().getPlatform().storeKey(canvas.loggedPlayer.username + "-" + canvas.loggedPlayer.id);
            } else if (xmlParser.isCurrentTag((short) 20) && xmlParser.getDepth() == 3) {
                // Only a tag 20 at depth 3 replaces the username sent in the request.
                params.username = xmlParser.nextText();
            } else if (xmlParser.isCurrentTag((short) 4)) {
                // The account flag is the mere presence of attribute 360.
                canvas.loggedPlayer.calneNixAccount = xmlParser.hasAttr((short) 360);
                if (SceneManager.debugMode) {
                    // When attribute 358 is absent it defaults to CalneNix, and any mismatch with
                    // this command's method throws.
                    int type = xmlParser.getIntAttrOr((short) 358, LoginMethod.CalneNix.ordinal());
                    if (type != loginType.ordinal()) throw new RuntimeException();
                }
                canvas.settings.setLoginMethod(loginType);
                canvas.loginCode = xmlParser.nextText();
                loggedIn = true;
            } else if (xmlParser.isCurrentTag((short) 215)) {
                // Only the presence of tag 215 matters; its content is skipped.
                xmlParser.next();
                pendingAccountDialog = true;
            } else if (xmlParser.isCurrentTag((short) 179)) {
                canvas.loggedPlayer.race = UnitRace.fromCode(xmlParser.nextInt());
            } else if (xmlParser.isCurrentTag((short) 511)) {
                final int version = xmlParser.nextInt();
                if (version > GameConfig.maxVersion) showWelcome = true;
            } else if (xmlParser.isCurrentTag((short) 376)) {
                canvas.loggedPlayer.lastUnits = MapInfo.toArray(CachedResponseRequest.parseEntries(xmlParser));
            } else if (GameLoadRequest.readField(xmlParser, canvas.loggedPlayer, xmlParser.getState())) {
                // handled by the player field reader
            } else if (xmlParser.isCurrentTag((short) 415)) {
                final String extraJsonString = xmlParser.readText();
                try {
                    // Only scalar values of the top-level object are copied into extras; nested
                    // objects and arrays are skipped. On a parse error the trace is printed and
                    // the tag is ignored.
                    final AbstractMap extraJson = (JsonObject) new JsonParser().parseText(extraJsonString);
                    if (extraJson != null) {
                        for (Object key : extraJson.keySet()) {
                            final Object value = extraJson.get(key);
                            if (value instanceof JsonObject || value instanceof JsonArray) continue;
                            canvas.loggedPlayer.getExtras().put((String) key, value);
                        }
                    }
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            } else if (xmlParser.isCurrentTag((short) 416)) {
                final String extraJsonString = xmlParser.readText();
                try {
                    // Unlike tag 415, the whole parsed object is kept as it is.
                    final JsonObject extraJson = (JsonObject) new JsonParser().parseText(extraJsonString);
                    if (extraJson != null) {
                        canvas.loggedPlayer.extraJson = extraJson;
                    }
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            }
        }
        if (loggedIn) canvas.settings.save();
        return loggedIn;
    }

    private void showAccountDialog() {
        // OK closes the dialog and opens the player account scene.
        final DialogScene dialog = new DialogScene(
                673,
                672
        );
        dialog.setOkListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget source) {
                dialog.close();
                PlayerAccountScene.open();
            }
        });
        SceneManager.pushScene(dialog);
    }

    @Override
    protected void showScene(DialogScene scene) {
        // When retryable, any error dialog is replaced by one that offers a retry or offline play.
        if (params.retryable) scene = new RetryLoginOrPlayOfflineDialogScene(this);
        super.showScene(scene);
    }

    @Override
    protected Request buildRequestPayload() {
        final Request request = buildRequest(commandType);
        final RequestNode root = addRootNode(request);
        // Account options add node 359 with the method ordinal, auth URL, token, install id,
        // player id and service.
        if (account != null) {
            final RequestNode accountNode = addChildNode(root, (short) 359);
            setIntParam(accountNode, (short) 358, account.method.ordinal());
            setStringParam(accountNode, (short) 353, account.authUrl);
            setStringParam(accountNode, (short) 354, account.token);
            setStringParam(accountNode, (short) 355, account.installId);
            setStringParam(accountNode, (short) 356, account.playerId);
            setStringParam(accountNode, (short) 357, account.service);
        }
        addStringChild(root, (short) 82, params.username);
        // The password is sent as its MD5 hash, never as the plain text.
        addStringChild(root, (short) 134, Md5.hash(params.password));
        addIntChild(root, (short) 187, canvas.settings.clientFlags);
        addStringChild(root, (short) 127, canvas.appVersion);
        addIntChild(root, (short) 199, AppInstance.getInstance().getPlatform().getPlatformCode());
        final String sessionKey = AppInstance.getInstance().getSessionKey();
        // The session key and the transient STEAM_ID value are sent only when present; the other
        // device and platform fields are always sent.
        if (sessionKey != null) addStringChild(root, (short) 222, sessionKey);
        final String steamId = GameApplication.getTransientVariableValue("STEAM_ID", "");
        if (!steamId.isEmpty()) addStringChild(root, (short) 412, steamId);
        addStringChild(root, (short) 422, AppInstance.getInstance().getPlatform().getPlatformUserId());
        addStringChild(root, (short) 219, AppInstance.getInstance().getDeviceId());
        addBooleanChild(root, (short) 182, params.rememberMe);
        addIntChild(root, (short) 237, AppInstance.getInstance().getPlatform().getPlatformFlags());
        addIntChild(root, (short) 296, AppInstance.getInstance().getPlatform().getPlatformVersion());
        return request;
    }

    @Override
    public void handleFailure() {
        // The message is read now, outside the task. The login scene is opened only if it is not
        // already in the stack, and the message shows in a pre-update task.
        final String errorMessage = getErrorMessage();
        if (!SceneManager.isInStackScene(canvas.loginScene)) canvas.goToLoginScene();
        SceneManager.addPreUpdateTask(new Runnable() {
            @Override
            public void run() {
                DialogScene.showMessage(errorMessage);
            }
        });
    }

    @Override
    public boolean hasPayload() {
        // Set before parsing, so it applies even when the reply turns out empty.
        this.canvas.loggedPlayer.setRememberMe(this.params.rememberMe);
        if (!readLoginResponse()) return false;
        // A username that differs from the logged player's, ignoring case, clears the stored
        // account from the device before the new name is saved.
        if (!canvas.loggedPlayer.username.equalsIgnoreCase(params.username)) canvas.clearAccountFromDevice();
        canvas.updateUsername(params.username);

        // The password is kept only for the game's own account; any other method blanks it.
        if (canvas.isCalneNixAccountUsed()) {
            canvas.updatePassword(params.password);
        } else {
            canvas.loggedPlayer.password = "";
        }
        canvas.mapFeedbackHelper.setPlayerId(canvas.loggedPlayer.id);
        canvas.settings.saveAll();
        if (showWelcome) {
            new SystemInfoRequest().execute();
        }
        DailyChallengeState loggedPlayer = canvas.loggedPlayer;

        // Only highestScore passes true as the last argument; the other three pass false.
        loggedPlayer.recordIntThreshold("unicoinsEarned", loggedPlayer.getUnicoinsEarned(), false);
        loggedPlayer.recordIntThreshold("unicoinsBought", loggedPlayer.getUnicoinsBought(), false);
        loggedPlayer.recordIntThreshold("unicoinsSpent", loggedPlayer.unicoinsSpent, false);
        loggedPlayer.recordIntThreshold("highestScore", loggedPlayer.highestScore, true);
        return true;
    }

    /**
     * Starts with the username and password from saved settings. goToGames and rememberMe default
     * to true, and showOnStart and retryable to false.
     */
    public static class LoginParams {
        public String username = "";
        public String password = "";
        public boolean goToGames = true;
        public boolean rememberMe = true;
        public ArrayList<CommandListener> callbacks = new ArrayList<CommandListener>(0);
        public boolean showOnStart;
        public boolean retryable;

        public LoginParams() {
            final GameSettings settings = UiFactory.getCanvas().settings;
            this.username = settings.username;
            this.password = settings.password;
        }

        public void addCallback(CommandListener callback) {
            this.callbacks.add(callback);
        }

    }
}
