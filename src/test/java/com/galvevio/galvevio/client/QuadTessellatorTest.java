/*
 * Checks QuadTessellator.plan: it returns null for a quad outside the band, and it cuts a quad
 * that crosses the band into slices.
 */
package com.galvevio.galvevio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class QuadTessellatorTest {
    @Test
    void aQuadThatDoesNotCrossTheBandIsNotCut() {
        // Values 3, 3, 5, 5 lie wholly above the band from 1 to 2, and 1, 1, 1, 1 sit on its edge.
        assertNull(QuadTessellator.plan(new float[]{3, 3, 5, 5}, 1, 2));
        assertNull(QuadTessellator.plan(new float[]{1, 1, 1, 1}, 1, 2));
    }

    @Test
    void aQuadAcrossTheBandIsCutIntoSlicesUnderTheCap() {
        QuadTessellator plan = QuadTessellator.plan(new float[]{-10, -10, 10, 10}, 1, 2, 0.001f, 4);
        // Four slices inside the band, and one on either side of it.
        assertEquals(6, plan.quads());
        assertEquals(6, plan.quadsFor(1));
        // Each slice corner is a mix of the source quad's four corners, so its weights must sum to
        // 1.
        for (int slice = 0; slice < plan.quads(); slice++) {
            for (int corner = 0; corner < 4; corner++) {
                float sum = 0;
                for (int source = 0; source < 4; source++) {
                    sum += plan.weight(slice, corner, source);
                }
                assertEquals(1, sum, 1.0e-6f);
            }
        }
    }
}
