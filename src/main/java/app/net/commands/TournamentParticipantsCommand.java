/*
 * Requests the entries of one tournament (tag 242) and sorts the JSON reply into an overall list
 * and per-round lists. handleText makes one CommandType per entry of "participants", plus a Team
 * in team tournaments, records its "pos" and files it under its "round". After all entries are
 * read, each round list from the highest down gains every entry of the rounds above it, so round i
 * lists all who reached round i or later. Results stay in the public fields games and
 * participantsByRound; the team lists are private.
 */
package app.net.commands;

import app.battle.CommandType;
import app.battle.Team;
import app.command.TextCommand;
import app.diagnostics.TypedMapReader;
import app.json.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import json.JsonArray;
import json.JsonObject;
import calnenix.scene.tournament.Tournament;

public class TournamentParticipantsCommand extends TextCommand {
    public final ArrayList<CommandType> games;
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

    /**
     * Round 0 entries are kept out of the round lists but stay in games.
     */
    private void addByRound(final int round, final CommandType participant) {
        if (round == 0) return;
        ArrayList<CommandType> list;
        if ((list = participantsByRound.get(round)) == null) {
            list = new ArrayList<>();
            participantsByRound.put(round, list);
        }
        list.add(participant);
    }

    private void addTeamByRound(final int round, final Team team) {
        if (round == 0) return;
        ArrayList<Team> list;
        if ((list = teamsByRound.get(round)) == null) {
            list = new ArrayList<>();
            teamsByRound.put(round, list);
        }
        list.add(team);
    }

    @Override
    public boolean handleText(final String text) {
        try {
            final JsonParser parser = new JsonParser();
            final JsonObject json = (JsonObject) parser.parseText(text);
            final JsonArray parts = (JsonArray) json.get("participants");
            JsonObject part;
            int maxRound = 0;
            for (int i = 0; i < parts.size(); ++i) {
                part = (JsonObject) parts.get(i);
                final CommandType participant = Tournament.userFromMap(part);
                if (participant == null) continue;
                final int round = TypedMapReader.getInt(part, "round");
                // A missing "pos" leaves position at 0.
                participant.position = part.get("pos") != null ? TypedMapReader.getInt(part, "pos") : 0;
                maxRound = Math.max(maxRound, round);
                if (team) {
                    participant.teamEntry = true;
                    final Team newTeam = Tournament.gameFromMap(participant, part);
                    teams.add(newTeam);
                    addTeamByRound(round, newTeam);
                }
                games.add(participant);
                addByRound(round, participant);
            }
            // each earlier round also lists everyone who reached a later round
            if (team) {
                Collections.sort(teams, Team.TEAM_ORDER);
                if (maxRound != 0) {
                    // Never null: maxRound only rises to a nonzero round, and the entry that
                    // raised it was filed under that round.
                    ArrayList<Team> roundTeams = teamsByRound.get(maxRound);
                    Collections.sort(roundTeams, Team.TEAM_ORDER);
                    // Walks down from the highest round. Example: {1:[A], 2:[B], 3:[C]} gives
                    // round 2 = [B, C] and round 1 = [A, B, C]. A round with no entries gets an
                    // empty list here, which then receives the later rounds.
                    int i = maxRound - 1;
                    while (i >= 1) {
                        ArrayList<Team> prevRoundTeams = teamsByRound.get(i);
                        if (prevRoundTeams == null) {
                            prevRoundTeams = new ArrayList<>();
                            teamsByRound.put(i, prevRoundTeams);
                        }
                        // Adds the already merged list of the round above, so each pass carries
                        // all higher rounds.
                        prevRoundTeams.addAll(roundTeams);
                        Collections.sort(prevRoundTeams, Team.TEAM_ORDER);
                        --i;
                        roundTeams = prevRoundTeams;
                    }
                }
            }
            // The overall list uses POSITION_ORDER while the round lists use ROUND_ORDER.
            Collections.sort(games, CommandType.POSITION_ORDER);
            if (maxRound != 0) {
                // The same downward merge as for teams: a participant filed under round 3 ends up
                // in the lists of rounds 3, 2 and 1, and one listed twice in the reply appears
                // twice.
                ArrayList<CommandType> roundParticipants = participantsByRound.get(maxRound);
                Collections.sort(roundParticipants, CommandType.ROUND_ORDER);
                int i = maxRound - 1;
                while (i >= 1) {
                    ArrayList<CommandType> prevRoundParticipants = participantsByRound.get(i);
                    if (prevRoundParticipants == null) {
                        prevRoundParticipants = new ArrayList<>();
                        participantsByRound.put(i, prevRoundParticipants);
                    }
                    prevRoundParticipants.addAll(roundParticipants);
                    Collections.sort(prevRoundParticipants, CommandType.ROUND_ORDER);
                    --i;
                    roundParticipants = prevRoundParticipants;
                }
            }
            return true;
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    public TournamentParticipantsCommand(final Tournament tournament) {
        this(tournament.getTournamentId(), tournament.isTeam());
    }

    public TournamentParticipantsCommand(final app.tournament.Tournament tournament) {
        // This tournament type counts as a team tournament when teamSize is above 1.
        this(tournament.tournamentId, tournament.teamSize > 1);
    }

    private TournamentParticipantsCommand(final int tournamentId, final boolean team) {
        super((byte) 53);
        this.games = new ArrayList<>();
        this.participantsByRound = new HashMap<>();
        this.teams = new ArrayList<>();
        this.teamsByRound = new HashMap<>();
        this.tournamentId = tournamentId;
        this.team = team;
        this.sceneMode = 339;
    }
}
