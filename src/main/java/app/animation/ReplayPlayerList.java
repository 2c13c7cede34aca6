/*
 * Shows a grid with one row per listed player, each with a sprite, a kills cell and a credits
 * cell, and refreshes it every frame. In team games only the players at indexes 0 and 2 are
 * listed, one row per team. The constructor fills the cells with wide sample values to measure the
 * credits column width. updateFrame then replaces the texts with live numbers from each player's
 * stats or alliance formation.
 */
package app.animation;

import action.ReplayController.ReplayMode;
import anim.MarkupFont;
import app.battle.FeatureFlags;
import app.battle.Formation;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitHolder;
import app.chat2.BoardView;
import app.chat2.MapPanel;
import app.layout.GridLayout;
import app.ui3.UiFactory;
import app.widget.WrappedTextLabel;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.Widget;

/**
 * Panel located on the top-left of the screen giving details for each player
 * when a game is being replayed.
 * 
 */
public class ReplayPlayerList extends OverlayPanel {

	private final UiFactory app;
	private final GridLayout playerPanel;
	private final GamePlayer[] players;
	private final Game game;
	protected float rowHeight;
	/**
	 * Indexed by player row, then Column ordinal; the GAME_PLAYER slot stays null because that
	 * column holds a sprite instead.
	 */
	private final WrappedTextLabel[][] cells;

	/**
	 * Width of the credits column.
	 */
	private float creditsWidth;

	/**
	 * Sprites used to display each player.
	 */
	private final MapPanel[] playerSprites;

	/**
	 * The order of these enum values are the order in which label components
	 * are added into the scene.
	 */
	private enum Column {
		GAME_PLAYER, KILLS, CREDITS
	}

	ReplayPlayerList(Game game, float centerX) {
		this.app = UiFactory.getInstance();
		this.game = game;
		this.visibleProperty.setBoolean(false);

		if (game.playback.mode == ReplayMode.FULL_REPLAY) {
			// Starts hidden; only full replays can become visible, and only when feature flag 61
			// is above zero.
			visibleProperty.setBoolean(FeatureFlags.getValue((byte) 61, 0) > 0);
		}

		this.rowHeight = 64;

		setMainImage(app.guiSheet.getFrame(36).copy());
		// One row more than the number of game players.
		int numRows = game.players.length + 1;
		playerPanel = new GridLayout(Column.values().length, numRows, app.spaceWidth, 6) {

			@Override
			public Alignment getCellHorizontalAnchor(Widget child, int col,
					int row) {
				// The first column is left-aligned, the first row is centred and all other cells
				// are right-aligned.
				if (col == 0) {
					return Alignment.MIN;
				}

				if (row == 0) {
					return Alignment.CENTER;
				}

				return Alignment.MAX;
			}

			@Override
			public Alignment getCellVerticalAnchor(Widget child, int col,
					int row) {
				return Alignment.CENTER;
			}
		};
		this.playerPanel.maxWidthCalculatedPerCol = true;
		this.playerPanel.maxHeightCalculatedPerRow = true;

		playerPanel.verticalAnchor = Alignment.CENTER;

		this.playerPanel.padding.set(app.halfLineHeight, app.spaceWidth,
				app.halfLineHeight, app.spaceWidth);

		setLayout(playerPanel);

		// Display new values in the panel:
		if (game.isTeamGame()) {
			// Team games show players 0 and 2, one per team, which needs at least three entries in
			// game.players.
			players = new GamePlayer[2];
			players[0] = game.players[0];
			players[1] = game.players[2];
		} else {
			players = game.players;
		}
		MarkupFont font = app.baseFont;
		cells = new WrappedTextLabel[players.length][Column.values().length];
		playerSprites = new MapPanel[players.length];
		for (int i = 0; i < players.length; i++) {

			GamePlayer player = players[i];

			WrappedTextLabel[] cellRow = cells[i];

			for (Column column : Column.values()) {
				if (column == Column.GAME_PLAYER) {
					// display player sprite:
					MapPanel spritePanel = new MapPanel(game);
					playerSprites[i] = spritePanel;
					BoardView mapBoard = spritePanel.getBoard();
					mapBoard.setFont(font);
					mapBoard.setFramed(false);
					mapBoard.setCentered(true);
					if (game.isTeamGame()) {
						// Team rows show the initial snapshot for that index; other rows show the
						// live player.
						spritePanel.showSnapshot(game.initPlayers[i]);
					} else {
						spritePanel.showState(player);
					}
					addChild(spritePanel);
				} else {
					WrappedTextLabel text = new WrappedTextLabel(font, "");
					cellRow[column.ordinal()] = text;
					if (column == Column.KILLS) {
						// Maximum-width sample values let the layout measure the widest text
						// before real values arrive.
						text.setText(formatKills(9999, 99));
					} else if (column == Column.CREDITS) {
						text.setText(formatCredits(9999));
					}

					text.validateLayout();
					text.updateHeight();
					if (column == Column.CREDITS) {
						this.creditsWidth = text.widthProperty.get();
					}
					addChild(text);
				}
			}
		}

		this.anchorY = anchorX = Alignment.MIN;
		this.setPosition(0, centerX);

		validateLayout();
	}

