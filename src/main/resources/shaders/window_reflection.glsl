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
    float band = smoothstep(0.0, 0.05, 0.05 - abs(fract(u_time / 4.0) * 2.0 - 0.5 - (v_texCoords.x + v_texCoords.y) * 0.5));
    gl_FragColor = v_color * vec4(mix(rgba.rgb, vec3(1.0), band * 0.6), rgba.a);
}
