package com.galvevio.galvevio.client;

import java.util.UUID;

import org.figuramc.figura.math.matrix.FiguraMat4;
import org.figuramc.figura.model.FiguraModelPart;
import org.joml.Matrix4f;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Joins Epic Fight's pose to Figura's drawing: before an avatar is drawn, each part named after a joint is planned
 * against the owner's last pose, and Figura then draws each part's faces through {@link GalvevioSkinner#pose}.
 */
public final class GalvevioPipeline {
    /** Figura's pixels to one of Epic Fight's blocks. */
    private static final float PIXELS = 16;

    private GalvevioPipeline() {
    }

    /** An Epic Fight model-space transform, in blocks, as the same transform in Figura's pixels. */
    public static Matrix4f toFiguraSpace(OpenMatrix4f m) {
        // S·M·S⁻¹ with S a scale of 16: a pixel point goes to blocks, is moved by m, and comes
        // back to pixels. Turns keep their angle and pivots scale, so the example's elbow turn
        // about (0.375, 1.125) blocks becomes a turn about (6, 18) pixels.
        return new Matrix4f().scaling(PIXELS)
                .mul(new Matrix4f(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
                        m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33))
                .scale(1 / PIXELS);
    }

    /** The per-frame step, before Figura draws the owner's avatar from {@code root}. */
    public static void prepare(UUID owner, FiguraModelPart root) {
        // The reset runs even when there is no pose; the test expects a part drawn in a frame with
        // no new pose to come back as given.
        GalvevioSkinner.reset();
        // Taking removes the pose, so a second prepare for the same owner in the same frame finds
        // none.
        GalvevioPoseCache.Snapshot snapshot = GalvevioPoseCache.take(owner);
        if (snapshot != null) {
            walk(owner, root, new Matrix4f(), snapshot);
        }
    }

    /** Chains each part's position matrix under its parent's and plans every part that follows a joint. */
    private static void walk(UUID owner, FiguraModelPart part, Matrix4f parent, GalvevioPoseCache.Snapshot snapshot) {
        Matrix4f model = new Matrix4f();
        part.customization.getPositionMatrix().copyDataTo(model);
        // Parent after child: with the root moved by (0, 1, 0) and a sleeve by (1, 0, 0), the
        // sleeve's model matrix moves by (1, 1, 0). The root's parent is the identity.
        model.mulLocal(parent);
        // Parts match joints by their exact name; a part with no matching joint is not planned.
        OpenMatrix4f joint = snapshot.resolve(part.name);
        if (joint != null) {
            GalvevioSkinner.prepare(part, owner, part.name, snapshot, toFiguraSpace(joint), new FiguraMat4().set(model));
        }
        // Children are walked even under a part with no joint, so a matching part deeper down is
        // still planned with the whole chain above it.
        for (FiguraModelPart child : part.children) {
            walk(owner, child, model, snapshot);
        }
    }
}