	private String formatCredits(int credits) {
		// Pads the credits to four characters with spaces, then appends a fixed glyph.
		return MarkupFont.formatPadded(credits, 4, ' ')
				+ "\u281c";
	}

	private String formatKills(int kills, int troops) {
		// Kills under 1000 are shown as they are; larger values become thousands with one
		// truncated decimal, e.g. 1234 gives "1.2K" and 1999 gives "1.9K". The troops count
		// follows in parentheses after a four-per-em space.
		return " "
				+ (kills < 1_000 ? "" + kills : (kills / 1_000) + "."
						+ (kills % 1_000) / 100 + "K") + "\u2004(" + troops
				+ ")\u281b";
	}

	public void toggleDetails() {
		visibleProperty.setBoolean(!visibleProperty.getBoolean());
	}

	/**
	 * Refreshes the highlight, kills and credits shown for each player.
	 */
	@Override
	public void updateFrame(int flags) {
		super.updateFrame(flags);

		for (int i = 0; i < players.length; i++) {
			GamePlayer player = players[i];

			// In team games row 0 is active on the first team's turn and row 1 otherwise; in other
			// games a row is active when the position in turn equals its playerNumber.
			boolean activeTurn = game.isTeamGame() ? (game.isFirstTeamTurn() == (i == 0))
					: game.positionInTurn == player.playerNumber;

			this.playerSprites[i].setHighlighted(activeTurn);

			WrappedTextLabel[] cellRow = this.cells[i];

			UnitHolder unitHolder = player.stats;
			int cash = player.handicap;
			// Alliance players with a team position of 0 or more read a new Formation each frame,
			// and their cash is the formation's total supply unless credits are shared.
			if (game.isAllianceGame() && player.teamPos >= 0) {
				Formation formation = new Formation(game, player.teamPos);
				unitHolder = formation;
				if (!game.isSharedCredits()) {
					cash = formation.getTotalSupply();
				} else {
					cash = player.handicap;
				}
			}

			// Funds and team id from the holder fill the kills and troops slots of the kills text.
			cellRow[Column.KILLS.ordinal()]
					.setText(formatKills(unitHolder.getFunds(),
							unitHolder.getTeamId()));

			String creditText;
			float totalWidth;
			// Narrow screens blank the credits text and set its width to zero, so the column takes
			// no space.
			if (SceneManager.getInstance().isScreenWider()) {
				creditText = formatCredits(cash);
				totalWidth = creditsWidth;
			} else {
				creditText = "";
				totalWidth = 0.0f;
			}

			cellRow[Column.CREDITS.ordinal()].setText(creditText);
			cellRow[Column.CREDITS.ordinal()].widthProperty.set(totalWidth);
		}

		// Requests a new layout because the text contents and widths were just changed.
		relayoutSoon();
	}
}
