package app.effects;

import anim.Drawable2;
import app.render.Graphics;
import com.badlogic.gdx.math.MathUtils;

/**
 * An emitter drawn through Graphics with the game's own drawables: one source, or several that
 * the particles take in turn. It may start after a delay, emit across a horizontal band
 * (spawnRange) and be drawn additively.
 */
public class ShapedEmitter extends ParticleEmitter2 {

    /** Width of the band along which particles start, from the origin to the right. */
    public final Range spawnRange = new Range();
    /** Particle size as a share of the screen height. */
    public float sizeFactor = 0.05F;
    /** Particles this emitter still may emit. */
    public int quota;
    private boolean additive;
    private Drawable2[] sources = new Drawable2[0];
    private float startDelayMillis;

    public ShapedEmitter() {
    }

    public ShapedEmitter(ShapedEmitter other) {
        super(other);
        spawnRange.setRange(other.spawnRange.getLow(), other.spawnRange.getHigh());
        sizeFactor = other.sizeFactor;
        quota = other.quota;
        additive = other.additive;
        sources = other.sources;
        startDelayMillis = other.startDelayMillis;
    }

    public void setAdditive(boolean additive) {
        this.additive = additive;
    }

    public void setSource(Drawable2 source) {
        this.sources = new Drawable2[] {source};
    }

    public void setSources(Drawable2[] sources) {
        this.sources = sources;
    }

    /** Delay before the first particle, in seconds. */
    public void setStartDelay(float seconds) {
        this.startDelayMillis = seconds * 1000.0F;
    }

    @Override
    public void activate(int i) {
        super.activate(i);
        float band = spawnRange.getLow() + spawnRange.getHigh();
        if (band > 0.0F) {
            Particle p = particles[i];
            p.setX(originX + MathUtils.random(band));
        }
        if (quota > 0) {
            quota--;
        }
    }

    @Override
    public void update(float deltaSeconds) {
        if (startDelayMillis > 0) {
            startDelayMillis -= deltaSeconds * 1000.0F;
            return;
        }
        super.update(deltaSeconds);
    }

    /** Draws each living particle with its source, at the particle's alpha. */
    public void draw(Graphics g) {
        if (sources.length == 0) {
            return;
        }
        g.savePaint();
        for (int i = 0; i < alive.length; i++) {
            if (!alive[i]) {
                continue;
            }
            Particle p = particles[i];
            int alpha = (int) (p.getColor().a * 255.0F);
            if (additive) {
                alpha = Math.min(255, alpha + alpha / 2);
            }
            g.setPaintAlpha(alpha);
            sources[i % sources.length].drawContent(g, p.getX(), p.getY(), 0);
        }
        g.popPaint();
    }
}
