package app.effects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;

/**
 * One emitter of a particle effect. It emits count particles over a duration from its origin;
 * each particle lives for a time drawn from lifeTime, is sized from posXRange and moves at a speed
 * from speedRange in a direction from posYRange (degrees), fading from alphaRange's low to its high
 * value. The
 * particles and their alive flags are open so that scenes can move, retire or hand them over.
 */
public class ParticleEmitter2 {

    /** A value range drawn at random, with an extra offset range added to each draw. */
    public static class Range {
        private float low, high, offsetLow, offsetHigh;
        private boolean enabled = true;

        public Range() {
        }

        public Range(Range other) {
            low = other.low;
            high = other.high;
            offsetLow = other.offsetLow;
            offsetHigh = other.offsetHigh;
            enabled = other.enabled;
        }

        public float getLow() {
            return low;
        }

        public float getHigh() {
            return high;
        }

        public void setLow(float low) {
            this.low = low;
        }

        public void setHigh(float high) {
            this.high = high;
        }

        public void setRange(float low, float high) {
            this.low = low;
            this.high = high;
        }

        public void setOffsetRange(float low, float high) {
            this.offsetLow = low;
            this.offsetHigh = high;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** A value between low and high plus one between the offset bounds. */
        public float random() {
            return MathUtils.random(low, high) + MathUtils.random(offsetLow, offsetHigh);
        }
    }

    /** A boolean option of the emitter. */
    public static class Flag {
        private boolean value;

        public void set(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }
    }

    /** Called for each particle when it is emitted. */
    public interface Initializer {
        void initialize(Particle particle, int index);
    }

    /** A particle: its sprite, its age and life in milliseconds and the motion it was given. */
    public static class Particle extends Sprite {
        public int age;
        public int life;
        public float velocityX, velocityY;
        public float rotationSpeed;
        public float alphaStart, alphaEnd;
        /** Used by screen-wide effects: vertical offset, wrap margin, sway period and state. */
        public float offsetY, wrapDistance, period, lastSway, fallSpeed;
    }

    /** Emission angle in degrees. */
    public final Range posYRange = new Range();
    /** Sprite size in pixels. */
    public final Range posXRange = new Range();
    /** Speed in pixels per second. */
    public final Range speedRange = new Range();
    /** Start distance from the origin along the emission angle. */
    public final Range spreadRange = new Range();
    /** Rotation speed in degrees per second. */
    public final Range rotRange = new Range();
    /** Alpha at the start (low) and at the end (high) of a particle's life. */
    public final Range alphaRange = new Range();
    /** Life of a particle in milliseconds. */
    public final Range lifeTime = new Range();
    /** Time over which particles are emitted, in milliseconds. */
    public final Range duration = new Range();
    /** Particles emitted a second (low); 0 spreads the count over the duration instead. */
    public final Range emission = new Range();
    /** When enabled, the start position is drawn from these absolute ranges instead. */
    public final Range velocityX = new Range();
    public final Range velocityY = new Range();
    /** When set, the sprite keeps its angle instead of turning with rotRange. */
    public final Flag fixedAngle = new Flag();

    public String name = "";
    public float originX, originY;
    public float scale = 1.0F;
    /** Particles further than this outside the screen are not drawn. */
    public float cullDistance = 0.0F;
    public int count;
    public Particle[] particles = new Particle[0];
    public boolean[] alive = new boolean[0];
    public int aliveCount;
    /** Particles that a scene retired as collected. */
    public int collected;
    public int emitted;
    public long elapsedMillis;
    public long totalMillis;
    private float millisRemainder;
    public Initializer initializer;
    /** A continuous emitter brings a particle back to life as soon as it dies. */
    public boolean continuous;
    /** Sprite of a loaded effect; emitters drawn through Graphics leave it null. */
    public Sprite sprite;

    public ParticleEmitter2() {
        velocityX.setEnabled(false);
        velocityY.setEnabled(false);
        lifeTime.setRange(1000, 1000);
        duration.setRange(1000, 1000);
        alphaRange.setRange(1, 1);
        posXRange.setRange(16, 16);
    }

    public ParticleEmitter2(ParticleEmitter2 other) {
        name = other.name;
        copy(other.posYRange, posYRange);
        copy(other.posXRange, posXRange);
        copy(other.speedRange, speedRange);
        copy(other.spreadRange, spreadRange);
        copy(other.rotRange, rotRange);
        copy(other.alphaRange, alphaRange);
        copy(other.lifeTime, lifeTime);
        copy(other.duration, duration);
        copy(other.emission, emission);
        copy(other.velocityX, velocityX);
        copy(other.velocityY, velocityY);
        fixedAngle.set(other.fixedAngle.get());
        originX = other.originX;
        originY = other.originY;
        scale = other.scale;
        cullDistance = other.cullDistance;
        continuous = other.continuous;
        count = other.count;
        sprite = other.sprite;
        initializer = other.initializer;
    }

