package app.effects;

import com.badlogic.gdx.graphics.g2d.Batch;

/**
 * An effect whose emitters draw their own pictures with a batch, such as snow or stars over the
 * board.
 */
public class ParticleSystem extends BaseParticleEffect {

    /** Starts the emitters once their settings are tuned. */
    public void initialize() {
        start();
    }

    /** Advances the particles, then draws them. */
    public void update(Batch batch, float deltaSeconds) {
        update(deltaSeconds);
        boolean drawing = batch.isDrawing();
        if (!drawing) {
            batch.begin();
        }
        for (ParticleEmitter2 e : emitters) {
            e.draw(batch);
        }
        if (!drawing) {
            batch.end();
        }
    }
}
