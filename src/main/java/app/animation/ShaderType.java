package app.animation;

import com.badlogic.gdx.Gdx;

/**
 * The game's GLSL shaders: where each one's sources lie and which float uniforms it takes. The
 * canvas compiles and caches one program per type; LUT and NO_LUT are templates that
 * UnitShaderCache patches per race and palette.
 */
public enum ShaderType {
    DEFAULT("shaders/default.glsl"),
    LUT("shaders/lut.glsl"),
    NO_LUT("shaders/no_lut.glsl"),
    OUTLINE("shaders/outline.glsl"),
    INVERT("shaders/invert.glsl"),
    GREEN_DESATURATION("shaders/green_desaturation.glsl"),
    GREY_DESATURATION("shaders/grey_desaturation.glsl"),
    GREY_LUMINANCE("shaders/grey_luminance.glsl"),
    BLUE_TO_GREEN("shaders/blue_to_green.glsl"),
    BLUE_TO_ORANGE("shaders/blue_to_orange.glsl"),
    BLUE_TO_RED("shaders/blue_to_red.glsl"),
    FLAG("shaders/flag.glsl", Uniforms.ANIMATED),
    FLAG_MOVEMENT("shaders/flag_movement.glsl", Uniforms.ANIMATED),
    FROSTED_GLASS("shaders/frosted_glass.glsl", Uniforms.ANIMATED),
    MSG_FLAG_TEXT("shaders/msg_flag_text.glsl", Uniforms.ANIMATED),
    MSG_RAINBOW("shaders/msg_rainbow.glsl", Uniforms.ANIMATED),
    MSG_RAINBOW_TEXT("shaders/msg_rainbow_text.glsl", Uniforms.ANIMATED),
    WINDOW_REFLECTION("shaders/window_reflection.glsl", Uniforms.ANIMATED);

    /** The vertex stage that every type shares. */
    public static final String DEFAULT_VERTEX_PATH = "shaders/default_vertex.glsl";

    public final String fragmentPath;
    public final String vertexPath;
    /** Names of the float uniforms, in the order of UniformShader.uniformValues. */
    public final String[] options;

    ShaderType(String fragmentPath) {
        this(fragmentPath, Uniforms.NONE);
    }

    ShaderType(String fragmentPath, String[] options) {
        this.fragmentPath = fragmentPath;
        this.vertexPath = DEFAULT_VERTEX_PATH;
        this.options = options;
    }

    /** The fragment source. */
    public String getSource() {
        return Gdx.files.internal(fragmentPath).readString();
    }

    /** The vertex source; with the patched fragment source it makes one cached program. */
    public String getCacheKey() {
        return Gdx.files.internal(vertexPath).readString();
    }

    private static final class Uniforms {
        static final String[] NONE = {};
        /** Time in seconds, then four values of position and size that the caller fills. */
        static final String[] ANIMATED = {"u_time", "u_param1", "u_param2", "u_param3", "u_param4"};
    }
}
