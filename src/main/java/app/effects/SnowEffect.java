/*
 * Snow overlay for winter maps, driven by a particle system loaded from fx/fx_snow.txt. refresh
 * builds the system, and rebuilds it only when the screen size has changed since the last build;
 * render does nothing until that has happened. Each frame, render advances the particles, adds a
 * sine-wave sideways sway, wraps them across the left and right edges, and retires those that have
 * fallen below the screen. markModifiedIfVisible requests a redraw while any particle is alive,
 * and dispose frees the system.
 */
package app.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

import anim.Size;

import java.util.Random;

import app.battle.Game;

import app.maps.Terrain;

import game.scene.SceneManager;

import app.render.Graphics;

import app.render.GameApplication;

public class SnowEffect {

    private final Game game;
    private ParticleSystem particles;
    /**
     * Screen size the current particle system was built for; it is null until the first build and
     * lets refresh skip rebuilding.
     */
    private Size screenSize;

    public SnowEffect(Game game) {
        this.game = game;
    }

    public void refresh() {
        // Non-winter terrain never builds particles, so render stays a no-op.
        if (game.map.getTerrain() != Terrain.WINTER) return;

        if (screenSize != null &&
                screenSize.width == SceneManager.getScreenWidth() &&
                    screenSize.height == SceneManager.getScreenHeight())
            return;

        // The previous system is freed before it is replaced, so a resize does not keep its
        // resources alive.
        if (particles != null) {
            particles.dispose();
        }

        particles = new ParticleSystem();
        screenSize = new Size(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        FileHandle curDir = Gdx.files.internal("fx");
        particles.load(curDir.child("fx_snow.txt"), curDir);

        Array<ParticleEmitter2> emitters = particles.getEmitters();

        for (int i = 0; i < emitters.size; ++i) {
            final ParticleEmitter2 emitter = emitters.get(i);
            // With Float.MAX_VALUE as the cull distance, no particle can be far enough to exceed
            // it.
            emitter.cullDistance = Float.MAX_VALUE;

            emitter.velocityX.setEnabled(true);
            emitter.velocityX.setRange(0, screenSize.width);

            emitter.velocityY.setEnabled(true);
            // The vertical range runs from the screen height to 1.5 times it, for example 1080 to
            // 1620 on a 1080-tall screen.
            emitter.velocityY.setRange(screenSize.height, 1.5f * screenSize.height);

            emitter.initializer = new ParticleEmitter2.Initializer() {
                @Override
                public void initialize(ParticleEmitter2.Particle particle, int index) {
                    Random rnd = new Random();

                    float pw = particle.getWidth() * particle.getScaleX();
                    particle.offsetY = 0;
                    // Wrap margin is twice the scaled width plus 10; a 20-wide particle at scale 1
                    // gets 50.
                    particle.wrapDistance = 2 * pw + 10;
                    // Sway period lies between 4000 and 7999 milliseconds, compared with
                    // System.currentTimeMillis in render.
                    particle.period = rnd.nextInt(4000) + 4000;
                    particle.lastSway = 0;
                    // nextInt(15) yields 0 to 14, so fallSpeed lies between 0.15 and 0.29 in steps
                    // of 0.01.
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

        particles.update(g.textures, Gdx.graphics.getDeltaTime());

        Array<ParticleEmitter2> emitters = particles.getEmitters();

        for (int emIdx = 0; emIdx < emitters.size; ++emIdx) {
            ParticleEmitter2 emitter = emitters.get(emIdx);

            ParticleEmitter2.Particle[] emitterParticles = emitter.particles;

            // Emitter scale is set from the game's current scale on every frame, so zoom changes
            // apply immediately.
            emitter.scale = game.getScale();

            boolean[] alive = emitter.alive;

            for (int i = 0; i < alive.length; ++i) {
                boolean live = alive[i];
                ParticleEmitter2.Particle p = emitterParticles[i];

                if (live) {
                    float pw = p.getWidth() * p.getScaleX();
                    float ph = p.getHeight() * p.getScaleY();

                    float px = p.getX();
                    float py = p.getY();

                    long time = System.currentTimeMillis();
                    float period = p.period;
                    // Phase within the period: with period 5000 and time 12500, timeMod is 2500,
                    // which is half a cycle, and the sine there is 0.
                    int timeMod = (int)(time % (int)period);

                    // horizontal sway following a sine wave over the particle's period
                    float sway = (float)(2 * pw * Math.sin(timeMod * Math.PI * 2 / period));
                    // Only the change since the previous frame's sway is added, so the sway
                    // oscillates around the particle's own drift instead of accumulating.
                    px += sway - p.lastSway;

                    p.lastSway = sway;

                    // wrap around the screen edges
                    if (px - pw - p.wrapDistance > SceneManager.getScreenWidth())
                        px -= SceneManager.getScreenWidth();

                    // With a width of 20 and a margin of 50, a particle at x = -71 gives -71 + 20
                    // + 50 = -1 < 0, so it moves to the screen width minus 71.
                    if (px + pw + p.wrapDistance < 0)
                        px += SceneManager.getScreenWidth();

                    p.setX(px);

                    // particle fell below the screen
                    if (py + ph < 0) {
                        // The slot is marked dead and aliveCount is decremented together, so the
                        // count keeps matching the alive array.
                        alive[i] = false;
                        emitter.aliveCount -= 1;
                    }
                }
            }
        }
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
                    // Leaves only the inner loop, so each emitter with a live particle sets the
                    // flag again; the result is the same.
                    break;
                }
            }
        }
    }

}
