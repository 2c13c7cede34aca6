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
    float h = fract(u_time / 12.0 + gl_FragCoord.x * 0.002 + gl_FragCoord.y * 0.002) * 6.0;
    vec3 hue = clamp(vec3(abs(h - 3.0) - 1.0, 2.0 - abs(h - 2.0), 2.0 - abs(h - 4.0)), 0.0, 1.0);
    gl_FragColor = v_color * vec4(hue * max(rgba.r, max(rgba.g, rgba.b)), rgba.a);
}
