#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_time;
uniform float u_param1;
uniform float u_param2;
uniform float u_param3;
uniform float u_param4;

void main() {
    vec4 rgba = texture2D(u_texture, v_texCoords);
    float phase = (v_texCoords.x - u_param1) / max(u_param3, 0.0001) * 6.2832;
    vec2 uv = v_texCoords + vec2(0.0, sin(u_time * 2.0 + phase) * u_param4 * 0.05);
    vec4 moved = texture2D(u_texture, uv);
    gl_FragColor = v_color * vec4(moved.rgb * (1.0 + sin(u_time + phase) * 0.15), moved.a);
}
