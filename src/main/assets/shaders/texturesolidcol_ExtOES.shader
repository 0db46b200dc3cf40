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
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES texSampler;
uniform vec4 uColour;
varying vec2 vTexCoords;
void main() {
    gl_FragColor = texture2D(texSampler, vTexCoords) * uColour;
}
