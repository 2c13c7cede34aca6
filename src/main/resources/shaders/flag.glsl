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
    float wave = sin(u_time + (v_texCoords.x - u_param1) / max(u_param3, 0.0001) * 6.2832) * 0.15;
    gl_FragColor = v_color * vec4(rgba.rgb * (1.0 + wave), rgba.a);
}
