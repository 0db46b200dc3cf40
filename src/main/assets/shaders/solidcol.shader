$VertexShader
uniform mat4 uMVPMatrix;
attribute vec4 vPosition;
void main() {
    gl_Position = uMVPMatrix * vPosition;
}
$FragmentShader
precision mediump float;
uniform vec4 colour;
void main() {
    gl_FragColor = colour;
}
