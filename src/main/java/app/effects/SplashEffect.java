package app.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.utils.Array;

import anim.Vector22;

import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.config.GameConfig;
import app.render.GameApplication;
import app.render.Graphics;

import java.util.ArrayList;

import game.scene.SceneManager;

public class SplashEffect {
	public HexPosition target;
	protected final Vector22 offset = new Vector22();
	/**
	 * The pool is static and shared across games; an entry is reused once its effect has
	 * completed, and then takes the game that asks for it.
	 */
	public static ArrayList<SplashEffect> pool = new ArrayList<SplashEffect>();
	private SplashType splashType;
	public ParticleEffect effect;
	private Game game;
	
	public SplashEffect(Game g_, SplashType t_) {
		splashType = t_;
		game = g_;
	}
	
	public static SplashType splashFor(UnitType u_) {
		switch(u_.kind) {
		case MANTISSE:
			return SplashType.GREEN_UNDEAD_SPLASH; // Green
			
		case INFECTOR:
		case SALAMANDER:
			return SplashType.BLACK_UNDEAD_SPLASH; // Black
			
		case GUARDIAN:
		case BATTERY:
		case DESTROYER:
		case HELICOPTER:
		case BOPPER:
		case SUBMARINE:
		case SKIMMER:
		case HYDRONAUT:
			return SplashType.WOOD_SPLASH; // Block of Wood
		
		case SPEEDER:
		case MECHA:
		case ASSIMILATOR:
		case PLASMA_TANK:
		case WALKER:
		case ECLIPSE:
			return SplashType.PINK_OGRES_SPLASH; // Pink
			
		case TANK:
			return SplashType.FIRE_EXPLOSION; // Explosion
			
		// Kinds not listed fall back to the blue splash.
		default:
			return SplashType.BLUE_UNDEAD_SPLASH; // Blue
		}
	}

	public static SplashEffect obtain(Game g_, UnitType u_) {
		// Returns null unless ogresMode is on, so callers must handle null.
		if (!GameConfig.ogresMode) {
			return null;
		}
		
		SplashEffect obtained_ = null;
		for (SplashEffect p_ : pool) {
			if (p_.effect.isComplete()) {
				// A reused entry gets its splash type and game reset before loading.
				p_.splashType = splashFor(u_);
				p_.game = g_;
				obtained_ = p_;
				break;
			}
		}
		if (obtained_ == null) {
			obtained_ = new SplashEffect(g_, splashFor(u_));
			pool.add(obtained_);
		}
		// Every obtain disposes the previous particle effect and loads again from file, for reused
		// and new entries alike.
		obtained_.loadEffect();
		return obtained_;
	}

	public void loadEffect() {
		if (effect != null) {
			effect.dispose();
		}
		effect = new ParticleEffect();
		
		// Directory from which the effect file's images are loaded.
		FileHandle root_ = Gdx.files.internal("fx");
		FileHandle file_;
		switch (splashType) {
		case FIRE_EXPLOSION:
			file_ = Gdx.files.internal("fx/fx_death_explosion.txt");
			break;
		case BLACK_UNDEAD_SPLASH:
			file_ = Gdx.files.internal("fx/fx_death_black.txt");
			break;
		case GREEN_UNDEAD_SPLASH:
			file_ = Gdx.files.internal("fx/fx_death_green.txt");
			break;
		case PINK_OGRES_SPLASH:
			file_ = Gdx.files.internal("fx/fx_death_pink.txt");
			break;
		case WOOD_SPLASH:
			file_ = Gdx.files.internal("fx/fx_death_wood.txt");
			break;
		// An unknown type falls through to the blue file.
		default:
		case BLUE_UNDEAD_SPLASH:
			file_ = Gdx.files.internal("fx/fx_death_blue.txt");
			break;
		}
		effect.load(file_, root_);
	}
	
	public void draw(Graphics d_) {
		if (effect == null) {
			return;
		}
		d_.setClip(0, 0, SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
		d_.beginTextures();
		// Particle time is scaled by playback speed.
		effect.draw(d_.textures, Gdx.graphics.getDeltaTime() * game.playback.speed);
	}

	public void updatePosition() {
		if (effect == null) {
			return;
		}
		Array<ParticleEmitter> e_ = effect.getEmitters();
		for (int i = 0; i < e_.size; ++i) {
			ParticleEmitter m_ = e_.get(i);
			// The screen is flagged as modified while any emitter has active particles.
			if (m_.getActiveCount() > 0) {
				GameApplication.setScreenModified(true);
				break;
			}
		}
		if (target != null) {
			game.toScreenPosition(target, offset, true);
			float x = game.getScreenX(target.column, target.row, false, 0);
			float y = game.getScreenY(target.row, false, 0);
			// Position comes from getScreenX/getScreenY plus 80 on each axis, not from offset.
			effect.setPosition(x + 80, y + 80);
		}
	}

	public static enum SplashType {
		GREEN_UNDEAD_SPLASH, BLUE_UNDEAD_SPLASH, BLACK_UNDEAD_SPLASH, WOOD_SPLASH, PINK_OGRES_SPLASH, FIRE_EXPLOSION;
	}
}
