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
    vec4 sum = rgba;
    sum += texture2D(u_texture, v_texCoords + vec2(0.003, 0.003));
    sum += texture2D(u_texture, v_texCoords - vec2(0.003, 0.003));
    sum += texture2D(u_texture, v_texCoords + vec2(0.003, -0.003));
    sum += texture2D(u_texture, v_texCoords - vec2(0.003, -0.003));
    gl_FragColor = v_color * vec4(mix(sum.rgb / 5.0, vec3(1.0), 0.25), rgba.a);
}
