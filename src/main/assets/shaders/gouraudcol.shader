$VertexShader
uniform mat4 uMVPMatrix;
attribute vec4 vPosition;
attribute vec4 vColours;
varying vec4 vColour;
void main() {
    vColour = vColours;
    gl_Position = uMVPMatrix * vPosition;
}
$FragmentShader
precision mediump float;
varying vec4 vColour;
void main() {
    gl_FragColor = vColour;
}
