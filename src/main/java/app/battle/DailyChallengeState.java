/*
 * Holds one player's account, profile and social lists, together with a JSON map of counters and
 * settings kept in a file per player id. loadStats is the gate to that map. On each call it may
 * start or advance a metadata download, and until the counters file has been read it tries to read
 * it and replace the map. The counter writers compare the new value with the stored one, log a
 * metrics event for each configured step crossed, then store the value and optionally save. The
 * daily challenge's map id, game id, replay link and paid-solution map id live in one nested
 * object under a single key. Rank and permission checks go through the inherited hasFlag.
 */
package app.battle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import app.config.GameConfig;
import app.maps.Terrain;
import app.shop2.ItemType;
import json.JsonObject;
import app.json.JsonParser;
import app.level2.MapInfo;
import app.render.AppInstance;
import app.render.GameApplication;
import app.shop2.TimedOffer;
import app.ui3.RemoteXmlResource;
import app.ui3.UiFactory;
import calnenix.game.ui.LinkAction;
import calnenix.scene.chat.PrivateMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.HashMap;
import java.util.List;

public class DailyChallengeState extends CommandType {
    public long ticks;
    private final String challengeKey;
    /**
     * availableList is the same list object as friends, and completedList the same as friendOf.
     * The constructor and reinitialize assign both names together, so code may write through
     * either name.
     */
    public List<CommandType> availableList;
    public List<CommandType> completedList;
    public List<CommandType> emptyList;
    public List<Game> pendingList;
    public MapInfo[] ownedUnits;
    public MapInfo[] presetUnits;
    public MapInfo[] lastUnits;
    /**
     * One map shared under three names: the constructor sets offers and timedOffers to this same
     * object. Assigning a new map to one field leaves the other two on the old map.
     */
    public HashMap<Integer, TimedOffer> iconCache;
    public PrivateMessage chatView;
    /**
     * The counters map behind every getter and setter below. Read it through loadStats, which may
     * replace this object with the one parsed from the counters file.
     */
    private JsonObject stats;
    /**
     * Null until loadStats starts the metadata download. Once it is set, each loadStats call
     * passes it to the download manager's update.
     */
    private RemoteXmlResource metadata;
    public JsonObject pendingStats;
    /**
     * Per counter key, the steps whose crossing recordIntThreshold reports. stringThresholds holds
     * the same for float counters, as decimal strings parsed at check time.
     */
    private HashMap<String, int[]> intThresholds;
    private HashMap<String, String[]> stringThresholds;

    // ---------- account ----------
    public String username = "";
    public String password;
    public String authToken;
    public String biography;
    public String extraInfo;
    public String clientVersion;
    public String lastLoginText;
    public JsonObject extraJson;
    public boolean calneNixAccount;
    public boolean freeNameChange;
    public boolean needsSave;
    public boolean rememberMe;
    public int type;
    public int platform;
    /** The undo tokens held, as the profile and shop replies send them (419); a turn's undo takes one. */
    public int freeUndoCount;
    public long lastLogin;
    public Date expiryDate;
    public Object premiumAccount;
    public HashSet<Integer> idSet = new HashSet<>();

    // ---------- profile ----------
    /** The player's friends and the players whose friend the player is: availableList and completedList. */
    public ArrayList<CommandType> friends = new ArrayList<>();
    public List<CommandType> friendOf = new ArrayList<>();
    public List<CommandType> linkedPlayers = new ArrayList<>();
    public List<Game> games = new ArrayList<>();
    public MapInfo[] maps = MapInfo.EMPTY;
    public MapInfo[] mapList = MapInfo.EMPTY;
    /** The timed offers of the player by id; the same map as iconCache. */
    public HashMap<Integer, TimedOffer> offers;
    public HashMap<Integer, TimedOffer> timedOffers;
    public int unreadCount;
    public HashMap<Integer, TimedOffer> itemMap = new HashMap<>();
    public long[] achievementTimes = new long[0];
    public int firstStat;
    public int secondStat;
    public int thirdStat;
    public int tournamentPoints;
    public int ladderPoints;
    public int ladderLevel;
    public int ladderRank;
    public int bestRating;
    public int longestGame;
    public int mostGamePoints;
    public int newItemCount;
    public int unicoinsSpent;
    public long playedSeconds;
    public short playableGames;
    public short archivedGames;
    public PrivateMessage lastChat;

