/*
 * Asks the server to join or leave a tournament and, on reply, records the outcome in the
 * tournament's roundCount. The request carries the tournament id, a leave flag and the team id,
 * then either the payment with its rating bounds or, without payment, a round index above 0.
 * hasPayload ignores the reply body and always returns true.
 */
package app.net.commands;

import app.command.ServerCommand;
import calnenix.scene.tournament.Tournament;

public class TournamentJoinCommand extends ServerCommand {
    private final Tournament tournament;
    private final int teamId;
    private final boolean joining;
    private final int roundIndex;
    public int paymentAmount;
    public int minRating;
    public int maxRating;

    @Override
    protected protocol.Request buildRequestPayload() {
        final protocol.Request request = buildRequest(this.commandType);
        final protocol.RequestNode builder = addRootNode(request);
        addIntChild(builder, (short) 242, this.tournament.tournamentId);
        // Inverted: tag 254 is true when leaving.
        addBooleanChild(builder, (short) 254, !this.joining);
        addIntChild(builder, (short) 211, this.teamId);
        // Payment takes precedence: when paymentAmount is above 0 the round index is never sent.
        if (this.paymentAmount > 0) {
            addIntChild(builder, (short) 241, this.paymentAmount);
            addIntChild(builder, (short) 232, this.minRating);
            addIntChild(builder, (short) 233, this.maxRating);
        }
        else if (this.roundIndex > 0) addIntChild(builder, (short) 5, this.roundIndex);
        return request;
    }

    @Override
    public boolean hasPayload() {
        // Joining stores the team id in team tournaments, else the logged player's id; leaving
        // stores -1.
        if (this.joining) this.tournament.roundCount = (this.tournament.isTeam() ? this.teamId : canvas.loggedPlayer.id);
        else this.tournament.roundCount = -1;
        return true;
    }

    public TournamentJoinCommand(final Tournament tournament, final int teamId, final boolean joining) {
        super((byte) 40);
        this.paymentAmount = 0;
        // These bounds of 1550 to 1700 are sent only if paymentAmount is later set above 0 through
        // its public field.
        this.minRating = 1550;
        this.maxRating = 1700;
        this.tournament = tournament;
        this.teamId = teamId;
        this.joining = joining;
        this.roundIndex = 0;
        this.sceneMode = 1045;
    }

    public TournamentJoinCommand(final Tournament tournament, final boolean joining, final int paymentAmount, final int minRating, final int maxRating) {
        super((byte) 40);
        this.tournament = tournament;
        // teamId -1 is sent under tag 211 and, when joining a team tournament, stored in
        // roundCount.
        this.teamId = -1;
        this.joining = joining;
        this.roundIndex = 0;
        this.sceneMode = 1045;
        this.paymentAmount = paymentAmount;
        this.minRating = minRating;
        this.maxRating = maxRating;
    }

    public TournamentJoinCommand(final Tournament tournament, final boolean joining, final int roundIndex) {
        super((byte) 40);
        this.paymentAmount = 0;
        this.minRating = 1550;
        this.maxRating = 1700;
        this.tournament = tournament;
        this.teamId = -1;
        this.joining = joining;
        this.roundIndex = roundIndex;
        this.sceneMode = 1045;
    }
}
