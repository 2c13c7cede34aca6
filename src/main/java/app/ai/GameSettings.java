/*
 * Keeps the player's app settings as fields with defaults, and stores them in the libGDX
 * preferences named "settings". load reads each key and falls back to the field's current value,
 * so a missing key keeps its default; save writes the same keys back and flushes them. Sound,
 * music and vibration have no fields here: they are read from and written to the canvas's audio
 * player and vibration switch, so the canvas resources must exist before either call. Fields that
 * neither method names, such as showAllItems or clientFlags, last only while the app runs.
 */
package app.ai;

import app.levels.CampaignManager;
import app.session.LoginMethod;
import app.ui3.Language;
import calnenix.CalneNixCanvas;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import platform.AudioManager;

/**
 * The player's settings of the app: account, language, display, sound and consent choices. load and
 * save keep them in the app's preferences.
 */
public class GameSettings {
    private static final String PREFERENCES = "settings";
    private final CalneNixCanvas canvas;

    // ---------- account ----------
    public String username = "";
    public String userName;
    public String password = "";
    /**
     * Private, so it is reached only through getLoginMethod, getLoginType and setLoginMethod; it
     * is stored by ordinal.
     */
    private LoginMethod loginMethod = LoginMethod.Unknown;

    // ---------- language and display ----------
    /** The id of the chosen language (app.ui3.Language); its texts file is loaded at the start. */
    public byte language;

    /** The chosen language, which writes counts into texts. */
    public Language getLocalizer() {
        return Language.get(language);
    }
    public byte fontSize;
    public int preferredOrientation;
    public int bracketStyle;
    public boolean fixedFps;
    public boolean showFps;
    public boolean showTips = true;
    public boolean showCoordinates;
    public boolean showRangeBorders = true;
    public boolean outlineActiveUnits = true;
    public boolean showTerrainBonus = true;
    public boolean showFlagged;
    public boolean showPuzzles = true;
    public boolean showAllItems;
    public boolean showSpecialOffers = true;
    public boolean compactChat;
    public boolean chatEnabled = true;
    public boolean silentErrors;
    /** Whether the app logs what it does, for finding faults. */
    public boolean tracingEnabled;
    private boolean advancedMode;
    /**
     * Has no setter, so only load changes it.
     */
    private boolean animationsEnabled = true;

    // ---------- play ----------
    /** Whether the settings of the player are used in games. */
    public boolean enabled = true;
    public boolean autoConfirmMoves;
    public boolean autoConfirmOthers;
    /** Whether a player keeps the turn after an action. */
    public boolean keepTurn;
    /**
     * Set only by load and recordMissionWon, which keeps the three campaign values moving
     * together.
     */
    private int lastMapIndex;
    private int campaignProgress;
    private int maxMissionIndex;
    private byte value;

    // ---------- consent and shop ----------
    public boolean adsConsent;
    public boolean consentUnset = true;
    public boolean rewardedVideoEnabled = true;
    public boolean purchasesDisabled;
    /** The number of free uses left. */
    public int remaining;
    public int clientFlags;

    public GameSettings(CalneNixCanvas canvas) {
        this.canvas = canvas;
    }

    private Preferences preferences() {
        // Gdx.app is null when no libGDX application is running, so this returns null, and load
        // and save then return without doing anything.
        return Gdx.app == null ? null : Gdx.app.getPreferences(PREFERENCES);
    }

    /** Reads the settings from the preferences; missing ones keep their defaults. */
    public void load() {
        Preferences p = preferences();
        if (p == null) {
            return;
        }
        this.username = p.getString("username", this.username);
        // userName copies username only here, so a later change to username does not reach it.
        this.userName = this.username;
        this.password = p.getString("password", this.password);
        // Clamps the stored ordinal into the enum's range, so a stored value that no longer fits
        // cannot throw. With N values, a stored -1 gives index 0 and a stored N+2 gives index N-1.
        this.loginMethod = LoginMethod.values()[Math.max(0, Math.min(LoginMethod.values().length - 1, p.getInteger("loginMethod", this.loginMethod.ordinal())))];
        // getInteger gives an int and the cast keeps its low 8 bits. save widens the byte back, so
        // values from -128 to 127 survive a round trip.
        this.language = (byte) p.getInteger("language", this.language);
        this.fontSize = (byte) p.getInteger("fontSize", this.fontSize);
        this.preferredOrientation = p.getInteger("preferredOrientation", this.preferredOrientation);
        this.bracketStyle = p.getInteger("bracketStyle", this.bracketStyle);
        this.fixedFps = p.getBoolean("fixedFps", this.fixedFps);
        this.showFps = p.getBoolean("showFps", this.showFps);
        this.showTips = p.getBoolean("showTips", this.showTips);
        this.showCoordinates = p.getBoolean("showCoordinates", this.showCoordinates);
        this.showRangeBorders = p.getBoolean("showRangeBorders", this.showRangeBorders);
        this.outlineActiveUnits = p.getBoolean("outlineActiveUnits", this.outlineActiveUnits);
        this.showTerrainBonus = p.getBoolean("showTerrainBonus", this.showTerrainBonus);
        this.showFlagged = p.getBoolean("showFlagged", this.showFlagged);
        this.showPuzzles = p.getBoolean("showPuzzles", this.showPuzzles);
        this.compactChat = p.getBoolean("compactChat", this.compactChat);
        this.chatEnabled = p.getBoolean("chatEnabled", this.chatEnabled);
        this.advancedMode = p.getBoolean("advancedMode", this.advancedMode);
        this.animationsEnabled = p.getBoolean("animationsEnabled", this.animationsEnabled);
        this.autoConfirmMoves = p.getBoolean("autoConfirmMoves", this.autoConfirmMoves);
        this.autoConfirmOthers = p.getBoolean("autoConfirmOthers", this.autoConfirmOthers);
        this.keepTurn = p.getBoolean("keepTurn", this.keepTurn);
        this.lastMapIndex = p.getInteger("lastMapIndex", this.lastMapIndex);
        this.campaignProgress = p.getInteger("campaignProgress", this.campaignProgress);
        this.maxMissionIndex = p.getInteger("maxMissionIndex", this.maxMissionIndex);
        this.value = (byte) p.getInteger("value", this.value);
        this.adsConsent = p.getBoolean("adsConsent", this.adsConsent);
        this.consentUnset = p.getBoolean("consentUnset", this.consentUnset);
        this.remaining = p.getInteger("remaining", this.remaining);
        // The current state of the player is the default, so sound and music stay as they are when
        // their keys are missing.
        AudioManager audio = this.canvas.resources.sound.soundPlayer;
        audio.setSoundEnabled(p.getBoolean("sound", audio.isSoundEnabled()));
        audio.setMusicEnabled(p.getBoolean("music", audio.isMusicEnabled()));
        this.canvas.vibrationSetEnabled(p.getBoolean("vibration", this.canvas.vibrationIsEnabled()));
    }