    /**
     * Wires up the shared lists and maps and the threshold tables. stats starts as an empty map,
     * which loadStats later replaces with the file's content.
     */
    public DailyChallengeState() {
        this.challengeKey = "DailyChallengeReplay";
        this.availableList = this.friends;
        this.completedList = this.friendOf;
        // Collections.EMPTY_LIST is an immutable shared list, so adding to emptyList or
        // pendingList throws until they are given another list.
        this.emptyList = Collections.EMPTY_LIST;
        this.pendingList = Collections.EMPTY_LIST;
        this.ownedUnits = MapInfo.EMPTY;
        this.presetUnits = MapInfo.EMPTY;
        this.lastUnits = MapInfo.EMPTY;
        this.iconCache = new HashMap<>();
        this.offers = this.iconCache;
        this.timedOffers = this.iconCache;
        this.chatView = null;
        this.stats = new JsonObject();
        this.metadata = null;
        this.pendingStats = new JsonObject();
        // adCountThresholds is one array shared by the six ad counter keys below, so editing it
        // changes the steps of all six.
        int[] adCountThresholds = {5, 10, 20, 50, 100, 500, 1000, 5000, 10000, 50000};
        String[] adValueThresholds = {"0.01", "0.025", "0.05", "0.1", "0.2", "0.3", "0.4", "0.5", "0.6", "0.7", "0.8", "0.9", "1.0", "2.0", "3.0", "4.0", "5.0", "6.0", "7.0", "8.0", "9.0"};
        String[] purchaseValueThresholds = {"0.1", "1.0", "2.0", "3.0", "4.0", "5.0", "6.0", "7.0", "8.0", "9.0", "10.0", "20.0", "30.0", "40.0", "50.0", "60.0", "70.0", "80.0", "90.0", "100.0", "200.0"};
        this.intThresholds = new HashMap<>();
        this.intThresholds.put("unicoinsBought", new int[]{200, 550, 1200, 2500, 6500, 14000, 20000, 28000, 42000});
        this.intThresholds.put("unicoinsSpent", new int[]{50, 100, 200, 500, 1000, 5000, 10000, 50000});
        this.intThresholds.put("unicoinsEarned", new int[]{50, 100, 200, 500, 1000, 5000, 10000, 50000});
        this.intThresholds.put("highestScore", new int[]{1510, 1520, 1530, 1540, 1550, 1560, 1570, 1580, 1590, 1600, 1700, 1800, 1900, 2000, 2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900, 3000});
        this.intThresholds.put("ad_shown_BUILD_UNIT_TOKEN", adCountThresholds);
        this.intThresholds.put("ad_shown_REWARDED_VIDEO_FOR_UNICOINS", adCountThresholds);
        this.intThresholds.put("rewarded_ad_shown", adCountThresholds);
        this.intThresholds.put("any_interstitial", adCountThresholds);
        this.intThresholds.put("admob_interstitial", adCountThresholds);
        this.intThresholds.put("chartboost_interstitial", adCountThresholds);
        this.stringThresholds = new HashMap<>();
        this.stringThresholds.put("curr_ltv_by_ads", adValueThresholds);
        this.stringThresholds.put("curr_ltv_by_iaps", purchaseValueThresholds);
    }

