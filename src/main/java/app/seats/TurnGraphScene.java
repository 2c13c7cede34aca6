/*
 * Draws a framed line graph of each player's score per turn, using game.playback.scores, which
 * holds one list of player scores for each turn. Each frame the outer panel sizes and centres
 * itself from the screen and lays out the inner GraphCanvas. During visible playback, the canvas
 * rebuilds its pooled turn and value axis labels. updateValueLabels also sets barScale, which
 * drawSelf then uses to turn scores into pixel heights.
 */
package app.seats;

import anim.NinePatchLayout;
import app.ui3.UiFactory;
import app.battle.Game;
import java.util.ArrayList;
import app.layout.SizeRule;
import app.maps.ColorScheme;
import app.render.Graphics;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import calnenix.CalneNixCanvas;
import app.widget.WrappedTextLabel;

public class TurnGraphScene extends OverlayPanel {

	private UiFactory app ;
	private Game game;
	private GraphCanvas graphCanvas;
	private CalneNixCanvas canvas;
	/**
	 * Pixels per score point, shared between updateValueLabels and drawSelf. It stays 1 until the
	 * first update.
	 */
	private float barScale = 1f;

	public class GraphCanvas extends OverlayPanel {

		/**
		 * Labels are pooled and reused between updates. Any left over are hidden rather than
		 * removed.
		 */
		private ArrayList<WrappedTextLabel> turnLabels = new ArrayList<>();
		private ArrayList<WrappedTextLabel> valueLabels = new ArrayList<>();

		private void updateValueLabels() {
			int maxValue = 0;
			for (int i = 0; i < game.playback.scores.size(); i++) {
				for (int j = 0; j < game.playback.scores.get(i).size(); j++) {
					if (game.playback.scores.get(i).get(j) > maxValue)
						maxValue = game.playback.scores.get(i).get(j);
				}
			}
			// For example, a height of 300 with a maximum score of 600 gives 0.5, so the top score
			// reaches the top edge.
			barScale = maxValue > 0 ? heightProperty.get() / maxValue : 1f;
			int stepCount = 3;
			// Value labels are spaced a third of the maximum apart, rounded down to a multiple of
			// 100 once that third reaches 100. For example, a maximum of 1000 gives 1000/3 = 333,
			// which becomes 300, so labels sit at 0, 300, 600 and 900.
			int step = Math.max(1, maxValue / stepCount >= 100 ? maxValue / stepCount / 100 * 100 : maxValue / stepCount);
			int counter = 0;
			int i = 0;
			// Labels cover values below the maximum only. When the maximum is 0 the loop never
			// runs, and every value label ends up hidden.
			while (i < maxValue) {
				while (valueLabels.size() <= counter) {
					// A new label starts with the maximum value as its text and gets its real
					// value just after.
					WrappedTextLabel label = app.createLabel(" " + maxValue + "⠜ ");
					label.setFont( app.fontGray );
					label.setJustify(Alignment.MAX);
					label.anchorX = Alignment.MAX;
					label.anchorY = Alignment.CENTER;
					label.xProperty.set(0);
					label.resetWidthPolicy();
					addChild(label);
					valueLabels.add(label);
				}
				WrappedTextLabel label = valueLabels.get(counter);
				label.setText(i + "⠜ ");
				// Value 0 sits at the bottom, and the maximum would sit at the top edge.
				label.yProperty.set(heightProperty.get() - heightProperty.get() / maxValue * i);
				label.visibleProperty.set(true);
				i += step;
				counter++;
			}
			// hide labels left over from an earlier, longer scale
			for (int j = counter; j < valueLabels.size(); j++) {
				valueLabels.get(j).visibleProperty.set(false);
			}
		}

		private void updateTurnLabels() {
			int stepCount = 6;
			// Aims for about six steps and never goes below 1. For example, 12 turns give a step
			// of 2 and labels at 0, 2, … 12, which is seven labels including both ends.
			int step = Math.max(1, game.playback.scores.size() / stepCount);
			if (game.playback.scores.size() > 0) {
				int counter = 0;
				int i = 0;
				while (i <= game.playback.scores.size()) {
					while (turnLabels.size() <= counter) {
						WrappedTextLabel label = new WrappedTextLabel(app.fontGray, "" + i);
						addChild(label);
						turnLabels.add(label);
					}
					WrappedTextLabel label = turnLabels.get(counter);
					label.setText( "" + i );
					label.xProperty.set(widthProperty.get() / game.playback.scores.size() * i);
					label.yProperty.set(heightProperty.get());
					label.anchorY = Alignment.MIN;
					label.anchorX = Alignment.CENTER;
					label.visibleProperty.set(true);
					i += step;
					counter++;
				}
				for (int j = counter; j < turnLabels.size(); j++) {
					turnLabels.get(j).visibleProperty.set(false);
				}
			}
		}

