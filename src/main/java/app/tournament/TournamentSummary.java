package app.tournament;

/**
 * What names a tournament to the server: its id, and the players a participant has, more than one
 * for a team tournament.
 */
public class TournamentSummary {

	public int tournamentId;

	public int teamSize;
}
