package com.galvevio.galvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.galvevio.galvevio.client.GalvevioPipeline;
import com.galvevio.galvevio.client.GalvevioSkinner;

import org.figuramc.figura.model.FiguraModelPart;
import org.figuramc.figura.model.rendering.Vertex;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The bend from its start: Epic Fight's pose stored, the avatar prepared, its faces posed. */
class GalvevioSkinnerTest {
    private final UUID owner = UUID.randomUUID();
    private final FiguraModelPart root = new FiguraModelPart("models", null);

    @Test
    void aLimbBendsAcrossTheElbow() {
        FiguraModelPart arm = GalvevioExample.box(root, "Arm_L", 4, 12, -2, 8, 24, 2);
        GalvevioSkinner.Posed posed = pose(owner, arm);
        // More than four faces means the sides were cut across the elbow.
        assertTrue(posed.faces() > 4);
        assertBent(posed);
    }

    @Test
    void theTorsoLeansByItsCurve() {
        FiguraModelPart torso = GalvevioExample.box(root, "Torso", -4, 12, -2, 4, 24, 2);
        // Far below the chest, the curve's first weight of the chest's quarter turn about y, blended linearly.
        Vector3f corner = new Vector3f(4, 12, -2);
        Vector3f turned = new Matrix4f().rotateY((float) Math.toRadians(90)).transformPosition(new Vector3f(corner));
        assertTrue(has(pose(owner, torso), corner.lerp(turned, 0.23f)));
    }

    @Test
    void whatDoesNotBendComesBackAsGiven() {
        FiguraModelPart arm = GalvevioExample.box(root, "Arm_L", 4, 12, -2, 8, 24, 2);
        // No joint is named Cape, so the cape is never planned.
        FiguraModelPart cape = GalvevioExample.box(root, "Cape", -4, 0, 2, 4, 24, 3);
        // This arm runs from y 19 to 24, wholly above the elbow at 18, so none of its faces
        // crosses it.
        FiguraModelPart shortArm = GalvevioExample.box(new FiguraModelPart("other", null), "Arm_L", 4, 19, -2, 8, 24, 2);
        assertUnbent(pose(owner, cape), cape);
        assertUnbent(pose(owner, shortArm), shortArm);
        // The arm was bound by the owner's pose; an owner with no stored pose drops that bind.
        assertUnbent(pose(UUID.randomUUID(), arm), arm);
        // Each pose is drawn once: a frame with no new pose from Epic Fight leaves the arm as given.
        assertBent(pose(owner, arm));
        // The pose stored for the line above was used up there, so this prepare finds none.
        GalvevioPipeline.prepare(owner, root);
        assertUnbent(GalvevioSkinner.pose(arm, 4, arm.vertices.get(0)), arm);
    }

    @Test
    void aChildPartBendsWithItsParent() {
        FiguraModelPart arm = GalvevioExample.box(root, "Arm_L", 4, 12, -2, 8, 24, 2);
        FiguraModelPart sleeve = GalvevioExample.box(arm, "Sleeve", 3, 12, -3, 7, 24, 3);
        // The sleeve's corner (3, 12, -3) sits at (4, 13, -3) in model space. It turns about the
        // elbow there, and the expected point is brought back by taking off (1, 1, 0).
        root.customization.getPositionMatrix().set(new Matrix4f().translation(0, 1, 0));
        sleeve.customization.getPositionMatrix().set(new Matrix4f().translation(1, 0, 0));
        GalvevioSkinner.Posed posed = pose(owner, sleeve);
        assertTrue(posed.faces() > 4);
        assertTrue(has(posed, turned(90, 4, 13, -3).sub(1, 1, 0)));
    }