    /**
     * Returns the first entry whose name equals str, ignoring case. Returns null if none matches
     * or the list is empty.
     */
    private static CommandType findByName(List<CommandType> list, String str) {
        for (CommandType t : list) {
            if (str.equalsIgnoreCase(t.name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The path is keyed by the player's id, so each id gets its own counters file. With id 0 the
     * path is "0/player_counters.json".
     */
    private String countersPath() {
        return this.id + "/player_counters.json";
    }

    public boolean isAdsEnabled() {
        // Ads are off when the player holds the flag isPremium tests, or when score is exactly
        // 1500; either one is enough.
        return (hasFlag(256L) || this.score == 1500) ? false : true;
    }

    /**
     * Opens the stored daily challenge replay link. Nothing happens when there is no challenge
     * entry, no link or an empty link, or when LinkAction.parse gives null. Unlike getReplayLink,
     * it does not check the map id.
     */
    public void openReplay() {
        String link;
        if (loadStats().containsKey(this.challengeKey)) {
            JsonObject replayInfo = (JsonObject) loadStats().get(this.challengeKey);
            if (replayInfo.containsKey("REPLAY_LINK") && (link = replayInfo.get("REPLAY_LINK").toString()).length() > 0) {
                LinkAction action = LinkAction.parse(link);
                if (action != null) {
                    action.open();
                }
            }
        }
    }

    /**
     * With challengeToEmptyList true, both lists start empty; otherwise they become fresh copies
     * of the current lists. Each new list is stored under both of its names, so the aliasing set
     * up in the constructor still holds. ownedUnits and presetUnits are cleared, but lastUnits is
     * kept.
     */
    @Override
    public void reinitialize(boolean challengeToEmptyList) {
        super.reinitialize(challengeToEmptyList);
        this.ticks = 0;
        this.availableList = this.friends = challengeToEmptyList ? new ArrayList<>() : new ArrayList<>(this.availableList);
        this.completedList = this.friendOf = challengeToEmptyList ? new ArrayList<>() : new ArrayList<>(this.completedList);
        this.ownedUnits = MapInfo.EMPTY;
        this.presetUnits = MapInfo.EMPTY;
    }

    /**
     * Adds the challenge through CommandType.addToList and also records its id in linkedIds;
     * removeChallenge undoes both.
     */
    public void addToAvailable(CommandType challenge) {
        CommandType.addToList(this.availableList, challenge);
        this.linkedIds.add(challenge.id);
    }

    public boolean canWatchVideo() {
        // True while the player has credits left or holds the flag isPremium tests.
        return this.credits > 0 || hasFlag(256L);
    }

    /**
     * Stores currentValue under key and reports each float step crossed since the stored value.
     * Steps fire only when a positive stored value rises, so the first value recorded, or any
     * decrease, just sets the baseline. Example: curr_ltv_by_ads stored at 0.04 and now at 0.12
     * crosses 0.05 and 0.1. With hashKey true, this logs two events named curr_ltv_by_ads_0_05 and
     * curr_ltv_by_ads_0_1.
     */
    public void recordFloatThreshold(String key, float currentValue, boolean hashKey, boolean toLoadStats) {
        float lastValue = getFloat(key, 0.0f);
        if (lastValue > 0.0f && lastValue < currentValue) {
            // A step string that fails to parse ends the scan. The exception is printed, and the
            // new value is still stored below.
            try {
                if (this.stringThresholds.containsKey(key) && this.stringThresholds.get(key).length > 0) {
                    for (int v = 0; v < this.stringThresholds.get(key).length; v++) {
                        float thresholdValue = Float.valueOf(this.stringThresholds.get(key)[v]).floatValue();
                        if (lastValue < thresholdValue && currentValue >= thresholdValue) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("threshold", String.valueOf(thresholdValue));
                            String hash = String.valueOf(thresholdValue);
                            if (hashKey) {
                                // hashKey swaps the decimal point for an underscore in the event
                                // name only; the threshold parameter keeps the dot.
                                hash = hash.replace(".", "_");
                            }
                            AppInstance.getInstance().getPlatform().logEvent("Metrics", "threshold_passed", key + "_" + hash, params);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The value is stored as a Float whether or not a step fired. Without toLoadStats it stays
        // in memory until some later save.
        this.stats.put(key, Float.valueOf(currentValue));
        if (toLoadStats) {
            save();
        }
    }

    /**
     * Integer form of recordFloatThreshold, with the same baseline rule; each crossed step both
     * logs a metrics event and calls trackEvent. Example: unicoinsSpent stored at 80 and now at
     * 600 crosses 100, 200 and 500, giving unicoinsSpent_100, unicoinsSpent_200 and
     * unicoinsSpent_500. Keys with no step array are only stored.
     */
    public void recordIntThreshold(String key, int currentValue, boolean toLoadStats) {
        int lastValue = getInt(key, 0);
        if (lastValue > 0 && lastValue < currentValue && this.intThresholds.containsKey(key) && this.intThresholds.get(key).length > 0) {
            for (int v = 0; v < this.intThresholds.get(key).length; v++) {
                int thresholdValue = this.intThresholds.get(key)[v];
                if (lastValue < thresholdValue && currentValue >= thresholdValue) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("threshold", String.valueOf(thresholdValue));
                    AppInstance.getInstance().getPlatform().logEvent("Metrics", "threshold_passed", key + "_" + String.valueOf(thresholdValue), params);
                    AppInstance.getInstance().getPlatform().trackEvent(key + "_" + String.valueOf(thresholdValue));
                }
            }
        }
        this.stats.put(key, Integer.valueOf(currentValue));
        if (toLoadStats) {
            save();
        }
    }

    /**
     * Looks in availableList first, then completedList. The argument is matched against name,
     * ignoring case, not against id.
     */
    public CommandType findChallenge(String id) {
        CommandType t = findByName(this.availableList, id);
        if (t == null) {
            return findByName(this.completedList, id);
        }
        return t;
    }

    /**
     * Returns the stored link only when the stored MAP_ID equals mapId, otherwise an empty string.
     * A MAP_ID that fails to parse is printed and also gives an empty string.
     */
    public String getReplayLink(int mapId) {
        String link = "";
        try {
            if (loadStats().containsKey(this.challengeKey)) {
                JsonObject replayInfo = (JsonObject) loadStats().get(this.challengeKey);
                if (replayInfo.containsKey("MAP_ID") && replayInfo.containsKey("REPLAY_LINK") && Integer.valueOf(replayInfo.get("MAP_ID").toString()).intValue() == mapId) {
                    link = replayInfo.get("REPLAY_LINK").toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return link;
    }

    public int firstUnitId() {
        // Returns 0 while lastUnits is still the empty array the constructor sets.
        if (this.lastUnits.length > 0) {
            return this.lastUnits[0].serverId;
        }
        return 0;
    }

    /**
     * Returns defaultValue when the key is absent or its text does not parse as a float. Parse
     * errors are printed, not thrown.
     */
    public float getFloat(String stat, float defaultValue) {
        try {
            if (loadStats().get(stat) != null) {
                defaultValue = Float.valueOf(loadStats().get(stat).toString()).floatValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Parses with Long.valueOf, so a stored decimal such as "3.0" fails; the error is printed and
     * defaultValue is returned.
     */
    public long getLong(String stat, long defaultValue) {
        try {
            if (loadStats().containsKey(stat)) {
                defaultValue = Long.valueOf(loadStats().get(stat).toString()).longValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        try {
            if (loadStats().containsKey(key)) {
                defaultValue = loadStats().get(key).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Parses through Float and truncates, so a counter saved as "3.7" reads as 3 and one saved as
     * "5.0" reads as 5.
     */
    public int getInt(String key, int defaultValue) {
        try {
            if (loadStats().containsKey(key)) {
                defaultValue = Float.valueOf(loadStats().get(key).toString()).intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public JsonObject loadStats() {
        // The metadata download starts at most once. It starts only when the canvas is connected
        // and the player has at least one counted session or some minutes of play.
        if (this.metadata == null && !UiFactory.getCanvas().disconnected) {
            int sessionsCount = 0;
            if (Integer.parseInt(GameApplication.getPersistentVariableValue("sessions_count", "0")) >= 1 || GameApplication.getMinutesOfGamePlay() > 0) {
                sessionsCount = 1;
            }
            if (sessionsCount != 0) {
                String metadataPath = "/game_data/game_engine/metadata/metadata.xml";
                // Platform code 'i' gets metadata.xml; every other platform code gets
                // metadata.android.xml.
                if (AppInstance.getInstance().getPlatform().getPlatformCode() != 'i') {
                    metadataPath = "/game_data/game_engine/metadata/metadata.android.xml";
                }
                this.metadata = (RemoteXmlResource) UiFactory.getCanvas().downloadManager.request(GameConfig.getSiteUrl() + metadataPath);
            }
        }
        if (this.metadata != null) {
            // Runs on every call once the request exists, so each counter access also advances
            // that download.
            UiFactory.getCanvas().downloadManager.update(this.metadata);
        }
        // counters are read from the local file once
        if (!this.stats.containsKey("loaded") || !this.stats.get("loaded").equals(1)) {
            // If the file does not exist, loaded is never set and the next call tries again. A
            // successful read replaces this.stats, so entries put into the old map before that
            // point are dropped unless a save had written them.
            try {
                FileHandle file = Gdx.files.local(AppInstance.getInstance().getPlatform().getLocalPath(countersPath()));
                if (file.exists()) {
                    String json = file.readString();
                    this.stats = (JsonObject) new JsonParser().parseText(json);
                    this.stats.put("loaded", 1);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return this.stats;
    }

    public long millisSinceVideo() {
        // With no RewardedVideoShownTS stored, the start time counts as 0. The result is then the
        // current epoch time in milliseconds, larger than any real interval.
        return System.currentTimeMillis() - (loadStats().containsKey("RewardedVideoShownTS") ? Long.valueOf(loadStats().get("RewardedVideoShownTS").toString()).longValue() : 0);
    }

    /**
     * True only when the challenge entry's SOLUTION_PAID_MAP_ID equals its MAP_ID; a missing
     * MAP_ID counts as 0. Example: after paying on map 7, storeReplay for map 8 sets MAP_ID to 8,
     * so this turns false even though the paid id is not cleared.
     */
    public boolean isSolutionPaid() {
        if (loadStats().containsKey(this.challengeKey)) {
            JsonObject replayInfo = (JsonObject) loadStats().get(this.challengeKey);
            int mapId = replayInfo.containsKey("MAP_ID") ? Integer.valueOf(replayInfo.get("MAP_ID").toString()).intValue() : 0;
            if (replayInfo.containsKey("SOLUTION_PAID_MAP_ID") && Integer.valueOf(replayInfo.get("SOLUTION_PAID_MAP_ID").toString()).intValue() == mapId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan of presetUnits by serverId; false when presetUnits is empty.
     */
    public boolean hasUnitId(int id) {
        boolean found = false;
        for (MapInfo info : this.presetUnits) {
            if (info.serverId == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void reset() {
        // Going through loadStats may read the counters file first. Clearing also drops the loaded
        // marker, so the next loadStats reads the file again for whatever id is set then.
        loadStats().clear();
        this.id = 0;
    }

    public void removeChallenge(CommandType challenge) {
        // Removes every entry of availableList that has the same id, whatever the object.
        this.availableList.removeIf(c -> c.id == challenge.id);
        this.linkedIds.remove(challenge.id);
    }

    public void save() {
        try {
            // Writes the whole map as JSON, the loaded marker included. A failed write is printed
            // and not reported to the caller.
            AppInstance.getInstance().getStorage().write(countersPath(), this.stats.toJson().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the entry's current MAP_ID (0 if missing) into SOLUTION_PAID_MAP_ID and saves.
     * Without a challenge entry nothing changes.
     */
    public void markSolutionPaid() {
        if (loadStats().containsKey(this.challengeKey)) {
            JsonObject replayInfo = (JsonObject) loadStats().get(this.challengeKey);
            int mapId = replayInfo.containsKey("MAP_ID") ? Integer.valueOf(replayInfo.get("MAP_ID").toString()).intValue() : 0;
            replayInfo.put("SOLUTION_PAID_MAP_ID", mapId);
            loadStats().put(this.challengeKey, replayInfo);
            save();
        }
    }

    /**
     * Creates the challenge entry when it is missing. For the same map only GAME_ID and
     * REPLAY_LINK are replaced; for a new map MAP_ID is replaced too. Any SOLUTION_PAID_MAP_ID
     * from the old map stays, so isSolutionPaid reads false for the new map. Any exception is
     * discarded without output.
     */
    public void storeReplay(int mapId, int gameId, String replayLink) {
        JsonObject replayInfo;
        try {
            if (loadStats().containsKey(this.challengeKey)) {
                replayInfo = (JsonObject) loadStats().get(this.challengeKey);
            } else {
                replayInfo = new JsonObject();
            }
            if (replayInfo.containsKey("MAP_ID") && Integer.valueOf(replayInfo.get("MAP_ID").toString()).intValue() == mapId) {
                replayInfo.put("GAME_ID", gameId);
                replayInfo.put("REPLAY_LINK", replayLink);
            } else {
                replayInfo.put("MAP_ID", mapId);
                replayInfo.put("GAME_ID", gameId);
                replayInfo.put("REPLAY_LINK", replayLink);
            }
            loadStats().put(this.challengeKey, replayInfo);
            save();
        } catch (Exception e) {
        }
    }

    /** Sets a counter; passing a threshold logs a metrics event. */
    public void putInt(String key, int value, boolean save) {
        recordIntThreshold(key, value, save);
    }

    public void putFloat(String key, float value, boolean hashKey, boolean save) {
        recordFloatThreshold(key, value, hashKey, save);
    }

    public int getCounter(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public String getStringOr(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    /** The stored counters and settings of the player, as one map. */
    public int getIntProperty(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public String getSetting(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public void saveProperties() {
        save();
    }

    /**
     * Each of these map getters returns the same live counters object as loadStats. Changes made
     * through one are seen by all of them and are written by the next save.
     */
    public Map getSettings() {
        return loadStats();
    }

    public Map getProperties() {
        return loadStats();
    }

    public Map getAttributes() {
        return loadStats();
    }

    public Map getVariables() {
        return loadStats();
    }

    public Map getExtras() {
        return loadStats();
    }

    public Map getProfileMap() {
        return loadStats();
    }

    public long getMillisSinceRewardedAd() {
        return millisSinceVideo();
    }

    public int getUnicoinsEarned() {
        return getInt("unicoinsEarned", 0);
    }

    public int getUnicoinsBought() {
        return getInt("unicoinsBought", 0);
    }

    /** Forgets the paid solution of the daily challenge. */
    public void resetSolution() {
        // Saves only when the challenge entry exists; otherwise nothing is written.
        if (loadStats().containsKey(this.challengeKey)) {
            ((JsonObject) loadStats().get(this.challengeKey)).remove("SOLUTION_PAID_MAP_ID");
            save();
        }
    }

    /** Keeps the replay link of a map's game. */
    public void addMapLink(int mapId, int gameId, String link) {
        storeReplay(mapId, gameId, link);
    }

    public boolean isAdmin() {
        return hasFlag(2L);
    }

    public boolean isModerator() {
        // Admins count as moderators too.
        return isAdmin() || hasFlag(65536L);
    }

    public boolean isTranslator() {
        return hasFlag(17592186044416L);
    }

    public boolean isPremium() {
        return hasFlag(256L);
    }

    public boolean hasPremium() {
        return isPremium();
    }

    public boolean isSubscribed() {
        // A null expiryDate means no end date. An expiry at or before now ends the subscription
        // even while the flag is still set, until refreshSubscription clears it.
        return isPremium() && (this.expiryDate == null || this.expiryDate.getTime() > System.currentTimeMillis());
    }

    /** An undo of a turn that takes no token: unlimited undo held, or premium. */
    public boolean hasFreeUndo() {
        return ItemType.UNDO_TURN_INFINITE.isOwnedBy(this) || isSubscribed();
    }

    public boolean canSubscribe() {
        return !isSubscribed();
    }

    /** Drops a subscription whose time has run out. */
    public void refreshSubscription() {
        // Clears from mask the same flag value isPremium tests. isPremium, isAdsEnabled and the
        // premium part of canWatchVideo change with it.
        if (this.expiryDate != null && this.expiryDate.getTime() <= System.currentTimeMillis()) {
            this.mask &= ~256L;
        }
    }

    /**
     * hasPermission, hasPrivilege, hasFeature and hasTier all pass the flag straight to hasFlag.
     */
    public boolean hasPermission(long flag) {
        return hasFlag(flag);
    }

    public boolean hasPrivilege(long flag) {
        return hasFlag(flag);
    }

    public boolean hasFeature(long flag) {
        return hasFlag(flag);
    }

    public boolean hasTier(long flag) {
        return hasFlag(flag);
    }

    public boolean isLoggedIn() {
        // An id of 0 means no player; reset sets it.
        return this.id != 0;
    }

    public boolean isValid() {
        return isLoggedIn() && this.name != null;
    }

    /** The player of that name among the players known here (friends and linked players), ignoring case; null if none. */
    public CommandType findPlayer(String name) {
        // Searched in the order friends, friendOf, linkedPlayers, so a name found in several lists
        // returns the friends entry.
        for (List<CommandType> list : Arrays.asList(this.friends, this.friendOf, this.linkedPlayers)) {
            for (CommandType player : list) {
                if (name.equalsIgnoreCase(player.name)) {
                    return player;
                }
            }
        }
        return null;
    }

    public boolean isFriend(CommandType player) {
        // Compares ids, not objects, and checks only friends, not friendOf.
        for (CommandType friend : this.friends) {
            if (friend.id == player.id) {
                return true;
            }
        }
        return false;
    }

    /** Whether the player owns an item: an item bought once is held as its flag. */
    public boolean owns(ItemType item) {
        return item != null && item.isOwnedBy(this);
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public int getRank() {
        return this.rank;
    }

    public long getRating() {
        return this.score;
    }

    public int getLevel() {
        return this.level;
    }

    public int getCoins() {
        return this.coins;
    }

    public int getOwnedUnits() {
        return this.ownedUnits.length;
    }

    /** Today's challenge map id: firstUnitId. */
    public int getTeam() {
        return firstUnitId();
    }

    public String getPlayerId() {
        return String.valueOf(this.id);
    }

    public String getName() {
        return this.name;
    }

    /** The colour scheme that the player picked for a terrain style and level. */
    public int schemeIndexFor(Terrain terrain, int level) {
        // The key is scheme_<terrain ordinal>_<level>; for example, ordinal 2 and level 5 read
        // scheme_2_5. Because the key uses the ordinal, reordering Terrain's constants would point
        // stored choices at other terrains.
        return getInt("scheme_" + terrain.ordinal() + "_" + level, 0);
    }
}
