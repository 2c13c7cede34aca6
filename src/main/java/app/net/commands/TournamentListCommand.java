/*
 * Requests the entries of one tournament (tag 242) and parses the JSON reply's "participants"
 * array into result, sorted by CommandType.ROUND_ORDER. In team tournaments each entry is marked
 * teamEntry and also turned into a Team in a private list sorted by Team.TEAM_ORDER.
 */
package app.net.commands;

import app.battle.CommandType;
import app.battle.Team;
import app.command.TextCommand;
import app.json.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import json.JsonArray;
import json.JsonObject;
import calnenix.scene.tournament.Tournament;

public class TournamentListCommand extends TextCommand {
    public final ArrayList<CommandType> result;
    public Map<Integer, ArrayList<CommandType>> participantsByRound;
    private final ArrayList<Team> teams;
    private Map<Integer, ArrayList<Team>> teamsByRound;
    private final int tournamentId;
    private final boolean team;

    @Override
    protected protocol.Request buildRequestPayload() {
        final protocol.Request request = buildRequest(this.commandType);
        addIntChild(addRootNode(request), (short) 242, this.tournamentId);
        return request;
    }

    @Override
    public boolean handleText(final String text) {
        try {
            final JsonParser parser = new JsonParser();
            // A reply that is not an object with a "participants" array throws, and handleText
            // returns false; entries added before the failure stay in the lists.
            final JsonObject json = (JsonObject) parser.parseText(text);
            final JsonArray parts = (JsonArray) json.get("participants");
            for (int i = 0; i < parts.size(); ++i) {
                final JsonObject part = (JsonObject) parts.get(i);
                final CommandType participant = Tournament.userFromMap(part);
                // Entries that userFromMap turns into null are skipped, in team tournaments too.
                if (participant == null) continue;
                if (team) {
                    // teamEntry is set before gameFromMap receives the entry.
                    participant.teamEntry = true;
                    final Team game = Tournament.gameFromMap(participant, part);
                    teams.add(game);
                }
                result.add(participant);
            }
            if (team) Collections.sort(teams, Team.TEAM_ORDER);
            Collections.sort(result, CommandType.ROUND_ORDER);
            return true;
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * Private; the public constructor takes the id and team flag from a Tournament.
     */
    private TournamentListCommand(final int tournamentId, final boolean team) {
        super((byte) 53);
        this.result = new ArrayList<>();
        this.participantsByRound = new HashMap<>();
        this.teams = new ArrayList<>();
        this.teamsByRound = new HashMap<>();
        this.tournamentId = tournamentId;
        this.team = team;
        this.sceneMode = 339;
    }

    public TournamentListCommand(final Tournament tournament) {
        this(tournament.getTournamentId(), tournament.isTeam());
    }
}
