/*
 * Checks BendDeform's weights and its point motion. Each test builds a deformer with rebase from
 * identity or turn matrices, the origin and a y-up axis, then reads weight at heights along y or
 * moves the origin with position.
 */
package com.galvevio.galvevio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class BendDeformTest {
    private static final Vector3f UP = new Vector3f(0, 1, 0);
    /**
     * A reusable vector handed to weight as its working space.
     */
    private final Vector3f scratch = new Vector3f();

    @Test
    void theRampRisesBySmoothstepFromFloorToCeiling() {
        BendDeform deform = BendDeform.rebase(new Matrix4f(), new Matrix4f(), new Vector3f(), UP, 2, 0.2f, 0.8f);
        assertEquals(0.2f, deform.weight(0, -5, 0, scratch), 1.0e-6f);
        assertEquals(0.5f, deform.weight(0, 0, 0, scratch), 1.0e-6f);
        // At y=1 the expected value is smoothstep 3t²−2t³ at t=0.75, which is 0.84375, scaled into
        // the 0.2 to 0.8 range; t=0.75 fits a ramp running from y=-2 to y=2.
        assertEquals(0.2f + 0.6f * 0.84375f, deform.weight(0, 1, 0, scratch), 1.0e-6f);
        assertEquals(0.8f, deform.weight(0, 5, 0, scratch), 1.0e-6f);
    }

    @Test
    void anAuthoredCurveIsReadLinearlyAndHeldPastItsEnds() {
        // Pairs of height and weight: (-2, 0.1), (0, 0.3), (4, 0.9).
        float[] curve = {-2, 0.1f, 0, 0.3f, 4, 0.9f};
        BendDeform deform = BendDeform.rebase(new Matrix4f[]{new Matrix4f(), new Matrix4f()}, new float[]{0, 1},
                new Matrix4f(), new Vector3f(), UP, 2, 0, 1, curve, false);
        assertEquals(0.1f, deform.weight(0, -5, 0, scratch), 1.0e-6f);
        assertEquals(0.2f, deform.weight(0, -1, 0, scratch), 1.0e-6f);
        // y=2 is half way from 0 to 4, so 0.3 + 0.6 × 0.5 = 0.6.
        assertEquals(0.6f, deform.weight(0, 2, 0, scratch), 1.0e-6f);
        assertEquals(0.9f, deform.weight(0, 9, 0, scratch), 1.0e-6f);
    }

    @Test
    void rigidStopsBlendAsDualQuaternionsAndKeepTheirDistanceFromThePivot() {
        Vector3f pivot = new Vector3f(0, 5, 0);
        Matrix4f turn = new Matrix4f().translation(pivot).rotateZ((float) Math.toRadians(90)).translate(0, -5, 0);
        Vector3f moved = new Vector3f();

        BendDeform.rebase(turn, new Matrix4f(), new Vector3f(), UP, 1).position(0, 0, 0, 0.5f, moved);
        // The origin sits 5 below the pivot, so a 45-degree turn, half of the 90, puts it at
        // (5/√2, 5 − 5/√2).
        float half = (float) (5 / Math.sqrt(2));
        assertEquals(0, moved.distance(half, 5 - half, 0), 1.0e-4f);

        BendDeform.rebase(new Matrix4f[]{new Matrix4f(), turn}, new float[]{0, 1}, new Matrix4f(), new Vector3f(), UP,
                1, 0, 1, null, true).position(0, 0, 0, 0.5f, moved);
        assertEquals(half, moved.distance(pivot), 1.0e-4f);
    }
}