    @Test
    void theEditsTakeEffectAtTheNextPrepare() {
        FiguraModelPart arm = GalvevioExample.box(root, "Arm_L", 4, 12, -2, 8, 24, 2);
        // Elbow_L's stored pose is the 45-degree turn, so the forearm follows that one.
        GalvevioSkinner.bind(owner, "Arm_L", "Elbow_L");
        assertTrue(has(pose(owner, arm), turned(45, 4, 12, -2)));
        GalvevioSkinner.bind(owner, "arm_l", " ");
        assertUnbent(pose(owner, arm), arm);
        GalvevioSkinner.setEnabled(owner, "Arm_L", true);
        assertBent(pose(owner, arm));
        GalvevioSkinner.setEnabled(owner, "Arm_L", false);
        assertUnbent(pose(owner, arm), arm);
        GalvevioSkinner.setEnabled(owner, "Arm_L", true);

        // The shoulder corner is 6 above the elbow: it moves once the plane or the band reaches it.
        GalvevioSkinner.setSplit(owner, "Arm_L", 1.5);
        assertFalse(has(pose(owner, arm), new Vector3f(4, 24, -2)));
        // A null split takes it away again.
        GalvevioSkinner.setSplit(owner, "Arm_L", null);
        assertBent(pose(owner, arm));
        GalvevioSkinner.setBand(owner, "Arm_L", 8.0);
        assertFalse(has(pose(owner, arm), new Vector3f(4, 24, -2)));

        // Clearing one part, one owner or everything brings back the plain bend, even after the
        // part was disabled.
        GalvevioSkinner.clear(owner, "Arm_L");
        assertBent(pose(owner, arm));
        GalvevioSkinner.setEnabled(owner, "Arm_L", false);
        GalvevioSkinner.clearAll(owner);
        assertBent(pose(owner, arm));
        GalvevioSkinner.setEnabled(owner, "Arm_L", false);
        GalvevioSkinner.clearAll();
        assertBent(pose(owner, arm));
    }

    // --- helpers ---

    /**
     * Stores this frame's pose for the test's owner, as Epic Fight does, then prepares the part's avatar for
     * {@code owner}, as Figura does before drawing, and poses the part's faces.
     */
    private GalvevioSkinner.Posed pose(UUID owner, FiguraModelPart part) {
        // The pose is stored only for the test's own owner, so any other owner passed in finds
        // none.
        GalvevioExample.storePose(this.owner);
        // Prepare walks from the root, because a part's transform is chained from every parent
        // above it.
        FiguraModelPart top = part;
        while (top.parent != null) {
            top = top.parent;
        }
        GalvevioPipeline.prepare(owner, top);
        List<Vertex> given = part.vertices.get(0);
        return GalvevioSkinner.pose(part, given.size() / 4, given);
    }

    /** A point in pixels turned about the left elbow. */
    private static Vector3f turned(float degrees, float x, float y, float z) {
        // (6, 18) is the left elbow, (0.375, 1.125) blocks times 16.
        return new Matrix4f().translation(6, 18, 0).rotateZ((float) Math.toRadians(degrees)).translate(-6, -18, 0)
                .transformPosition(new Vector3f(x, y, z));
    }

    /** The forearm's corners are turned a quarter about the elbow and the shoulder's stay. */
    private static void assertBent(GalvevioSkinner.Posed posed) {
        assertTrue(has(posed, turned(90, 4, 12, -2)));
        assertTrue(has(posed, turned(90, 8, 12, 2)));
        // The shoulder corner at y 24 is above the elbow and stays where it was.
        assertTrue(has(posed, new Vector3f(4, 24, -2)));
    }

    private static void assertUnbent(GalvevioSkinner.Posed posed, FiguraModelPart part) {
        // An unbent part gets back the very list it gave, not a copy.
        assertSame(part.vertices.get(0), posed.vertices());
        assertEquals(4, posed.faces());
    }

    private static boolean has(GalvevioSkinner.Posed posed, Vector3f point) {
        return posed.vertices().subList(0, posed.faces() * 4).stream()
                .anyMatch(v -> point.distance(v.x, v.y, v.z) < 1.0e-3f);
    }
}