    /** Writes the settings to the preferences. */
    public void save() {
        Preferences p = preferences();
        if (p == null) {
            return;
        }
        // A null name or password is written as an empty string, so after the next load it reads
        // back as "" rather than null.
        p.putString("username", this.username == null ? "" : this.username);
        p.putString("password", this.password == null ? "" : this.password);
        p.putInteger("loginMethod", this.loginMethod.ordinal());
        p.putInteger("language", this.language);
        p.putInteger("fontSize", this.fontSize);
        p.putInteger("preferredOrientation", this.preferredOrientation);
        p.putInteger("bracketStyle", this.bracketStyle);
        p.putBoolean("fixedFps", this.fixedFps);
        p.putBoolean("showFps", this.showFps);
        p.putBoolean("showTips", this.showTips);
        p.putBoolean("showCoordinates", this.showCoordinates);
        p.putBoolean("showRangeBorders", this.showRangeBorders);
        p.putBoolean("outlineActiveUnits", this.outlineActiveUnits);
        p.putBoolean("showTerrainBonus", this.showTerrainBonus);
        p.putBoolean("showFlagged", this.showFlagged);
        p.putBoolean("showPuzzles", this.showPuzzles);
        p.putBoolean("compactChat", this.compactChat);
        p.putBoolean("chatEnabled", this.chatEnabled);
        p.putBoolean("advancedMode", this.advancedMode);
        p.putBoolean("animationsEnabled", this.animationsEnabled);
        p.putBoolean("autoConfirmMoves", this.autoConfirmMoves);
        p.putBoolean("autoConfirmOthers", this.autoConfirmOthers);
        p.putBoolean("keepTurn", this.keepTurn);
        p.putInteger("lastMapIndex", this.lastMapIndex);
        p.putInteger("campaignProgress", this.campaignProgress);
        p.putInteger("maxMissionIndex", this.maxMissionIndex);
        // The byte is widened to an int here, and load narrows it again.
        p.putInteger("value", this.value);
        p.putBoolean("adsConsent", this.adsConsent);
        p.putBoolean("consentUnset", this.consentUnset);
        p.putInteger("remaining", this.remaining);
        AudioManager audio = this.canvas.resources.sound.soundPlayer;
        p.putBoolean("sound", audio.isSoundEnabled());
        p.putBoolean("music", audio.isMusicEnabled());
        p.putBoolean("vibration", this.canvas.vibrationIsEnabled());
        // Commits the puts to storage; values put without a flush may not be kept.
        p.flush();
    }

    /**
     * Does nothing beyond save.
     */
    public void saveAll() {
        save();
    }

    public LoginMethod getLoginMethod() {
        return this.loginMethod;
    }

    /**
     * Returns the same field as getLoginMethod.
     */
    public LoginMethod getLoginType() {
        return this.loginMethod;
    }

    public void setLoginMethod(LoginMethod loginMethod) {
        this.loginMethod = loginMethod;
    }

    public boolean isAdvancedMode() {
        return this.advancedMode;
    }

    public void setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
    }

    public boolean isAnimationsEnabled() {
        return this.animationsEnabled;
    }

    public int getLastMapIndex() {
        return this.lastMapIndex;
    }

    public int getCampaignProgress() {
        return this.campaignProgress;
    }

    public int getMaxMissionIndex() {
        return this.maxMissionIndex;
    }

    /**
     * Records a won campaign mission: the next mission opens in the list, which then starts there.
     */
    public void recordMissionWon(int index) {
        // Caps the next mission at the last one. With 5 missions, winning index 2 gives next 3;
        // winning index 4 gives min(5, 4) = 4, so the list stays on the last mission.
        int next = Math.min(index + 1, CampaignManager.getMissionCount() - 1);
        // Max keeps a replayed earlier mission from lowering progress. Progress can reach the
        // mission count (5 after winning index 4), while maxMissionIndex stays capped at count
        // minus one.
        this.campaignProgress = Math.max(this.campaignProgress, index + 1);
        this.maxMissionIndex = Math.max(this.maxMissionIndex, next);
        // This is set with no max, so winning mission 0 again moves the list start back to 1.
        this.lastMapIndex = next;
        // Saves at once, so the won mission is kept even if the app stops before the next save.
        save();
    }

    /** Keeps the index of the setting that the player picked last. */
    public void setValue(byte value) {
        // Saves nothing by itself; the value is written at the next save.
        this.value = value;
    }
}
