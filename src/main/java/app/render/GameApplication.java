/*
 * The abstract base runs each frame of a libGDX game through render(). Each frame it averages FPS,
 * resizes an off-screen buffer when the viewport changes, fires START once, and drains HTTP and
 * user callbacks. It then ticks game logic, repaints through paintGameView only when the screen is
 * marked modified or every half second, and presents the buffer. Input reaches it through an
 * InputAdapter: touches are scaled to logical coordinates and queued, and key codes are mapped to
 * virtual codes and collected in deferred sets that keyUpdateStates promotes. Static methods keep
 * persistent variables in a JSON object mirrored to a local file, and turn some of them into
 * bucketed analytics dimensions. The screen-modification flags are static and shared.
 */
package app.render;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.scenes.scene2d.utils.UIUtils;
import com.badlogic.gdx.utils.Disposable;

import ads.AdsHandler;

import anim.Size;

import app.asset.AssetCache;
import app.asset.AssetLoader;
import app.battle.FeatureFlags;
import app.json.JsonParser;
import app.pointer.PointerEventQueue;
import app.pointer.PointerInputEvent;
import app.util2.DateUtil;
import app.util2.KeySet;
import app.ui3.UiFactory;

import json.JsonObject;

import platform.AudioManager;
import app.net.HttpTransaction;
import editor.TextEditor;
import platform.ViewportCalculator;

import game.scene.PointerInput;
import game.scene.SceneManager;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * Main application class. Extend it and implement rendering calls to get paintGameView() called. To access the current
 * game application, call get().
 */
