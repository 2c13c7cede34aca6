#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D lut_texture;
// units/lut.png is 256 lines high.
const float LUT_HEIGHT = 256.0;

void main() {
    vec4 rgba = texture2D(u_texture, v_texCoords);
    float lut_start_line = 1.0;
    // The palette row of the LUT, looked up by the source red channel.
    vec4 lutColor = texture2D(lut_texture, vec2(rgba.r, (lut_start_line + 0.5) / LUT_HEIGHT));
    rgba = vec4(lutColor.rgb, rgba.a);
    float filter1_start_v = 1.0;
    float filter2_start_v = 1.0;
    // Rows below a start line belong to the team colour (filter1) and second colour (filter2) areas.
    float filter1 = step(filter1_start_v, v_texCoords.y);
    float filter2 = step(filter2_start_v, v_texCoords.y);
    vec3 tsf = rgba.rgb;
    // codeInjection0
    // codeInjection1
    // codeInjection2
    gl_FragColor = v_color * vec4(tsf, rgba.a);
}
