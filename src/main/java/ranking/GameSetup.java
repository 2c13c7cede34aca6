package ranking;

import app.request3.AbstractGameListRequest;
import app.request3.MissionSelectCommand;

/**
 * The leaderboards a ranking list or a random online game is made for. The id goes to the server
 * under tag 247; a team board ranks teams of teamSize players.
 */
public enum GameSetup {
    /** One against one, rated. */
    DEFAULT(2, 37, true, 0, 900),
    /** All rated games together. */
    GLOBAL(0, 37, true, 0, 900),
    /** The platform's game center board. */
    GAME_CENTER(1, 37, true, 0, 911),
    /** Rated games without race choice. */
    NO_RACES(3, 37, true, 0, 902),
    /** Unrated games. */
    NO_RANK(4, 37, false, 0, 901),
    /** Teams of two. */
    TEAMS(5, 38, true, 2, 903);

    private final int id;
    private final int iconId;
    private final boolean rated;
    private final int teamSize;
    private final int nameKey;

    GameSetup(int id, int iconId, boolean rated, int teamSize, int nameKey) {
        this.nameKey = nameKey;
        this.id = id;
        this.iconId = iconId;
        this.rated = rated;
        this.teamSize = teamSize;
    }

    public int getId() {
        return id;
    }

    /** The id again, under the name the game list request sends it by. */
    public int getMaxPlayers() {
        return id;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * Id of the board's name text: the solo board (also the community's), the championship board
     * (its draws column counts tournaments), the marked players' board, the team board, and the
     * platform's board under the general title.
     */
    public int getNameKey() {
        return nameKey;
    }

    public boolean isRated() {
        return rated;
    }

    public boolean isTeamGame() {
        return teamSize > 0;
    }

    public boolean isTeamMode() {
        return isTeamGame();
    }

    /** Team size that the team choice is filtered by; 0 for boards of single players. */
    public int getTeamFilter() {
        return teamSize;
    }

    /** Number of race columns a row shows: one a team member, or one for a single player. */
    public int getRaceCount() {
        return isTeamGame() ? teamSize : 1;
    }

    /** Whether rows show the team results (17 of a row) in place of the player's own wins, draws and losses. */
    public boolean hasModeStats() {
        return isTeamGame();
    }

    /** Random games without race choice are mirror matches, on a map made for both sides alike. */
    public boolean isCustomMap() {
        return this == NO_RACES;
    }

    /** Command type of the list request, to tell whether one is running. */
    public int getCommandId() {
        return 17;
    }

    /** A request for one page of this board. */
    public AbstractGameListRequest createRequest(int page) {
        return new MissionSelectCommand(this, page);
    }
}
