/*
 * Star overlay built from fx/fx_stars.txt, with the same refresh, dispose and
 * markModifiedIfVisible lifecycle as the snow effect. refresh builds the particle system only when
 * game.computeCameraOffset is set, and rebuilds it only when the screen size has changed. render
 * clips to the screen and advances the particles. Unlike snow, it adds no sway, wrapping or
 * removal of its own.
 */
package app.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

import anim.Size;

import java.util.Random;

import app.battle.Game;

import game.scene.SceneManager;

import app.render.Graphics;

import app.render.GameApplication;

public class StarEffect {
    private final Game game;
    private ParticleSystem particles;
    /**
     * Screen size of the last build; it is null until refresh first builds, which also keeps
     * render a no-op until then.
     */
    private Size screenSize;

    public StarEffect(Game game) {
        this.game = game;
    }

    public void refresh() {
        // Without camera-offset computation no particles are built, so render and
        // markModifiedIfVisible return at once.
        if (!game.computeCameraOffset) return;

        if (screenSize != null &&
                screenSize.width == SceneManager.getScreenWidth() &&
                    screenSize.height == SceneManager.getScreenHeight())
            return;

        if (particles != null) {
            particles.dispose();
        }

        particles = new ParticleSystem();
        screenSize = new Size(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        FileHandle curDir = Gdx.files.internal("fx");
        particles.load(curDir.child("fx_stars.txt"), curDir);

        Array<ParticleEmitter2> emitters = particles.getEmitters();

        for (int i = 0; i < emitters.size; ++i) {
            final ParticleEmitter2 emitter = emitters.get(i);
            emitter.cullDistance = Float.MAX_VALUE;

            emitter.velocityX.setEnabled(true);
            emitter.velocityX.setRange(0, screenSize.width);

            emitter.velocityY.setEnabled(true);
            // The vertical range spans 0 to the full screen height, where snow starts at the
            // height and goes to 1.5 times it.
            emitter.velocityY.setRange(0, screenSize.height);

            emitter.initializer = new ParticleEmitter2.Initializer() {
                @Override
                public void initialize(ParticleEmitter2.Particle particle, int index) {
                    Random rnd = new Random();

                    float pw = particle.getWidth() * particle.getScaleX();
                    particle.offsetY = 0;
                    particle.wrapDistance = 2 * pw + 10;
                    // Period falls between 4000 and 7999, and fallSpeed between 0.15 and 0.29, the
                    // same ranges as snow.
                    particle.period = rnd.nextInt(4000) + 4000;
                    particle.lastSway = 0;
                    particle.fallSpeed = rnd.nextInt(15)/100f + 0.15f;
                }
            };
        }

        particles.initialize();
        particles.setPosition(0, 0);
    }

    public void render(Graphics g) {
        if (particles == null) return;

        g.setClip(0, 0, SceneManager.getScreenWidth(), SceneManager.getScreenHeight());

        g.beginTextures();

        // Advancing the particles here is the whole of the per-frame work for stars.
        particles.update(g.textures, Gdx.graphics.getDeltaTime());
    }

    public void dispose() {
        if (particles != null) {
            particles.dispose();
        }
    }

    public void markModifiedIfVisible() {
        if (particles == null) return;

        Array<ParticleEmitter2> emitters = particles.getEmitters();
        for (int i = 0; i < emitters.size; i++) {
            boolean[] alive = emitters.get(i).alive;

            for (boolean a : alive) {
                if (a) {
                    GameApplication.setScreenModified(true);
                    break;
                }
            }
        }
    }
}