public abstract class GameApplication
        implements Disposable {

    /**
     * Set true by the touch-and-key listener whenever a key translates to a nonzero virtual code.
     */
    public static boolean displayFocusRequired;

    // If this is > 0 it indicates the number of miliseconds elapsed since
    // the last frame update!
    public static int msElapsed;

    /**
     * Read only by the touch handler; only 90 and 270 change the mapping, and only while
     * iOS6And7bug_invertInputAxis is set.
     */
    public static int orientationAngle;

    public Marker delegatePainterGameView;
    private boolean disposed;

    private boolean exitingApp;
    /**
     * Incremented once per render pass that gets past the exit check, after the buffer update; it
     * is still 0 during the first sizing, which keeps that sizing from firing SIZE_CHANGED.
     */
    public int frameIndex;

    public final String appVersion;

    public final String buildTime;

    private boolean keyIsAnyTyped;

    /**
     * While true, touch events are dropped before they reach pointerInputBuffer; key events are
     * still recorded.
     */
    public boolean paused;
    /**
     * Set by START, INTERRUPT and RESUME so the next render reports msElapsed as 0, then cleared
     * by that render.
     */
    private boolean resetMsElapsed;
    /**
     * Time of the last paintGameView call; starting at 0 makes the half-second rule repaint on the
     * first frame that has a virtual size.
     */
    private long screenLastUpdateTime;

    private boolean startCompleted;
    private boolean started;
    public final AppInstance midlet;
    private final AudioManager audioManager;
    /**
     * Completed HTTP transactions are enqueued here and drained on the render thread once per
     * frame, before the user callbacks.
     */
    private final CallbackQueue httpManager;
    public final PointerEventQueue pointerInputBuffer;

    /**
     * Probed once, at the first render; until then it is false, so vibrationActivate does nothing
     * before the first frame.
     */
    public boolean vibrationSupported;

    // Is the whole screen modified and needs a refresh.
    private static volatile boolean screenModificationTracked = true;
    /**
     * Raised through setScreenModified or by a pressed pointer, and cleared only by render when it
     * starts a repaint.
     */
    private static volatile boolean screenModified;
    /**
     * Lets setScreenRefreshForced outlast a repaint: render clears it after painting and then
     * marks the screen modified again.
     */
    private static volatile boolean screenModifiedDelayed;

    /**
     * Records whether each of the last three repaints began with screenModified set, newest at
     * index 0.
     */
    private static final boolean[] screenModifiedHistory = new boolean[3];

    /**
     * Shared by every static persistence method; the "loaded" key marks that the file was read,
     * and it is saved along with the other entries.
     */
    private static JsonObject persistentVariables = new JsonObject();

    /**
     * Kept in memory only; no method here writes it to storage.
     */
    private static final HashMap<String, String> transientVariables = new HashMap<String, String>();
    /**
     * Static and reused: each getAnalyticDimensions call overwrites its entries and returns this
     * same map.
     */
    protected static final HashMap<Integer, String> analyticDimensions = new HashMap<Integer, String>();

    /**
     * Holds up to 30 FPS samples, one per rendered frame, oldest first.
     */
    protected ArrayList<Integer> fpsQueueArray = new ArrayList<Integer>(30);
    public float fpsAverage = 0;
    protected int fpsQueueIndex = 0;

    private final BufferRenderer bufferRenderer;

    private final InputAdapter touchAndKeyListener;

    private final InputMultiplexer multiplexer;

    private boolean vibrationEnabled = true;

    public static String INSTALL_DATE_KEY = "install_date";

    /**
     * Compared each frame against freshly computed sizes; a change in either one resizes the
     * buffer.
     */
    private final Size virtualSize = new Size();
    private final Size screenSize = new Size();
    private final Graphics graphics = new Graphics();
    /**
     * Multiplies raw touch coordinates into logical ones; it stays 1 until the viewport calculator
     * supplies a value.
     */
    private float physicalToLogicalScaleFactor = 1f;
    public static boolean iOS6And7bug_invertInputAxis;

    /**
     * Guards the five key sets and keyIsAnyTyped in every method here that changes them.
     */
    private final Object keyMonitor = new Object();

    /**
     * keysTyped holds keys newly pressed at the last keyUpdateStates, keysPressed the keys held
     * down and keysReleased the keys released; the two deferred sets collect events until the next
     * keyUpdateStates.
     */
    public final KeySet keysTyped = new KeySet();
    public final KeySet keysPressed = new KeySet();
    private final KeySet keysReleased = new KeySet();
    private final KeySet keysPressedDeferred = new KeySet();
    private final KeySet keysReleasedDeferred = new KeySet();
    /**
     * Runnables queued by addUserCallback and run in order on the next render; guarded by their
     * own monitor.
     */
    private final ArrayList<Runnable> userCallbacks = new ArrayList<Runnable>();

    /**
     * Sets up an RGB565 off-screen buffer and clears the asset cache. It also installs an input
     * multiplexer whose only processor at first is the built-in touch-and-key listener.
     */
    public GameApplication(AppInstance screen2Midp) {
        super();
        midlet = screen2Midp;
        audioManager = screen2Midp.getAudioManager();
        httpManager = new CallbackQueue();
        pointerInputBuffer = new PointerEventQueue();
        bufferRenderer = new BufferRenderer(Pixmap.Format.RGB565);
        bufferRenderer.setFlipped(false);

        AssetCache.disposeAll();

        touchAndKeyListener = createTouchListeners();
        multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(touchAndKeyListener);

        // Catching BACK and MENU keeps the platform from acting on them, so they reach
        // translateKeyCode as virtual keys.
        Gdx.input.setCatchKey(Keys.BACK, true);
        Gdx.input.setCatchKey(Keys.MENU, true);

        Gdx.input.setInputProcessor(multiplexer);

        // buildTime and appVersion are final, so every path must assign them or throw. Any
        // exception while reading or loading build.properties makes the constructor throw, while a
        // missing property only leaves its field null.
        try {
            Properties props = new Properties();
            props.load(new ByteArrayInputStream(AssetLoader.readBytes("build.properties")));
            buildTime = props.getProperty("build");
            appVersion = props.getProperty("version");
        }
        catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public static boolean areScreenModificationTracked() {
        return screenModificationTracked;
    }

    private void callCompletedHttpTransactionUserCallbacks() {
        httpManager.drain();
    }

    /**
     * The lock is held while callbacks run, so addUserCallback from another thread waits until the
     * queue is empty. A callback that queues another from this thread gets it run in the same
     * pass, because the loop rechecks emptiness. Null entries are skipped.
     */
    private void callUserCallbacks() {
        synchronized (userCallbacks) {
            while (!userCallbacks.isEmpty()) {
                Runnable runnable = userCallbacks.remove(0);

                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    private InputAdapter createTouchListeners() {
        return new InputAdapter() {
            private void handleTouch(
                    float x,
                    float y,
                    int pointer,
                    PointerInputEvent.EventType eventType) {
                // Scaling comes first, then truncation: with a factor of 0.5, a touch at (301, 99)
                // becomes (150, 49).
                final float rawX = (int) (x * physicalToLogicalScaleFactor);
                final float rawY = (int) (y * physicalToLogicalScaleFactor);

                float px = rawX;
                float py = rawY;

                // iOS 6 and iOS 7 report inverted axes.
                if (iOS6And7bug_invertInputAxis) {
                    // At 90 degrees (x, y) becomes (y, height - x), and at 270 it becomes (width -
                    // y, x), using SceneManager's screen size; any other angle leaves the point as
                    // it is.
                    switch (orientationAngle) {
                        case 90:
                            px = rawY;
                            py = SceneManager.getScreenHeight() - rawX;

                            break;
                        case 270:
                            px = SceneManager.getScreenWidth() - rawY;
                            py = rawX;

                            break;
                    }
                }

                // Each queued event is stamped with the wall-clock time, and its pointer and
                // coordinates are narrowed to byte and short.
                if (!paused) {
                    pointerInputBuffer.enqueue(eventType, (byte) pointer, (short) px, (short) py,
                            System.currentTimeMillis());
                }
            }

            // Returns true only for keys with a nonzero virtual code, so unmapped keys stay
            // available to later processors in the multiplexer.
            private boolean handleKey(
                    int vk,
                    boolean pressed) {
                int virtualKey = translateKeyCode(vk);

                if (virtualKey != 0) {
                    displayFocusRequired = true;

                    keyProcessEvent(virtualKey, pressed);

                    return true;
                }
                else {
                    return false;
                }
            }

            // Maps libGDX key codes to virtual codes, where 0 means ignore. Letters A..Z (29..54)
            // map to 65..90, so A = 29 becomes 65. Numpad digits (144..153) and top-row digits
            // (7..16) both map to 48..57: 144 - 96 = 48 and 7 + 41 = 48.
            private int translateKeyCode(
                    int keyCode) {
                if ((keyCode >= 29) && (keyCode <= 54)) { // alpha key
                    return keyCode + 36;
                }
                if ((keyCode >= 144) && (keyCode <= 153)) { // num key
                    return keyCode - 96;
                }
                if ((keyCode >= 7) && (keyCode <= 16)) { // num key
                    return keyCode + 41;
                }

                // BACK and ESCAPE share one code; any code not listed falls to the default branch.
                switch (keyCode) {
                    case Keys.BACK:
                    case Keys.ESCAPE:
                        return 8;
                    case Keys.TAB:
                        return 9;
                    case Keys.ENTER:
                        return 5;
                    case Keys.MINUS:
                        return 45;
                    case Keys.PLUS:
                        return 43;
                    case Keys.MENU:
                        return 7;
                    case Keys.DPAD_UP:
                        return 1;
                    case Keys.DPAD_DOWN:
                        return 4;
                    case Keys.DPAD_LEFT:
                        return 2;
                    case Keys.DPAD_RIGHT:
                        return 3;
                    default:
                        // Any control key, as tested by UIUtils.ctrl, maps to 129. Other codes up
                        // to 127 are dropped as 0, and larger codes pass through unchanged.
                        if (UIUtils.ctrl(keyCode)) {
                            return 129;
                        }

                        return (keyCode <= 127 ? 0 : keyCode);
                }
            }

            @Override
            public boolean keyDown(
                    int keycode) {
                return handleKey(keycode, true);
            }

            @Override
            public boolean keyUp(
                    int keycode) {
                return handleKey(keycode, false);
            }

            // The touch handlers always return true, so processors placed after this listener
            // never receive the touch events it sees.
            @Override
            public boolean touchDown(
                    int screenX,
                    int screenY,
                    int pointer,
                    int button) {
                handleTouch(screenX, screenY, pointer, PointerInputEvent.EventType.PRESSED);

                return true;
            }

            @Override
            public boolean touchDragged(
                    int screenX,
                    int screenY,
                    int pointer) {
                handleTouch(screenX, screenY, pointer, PointerInputEvent.EventType.DRAGGED);
                return true;
            }

            @Override
            public boolean touchUp(
                    int screenX,
                    int screenY,
                    int pointer,
                    int button) {
                handleTouch(screenX, screenY, pointer, PointerInputEvent.EventType.RELEASED);
                return true;
            }

        };
    }

    /**
     * Looks up the current application through the AppInstance singleton on every call.
     */
    public static GameApplication get() {
        return AppInstance.getInstance().getApp();
    }

    /**
     * Fills each dimension from persistent and transient variables, and rounds several values to
     * reference points with getClosestNumberFromArray. It can write the persistence file, because
     * getDaysSinceInstall and getMinutesOfGamePlay store a value when their key is missing.
     */
    public static HashMap<Integer, String> getAnalyticDimensions() {
        // The language comes from a system property, lowercased, with "en" as default, and is sent
        // as "language:language", for example "en:en".
        String language = System.getProperty("tbs.games.iso639", "en").toLowerCase();

        analyticDimensions.put(AnalyticDimension.VERSION.code, get().appVersion);
        analyticDimensions.put(AnalyticDimension.LANGUAGE.code, language + ":" + language);
        analyticDimensions.put(AnalyticDimension.DAYS_SINCE_INSTALL.code,
                getClosestNumberFromArray(getDaysSinceInstall()));
        analyticDimensions.put(AnalyticDimension.SESSIONS_COUNT.code,
                getClosestNumberFromArray(getSessionsCount()));
        analyticDimensions.put(AnalyticDimension.ACQUISITION_SOURCE.code,
                getTransientVariableValue("utm_tags", ""));

        int minutesOfGamePlay = getMinutesOfGamePlay();
        analyticDimensions.put(AnalyticDimension.MINUTES_OF_PLAY.code,
                getClosestNumberFromArray(minutesOfGamePlay));

        // Cents are rounded to the nearest dollar: 149 cents gives (149 + 50) / 100 = 1, while 150
        // gives 2.
        int moneySpentInDollars = (Integer.parseInt(getPersistentVariableValue(
                "money_cents_spent", "0")) + 50) / 100;
        analyticDimensions.put(AnalyticDimension.MONEY_SPENT.code,
                getClosestNumberFromArray(moneySpentInDollars));

        analyticDimensions.put(AnalyticDimension.GAME_ROUNDS_PLAYED.code,
                getClosestNumberFromArray(getGameRoundsPlayed()));

        analyticDimensions.put(AnalyticDimension.BUNDLE_ID.code, AppInstance.getInstance().getPlatform()
                .getBundleId());
        return analyticDimensions;
    }

    /**
     * Returns the reference point nearest to number, as a string. minDiff holds the best reference
     * value so far, and distances are measured from it. Because the test is strict, ties keep the
     * smaller point. Examples: 7 gives "5", 40 gives "30" (10 away from both 30 and 50), 25000
     * gives "10000" and -3 gives "0".
     */
    private static String getClosestNumberFromArray(
            long number) {
        int[] REFERENCE_POINTS = {
                0, 1, 2, 3, 4, 5, 10, 15, 20, 30, 50, 100, 200, 500, 1000, 2000, 5000, 10000
        };

        long minDiff = REFERENCE_POINTS[0];
        int pos = 0;
        for (int i = 1; i < REFERENCE_POINTS.length; i++) {
            if (Math.abs(REFERENCE_POINTS[i] - number) < Math.abs(minDiff - number)) {
                minDiff = REFERENCE_POINTS[i];
                pos = i;
            }
        }

        return "" + REFERENCE_POINTS[pos];
    }

    /**
     * If no install date is stored, today's date is saved as yyyy-MM-dd under INSTALL_DATE_KEY.
     * Whole elapsed days come from integer division by 86,400,000 ms, so 36 hours gives 1. A parse
     * failure prints a stack trace and returns 0.
     */
    public static long getDaysSinceInstall() {
        String dateOfInstall = getPersistentVariableValue(INSTALL_DATE_KEY, "");
        if (dateOfInstall.isEmpty()) {
            dateOfInstall = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System
                    .currentTimeMillis());
            setPersistentVariableValue(INSTALL_DATE_KEY, dateOfInstall);
        }
        long days = 0;
        try {
            Date dateOfInstallDate = DateUtil.parseDate(dateOfInstall);
            long now = System.currentTimeMillis();
            days = (int) ((now - dateOfInstallDate.getTime()) / (24 * 60 * 60 * 1000));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return days;
    }

    /**
     * A stored value that is not a whole number makes Long.parseLong throw NumberFormatException
     * to the caller.
     */
    public static long getGameRoundsPlayed() {
        String strValue = getPersistentVariableValue("game_rounds_played", "0");
        long roundCount = Long.parseLong(strValue);

        return roundCount;
    }

    /**
     * Adds stored session time to the running session, each floored to whole minutes on its own,
     * so 90 s stored plus 90 s running gives 1 + 1 = 2, not 3. A missing, zero or unparseable
     * last_session_start is replaced by now and saved, which makes the running part 0.
     */
    public static int getMinutesOfGamePlay() {
        long totalDuration = Long.parseLong(getPersistentVariableValue("total_sessions_duration", "0"));
        totalDuration /= 60 * 1000;

        long start = 0;
        try {
            start = Long.parseLong(getPersistentVariableValue("last_session_start", "0"));
        }
        catch (Exception e) { }

        if (start == 0) {
            start = System.currentTimeMillis();
            setPersistentVariableValue("last_session_start", String.valueOf(start));
        }

        long tempDuration = System.currentTimeMillis() - start;
        tempDuration /= 60 * 1000;

        return (int) (totalDuration + tempDuration);
    }

    /**
     * Loads lazily on first use; the stored value is returned through toString, so numbers come
     * back as text.
     */
    public static String getPersistentVariableValue(
            String varName,
            String defaultValue) {
        if (!persistentVariables.containsKey("loaded")) {
            getPersistentVariables();
        }

        return persistentVariables.containsKey(varName) ? persistentVariables.get(varName)
                .toString() : defaultValue;
    }

    /**
     * Loads the file only while the "loaded" marker is missing or not 1. The marker is stored in
     * the same object, so it is written to the file as well. If the file does not exist, the
     * marker stays unset and every later access tries to read the file again. On a read or parse
     * error, the in-memory object is kept, and no write goes over the file while it stays unread.
     */
    public static JsonObject getPersistentVariables() {
        if (!persistentVariables.containsKey("loaded") || !persistentVariables.get("loaded").equals(1)) {
            try {
                String path = AppInstance.getInstance().getPlatform()
                        .resolveStoragePath(getPersistentVariablesLocation());

                FileHandle file = Gdx.files.local(path);
                if (file.exists()) {
                    String data = file.readString();
                    // The parsed object replaces the in-memory one and drops entries held only in
                    // memory; a top-level value that is not a JSON object fails the cast and lands
                    // in the catch.
                    persistentVariables = (JsonObject) new JsonParser()
                            .parseText(data);
                    persistentVariables.put("loaded", 1);
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }

        return persistentVariables;
    }

    private static String getPersistentVariablesLocation() {
        return "pervars.json";
    }

    public static long getSessionsCount() {
        return Long.parseLong(getPersistentVariableValue("sessions_count", "0"));
    }

    public static String getTransientVariableValue(
            String varName,
            String defaultValue) {
        return transientVariables.containsKey(varName) ? transientVariables.get(varName) : defaultValue;
    }

    /**
     * Values are stored as strings and read back with Integer.parseInt, and a missing key counts
     * as 0: increasing by 2 with "3" stored gives "5". A stored value that is not an int makes
     * parseInt throw to the caller.
     */
    public static void increasePersistentVariableValue(
            String varName,
            int byHowMuch) {
        if (!persistentVariables.containsKey("loaded")) {
            getPersistentVariables();
        }

        int value =
                persistentVariables.containsKey(varName) ? Integer.parseInt(persistentVariables
                        .get(varName).toString()) : 0;

        persistentVariables.put(varName, String.valueOf(value + byHowMuch));
        try {
            String path = AppInstance.getInstance().getPlatform()
                    .resolveStoragePath(getPersistentVariablesLocation());

            FileHandle file = Gdx.files.local(path);
            // Writes only when the file was read or does not exist yet, so an existing file that
            // failed to load is not overwritten with in-memory data.
            if (persistentVariables.containsKey("loaded") || !file.exists()) {
                file.writeString(persistentVariables.toJson(), false);
            }

        }
        catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    public static boolean isAndroid() {
        return Gdx.app.getType() == Application.ApplicationType.Android;
    }

    public static boolean isEmulator() {
        return Gdx.app.getType() == Application.ApplicationType.Desktop;
    }

    public static boolean isIOS() {
        return Gdx.app.getType() == Application.ApplicationType.iOS;
    }

    /**
     * Lets one modification keep causing repaints for as long as it stays in the three-entry
     * history.
     */
    private boolean isScreenHistoryModified() {
        int len = screenModifiedHistory.length;

        for (int i = 0; i < len; i++) {
            if (screenModifiedHistory[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same test as isEmulator, so any desktop run counts here.
     */
    public static boolean isSteam() {
        return Gdx.app.getType() == Application.ApplicationType.Desktop;
    }

    /**
     * Adds the time since last_session_start to total_sessions_duration, both in milliseconds. A
     * start of 0 means there is nothing to add, and last_session_start itself is left unchanged.
     */
    public static void logStopSession() {
        try {
            long oldTotalTime = Long.parseLong(getPersistentVariableValue("total_sessions_duration",
                    "0"));

            long start = Long.parseLong(getPersistentVariableValue("last_session_start", "0"));
            if (start == 0) { // was reset
                return;
            }
            long tempTotalTime = System.currentTimeMillis() - start;

            setPersistentVariableValue("total_sessions_duration",
                    String.valueOf(oldTotalTime + tempTotalTime));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Desktop runs disallow the dialog unless SceneManager.debugMode is on.
     */
    public static boolean rateUsDialogNotAllowed() {
        return (isSteam() && !SceneManager.debugMode);
    }

    /**
     * Uses the same guard as the setters, so before a successful load it writes only when no file
     * exists yet.
     */
    public static void savePersistentVariables() {
        try {
            final String path = AppInstance.getInstance().getPlatform()
                    .resolveStoragePath(getPersistentVariablesLocation());
            FileHandle file = Gdx.files.local(path);
            if (persistentVariables.containsKey("loaded") || !file.exists()) {
                file.writeString(persistentVariables.toJson(), false);
            }
        }
        catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    public static void setGameRoundsPlayed(
            long numberOfGameRoundsPlayed) {
        setPersistentVariableValue("game_rounds_played",
                String.valueOf(numberOfGameRoundsPlayed));
    }

    /**
     * Every set rewrites the whole file, unless it exists and could not be read; a write failure
     * only prints a stack trace, and the value stays in memory.
     */
    public static void setPersistentVariableValue(
            String varName,
            String value) {
        if (!persistentVariables.containsKey("loaded")) {
            getPersistentVariables();
        }

        persistentVariables.put(varName, value);

        try {
            String path = AppInstance.getInstance().getPlatform()
                    .resolveStoragePath(getPersistentVariablesLocation());

            FileHandle file = Gdx.files.local(path);
            if (persistentVariables.containsKey("loaded") || !file.exists()) {
                file.writeString(persistentVariables.toJson(), false);
            }

        }
        catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    public static void setScreenModificationTracked(
            final boolean trackModification) {
        GameApplication.screenModificationTracked = trackModification;
    }

    /**
     * Only raises the flag: false is ignored, and so is true while tracking is off, which render
     * switches off during painting.
     */
    public static void setScreenModified(
            final boolean modified) {
        if (screenModificationTracked && modified) {
            GameApplication.screenModified = modified;
        }
    }

    /**
     * If called during painting, the immediate mark is dropped, but the delayed flag re-marks the
     * screen after painting. If called between frames, that frame repaints and the one after it
     * does too.
     */
    public static void setScreenRefreshForced() {
        setScreenModified(true);
        screenModifiedDelayed = true;
    }

    public static void setSessionsCount(
            int sessionsCount) {
        setPersistentVariableValue("sessions_count", String.valueOf(sessionsCount));
    }

    /**
     * Each call only forces the refreshes that one setScreenRefreshForced call gives.
     */
    public static void setTimeBasedShaderUsed() {
        setScreenRefreshForced();
    }

    public static void setTransientVariableValue(
            String varName,
            String value) {
        transientVariables.put(varName, value);

    }

    /**
     * A feature flag is checked first, then iOS with platform review support, then the desktop
     * rule of rateUsDialogNotAllowed.
     */
    public static boolean shouldSkipInGameRateUsDialog() {
        if (FeatureFlags.isEnabled((byte) 31)) {
            return true;
        }

        if (GameApplication.isIOS() && AppInstance.getInstance().getPlatform().isReviewSupported()) {
            return true;
        }

        return rateUsDialogNotAllowed();
    }

    /**
     * Builds a new ViewportCalculator each frame from the camera's viewport size and the platform
     * rotation. State changes only when the virtual or the physical size differs from the stored
     * one.
     */
    private void updateBufferFromScreenCamera(
            OrthographicCamera camera) {
        final int physicalWidth = (int) camera.viewportWidth;
        final int physicalHeight = (int) camera.viewportHeight;

        final Size newPhysicalScreenSize = new Size(physicalWidth, physicalHeight);

        final String hardcodedSliceKey = "";
        int screenRotationAngle = midlet.getPlatform().getRotation();

        final ViewportCalculator vpc = new ViewportCalculator(newPhysicalScreenSize,
                screenRotationAngle, hardcodedSliceKey);
        Size newVirtualSize = vpc.getVirtualSize();

        if (!virtualSize.sameAs(newVirtualSize) || !screenSize.sameAs(newPhysicalScreenSize)) {

            virtualSize.set(newVirtualSize);
            screenSize.set(newPhysicalScreenSize);

            // On a change, the touch scale, buffer size and stored sizes are updated together, and
            // the calculator is printed to stderr.
            physicalToLogicalScaleFactor = vpc.getScaleFactor();

            bufferRenderer.resize(virtualSize.width, virtualSize.height);

            System.err.println(vpc);

            // render calls this before incrementing frameIndex, so the first sizing sends no
            // SIZE_CHANGED, while later changes do.
            if (frameIndex != 0) {
                onSystemEvent(SystemEvent.SIZE_CHANGED);
            }
        }

    }

    /**
     * Shifts the entries one step toward the end, dropping the oldest, then records the current
     * flag: [a, b, c] becomes [m, a, b].
     */
    private void updateScreenHistory() {
        System
                .arraycopy(screenModifiedHistory, 0, screenModifiedHistory, 1, screenModifiedHistory.length - 1);
        screenModifiedHistory[0] = screenModified;
    }

    public void addCompletedHttpTransaction(
            HttpTransaction transaction) {
        httpManager.enqueue(transaction);
    }

    /**
     * Removing first keeps a listener in the multiplexer only once and moves it to the end, where
     * it gets events only after earlier processors decline them. The multiplexer is then
     * reinstalled as the input processor.
     */
    public void addListener(
            InputAdapter listener) {
        multiplexer.removeProcessor(listener);
        multiplexer.addProcessor(listener);
        Gdx.input.setInputProcessor(multiplexer);
    }

    public void addUserCallback(
            Runnable runnable) {
        synchronized (userCallbacks) {
            userCallbacks.add(runnable);
        }
    }

    /**
     * Rebuilds the order as gesture detector, then the given listener, then the built-in
     * touch-and-key listener. Since the multiplexer stops at the first processor that returns
     * true, the gesture detector sees events first.
     */
    public void addZoomListener(
            GestureDetector gestureDetector,
            InputAdapter touchAndKeyListener2) {
        multiplexer.clear();

        addListener(gestureDetector);
        addListener(touchAndKeyListener2);
        addListener(touchAndKeyListener);
    }

    /**
     * The disposed flag makes repeated calls do nothing.
     */
    @Override
    public void dispose() {
        if (!disposed) {
            disposed = true;

            bufferRenderer.dispose();
            graphics.dispose();
            audioManager.dispose();
        }
    }

    /**
     * Runs once. onSystemEvent gets EXIT before resources are disposed, though the base handler
     * ignores it. Then the buffer, graphics and audio are disposed, the app is detached, assets
     * are cleared, and Gdx.app.exit is posted to run on the render thread. Once exitingApp is set,
     * render returns at its next check.
     */
    public final void exitApp() {
        if (!exitingApp) {
            exitingApp = true;

            onSystemEvent(SystemEvent.EXIT);
            dispose();

            midlet.setApp(null);

            AssetCache.disposeAll();

            Gdx.app.postRunnable(new Runnable() {

                @Override
                public void run() {
                    Gdx.app.exit();
                }
            });
        }
    }

    /**
     * Height over width of the virtual size; a width of 0 makes the float division give infinity
     * or NaN.
     */
    public float getAspectRatioVertical() {
        return getHeight() / getWidth();
    }

    public AdsHandler getAdsHandler() {
        return midlet.getAdsHandler();
    }

    /**
     * A phone: the platform reports no tablet form factor.
     */
    public boolean isSmallScreen() {
        return midlet.getAdsHandler().getFormFactor() == 0;
    }

    /**
     * Repaints the whole screen on the next frame.
     */
    public void refresh() {
        setScreenRefreshForced();
    }

    public Graphics getGraphics() {
        return graphics;
    }

    public float getHeight() {
        return virtualSize.height;
    }

    public Size getPhysicalScreenSize() {
        return screenSize;
    }

    public float getPhysicalToLogicalScaleFactor() {
        return physicalToLogicalScaleFactor;
    }

    public TextEditor getTextEditor() {
        return AppInstance.getInstance().getTextEditor();
    }

    public float getWidth() {
        return virtualSize.width;
    }

    public final boolean isExitingApp() {
        return exitingApp;
    }

    public boolean isStartCompleted() {
        return startCompleted;
    }

    public boolean keyIsAnyTyped() {
        return keyIsAnyTyped;
    }

    /**
     * Within this class, the key query results change only at keyUpdateStates or keyResetStates.
     */
    public boolean keyIsPressed(
            int keyCode) {
        return keysPressed.contains(keyCode);
    }

    public boolean keyIsReleased(
            int keyCode) {
        return keysReleased.contains(keyCode);
    }

    public boolean keyIsTyped(
            int keyCode) {
        return keysTyped.contains(keyCode);
    }

    public void keyPressed(
            int vk) {
        keyProcessEvent(vk, true);
    }

    /**
     * A key code of 0 is dropped. Any other code goes into the pressed or the released deferred
     * set once, however many events arrive before the next keyUpdateStates.
     */
    void keyProcessEvent(
            int key,
            boolean press) {
        if (key == 0) {
            return;
        }

        synchronized (keyMonitor) {
            // Deferred until the next keyUpdateStates()
            KeySet set = press ? keysPressedDeferred : keysReleasedDeferred;
            if (!set.contains(key)) {
                set.add(key);
            }
        }
    }

    public void keyReleased(
            int vk) {
        keyProcessEvent(vk, false);
    }

    /**
     * Also empties the pointer queue, so no input from before the reset survives.
     */
    public void keyResetStates() {
        synchronized (keyMonitor) {
            keysTyped.clear();
            keysReleased.clear();
            keysPressed.clear();
            keysPressedDeferred.clear();
            keysReleasedDeferred.clear();
            keyIsAnyTyped = false;
        }

        pointerInputBuffer.clear();
    }

    /**
     * Promotes deferred events. Typed keys are those pressed since the last update that were not
     * already held. Held keys lose those released at the previous update, so a key released in
     * frame N is both pressed and released after update N, and leaves keysPressed at update N+1. A
     * key pressed and released within one frame is typed, pressed and released at once, then
     * cleared at the next update.
     */
    public void keyUpdateStates() {
        synchronized (keyMonitor) {
            keysTyped.clear();
            keysTyped.addAll(keysPressedDeferred);
            keysTyped.removeAll(keysPressed);

            keyIsAnyTyped = keysTyped.size() > 0;

            keysPressed.removeAll(keysReleased);
            keysPressed.merge(keysPressedDeferred);
            keysReleased.clear();
            keysReleased.addAll(keysReleasedDeferred);
            keysReleasedDeferred.clear();
            keysPressedDeferred.clear();

            if (DEBUG_KEYS) {
                System.err.println("Keys typed:" + keysTyped + ", pressed:" + keysPressed
                        + ", released:" + keysReleased);
            }
        }
    }

    /**
     * Only START, INTERRUPT and RESUME are handled in this class. They reset key and pointer
     * state, zero the next msElapsed, mark the screen and invalidate the buffer; EXIT,
     * SIZE_CHANGED and NONE do nothing here.
     */
    public void onSystemEvent(
            SystemEvent systemEvent) {
        if ((systemEvent == SystemEvent.START) || (systemEvent == SystemEvent.INTERRUPT)
                || (systemEvent == SystemEvent.RESUME)) {
            setScreenModified(true);

            resetMsElapsed = true;

            keyResetStates();

            if (bufferRenderer != null) {
                bufferRenderer.invalidate();
            }

            // START also counts a session and records its start time, which getMinutesOfGamePlay
            // and logStopSession read; each setter rewrites the file.
            if (systemEvent == SystemEvent.START) {
                startCompleted = true;

                setPersistentVariableValue("sessions_count",
                        String.valueOf(getSessionsCount() + 1));
                setPersistentVariableValue("last_session_start", String.valueOf(System.currentTimeMillis()));
            }
        }
    }

    public void removeListener(
            InputAdapter listener) {
        multiplexer.removeProcessor(listener);
    }

    public void removeZoomListener(
            GestureDetector gestureDetector) {

        removeListener(gestureDetector);

        Gdx.input.setInputProcessor(multiplexer);

    }

    public void render(
            OrthographicCamera camera,
            int elapsedMs) {
        if (exitingApp) {
            return;
        }

        // Keeps a rolling average over the last 30 frames of the per-second FPS reading; the 31st
        // sample pushes out the oldest.
        int curSecFPS = Gdx.graphics.getFramesPerSecond();
        fpsQueueArray.add(curSecFPS);
        if (fpsQueueArray.size() > 30) {
            fpsQueueArray.remove(0);
        }
        float fpsEmperical = 0;
        for (Integer fps : fpsQueueArray) {
            fpsEmperical += fps;
        }
        fpsAverage = fpsEmperical / (float) fpsQueueArray.size();

        // Milis since last frame update!
        msElapsed = resetMsElapsed ? 0 : elapsedMs;
        resetMsElapsed = false;

        // Sizing runs before START, so the first START already has a sized buffer and touch scale.
        updateBufferFromScreenCamera(camera);

        if (!started) {
            started = true;

            vibrationSupported = Gdx.input.isPeripheralAvailable(Input.Peripheral.Vibrator);

            onSystemEvent(SystemEvent.START);
        }

        frameIndex++;

        // Queued HTTP results and user callbacks run on this thread, before game logic, each
        // frame.
        callCompletedHttpTransactionUserCallbacks();

        callUserCallbacks();

        // Nothing is ticked, painted or presented until the viewport gives a non-empty virtual
        // size; audio still updates.
        if (!virtualSize.isEmpty()) {
            if (!midlet.getPlatform().isPlatformPaused()) {
                tickGameLogic();
            }

            // tickGameLogic may call exitApp, which disposes the buffer and graphics, so the frame
            // stops here.
            if (exitingApp) {
                return;
            }

            // A repaint is due if the screen is marked and the text editor is hidden, or if any of
            // the last three repaints started marked.
            boolean refreshScreen =
                    (screenModified && !AppInstance.getInstance().getTextEditor().isVisible())
                            || isScreenHistoryModified();

            if (!AppInstance.getInstance().getTextEditor().isVisible()) {
                // A held pointer marks the screen after the decision, so it triggers the next
                // frame's repaint, not this one.
                screenModified |= PointerInput.isAnyPointerPressed();
            }
            // Refresh at least every half a second.
            if ((System.currentTimeMillis() - screenLastUpdateTime) > 500) {
                refreshScreen = true;
            }

            // On desktop this block runs every frame, but paintGameView still runs only when
            // refreshScreen is true; nothing is drawn while the platform is paused.
            if ((refreshScreen || isEmulator()) && !midlet.getPlatform().isPlatformPaused()) {
                updateScreenHistory();

                // The flag is cleared before painting and tracking is switched off, so marks made
                // inside paintGameView are ignored until tracking comes back on after the buffer
                // is finished.
                screenModified = false;
                screenModificationTracked = false;

                bufferRenderer.begin(camera);
                final int pw = (int) screenSize.width;
                final int ph = (int) screenSize.height;

                // The GL viewport uses the physical pixel size, while graphics is started with the
                // logical scale factor.
                Gdx.gl20.glViewport(0, 0, pw, ph);
                graphics.start(camera, physicalToLogicalScaleFactor);
                if (refreshScreen) {
                    paintGameView(graphics);
                    screenLastUpdateTime = System.currentTimeMillis();
                }
                // The FPS label and the editor's typing line, with a trailing underscore, are
                // drawn over the frame whenever this block runs.
                if (UiFactory.getInstance().fpsLabel != null) {
                    UiFactory.getInstance().fpsLabel.drawText(graphics, "FPS: " + Gdx.graphics.getFramesPerSecond(),
                            10f, 100f, 0);
                }
                String typing = AppInstance.getInstance().getTextEditor().typing;
                if (typing != null) {
                    UiFactory.getInstance().fontWhite.drawText(graphics, typing + "_", 10f, 10f, 0);
                }
                graphics.stop();

                bufferRenderer.stop();
                screenModificationTracked = true;

                // A forced refresh is re-marked here, after tracking is back on, so the next frame
                // repaints as well.
                if (screenModifiedDelayed) {
                    screenModifiedDelayed = false;
                    setScreenModified(true);
                }
            }

            // The buffer is presented every frame, even without a repaint, so the last painted
            // image stays visible.
            bufferRenderer.present(graphics, camera);
            Gdx.gl20.glFlush();
        }

        audioManager.update();
    }

    public abstract void paintGameView(
            Graphics graphics_midp);

    public void setOrientation(
            Orientation newOrientation) {

        AppInstance.getInstance().getPlatform().applyOrientation(newOrientation);
    }

    public abstract void tickGameLogic();

    /**
     * Vibrates only if a vibrator was found at the first render and vibration is enabled; any
     * Throwable from the platform call is swallowed.
     */
    public final void vibrationActivate(
            int timeInMillis) {
        if (vibrationSupported && vibrationIsEnabled()) {
            try {
                midlet.vibrate(timeInMillis);
            }
            catch (Throwable ignored) {

            }
        }
    }

    public final boolean vibrationIsEnabled() {
        return vibrationEnabled;
    }

    public final void vibrationSetEnabled(
            boolean enabled) {
        if (vibrationIsEnabled() != enabled) {
            vibrationEnabled = enabled;
        }
    }

    public enum SystemEvent {
        NONE, START, INTERRUPT, RESUME, EXIT, SIZE_CHANGED
    }

    /**
     * Each code is the integer key used in the map that getAnalyticDimensions returns.
     */
    public enum AnalyticDimension {
        VERSION(1), LANGUAGE(2), DAYS_SINCE_INSTALL(3), SESSIONS_COUNT(4), ACQUISITION_SOURCE(5), MINUTES_OF_PLAY(
                6), MONEY_SPENT(7), GAME_ROUNDS_PLAYED(8), ACQUISITION_MEDIUM(9), BUNDLE_ID(10);

        private final int code;

        private AnalyticDimension(final int code) {
            this.code = code;
        }
    }

    public enum Orientation {
        UNSPECIFIED, ROTATE_NONE, ROTATE_90
    }

    /**
     * When true, keyUpdateStates prints the three key sets to stderr on each call.
     */
    public static boolean DEBUG_KEYS = false;
}
