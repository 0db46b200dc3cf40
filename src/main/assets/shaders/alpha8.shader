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
void main() {
    gl_FragColor = vec4(uColour.rgb, uColour.a * texture2D(texSampler, vTexCoords).a);
}
