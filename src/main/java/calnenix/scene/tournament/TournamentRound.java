/*
 * Plain data for one tournament round: its owning tournament, number, end date, counts, two grid
 * sizes (A and B) and a progress state. The declaration order of that state is what isStarted
 * tests. Some getters return differently named fields: getSize returns mapId and getIndex returns
 * participants.
 */
package calnenix.scene.tournament;

import java.util.Date;

public class TournamentRound {

    public Tournament tournament;
    public int round;
    public String label;
    public Date endDate;
    public int participants, mapId, promoted;
    public int rowsA, colsA, rowsB, colsB;
    /**
     * Every new round starts in IDLE until state is assigned.
     */
    public RoundState state = RoundState.IDLE;

    public int getColsA() {
        return colsA;
    }

    public int getColsB() {
        return colsB;
    }

    public int getRowsA() {
        return rowsA;
    }

    public int getRowsB() {
        return rowsB;
    }

    public int getSize() {
        return mapId;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return participants;
    }

    public int getPlayingCount() {
        // Sums both grids. Example: rowsA 2 and colsA 4 plus rowsB 1 and colsB 2 give 8 + 2 = 10.
        return getRowsA() * getColsA() + getRowsB() * getColsB();
    }

    public int getPromoted() {
        return promoted;
    }

    public int getRound() {
        return round;
    }

    public RoundState getState() {
        return state;
    }

    public boolean isStarted() {
        // True for PLAYING and every state declared after it. Reordering RoundState changes this
        // result.
        return getState().ordinal() >= RoundState.PLAYING.ordinal();
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
    }

    @Override
    public String toString() {
        // Requires tournament to be set. Grids print as cols×rows, and grid B appears only when
        // colsB is non-zero, as in "(4x2+2x1)".
        return "TournamentRound{" +
                "tournament=" + tournament.getNormalizedName() +
                "(id:" + tournament.getTournamentId() + ")" +
                ", round=" + round +
                ", state=" + getState() +
                ", playing=" + getPlayingCount() +
                "(" + getColsA() + "x" + getRowsA() + (getColsB() == 0 ? "" : "+" + getColsB() + "x" + getRowsB()) + ")" +
                "/" + tournament.getParticipantNumber() +
                ", promoted=" + getPromoted() +
                ", end=" + endDate +
                '}';
    }

    /**
     * The declaration order matters, because isStarted compares ordinals.
     */
    public enum RoundState {
        IDLE,
        NOTIFY_ROUND_START,
        CREATE_GAMES,
        PLAYING,
        EXPIRED,
        GAMES_HAVE_BEEN_CLOSED,
        CREATE_PARTICIPANTS_FOR_NEXT_ROUND,
        NOTIFY_ROUND_END,
        CLOSED,
    }
}
