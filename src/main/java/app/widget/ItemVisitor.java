package app.widget;

/**
 * Receives a board and whether it is selected.
 */
public interface ItemVisitor {

	void accept(BoardView board, boolean selected);

}
