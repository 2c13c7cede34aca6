package ui.widget;

import app.layout.ChatEntry;
import app.render.GameApplication;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import java.util.Arrays;
import java.util.List;
import text.StringUtils;

/**
 * Bundles a GLSL {@link ShaderProgram} with typed uniform slots.
 */
public class UniformShader extends ShaderProgram {

    /** Empty uniform name list. */
    public final static String[] EMPTY = {};
    public final String name;
    public final String[] uniformNames;
    /**
     * Parallel to uniformNames: value i is uploaded under name i, and both arrays have the same
     * length.
     */
    public final float[] uniformValues;
    public boolean hasFlag;
    public String flagName;

    private UniformShader(String name, String vscript, String fscript, String[] uniforms) {
        super(vscript, fscript);
        this.name = name;
        uniformNames = uniforms;
        uniformValues = new float[uniforms.length];
    }

    /**
     * Creates a shader, stripping the version directive from the fragment
     * source in emulator mode.
     *
     * @param name    shader name
     * @param vscript vertex shader source
     * @param fscript fragment shader source
     * @param args    uniform names
     */
    public static UniformShader fromSource(String name, String vscript, String fscript, String[] args) {
        boolean inEmulator = GameApplication.isEmulator();

        /** Emulator mode: strip version directive. */
        if (inEmulator) fscript = StringUtils.replaceAll(fscript, "#version 100", "");
        return new UniformShader(name, vscript, fscript, args);
    }

    /**
     * Creates a shader from a fragment-only source.
     */
    public static UniformShader fromFragment(String name, String fscript, String[] uniforms) {
        // The default vertex source is read from internal files on every call.
        String vscript = Gdx.files.internal("shaders/default_vertex.glsl").readString();
        return fromSource(name, vscript, fscript, uniforms);
    }

    /**
     * Applies key-value replacements to shader source, throwing if a key is missing.
     *
     * @param script       shader source
     * @param replacements list of replacement entries
     * @return the modified source
     */
    public static String applyReplacements(String script, List<ChatEntry> replacements) {
        if (replacements != null) {
            for (ChatEntry rep : replacements) {
                String old = rep.key;
                // Replacements run in list order, so a later key can match text inserted by an
                // earlier value.
                String value = rep.value.toString();
                // A missing key fails loudly rather than leaving the source unchanged, and the
                // message carries the full source.
                if (!script.contains(old)) throw new RuntimeException("Not found:'" + old + "' in shader: " + script);
                script = StringUtils.replaceAll(script, old, value);
            }
        }
        return script;
    }

    /**
     * Uploads all current uniform values to the shader program.
     */
    public void applyUniforms() {
        for (int i = 0; i < uniformNames.length; i++) {
            // libGDX requires this program to be bound before uniforms are set.
            setUniformf(uniformNames[i], uniformValues[i]);
        }
        // The flag uniform is only ever set to 1 here. Clearing hasFlag does not reset it.
        if (hasFlag) setUniformi(flagName, 1);
    }

    @Override
    public String toString() {
        return name + ":" + Arrays.toString(uniformNames) + "=" + Arrays.toString(uniformValues);
    }
}
