#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;


void main() {
    vec4 rgba = texture2D(u_texture, v_texCoords);
    float a = rgba.a;
    a = max(a, texture2D(u_texture, v_texCoords + vec2(0.002, 0.0)).a);
    a = max(a, texture2D(u_texture, v_texCoords - vec2(0.002, 0.0)).a);
    a = max(a, texture2D(u_texture, v_texCoords + vec2(0.0, 0.002)).a);
    a = max(a, texture2D(u_texture, v_texCoords - vec2(0.0, 0.002)).a);
    gl_FragColor = v_color * vec4(1.0, 1.0, 1.0, a - rgba.a);
}
