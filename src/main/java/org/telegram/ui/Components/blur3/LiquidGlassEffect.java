/*
 * Applies a runtime-shader render effect to a render node so that its content looks refracted
 * through a glass body and tinted. setArrow and clearArrow only change fields, while update
 * uploads all uniforms, arrow ones included, and sets a new effect on the node; arrow changes
 * therefore show only after the next update. The shader finds each pixel's signed distance to the
 * body, shifts the sample inwards in a band along the edge, and then blends the tint over the
 * result.
 */
package org.telegram.ui.Components.blur3;

import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;

import androidx.annotation.RequiresApi;

/**
 * Liquid glass on a render node (API 33+): an AGSL effect that bends the node's content near the
 * edges of the glass body, as a lens of the given thickness and refractive index would, and lays
 * the tint over it. The body is a rounded rect with per-corner radii and an optional arrow.
 */
@RequiresApi(33)
public class LiquidGlassEffect {

    /**
     * In main, a node pixel p maps to body space as q = p * downsample + origin - bodyOffset, e.g.
     * p (10, 5), downsample 4, origin 0 and offset (20, 8) give (20, 12). Only pixels inside the
     * shape and within thickness of its edge bend. x runs from 0 at that depth to 1 at the edge,
     * and bend = x² · thickness · intensity · (1 − 1/refIndex) · 2. Thickness 20, d −5, intensity
     * 1 and refIndex 1.5 give 0.5625 · 20 · ⅓ · 2 = 7.5. The sample moves that far against the
     * outward normal, divided by downsample.
     */
    private static final String SHADER =
        "uniform shader content;\n" +
        "uniform float2 size;\n" +
        "uniform float2 bodyOffset;\n" +
        "uniform float4 radii;\n" +
        "uniform float thickness;\n" +
        "uniform float intensity;\n" +
        "uniform float refIndex;\n" +
        "uniform half4 tint;\n" +
        "uniform float2 origin;\n" +
        "uniform float downsample;\n" +
        "uniform float hasArrow;\n" +
        "uniform float4 arrowAxisDir;\n" +
        "uniform float4 arrowShape;\n" +
        "float sdBox(float2 p, float2 b, float4 r) {\n" +
        "    float rr = p.x > 0.0 ? (p.y > 0.0 ? r.z : r.y) : (p.y > 0.0 ? r.w : r.x);\n" +
        "    float2 q = abs(p) - b + rr;\n" +
        "    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - rr;\n" +
        "}\n" +
        "float sdTri(float2 p, float2 a, float2 b, float2 c) {\n" +
        "    float2 e0 = b - a; float2 e1 = c - b; float2 e2 = a - c;\n" +
        "    float2 v0 = p - a; float2 v1 = p - b; float2 v2 = p - c;\n" +
        "    float2 pq0 = v0 - e0 * clamp(dot(v0, e0) / dot(e0, e0), 0.0, 1.0);\n" +
        "    float2 pq1 = v1 - e1 * clamp(dot(v1, e1) / dot(e1, e1), 0.0, 1.0);\n" +
        "    float2 pq2 = v2 - e2 * clamp(dot(v2, e2) / dot(e2, e2), 0.0, 1.0);\n" +
        "    float s = sign(e0.x * e2.y - e0.y * e2.x);\n" +
        "    float2 d = min(min(float2(dot(pq0, pq0), s * (v0.x * e0.y - v0.y * e0.x)),\n" +
        "                       float2(dot(pq1, pq1), s * (v1.x * e1.y - v1.y * e1.x))),\n" +
        "                       float2(dot(pq2, pq2), s * (v2.x * e2.y - v2.y * e2.x)));\n" +
        "    return -sqrt(d.x) * sign(d.y);\n" +
        "}\n" +
        "float sdShape(float2 q) {\n" +
        "    float2 hs = size * 0.5;\n" +
        "    float d = sdBox(q - hs, hs, radii);\n" +
        "    if (hasArrow > 0.5) {\n" +
        "        float2 axis = arrowAxisDir.xy + hs;\n" +
        "        float2 dir = arrowAxisDir.zw;\n" +
        "        float2 perp = float2(-dir.y, dir.x);\n" +
        "        float2 tip = axis + dir * (arrowShape.x - arrowShape.y);\n" +
        "        float t = sdTri(q, axis - dir * 1.0 + perp * arrowShape.w, tip, axis - dir * 1.0 - perp * arrowShape.w) - arrowShape.y;\n" +
        "        float k = max(arrowShape.z, 0.001);\n" +
        "        float h = clamp(0.5 + 0.5 * (t - d) / k, 0.0, 1.0);\n" +
        "        d = mix(t, d, h) - k * h * (1.0 - h);\n" +
        "    }\n" +
        "    return d;\n" +
        "}\n" +
        "half4 main(float2 p) {\n" +
        "    float2 q = p * downsample + origin - bodyOffset;\n" +
        "    float d = sdShape(q);\n" +
        "    float2 sampleAt = p;\n" +
        "    if (d < 0.0 && d > -thickness) {\n" +
        "        float e = 1.0;\n" +
        "        float2 n = normalize(float2(sdShape(q + float2(e, 0.0)) - sdShape(q - float2(e, 0.0)),\n" +
        "                                    sdShape(q + float2(0.0, e)) - sdShape(q - float2(0.0, e))) + 1e-5);\n" +
        "        float x = 1.0 + d / thickness;\n" +
        "        float bend = x * x * thickness * intensity * (1.0 - 1.0 / refIndex) * 2.0;\n" +
        "        sampleAt = p - n * bend / downsample;\n" +
        "    }\n" +
        "    half4 c = content.eval(sampleAt);\n" +
        "    return c * (1.0 - tint.a) + half4(tint.rgb * tint.a, tint.a);\n" +
        "}\n";