    private static void copy(Range from, Range to) {
        to.setRange(from.low, from.high);
        to.setOffsetRange(from.offsetLow, from.offsetHigh);
        to.setEnabled(from.enabled);
    }

    public Range getLifeRange() {
        return lifeTime;
    }

    /** Sizes the particle arrays to count and starts the emission over. */
    public void start() {
        if (particles.length != count) {
            particles = new Particle[count];
            alive = new boolean[count];
            for (int i = 0; i < count; i++) {
                particles[i] = newParticle();
            }
        }
        java.util.Arrays.fill(alive, false);
        aliveCount = 0;
        emitted = 0;
        collected = 0;
        elapsedMillis = 0;
        totalMillis = (long) duration.random();
    }

    protected Particle newParticle() {
        Particle p = new Particle();
        if (sprite != null) {
            p.set(sprite);
        }
        return p;
    }

    /** Brings particle i to life at the origin with new random motion. */
    public void activate(int i) {
        Particle p = particles[i];
        if (sprite != null && p.getTexture() == null) {
            p.set(sprite);
        }
        float size = posXRange.random() * scale;
        if (p.getTexture() == null) {
            p.setSize(size, size);
        } else {
            p.setScale(size / Math.max(1.0F, p.getRegionWidth()));
        }
        p.setOriginCenter();
        float angle = posYRange.random();
        float distance = spreadRange.random() * scale;
        float x = originX + MathUtils.cosDeg(angle) * distance;
        float y = originY + MathUtils.sinDeg(angle) * distance;
        if (velocityX.isEnabled()) {
            x = velocityX.random();
        }
        if (velocityY.isEnabled()) {
            y = velocityY.random();
        }
        p.setPosition(x - p.getWidth() / 2.0F, y - p.getHeight() / 2.0F);
        float speed = speedRange.random() * scale;
        p.velocityX = MathUtils.cosDeg(angle) * speed;
        p.velocityY = MathUtils.sinDeg(angle) * speed;
        p.rotationSpeed = fixedAngle.get() ? 0.0F : rotRange.random();
        p.alphaStart = alphaRange.getLow();
        p.alphaEnd = alphaRange.getHigh();
        p.age = 0;
        p.life = Math.max(1, (int) lifeTime.random());
        if (initializer != null) {
            initializer.initialize(p, i);
        }
        if (!alive[i]) {
            alive[i] = true;
            aliveCount++;
        }
    }

    /** Emits what is due by now, then ages and moves the living particles. */
    public void update(float deltaSeconds) {
        float exactMillis = deltaSeconds * 1000.0F + millisRemainder;
        int millis = (int) exactMillis;
        millisRemainder = exactMillis - millis;
        elapsedMillis += millis;
        int due = emission.getLow() > 0 ? (int) Math.min(count, (long) (emission.getLow() * elapsedMillis / 1000))
                : totalMillis <= 0 ? count : (int) Math.min(count, (long) count * elapsedMillis / totalMillis);
        for (int i = 0; i < alive.length && (emitted < due || continuous && emitted >= count); i++) {
            if (!alive[i]) {
                activate(i);
                emitted++;
            }
        }
        for (int i = 0; i < alive.length; i++) {
            if (!alive[i]) {
                continue;
            }
            Particle p = particles[i];
            p.age += millis;
            if (p.age >= p.life) {
                alive[i] = false;
                aliveCount--;
                continue;
            }
            p.translate(p.velocityX * deltaSeconds, p.velocityY * deltaSeconds);
            p.rotate(p.rotationSpeed * deltaSeconds);
            float t = (float) p.age / p.life;
            p.setAlpha(MathUtils.clamp(p.alphaStart + (p.alphaEnd - p.alphaStart) * t, 0.0F, 1.0F));
        }
    }

    /** True once all particles were emitted and none lives any more. */
    public boolean isDone() {
        return emitted >= count && aliveCount <= 0 && elapsedMillis >= totalMillis;
    }

    /** Draws the living particles that have a texture. */
    public void draw(Batch batch) {
        for (int i = 0; i < alive.length; i++) {
            if (alive[i] && particles[i].getTexture() != null) {
                particles[i].draw(batch);
            }
        }
    }
}
