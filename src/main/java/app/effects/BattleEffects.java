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
	 * Both lists start as the shared empty list, so the draw and advance loops run over nothing
	 * before the first spawn.
	 */
	private List<Integer> timers = Collections.EMPTY_LIST;
	private List<Widget> effects = Collections.EMPTY_LIST;
	private boolean spawnPending;
	private boolean sceneFlag;
	private boolean initialized;
	private Gob sprite;
	private Vector22 unitOffset, screenOffset;

	public int score;
	
	public BattleEffects(Game g_) {
		game = g_;
	}
	
	public void tickEffects() {
		if (!game.resourcesLoaded) return;
		// Each call advances effects and timers by the milliseconds of the current frame.
		int ms_ = GameApplication.msElapsed;
		advanceEffects(ms_);
	}
	
	public int getScore() {
		// While labels are pending, the running score is shown; otherwise it is the current
		// player's handicap.
		return spawnPending ? score : game.getCurrentPlayer().handicap;
	}

	public void initOffsets() {
		if (!initialized) {
			initialized = true;
			sprite = UiFactory.getInstance2().iconSheet.getSprite(13);
			Gob f_ = game.getMap().getTerrain().getSecondaryAnimation().getSprite(1);
			// The icon is centred and shifted by its offsetY; the screen offset is half the tile
			// sprite.
			float ux_ = -sprite.getWidth() / 2f;
			float uy_ = sprite.offsetY - sprite.getHeight() / 2f;
			float sx_ = f_.getWidth() / 2f;
			float sy_ = f_.getHeight() / 2f;
			unitOffset = new Vector22(ux_, uy_);
			screenOffset = new Vector22(sx_, sy_);
		}
	}

	public void sortByDistance(List<HexPosition> out_, final Vector22 target, final Vector22 origin) {
		Collections.sort(out_, new Comparator<HexPosition>() {
			// Writes into origin on every comparison, so callers must pass a scratch vector.
			private float distanceFrom (HexPosition  c_) {
				game.toScreenPosition(c_, origin, true);
				origin.add(screenOffset);
				origin.add(unitOffset);
				return (float) Math.sqrt((target.x - origin.x) * (target.x - origin.x) + (target.y - origin.y) * (target.y - origin.y));
			}
			
			@Override
			public int compare(HexPosition l_,
					HexPosition r_)
			{
				return Float.compare(distanceFrom(l_), distanceFrom(r_));
			}
		});
	}

	public void drawEffects(Graphics d_) {
		for (Widget p_ : effects) {
			p_.drawWithEffects(d_, 0.0F, 0.0F);
		}
	}
	
	public void spawnEffects(List<HexPosition> openPositions, List<HexPosition> protectedPositions) {
		List<HexPosition> positions_ = new ArrayList<HexPosition>();
		positions_.addAll(openPositions);
		positions_.addAll(protectedPositions);
		
		// Cleared before the guards so an early return leaves nothing pending.
		spawnPending = false;
		if(!game.resourcesLoaded) return;
		if(game.isFinished()) return;
		if(!game.actionsInTurn.isEmpty()) return;
		
		GamePlayer player_ = game.getCurrentPlayer();
		BattleSettings map_ = game.getMap();
		int costA_ = map_.costA;
		int costB_ = map_.getCostB();
		// For example, 3 open at costA 10 and 2 protected at costB 20 give 70. The handicap must
		// cover it, and in round 1 also the map reserve. Timers later add the cost back in steps
		// of 25.
		int score_ = openPositions.size() * costA_ + protectedPositions.size() * costB_;
		int handicap_ = player_.handicap;
		score = handicap_;
		if(handicap_ < score_) return;
		if(game.round == 1 && handicap_ < map_.reserve + score_) return;
		score = handicap_ - score_;
		
		game.hud.updateStatus();
		game.hud.refresh();
		Vector22 absolute_ = game.hud.getStatusPosition();

		effects = new ArrayList<Widget>(positions_.size());
		timers = new ArrayList<Integer>(positions_.size());
		
		// screenOffset is scaled here and restored at the end of the method; no return may come
		// between.
		screenOffset.set(screenOffset.x * game.getScale(), screenOffset.y * game.getScale());

		TextBuilder sb_ = new TextBuilder();
		Vector22 origin_ = new Vector22();
		sortByDistance(positions_, absolute_, origin_);
		int duration_ = 1500;
		int delay_ = 500;
		int interval_ = 250;
		// Labels are staggered 250 ms apart unless that exceeds 1500 ms in total; for example, 10
		// labels get 150 ms each.
		if(positions_.size() * interval_ > duration_) {
			interval_ = duration_ / positions_.size();
		}
		for(HexPosition c_ : positions_) {
			sb_.reset();
			sb_.openColor(-2012739576);
			sb_.buffer.append('\u2004');
			int cost_ = openPositions.contains(c_) ? costA_ : costB_;
			sb_.appendText(Integer.toString(cost_));
			sb_.appendChar('\u281C');
			sb_.buffer.append('\u2004');
			sb_.closeBox();
			Widget p_ = new WrappedTextLabel(UiFactory.getInstance2().fontBold, sb_.toString());
			game.toScreenPosition(c_, origin_, true);
			origin_.add(screenOffset);
			origin_.add(unitOffset);

			p_.setPosition(origin_.x, origin_.y);
			FloatProperty xProperty_ = p_.xProperty;
			double x = absolute_.x;
			Easing curve_ = Easing.IN_OUT_QUADRATIC;
			xProperty_.createInterpolationFromCurrentWithCurveAndDelay(x, duration_, curve_, delay_);
			p_.yProperty.createInterpolationFromCurrentWithCurveAndDelay(absolute_.y, duration_, curve_, delay_);
			delay_ += interval_;
			// The fade starts 1000 ms after this label's advanced delay and lasts 500 ms.
			p_.alphaProperty.createInterpolationWithCurve(255, 0, 500, Easing.LINEAR, delay_ + 1000);
			effects.add(p_);
			int delay2_ = duration_;
			// one timer per 25 points; each adds its share to the score when it expires
			for (int i = 0; i < cost_ / 25; ++i) {
				timers.add(Integer.valueOf(delay2_ + i * 100 + delay_));
			}
			spawnPending = true;
		}
		// Orientation is recorded so advanceEffects can reset when it changes.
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

	public void advanceEffects(int i_) {
		if(!game.resourcesLoaded) return;
		boolean anim_ = game.scene.isRunning();
		for (Widget p_ : effects) {
			p_.visibleProperty.setValue(anim_);
			if (anim_) {
				p_.applyDisplayFlags(i_);
			}
		}
		if (anim_) {
			for (int i = 0; i < timers.size(); ++i) {
				int timer = timers.get(i).intValue() - i_;
				if (timer <= 0) {
					score = score + 25;
					game.hud.updateStatus();
					// The index steps back after a removal so the next timer is not skipped.
					timers.remove(i);
					i--;
				}
				else {
					timers.set(i, timer);
				}
			}
		}
		// Stays pending while any label is still moving or fading.
		spawnPending = false;
		for (Widget p_ : effects) {
			spawnPending |= p_.xProperty.isAnimating();
			spawnPending |= p_.yProperty.isAnimating();
			spawnPending |= p_.alphaProperty.isAnimating();
		}
		
		// Chat or an orientation change discards all labels and timers.
		if (game.inChat || sceneFlag != SceneManager.getInstance().isScreenTaller()) {
			reset();
		}
	}
}
