package calnenix.scene.tournament;

/**
 * What a tournament's title shows: its name, whether it is a championship and how many players a
 * participant has.
 */
public interface TournamentEntry {

	String getName();

	boolean isChampionship();

	int getPlayerPerParticipant();
}
