$VertexShader
uniform mat4 uMVPMatrix;
attribute vec4 vPosition;
attribute vec2 aTexCoords;
varying vec2 vTexCoords;
void main() {
    vTexCoords = aTexCoords;
    gl_Position = uMVPMatrix * vPosition;
}
$FragmentShader
precision mediump float;
uniform sampler2D texSampler;
uniform vec4 uColour;
varying vec2 vTexCoords;
// Bends the rows towards the wheel's middle, as if printed on a barrel; keeps the texture's colour.
void main() {
    float d = vTexCoords.y * 2.0 - 1.0;
    vec2 uv = vec2(vTexCoords.x, 0.5 + 0.5 * sin(d * 1.2) / sin(1.2));
    vec4 c = texture2D(texSampler, uv) * uColour;
    gl_FragColor = vec4(c.rgb, c.a * (1.0 - 0.6 * d * d));
}
