// Inner glow: glowColor rises towards the frame's edges. glow is the width of the glow as a
// fraction of the shorter side; pixelWidth and pixelHeight are the frame's size in pixels.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec4 glowColor;
uniform float glow;
uniform float pixelWidth;
uniform float pixelHeight;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec2 size = vec2(pixelWidth, pixelHeight);
    vec2 pixel = textureCoordinate * size;
    vec2 edge = min(pixel, size - pixel) / min(pixelWidth, pixelHeight);
    float amount = (1.0 - smoothstep(0.0, glow, min(edge.x, edge.y))) * glowColor.a;
    gl_FragColor = vec4(mix(color.rgb, glowColor.rgb, amount), color.a);
}
