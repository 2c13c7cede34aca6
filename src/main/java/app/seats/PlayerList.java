/*
 * Holds the seats of one game as a selectable list model, and addPlayer appends a seat directly to
 * the inherited items list.
 */
package app.seats;

import app.battle.Game;
import app.battle.GamePlayer;
import app.widget.SelectableListModel;

public class PlayerList extends SelectableListModel<GamePlayer> {

	/** The game these seats belong to. */
	public final Game game;

	public PlayerList(Game game) {
		this.game = game;
	}

	public void addPlayer(GamePlayer item) {
		items.add(item);
	}

}
