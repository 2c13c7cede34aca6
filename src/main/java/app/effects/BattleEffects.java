/*
 * Shows floating cost labels that fly from map cells to the HUD status position, then counts the
 * spent points back into a displayed score. spawnEffects charges the current player's handicap for
 * open and protected cells. It builds one label per cell with staggered move and fade animations,
 * and queues one timer per 25 points of cost. advanceEffects, driven by tickEffects each frame,
 * animates the labels and adds 25 to score as each timer expires. initOffsets must run before
 * spawnEffects or sortByDistance, since both read the offset vectors it creates.
 */
package app.effects;

import anim.Gob;
import anim.Vector22;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.binding.FloatProperty;
import app.level2.BattleSettings;
import app.maps.Terrain;
import app.render.GameApplication;
import app.render.Graphics;
import app.seats.TextBuilder;
import app.timeline.Easing;
import app.ui3.UiFactory;
import app.widget.WrappedTextLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import game.scene.SceneManager;

import ui.widget.Widget;

public class BattleEffects {
	private Game game;
	
	/**
	 * Both start as shared empty lists until spawnEffects replaces them with fresh lists sized to
	 * the cell count.
	 */
	private List<Integer> timers = Collections.EMPTY_LIST;
	private List<Widget> effects = Collections.EMPTY_LIST;
	/**
	 * True while labels are still animating; getScore then reports the locally counted score
	 * instead of the player's handicap.
	 */
	private boolean spawnPending;
	/**
	 * isScreenTaller as seen at the last spawn; advanceEffects resets when the current value
	 * differs.
	 */
	private boolean sceneFlag;
	private boolean initialized;
	private Gob sprite;
	private Vector22 unitOffset, screenOffset;

	public int score;
	
	public BattleEffects(Game game) {
		this.game = game;
	}
	
	public void tickEffects() {
		if (!game.resourcesLoaded) return;
		// Each call advances effects and timers by the milliseconds of the current frame.
		int ms = GameApplication.msElapsed;
		advanceEffects(ms);
	}
	
	/**
	 * While effects run, score starts at handicap minus total cost and climbs back by 25 per
	 * expired timer, so the HUD shows the count-up rather than the final handicap.
	 */
	public int getScore() {
		return spawnPending ? score : game.getCurrentPlayer().handicap;
	}

	/**
	 * Runs once. The unit offset centres icon sprite 13 on a point, shifted by its offsetY. The
	 * screen offset is half the width and height of frame 1 of the terrain's secondary animation.
	 */
	public void initOffsets() {
		if (!initialized) {
			initialized = true;
			sprite = UiFactory.getInstance2().iconSheet.getSprite(13);
			Gob tile = game.getMap().getTerrain().getSecondaryAnimation().getSprite(1);
			float ux = -sprite.getWidth() / 2f;
			float uy = sprite.offsetY - sprite.getHeight() / 2f;
			float sx = tile.getWidth() / 2f;
			float sy = tile.getHeight() / 2f;
			unitOffset = new Vector22(ux, uy);
			screenOffset = new Vector22(sx, sy);
		}
	}

	/**
	 * Sorts in place, nearest first, by straight-line distance from each cell's label position to
	 * target. origin is overwritten for every distance computed, so its previous value is lost.
	 */
	public void sortByDistance(List<HexPosition> positions, final Vector22 target, final Vector22 origin) {
		Collections.sort(positions, new Comparator<HexPosition>() {
			private float distanceFrom (HexPosition  cell) {
				game.toScreenPosition(cell, origin, true);
				origin.add(screenOffset);
				origin.add(unitOffset);
				return (float) Math.sqrt((target.x - origin.x) * (target.x - origin.x) + (target.y - origin.y) * (target.y - origin.y));
			}
			
			@Override
			public int compare(HexPosition first,
					HexPosition second)
			{
				return Float.compare(distanceFrom(first), distanceFrom(second));
			}
		});
	}

	public void drawEffects(Graphics g) {
		for (Widget label : effects) {
			label.drawWithEffects(g, 0.0F, 0.0F);
		}
	}
	
