/*
 * Keeps one shared, static list of replay links and a cursor into it, so the user can step through
 * replays and open each in the replay dialog. load() creates the list lazily on first use.
 * setFilter asks the server for a fresh list when the filter, player count or team size changes or
 * the list is empty, and steps forward once the request succeeds. navigate moves the cursor with
 * wrap-around, records the opened id in currentGameId and feature flag key 59, and opens the
 * replay.
 */
package calnenix.game.ui;

import java.util.ArrayList;

import app.battle.FeatureFlags;
import app.battle.Game;
import app.command.CommandListener;
import app.command.ServerCommand;

import app.replay.ReplayListRequest;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.games.FinishedGameInteractionDialogScene;

public class ReplayNavigator {

    public enum GameFilter {
        ANY,
        TUTORIAL,
        SOLO,
        TEAM_2V2,
        TEAM_3V3,
        TEAM_4V4,
        TOURNAMENT_PARTICIPANT,

        FEATURED_BY_MOD,
        FEATURED_BY_SERVER,
    };

    /**
     * Filled by addLink or loadTournamentReplays; null until load() runs. Every public entry loads
     * first except addLink, which relies on an earlier load.
     */
    private static ArrayList<LinkAction> replays;
    /**
     * Cursor into replays; 0 also makes the next navigate look up the stored currentGameId.
     */
    private static int index;

    public static int currentGameId;
    /**
     * Counts of the last successful request; -1 until one succeeds.
     */
    public static int playerCount = -1;
    public static int teamSize = -1;
    public static GameFilter filter = GameFilter.ANY;

    private static boolean loaded = false;

    /**
     * Returns false, adding nothing, for text that parse() rejects.
     */
    public static boolean addLink(String link) {
        LinkAction action = LinkAction.parse(link);
        if (action != null) {
            replays.add(action);
            return true;
        } else {
            return false;
        }
    }

    public static void clear() {
        if (!loaded) load();

        replays.clear();
    }

    /**
     * filter and the list change at once, but the counts change only on success. A failed request
     * therefore leaves an empty list, and the next call requests again.
     */
    public static void setFilter(final GameFilter filter, final int playerCount, final int teamSize) {
        if (!loaded) load();

        if (replays.size() == 0 || ReplayNavigator.filter != filter
                || ReplayNavigator.playerCount != playerCount || ReplayNavigator.teamSize != teamSize) {

            ReplayNavigator.filter = filter;
            if (replays.size() > 0) replays.clear();

            final ServerCommand command = new ReplayListRequest(filter, playerCount, teamSize);
            command.addListener(new CommandListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        ReplayNavigator.playerCount = playerCount;
                        ReplayNavigator.teamSize = teamSize;
                        navigate(1);
                    }
                }
            });
            command.execute();
        } else {
            navigate(1); // moves on to next replay
        }
    }

    public static void filterByPlayerCount(int playerCount) {
        setFilter(GameFilter.ANY, playerCount, -1);
    }

    public static void filterByTeamSize(int teamSize) {
        setFilter(GameFilter.ANY, -1, teamSize);
    }

    public static void load() {
        replays = new ArrayList<>();
        ArrayList<String> rs = new ArrayList<>();
        for (int i = 0; i < rs.size(); i++) {
            LinkAction action = LinkAction.parse(rs.get(i));
            if (action != null) replays.add(action);
        }
        loaded = true;

        // key 59 holds the id of the last viewed replay
        currentGameId = FeatureFlags.getInt((byte) 59, 0);
    }

    public static void loadTournamentReplays(ArrayList<app.battle.Game> tournamentGames) {
        clear();
        // Set after clear(), so a later setFilter with any other filter fetches a new list.
        filter = GameFilter.TOURNAMENT_PARTICIPANT;
        for (app.battle.Game game : tournamentGames) {
            replays.add(LinkAction.forReplay(game));
        }
    }

    /**
     * Shows message 1192 and returns on an empty list.
     */
    public static void navigate(int delta) {
        if (!loaded) load();

        if (replays.size() == 0) {
            DialogScene.showMessage(1192);
            return;
        }

        // On the first move the cursor jumps to the remembered game, so delta steps relative to
        // it.
        if (index == 0 && currentGameId != 0) {
            for (int i = 0; i < replays.size(); i++) {
                if (replays.get(i).getId() == currentGameId) {
                    index = i;
                    break;
                }
            }
        }

        // Adding size keeps the sum non-negative for delta down to -size. For example with 5
        // replays, index 0 and delta -1 gives (0+5-1)%5 = 4, and index 4 with delta 1 gives 0.
        index = (index + replays.size() + delta) % replays.size();

        final int replayId = replays.get(index).getId();
        // Ids of 0 or less are not opened, though the cursor has already moved.
        if (replayId > 0) {
            currentGameId = replayId;
            FeatureFlags.putInt(replayId, (byte) 59);
            app.battle.Game replay = replays.get(index).createReplay();
            replay.replayMode = true;
            FinishedGameInteractionDialogScene.openReplayForced(replay);
        }
    }

    /**
     * navigate(0) opens the entry found without moving the cursor. Returns false when the list is
     * empty or has no such id.
     */
    public static boolean selectGame(int gameId) {
        if (!loaded) load();

        if (replays.size() == 0) return false;

        for (int i = 0; i < replays.size(); i++) {
            if (replays.get(i).getId() == gameId) {
                index = i;
                currentGameId = gameId;
                navigate(0);
                return true;
            }
        }
        return false;
    }

}
