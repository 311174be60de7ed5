package com.galvevio.galvevio.client;

import java.util.Arrays;

/**
 * Cuts quads into slices by a depth value given per corner, placing the cuts through the band around zero depth.
 *
 * <p>Each slice corner is a blend of the four corners of its source quad, by bilinear weights, so the slices can be
 * moved one by one afterwards.
 */
public final class QuadTessellator {
    /** Target slice width, as a fraction of the band. */
    static final float STEP = 0.25f;
    /** Cap on the number of slices inside the band per quad. */
    static final int MAX_SLICES = 16;

    /**
     * The smallest band and step, and the gap under which two cuts merge.
     */
    private static final float EPSILON = 1.0e-4f;

    /**
     * sourceQuad holds each slice's source quad. weights holds 16 per slice, four source weights
     * for each corner. offset holds each quad's first slice, with the total at the end.
     */
    private final int[] sourceQuad;
    private final float[] weights;
    private final int[] offset;

    private QuadTessellator(int[] sourceQuad, float[] weights, int[] offset) {
        this.sourceQuad = sourceQuad;
        this.weights = weights;
        this.offset = offset;
    }

    /**
     * Plans the slices for each quad, reading source corners from {@code along} at {@code 4 * sourceQuad + corner}.
     * Returns null when nothing needs cutting, so callers keep their original faces.
     */
    public static QuadTessellator plan(float[] along, int quads, float band) {
        return plan(along, quads, band, band * STEP, MAX_SLICES);
    }

    static QuadTessellator plan(float[] along, int quads, float band, float step, int maxSlices) {
        // A depth array too short for the quads, or no quads, plans nothing.
        if (along == null || quads <= 0 || along.length < quads * 4) {
            return null;
        }
        band = Math.max(band, EPSILON);
        step = Math.max(step, EPSILON);
        maxSlices = Math.max(maxSlices, 1);

        // Room for up to maxSlices + 1 cuts plus the ends at 0 and 1.
        float[] parameters = new float[maxSlices + 4];
        int[] starts = new int[quads + 1];
        int total = 0;
        for (int quad = 0; quad < quads; quad++) {
            starts[quad] = total;
            // boundaries counts both ends, so a quad has one slice fewer than its boundaries.
            total += boundaries(along, quad, band, step, maxSlices, parameters) - 1;
        }
        starts[quads] = total;

        // One slice per quad means no quad was cut.
        if (total == quads) {
            return null;
        }

        int[] sourceQuad = new int[total];
        float[] weights = new float[total * 16];
        for (int quad = 0; quad < quads; quad++) {
            // Recomputed because parameters is reused; the same inputs give the same counts as the
            // first pass.
            int count = boundaries(along, quad, band, step, maxSlices, parameters);
            boolean acrossFirst = acrossFirstPair(along, quad);
            // The corner paired with corner 0 on one rail, and the corner paired with corner 2 on the other.
            int aNear = acrossFirst ? 1 : 3;
            int bFar = acrossFirst ? 3 : 1;
            for (int index = 0; index + 1 < count; index++) {
                int slice = starts[quad] + index;
                sourceQuad[slice] = quad;
                float lower = parameters[index];
                float upper = parameters[index + 1];
                int base = slice * 16;
                // Slice corners keep the source winding, so with lower 0 and upper 1 a slice
                // equals its source quad.
                if (acrossFirst) {
                    rail(weights, base, 0, aNear, lower);
                    rail(weights, base + 4, 0, aNear, upper);
                    rail(weights, base + 8, bFar, 2, upper);
                    rail(weights, base + 12, bFar, 2, lower);
                } else {
                    rail(weights, base, 0, aNear, lower);
                    rail(weights, base + 4, bFar, 2, lower);
                    rail(weights, base + 8, bFar, 2, upper);
                    rail(weights, base + 12, 0, aNear, upper);
                }
            }
        }
        return new QuadTessellator(sourceQuad, weights, starts);
    }

    /** The number of slices produced. */
    public int quads() {
        return sourceQuad.length;
    }

    /** How many slices the given number of source quads yields. */
    public int quadsFor(int sourceQuads) {
        if (sourceQuads <= 0) {
            return 0;
        }
        // Counts past the planned quads clamp to the total.
        return offset[Math.min(sourceQuads, offset.length - 1)];
    }

    public int sourceOf(int quad) {
        return sourceQuad[quad];
    }

    /** The weight of a source corner in a slice corner; the four of a corner sum to one. */
    public float weight(int quad, int cornerWithinQuad, int sourceCorner) {
        return weights[quad * 16 + cornerWithinQuad * 4 + sourceCorner];
    }

    /** True when edges 0-1 and 3-2 change at least as much in depth as edges 0-3 and 1-2. */
    private static boolean acrossFirstPair(float[] along, int quad) {
        int base = quad * 4;
        float alongOne = Math.abs(along[base + 1] - along[base]) + Math.abs(along[base + 2] - along[base + 3]);
        float alongTwo = Math.abs(along[base + 3] - along[base]) + Math.abs(along[base + 2] - along[base + 1]);
        // A tie chooses the first pair.
        return alongOne >= alongTwo;
    }

    private static int boundaries(float[] along, int quad, float band, float step, int maxSlices, float[] parameters) {
        int base = quad * 4;
        boolean acrossFirst = acrossFirstPair(along, quad);
        // The depth at the middle of the edge where t is 0, and at the middle of the edge where t
        // is 1.
        float at0 = acrossFirst ? 0.5f * (along[base] + along[base + 3]) : 0.5f * (along[base] + along[base + 1]);
        float at1 = acrossFirst ? 0.5f * (along[base + 1] + along[base + 2]) : 0.5f * (along[base + 3] + along[base + 2]);

        int count = 0;
        float range = at1 - at0;
        // A face whose depth does not change between its ends is not cut.
        if (Math.abs(range) > EPSILON) {
            // Cuts fall only within the band. For example, depths -5 to 3 with band 2 and step 0.5
            // give 8 steps from -2 to 2, t from 0.375 to 0.875, and 10 slices.
            float low = Math.max(Math.min(at0, at1), -band);
            float high = Math.min(Math.max(at0, at1), band);
            float span = high - low;
            if (span > 0.0f) {
                int slices = Math.min(Math.max((int) Math.ceil(span / step), 1), maxSlices);
                for (int index = 0; index <= slices; index++) {
                    float depth = low + span * index / slices;
                    float t = (depth - at0) / range;
                    // Cuts at the ends are dropped, since 0 and 1 are added below.
                    if (t > EPSILON && t < 1.0f - EPSILON) {
                        parameters[count++] = t;
                    }
                }
                // A falling range gives falling t, so the cuts are sorted.
                Arrays.sort(parameters, 0, count);
            }
        }

        // Shifts everything right to put 0 first, then drops any cut within EPSILON of the one
        // kept before it.
        System.arraycopy(parameters, 0, parameters, 1, count);
        parameters[0] = 0.0f;
        int kept = 1;
        for (int index = 1; index <= count; index++) {
            if (parameters[index] > parameters[kept - 1] + EPSILON) {
                parameters[kept++] = parameters[index];
            }
        }
        // There are always at least the ends 0 and 1, so a quad yields at least one slice.
        parameters[kept++] = 1.0f;
        return kept;
    }

    /** Weights one slice corner between two source corners at {@code t}. */
    private static void rail(float[] weights, int base, int edgeA, int edgeB, float t) {
        // The weights array starts zeroed, so each corner's pair of entries sums to one.
        weights[base + edgeA] += 1.0f - t;
        weights[base + edgeB] += t;
    }
}