	public void spawnEffects(List<HexPosition> openPositions, List<HexPosition> protectedPositions) {
		List<HexPosition> positions = new ArrayList<HexPosition>();
		positions.addAll(openPositions);
		positions.addAll(protectedPositions);
		
		// Cleared before the early returns so that a rejected spawn leaves getScore reporting the
		// handicap.
		spawnPending = false;
		if(!game.resourcesLoaded) return;
		if(game.isFinished()) return;
		if(!game.actionsInTurn.isEmpty()) return;
		
		GamePlayer player = game.getCurrentPlayer();
		BattleSettings map = game.getMap();
		int costA = map.costA;
		int costB = map.getCostB();
		// For example, 3 open cells at costA 50 and 1 protected cell at costB 75 give 3*50 + 1*75
		// = 225.
		int totalCost = openPositions.size() * costA + protectedPositions.size() * costB;
		int handicap = player.handicap;
		score = handicap;
		if(handicap < totalCost) return;
		// In round 1 the player must also keep map.reserve on top of the total cost.
		if(game.round == 1 && handicap < map.reserve + totalCost) return;
		score = handicap - totalCost;
		
		game.hud.updateStatus();
		game.hud.refresh();
		Vector22 absolute = game.hud.getStatusPosition();

		effects = new ArrayList<Widget>(positions.size());
		timers = new ArrayList<Integer>(positions.size());
		
		// Scaled here for the label positions and divided back at the end, so the stored offset
		// stays unscaled across calls.
		screenOffset.set(screenOffset.x * game.getScale(), screenOffset.y * game.getScale());

		TextBuilder sb = new TextBuilder();
		Vector22 origin = new Vector22();
		sortByDistance(positions, absolute, origin);
		int duration = 1500;
		int delay = 500;
		int interval = 250;
		// The stagger is 250 ms but shrinks so all starts fit in 1500 ms: 10 cells give 2500 >
		// 1500, so interval becomes 150.
		if(positions.size() * interval > duration) {
			interval = duration / positions.size();
		}
		for(HexPosition cell : positions) {
			sb.reset();
			sb.openColor(-2012739576);
			sb.buffer.append('\u2004');
			int cost = openPositions.contains(cell) ? costA : costB;
			sb.appendText(Integer.toString(cost));
			sb.appendChar('\u281C');
			sb.buffer.append('\u2004');
			sb.closeBox();
			Widget label = new WrappedTextLabel(UiFactory.getInstance2().fontBold, sb.toString());
			game.toScreenPosition(cell, origin, true);
			origin.add(screenOffset);
			origin.add(unitOffset);

			label.setPosition(origin.x, origin.y);
			FloatProperty xProperty = label.xProperty;
			double x = absolute.x;
			Easing curve = Easing.IN_OUT_QUADRATIC;
			// Each label moves to the status position over 1500 ms after its delay, and delay then
			// grows by interval. The fade uses that increased delay plus 1000, so with a 250 ms
			// interval the first label moves at 500 ms and fades at 1750 ms.
			xProperty.createInterpolationFromCurrentWithCurveAndDelay(x, duration, curve, delay);
			label.yProperty.createInterpolationFromCurrentWithCurveAndDelay(absolute.y, duration, curve, delay);
			delay += interval;
			label.alphaProperty.createInterpolationWithCurve(255, 0, 500, Easing.LINEAR, delay + 1000);
			effects.add(label);
			int timerDelay = duration;
			// one timer per 25 points; each adds its share to the score when it expires
			for (int i = 0; i < cost / 25; ++i) {
				timers.add(Integer.valueOf(timerDelay + i * 100 + delay));
			}
			spawnPending = true;
		}
		// Recorded so advanceEffects can discard the effects if isScreenTaller changes while they
		// run.
		sceneFlag = SceneManager.getInstance().isScreenTaller();
		screenOffset.set(screenOffset.x / game.getScale(), screenOffset.y / game.getScale());
	}

	public void reset() {
		effects.clear();
		timers.clear();
		score = 0;
		game.hud.updateStatus();
		spawnPending = false;
	}

	public void advanceEffects(int elapsed) {
		if(!game.resourcesLoaded) return;
		// While the scene is not running, labels are hidden and neither animations nor timers
		// advance, so paused time is not counted.
		boolean running = game.scene.isRunning();
		for (Widget label : effects) {
			label.visibleProperty.setValue(running);
			if (running) {
				label.updateFrame(elapsed);
			}
		}
		if (running) {
			// An expired timer is removed and the index stepped back so the next entry is not
			// skipped; each expiry adds 25 and refreshes the HUD.
			for (int i = 0; i < timers.size(); ++i) {
				int timer = timers.get(i).intValue() - elapsed;
				if (timer <= 0) {
					score = score + 25;
					game.hud.updateStatus();
					timers.remove(i);
					i--;
				}
				else {
					timers.set(i, timer);
				}
			}
		}
		// Recomputed every frame as whether any label's x, y or alpha is still animating, so
		// getScore returns to the handicap once all finish.
		spawnPending = false;
		for (Widget label : effects) {
			spawnPending |= label.xProperty.isAnimating();
			spawnPending |= label.yProperty.isAnimating();
			spawnPending |= label.alphaProperty.isAnimating();
		}
		
		// Opening chat, or an isScreenTaller change since the spawn, discards all labels and
		// timers and zeroes score.
		if (game.inChat || sceneFlag != SceneManager.getInstance().isScreenTaller()) {
			reset();
		}
	}
}
