#ifdef GL_ES
#extension GL_OES_standard_derivatives : enable
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;


void main() {
    // Two screen pixels along each axis, whatever the sheet's width and height and the zoom.
    vec2 d = 2.0 * fwidth(v_texCoords);
    vec4 rgba = texture2D(u_texture, v_texCoords);
    float a = rgba.a;
    a = max(a, texture2D(u_texture, v_texCoords + vec2(d.x, 0.0)).a);
    a = max(a, texture2D(u_texture, v_texCoords - vec2(d.x, 0.0)).a);
    a = max(a, texture2D(u_texture, v_texCoords + vec2(0.0, d.y)).a);
    a = max(a, texture2D(u_texture, v_texCoords - vec2(0.0, d.y)).a);
    gl_FragColor = v_color * vec4(1.0, 1.0, 1.0, a - rgba.a);
}
