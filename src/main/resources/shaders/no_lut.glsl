#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;


void main() {
    vec4 rgba = texture2D(u_texture, v_texCoords);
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
