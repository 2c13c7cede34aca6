#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;


void main() {
    vec4 rgba = texture2D(u_texture, v_texCoords);
    gl_FragColor = v_color * vec4(rgba.b, rgba.g, rgba.r, rgba.a);
}
