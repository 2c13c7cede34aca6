/*
 * Reads an effect file into emitters and drives them as one effect. load clears the emitter list
 * and walks the file line by line, creating an emitter at the first key line of each block and
 * passing every key to set, which fills the emitter or hands unknown keys to setExtra for a
 * subclass. Textures made for "image" keys are kept so dispose can free them. isComplete holds
 * once every emitter reports done.
 */
package app.effects;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;

/**
 * A set of emitters loaded from an effect file. The file holds one block of "key: low high" lines
 * per emitter, blocks parted by a blank line; "image: name" names a picture in the images folder.
 */
public abstract class BaseParticleEffect {

    protected final Array<ParticleEmitter2> emitters = new Array<>();
    /**
     * Each texture that load creates, held only so that dispose can free it.
     */
    private final Array<Texture> textures = new Array<>();

    public Array<ParticleEmitter2> getEmitters() {
        return emitters;
    }

    /** Makes the emitter for one block of the file. */
    protected ParticleEmitter2 newEmitter() {
        return new ParticleEmitter2();
    }

    public void load(FileHandle effectFile, FileHandle imagesDir) {
        emitters.clear();
        ParticleEmitter2 emitter = null;
        // trim also strips the carriage return left by Windows line endings, so such files parse
        // alike.
        for (String line : effectFile.readString().split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                // A blank line closes the block, so the next key line starts a new emitter;
                // several blank lines in a row add no empty emitter.
                emitter = null;
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }
            // The emitter is made lazily, so a block holding only comments adds none.
            if (emitter == null) {
                emitter = newEmitter();
                emitters.add(emitter);
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("Bad line in " + effectFile + ": " + line);
            }
            String key = line.substring(0, colon).trim();
            // For "life: 500 800" the key is "life" and v holds "500" and "800".
            String[] v = line.substring(colon + 1).trim().split("\\s+");
            set(emitter, key, v, imagesDir);
        }
    }

    private void set(ParticleEmitter2 e, String key, String[] v, FileHandle imagesDir) {
        switch (key) {
            case "name" -> e.name = v[0];
            case "image" -> {
                Texture texture = new Texture(imagesDir.child(v[0]));
                textures.add(texture);
                e.sprite = new Sprite(texture);
            }
            case "count" -> e.count = Integer.parseInt(v[0]);
            // The emitter reads posYRange as the emission angle in degrees and posXRange as the
            // sprite size.
            case "angle" -> range(e.posYRange, v);
            case "size" -> range(e.posXRange, v);
            case "speed" -> range(e.speedRange, v);
            case "spread" -> range(e.spreadRange, v);
            case "rotation" -> range(e.rotRange, v);
            case "alpha" -> range(e.alphaRange, v);
            case "life" -> range(e.lifeTime, v);
            case "duration" -> range(e.duration, v);
            case "fixedAngle" -> e.fixedAngle.set(Boolean.parseBoolean(v[0]));
            case "continuous" -> e.continuous = Boolean.parseBoolean(v[0]);
            default -> setExtra(e, key, v);
        }
    }

    /** Keys that only a subclass's emitters know. */
    protected void setExtra(ParticleEmitter2 e, String key, String[] v) {
        // The base class knows no extra keys, so any unknown key stops the load here.
        throw new IllegalArgumentException("Unknown particle key: " + key);
    }

    protected static void range(ParticleEmitter2.Range range, String[] v) {
        float low = Float.parseFloat(v[0]);
        // One value gives a fixed range: "speed: 40" sets both low and high to 40.
        range.setRange(low, v.length > 1 ? Float.parseFloat(v[1]) : low);
    }

    /** Moves every emitter's origin. */
    public void setPosition(float x, float y) {
        for (ParticleEmitter2 e : emitters) {
            e.originX = x;
            e.originY = y;
        }
    }

    /** Starts every emitter. */
    public void start() {
        for (ParticleEmitter2 e : emitters) {
            e.start();
        }
    }

    public void update(float deltaSeconds) {
        for (ParticleEmitter2 e : emitters) {
            e.update(deltaSeconds);
        }
    }

    public boolean isComplete() {
        for (ParticleEmitter2 e : emitters) {
            if (!e.isDone()) {
                return false;
            }
        }
        // Also true when the effect has no emitters.
        return true;
    }

    public void dispose() {
        for (Texture t : textures) {
            t.dispose();
        }
        // Cleared so that a second dispose does not free the same textures again.
        textures.clear();
    }
}