    private final RenderNode renderNode;
    /**
     * Uses one shader per effect, and every update overwrites its uniforms.
     */
    private final RuntimeShader shader = new RuntimeShader(SHADER);
    private boolean hasArrow;
    /**
     * Kept between updates and sent with each one; clearArrow leaves these values in place, and
     * only the hasArrow flag turns them off.
     */
    private final float[] arrowAxisDir = new float[4];
    private final float[] arrowShape = new float[4];

    public LiquidGlassEffect(RenderNode renderNode) {
        this.renderNode = renderNode;
    }

    /**
     * The arrow base centre relative to the body centre, its direction, height, tip and fillet
     * radii, and the half width of its mouth on the body edge.
     */
    public void setArrow(float axisX, float axisY, float dirX, float dirY, float height, float tipRadius, float filletRadius, float mouthHalfWidth) {
        // Only stores the arrow; it reaches the shader on the next update.
        hasArrow = true;
        arrowAxisDir[0] = axisX;
        arrowAxisDir[1] = axisY;
        arrowAxisDir[2] = dirX;
        arrowAxisDir[3] = dirY;
        arrowShape[0] = height;
        arrowShape[1] = tipRadius;
        arrowShape[2] = filletRadius;
        arrowShape[3] = mouthHalfWidth;
    }

    public void clearArrow() {
        hasArrow = false;
    }

    /**
     * Sets up the effect for a body of width x height at (left, top) in the drawable's padded
     * bounds; the node content is drawn scaled by downsample and moved by (originX, originY).
     */
    public void update(float width, float height, float left, float top,
                       float radiusTopLeft, float radiusTopRight, float radiusBottomRight, float radiusBottomLeft,
                       int thickness, float intensity, float refractiveIndex, int tintColor,
                       float originX, float originY, int downsample) {
        shader.setFloatUniform("size", width, height);
        shader.setFloatUniform("bodyOffset", left, top);
        // sdBox picks the radius by the quadrant of the point around the centre, with y pointing
        // down: negative x and y use the first value, positive x the second, both positive the
        // third, and positive y the fourth. This matches the top-left, top-right, bottom-right,
        // bottom-left order here.
        shader.setFloatUniform("radii", radiusTopLeft, radiusTopRight, radiusBottomRight, radiusBottomLeft);
        // Is at least 1, because the shader divides d by thickness.
        shader.setFloatUniform("thickness", Math.max(1, thickness));
        shader.setFloatUniform("intensity", intensity);
        // Values below 1.0001 are raised, so 1 − 1/refIndex stays positive and the sample moves
        // against the outward normal.
        shader.setFloatUniform("refIndex", Math.max(1.0001f, refractiveIndex));
        // Sent as straight 0..1 components; the shader blends them as content · (1 − a) + (rgb ·
        // a, a).
        shader.setFloatUniform("tint", Color.red(tintColor) / 255f, Color.green(tintColor) / 255f, Color.blue(tintColor) / 255f, Color.alpha(tintColor) / 255f);
        shader.setFloatUniform("origin", originX, originY);
        // Is at least 1, because the bend is divided by it.
        shader.setFloatUniform("downsample", Math.max(1, downsample));
        shader.setFloatUniform("hasArrow", hasArrow ? 1f : 0f);
        // The shader adds the half size to the axis to reach body coordinates. It builds a
        // triangle whose base spans mouthHalfWidth on either side of a point one unit behind the
        // axis, with its tip height − tipRadius along dir. It grows the triangle by tipRadius to
        // round it, then joins it to the box with a smooth minimum of width filletRadius (at least
        // 0.001).
        shader.setFloatUniform("arrowAxisDir", arrowAxisDir);
        shader.setFloatUniform("arrowShape", arrowShape);
        // Wraps the shader in a new effect on each update, with the node's own content bound to
        // the "content" child.
        renderNode.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "content"));
    }
}
