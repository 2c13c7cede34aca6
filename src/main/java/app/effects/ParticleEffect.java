package app.effects;

import app.render.Graphics;

/**
 * An effect of shaped emitters, drawn through Graphics; used by the coin scenes. Its emitters are
 * tuned between load and begin, and begin starts them.
 */
public class ParticleEffect extends BaseParticleEffect {

    @Override
    protected ParticleEmitter2 newEmitter() {
        return new ShapedEmitter();
    }

    @Override
    protected void setExtra(ParticleEmitter2 e, String key, String[] v) {
        ShapedEmitter shaped = (ShapedEmitter) e;
        switch (key) {
            case "spawn" -> range(shaped.spawnRange, v);
            case "sizeFactor" -> shaped.sizeFactor = Float.parseFloat(v[0]);
            case "additive" -> shaped.setAdditive(Boolean.parseBoolean(v[0]));
            default -> super.setExtra(e, key, v);
        }
    }

    /** Starts the emitters. */
    public void begin() {
        start();
    }

    /** Ends the set-up: emitters added after begin are started too. */
    public void end() {
        for (ParticleEmitter2 e : emitters) {
            if (e.particles.length != e.count) {
                e.start();
            }
        }
    }

    public void draw(Graphics g) {
        for (ParticleEmitter2 e : emitters) {
            if (e instanceof ShapedEmitter shaped) {
                shaped.draw(g);
            }
        }
    }
}
