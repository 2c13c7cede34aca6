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
    float wave = sin(u_time * 3.0 + gl_FragCoord.x * 0.05) * 0.2;
    gl_FragColor = v_color * vec4(rgba.rgb * (1.0 + wave), rgba.a);
}
