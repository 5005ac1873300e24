// Blend modes as image editors define them, for the GLFilterPhotoshop shaders (base: the image,
// blend: the colour laid over it; all values in 0..1).
float lum(vec3 c)
{
    return dot(c, vec3(0.299, 0.587, 0.114));
}

vec3 blendMultiply(vec3 base, vec3 blend)
{
    return base * blend;
}

vec3 blendScreen(vec3 base, vec3 blend)
{
    return 1.0 - (1.0 - base) * (1.0 - blend);
}

vec3 blendOverlay(vec3 base, vec3 blend)
{
    return mix(2.0 * base * blend, 1.0 - 2.0 * (1.0 - base) * (1.0 - blend), step(0.5, base));
}

vec3 blendSoftLight(vec3 base, vec3 blend)
{
    return mix(2.0 * base * blend + base * base * (1.0 - 2.0 * blend),
            sqrt(base) * (2.0 * blend - 1.0) + 2.0 * base * (1.0 - blend), step(0.5, blend));
}

vec3 blendColor(vec3 base, vec3 blend)
{
    return clamp(blend + (lum(base) - lum(blend)), 0.0, 1.0);
}
