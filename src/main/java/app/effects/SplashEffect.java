/*
 * Plays a particle splash at a map cell, with one effect file per splash type chosen from the
 * unit's kind. obtain returns null unless GameConfig.ogresMode is set. Otherwise it reuses the
 * first pooled entry whose effect is complete, or adds a new entry, and reloads its effect from
 * the internal fx folder. Callers set target and call updatePosition to keep the effect on that
 * cell, which also flags the screen as modified while particles are live. draw renders the effect
 * with time scaled by the game's playback speed.
 */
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
	
	public SplashEffect(Game game, SplashType splashType) {
		this.splashType = splashType;
		this.game = game;
	}
	
	/**
	 * Kinds not listed in the cases fall to BLUE_UNDEAD_SPLASH.
	 */
	public static SplashType splashFor(UnitType unitType) {
		switch(unitType.kind) {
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
			
		default:
			return SplashType.BLUE_UNDEAD_SPLASH; // Blue
		}
	}

	public static SplashEffect obtain(Game game, UnitType unitType) {
		if (!GameConfig.ogresMode) {
			return null;
		}
		
		SplashEffect obtained = null;
		for (SplashEffect entry : pool) {
			// Entries added here are loaded before obtain returns them, so their effect is
			// non-null when scanned.
			if (entry.effect.isComplete()) {
				// A reused entry gets its splash type and game reset before loading.
				entry.splashType = splashFor(unitType);
				entry.game = game;
				obtained = entry;
				break;
			}
		}
		if (obtained == null) {
			obtained = new SplashEffect(game, splashFor(unitType));
			pool.add(obtained);
		}
		obtained.loadEffect();
		return obtained;
	}

	/**
	 * Any previous effect is disposed before it is replaced, so a reused entry releases the old
	 * particle resources. Images named in the effect file are looked up in the fx folder.
	 */
	public void loadEffect() {
		if (effect != null) {
			effect.dispose();
		}
		effect = new ParticleEffect();
		
		FileHandle root = Gdx.files.internal("fx");
		FileHandle file;
		switch (splashType) {
		case FIRE_EXPLOSION:
			file = Gdx.files.internal("fx/fx_death_explosion.txt");
			break;
		case BLACK_UNDEAD_SPLASH:
			file = Gdx.files.internal("fx/fx_death_black.txt");
			break;
		case GREEN_UNDEAD_SPLASH:
			file = Gdx.files.internal("fx/fx_death_green.txt");
			break;
		case PINK_OGRES_SPLASH:
			file = Gdx.files.internal("fx/fx_death_pink.txt");
			break;
		case WOOD_SPLASH:
			file = Gdx.files.internal("fx/fx_death_wood.txt");
			break;
		default:
		// default shares this case, so any other type also loads the blue file.
		case BLUE_UNDEAD_SPLASH:
			file = Gdx.files.internal("fx/fx_death_blue.txt");
			break;
		}
		effect.load(file, root);
	}
	
	public void draw(Graphics g) {
		if (effect == null) {
			return;
		}
		// The clip is reset to the full screen before drawing. The particle step is the frame
		// delta times playback speed, so a speed of 2 advances particles twice as fast.
		g.setClip(0, 0, SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
		g.beginTextures();
		effect.draw(g.textures, Gdx.graphics.getDeltaTime() * game.playback.speed);
	}

	public void updatePosition() {
		if (effect == null) {
			return;
		}
		// One emitter with active particles is enough to mark the screen modified; the scan stops
		// there.
		Array<ParticleEmitter> emitters = effect.getEmitters();
		for (int i = 0; i < emitters.size; ++i) {
			ParticleEmitter emitter = emitters.get(i);
			if (emitter.getActiveCount() > 0) {
				GameApplication.setScreenModified(true);
				break;
			}
		}
		if (target != null) {
			game.toScreenPosition(target, offset, true);
			// The effect is placed 80 units right and 80 down from the cell's coordinates given by
			// getScreenX and getScreenY.
			float x = game.getScreenX(target.column, target.row, false, 0);
			float y = game.getScreenY(target.row, false, 0);
			effect.setPosition(x + 80, y + 80);
		}
	}

	public static enum SplashType {
		GREEN_UNDEAD_SPLASH, BLUE_UNDEAD_SPLASH, BLACK_UNDEAD_SPLASH, WOOD_SPLASH, PINK_OGRES_SPLASH, FIRE_EXPLOSION;
	}
}