		private void layoutLabels(float w, float h) {
			if (valueLabels.size() > 0) {
				// The canvas narrows by two line heights and the width of the first value label,
				// which leaves room for the value axis. It keeps its full width until a value
				// label exists.
				widthProperty.set(w - app.lineHeight * 2 - valueLabels.get(0).widthProperty.get());
			}
			graphCanvas.heightProperty.set(h - app.lineHeight * 2 - app.spaceWidth);
			// The canvas is anchored at its right edge, so this sits one line height in from the
			// panel's right side.
			graphCanvas.xProperty.set(w - app.lineHeight);
			graphCanvas.yProperty.set(app.halfLineHeight + app.spaceWidth);
		}

		protected void drawBackground(Graphics g, float x, float y, float w, float h) {
			int color = 0xff202020;
			g.outlineRect(x, y, w, h, color);
			drawGridLines(g, x, y, w, h);
		}

		protected void drawGridLines(Graphics g, float x, float y, float w, float h) {
			int color = 0x20ffffff;
			// Vertical lines follow the visible turn labels, plus one line at the right edge.
			// Horizontal lines follow the visible value labels.
			for (WrappedTextLabel label : turnLabels)
				if (label.visibleProperty.get())
					g.drawLine(label.xProperty.get() + x, y, x + label.xProperty.get(), y + h, color);
			g.drawLine(w + x, y, w + x, y + h, color);
			for (WrappedTextLabel label : valueLabels)
				if (label.visibleProperty.get())
					g.drawLine(x, y + label.yProperty.get(), w + x, y + label.yProperty.get(), color);
		}

		@Override protected void drawSelf(Graphics g, float x, float y) {
			super.drawSelf(g, x, y);

			int turns = game.playback.scores.size();
			if (turns > 0) {
				drawBackground(g, x, y, widthProperty.get(), heightProperty.get());
				for (int turn = 0; turn < turns; turn++) {
					// The player count comes from the first turn's list, and seats with no player
					// are skipped.
					for (int player = 0; player < game.playback.scores.get(0).size(); player++) {
						if (game.players[player] == null)
							continue;
						// For example, a width of 600 over 12 turns puts turn 3's segment between
						// x = 150 and x = 200. The first turn starts from a score of 0.
						float x1 = (widthProperty.get() * turn + 0) / turns;
						float y1 = turn == 0? 0 : barScale * game.playback.scores.get(turn - 1).get(player);
						float x2 = (widthProperty.get() * (turn + 1) + 0) / turns;
						float y2 = barScale * game.playback.scores.get(turn).get(player);
						// The colour comes from the player's ColorScheme entry with its alpha
						// forced opaque.
						int color = ColorScheme.values()[ game.players[player].getPlayerIndex() ].fillRgb | 0xFF000000;
						g.drawLine(x + x1, y + heightProperty.get() - y1, x + x2, y + heightProperty.get() - y2, color);
					}
				}
			}
		}

		@Override public void onFrameUpdate(int oldFlag) {
			super.onFrameUpdate(oldFlag);
			// Labels are recomputed only while playback runs and the canvas is visible.
			if (game.playback.isPlayingBack() && visibleProperty.get()) {
				updateTurnLabels();
				updateValueLabels();
			}
		}

	}

	public TurnGraphScene(Game game) {
		this.game = game;
		app = UiFactory.getInstance2();
		canvas = UiFactory.getCanvas();
		{
			int[] margins = new int[4];
			NinePatchLayout frame = app.guiSheet.getPatch(8).copy();
			// All four outer margins of the copied frame equal its corner height.
			float corner = frame.cornerHeight;
			margins[0] = (int) corner;
			margins[1] = (int) corner;
			margins[2] = (int) corner;
			margins[3] = (int) corner;
			frame.setOuterMargin(margins);
			setMainImage(frame);
		}
		graphCanvas = new GraphCanvas();
		graphCanvas.anchorX = Alignment.MAX;
		graphCanvas.anchorY = Alignment.MIN;
		addChild(graphCanvas);
		layoutBounds();
		anchorX = anchorY = Alignment.CENTER;
		setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
	}

	private void layoutBounds() {
		// The panel takes 70% of the screen width and 400 in height, or 90% and 450 on taller
		// screens.
		float w = SceneManager.getScreenWidth() * 7 / 10f;
		float h = 400;
		if (SceneManager.getInstance().isScreenTaller()) {
			w = SceneManager.getScreenWidth() * 9 / 10f;
			h = 450;
		}
		boolean layoutChanged = widthProperty.get() != w || heightProperty.get() != h;
		widthProperty.set(w);
		heightProperty.set(h);
		// Children are re-added and validated only when the size actually changed.
		if (layoutChanged) {
			detachAllChildren();
			addChild(graphCanvas);
			validateLayout();
		}
		graphCanvas.layoutLabels(widthProperty.get(), heightProperty.get());
	}

	@Override protected void drawSelf(Graphics g, float x, float y) {
		super.drawSelf(g, x, y);
	}

	@Override public void onFrameUpdate(int oldFlag) {
		super.onFrameUpdate(oldFlag);
		layoutBounds();
		// Each frame, the panel re-centres horizontally at two thirds of the screen height, with
		// both anchors at its centre.
		xProperty.set(SceneManager.getScreenWidth() / 2f);
		yProperty.set(SceneManager.getScreenHeight() * 2 / 3f);
	}

}
