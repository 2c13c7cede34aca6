package app.battle;

/**
 * The kind of a game: how it is played, saved and listed. A local kind has a save slot (-1 for
 * none) and the slot after it for the previous save: 6 and 7 keep the campaign, 8 and 9 the games
 * against bots or a friend, 10 and 11 those on a custom map; a new version clears 6 to 11. A what-if
 * game is never saved.
 */
public enum Category {
    NONE(-1, 0),
    DEFAULT(-1, 0),
    STANDARD(-1, 0),
    CAMPAIGN(6, Category.F_LOCAL | Category.F_MISSION | Category.F_CAMPAIGN | Category.F_BOTS | Category.F_STATS),
    MISSION(6, Category.F_LOCAL | Category.F_MISSION | Category.F_BOTS | Category.F_STATS),
    TUTORIAL(6, Category.F_LOCAL | Category.F_MISSION | Category.F_CAMPAIGN | Category.F_BOTS),
    SKIRMISH(8, Category.F_LOCAL | Category.F_BOTS | Category.F_TURN_LIMIT | Category.F_STATS),
    SINGLE_PLAYER(8, Category.F_LOCAL | Category.F_BOTS | Category.F_TURN_LIMIT | Category.F_STATS),
    SOLO(8, Category.F_LOCAL | Category.F_BOTS | Category.F_TURN_LIMIT),
    HOT_SEAT(8, Category.F_LOCAL | Category.F_MULTI | Category.F_TURN_LIMIT | Category.F_STATS),
    CUSTOM(10, Category.F_LOCAL | Category.F_BOTS | Category.F_TURN_LIMIT),
    WHAT_IF(-1, Category.F_LOCAL | Category.F_MULTI | Category.F_NO_UNDO),
    TEST_PLAY(10, Category.F_LOCAL | Category.F_BOTS),
    EDITOR(10, Category.F_LOCAL),
    ONLINE(-1, Category.F_NETWORK | Category.F_MULTI | Category.F_TURN_LIMIT | Category.F_STATS | Category.F_LIVE),
    ONLINE_RANKED(-1, Category.F_NETWORK | Category.F_MULTI | Category.F_TURN_LIMIT | Category.F_STATS | Category.F_LIVE),
    ONLINE_UNRANKED(-1, Category.F_NETWORK | Category.F_MULTI | Category.F_TURN_LIMIT | Category.F_STATS | Category.F_LIVE),
    TEAM_2V2(-1, Category.F_NETWORK | Category.F_MULTI | Category.F_TURN_LIMIT | Category.F_STATS | Category.F_LIVE),
    TEAM_3V3(-1, Category.F_NETWORK | Category.F_MULTI | Category.F_TURN_LIMIT | Category.F_STATS | Category.F_LIVE),
    TEAM_4V4(-1, Category.F_NETWORK | Category.F_MULTI | Category.F_TURN_LIMIT | Category.F_STATS | Category.F_LIVE),
    NEW_GAME(-1, 0),
    REPLAY(-1, Category.F_NETWORK | Category.F_NO_UNDO),
    REWARDS(-1, 0),
    FINISHED(-1, Category.F_NETWORK | Category.F_NO_UNDO),
    MAP_PREVIEW(-1, Category.F_NO_UNDO),
    GAME_HEADER(-1, 0),
    ARCHIVED_HEADER(-1, 0),
    FEATURED_BY_SERVER(-1, Category.F_NETWORK),
    FEATURED_BY_MOD(-1, Category.F_NETWORK);

    /** The game against bots, under its other name. */
    public static final Category VERSUS_AI = SKIRMISH;
    /** The game of several players on one device, under its other names. */
    public static final Category LOCAL = HOT_SEAT;
    public static final Category LOCAL_PLAY = HOT_SEAT;
    public static final Category VS_FRIEND = HOT_SEAT;
    /** The online game, under its other name. */
    public static final Category MULTIPLAYER = ONLINE;

    private static final int F_LOCAL = 1;
    private static final int F_NETWORK = 2;
    private static final int F_MULTI = 4;
    private static final int F_MISSION = 8;
    private static final int F_CAMPAIGN = 16;
    private static final int F_BOTS = 32;
    private static final int F_TURN_LIMIT = 64;
    private static final int F_LIVE = 128;
    private static final int F_NO_UNDO = 256;
    private static final int F_STATS = 512;

    private final int slot;
    private final int flags;
    /** Whether a game of this kind writes its replay as it is played. */
    public boolean flushReplay = true;

    Category(int slot, int flags) {
        this.slot = slot;
        this.flags = flags;
    }

    private boolean has(int flag) {
        return (this.flags & flag) != 0;
    }

    /** The key of the kind in tracking events. */
    public String getKey() {
        return name().toLowerCase();
    }

    /** The local save slot, or -1. */
    public int getSlot() {
        return this.slot;
    }

    /** The slot that keeps the previous save of this kind, or -1. */
    public int getBackupSlot() {
        return this.slot < 0 ? -1 : this.slot + 1;
    }

    /** The storage key of the local save. */
    public String getSaveKey() {
        return "game_" + this.slot;
    }

    public boolean isLocal() {
        return has(F_LOCAL);
    }

    /** Whether a game of this kind is not played through the server: the pause menu gives it the basic set. */
    public boolean isNetworked() {
        return !isRemote();
    }

    public boolean isRemote() {
        return has(F_NETWORK);
    }

    public boolean isMultiplayer() {
        return has(F_MULTI);
    }

    public boolean isMission() {
        return has(F_MISSION);
    }

    public boolean isCampaign() {
        return has(F_CAMPAIGN);
    }

    public boolean hasBots() {
        return has(F_BOTS);
    }

    public boolean hasTurnLimit() {
        return has(F_TURN_LIMIT);
    }

    /** Whether seats of this kind are filled by matchmaking: the online game. */
    public boolean isRandom() {
        return this == MULTIPLAYER;
    }

    /** Whether maps shown under this kind can't be opened in preview: campaign maps stay unseen until played. */
    public boolean isPreviewLocked() {
        return isCampaign();
    }

    /** Whether map details shown under this kind offer to create a game; local kinds start their own. */
    public boolean canCreateGames() {
        return !isLocal();
    }

    public boolean isLive() {
        return has(F_LIVE);
    }

    public boolean disallowsUndo() {
        return has(F_NO_UNDO);
    }

    public boolean tracksUnitStats() {
        return has(F_STATS);
    }
}
