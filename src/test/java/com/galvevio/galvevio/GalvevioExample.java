package com.galvevio.galvevio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.galvevio.galvevio.client.GalvevioPipeline;
import com.galvevio.galvevio.client.GalvevioPoseCache;
import com.galvevio.galvevio.client.GalvevioSkinner;

import org.figuramc.figura.model.FiguraModelPart;
import org.figuramc.figura.model.rendering.Vertex;
import org.joml.Matrix4f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Plays the game's part for two frames: Epic Fight poses an armature, then Figura prepares and draws an avatar whose arm
 * and torso bend with it; at the second, the arm's bend is off.
 */
public final class GalvevioExample {
    private GalvevioExample() {
    }

    public static void main(String[] args) {
        UUID owner = UUID.randomUUID();
        // The pose is stored before prepare, because prepare takes it out.
        storePose(owner);

        FiguraModelPart root = new FiguraModelPart("models", null);
        // In pixels the arm runs from y 12 to 24 and the left elbow sits at 1.125 × 16 = 18, so
        // the box's sides cross the elbow.
        FiguraModelPart arm = box(root, "Arm_L", 4, 12, -2, 8, 24, 2);
        FiguraModelPart torso = box(root, "Torso", -4, 12, -2, 4, 24, 2);
        GalvevioPipeline.prepare(owner, root);
        draw(arm);
        draw(torso);

        // This edit takes effect at the next prepare. The pose is stored again there because the
        // first prepare used it up.
        GalvevioSkinner.setEnabled(owner, "Arm_L", false);
        storePose(owner);
        GalvevioPipeline.prepare(owner, root);
        draw(arm);
    }

    /**
     * As Epic Fight's render side: an armature in blocks, with the forearm turned 90 degrees at the elbow, the elbow
     * half way and the chest turned, handed to the pose cache.
     */
    static void storePose(UUID owner) {
        // Ids 0 to 5 match the order of the pose array below. In pixels the shoulder is at y 24
        // and the elbow at y 18.
        Armature armature = new Armature(joint("Root", 0, 0, 0), joint("Torso", 1, 0, 0.75f), joint("Chest", 2, 0, 1.125f),
                joint("Arm_L", 3, 0.375f, 1.5f), joint("Elbow_L", 4, 0.375f, 1.125f), joint("Hand_L", 5, 0.375f, 1.125f));
        Matrix4f rest = new Matrix4f();
        Matrix4f chest = new Matrix4f().rotateY((float) Math.toRadians(90));
        // Chest turns a quarter about y through the origin, Elbow_L by 45 degrees and Hand_L by
        // 90; the rest stay at rest.
        GalvevioPoseCache.store(owner, armature, new OpenMatrix4f[]{new OpenMatrix4f(rest), new OpenMatrix4f(rest),
                new OpenMatrix4f(chest), new OpenMatrix4f(rest), new OpenMatrix4f(elbow(45)), new OpenMatrix4f(elbow(90))});
    }

    /** A turn about the left elbow, in blocks. */
    private static Matrix4f elbow(float degrees) {
        // Move the pivot to the origin, turn, then move it back, so the turn is about (0.375,
        // 1.125) blocks.
        return new Matrix4f().translation(0.375f, 1.125f, 0).rotateZ((float) Math.toRadians(degrees)).translate(-0.375f, -1.125f, 0);
    }

    private static Joint joint(String name, int id, float x, float y) {
        // toOrigin is the inverse rest transform, so a joint resting at (x, y) gets a translation
        // by (-x, -y).
        return new Joint(name, id, new OpenMatrix4f(new Matrix4f().translation(-x, -y, 0)));
    }

    /** As Figura's model: a part under {@code parent} with the four sides of a box in pixels, each a quad. */
    static FiguraModelPart box(FiguraModelPart parent, String name, float x0, float y0, float z0, float x1, float y1, float z1) {
        FiguraModelPart part = new FiguraModelPart(name, parent);
        // Each row holds one side's start x and z, its end x and z, then its normal's x and z.
        float[][] sides = {{x0, z0, x1, z0, 0, -1}, {x1, z0, x1, z1, 1, 0}, {x1, z1, x0, z1, 0, 1}, {x0, z1, x0, z0, -1, 0}};
        List<Vertex> quads = new ArrayList<>();
        for (float[] s : sides) {
            // Each side's corners go bottom start, bottom end, top end, top start; v is 1 at y0
            // and 0 at y1.
            quads.add(new Vertex(s[0], y0, s[1], s[4], 0, s[5], 0, 1));
            quads.add(new Vertex(s[2], y0, s[3], s[4], 0, s[5], 1, 1));
            quads.add(new Vertex(s[2], y1, s[3], s[4], 0, s[5], 1, 0));
            quads.add(new Vertex(s[0], y1, s[1], s[4], 0, s[5], 0, 0));
        }
        part.vertices.put(0, quads);
        return part;
    }

    /** As Figura's renderer: the part's faces through the skinner, a line a face. */
    private static void draw(FiguraModelPart part) {
        List<Vertex> given = part.vertices.get(0);
        // Four vertices a face, so 16 vertices give 4 faces.
        GalvevioSkinner.Posed posed = GalvevioSkinner.pose(part, given.size() / 4, given);
        System.out.printf("%s: %d faces in, %d out%n", part.name, given.size() / 4, posed.faces());
        for (int face = 0; face < posed.faces(); face++) {
            StringBuilder line = new StringBuilder("  ");
            // Only the first faces() quads are read, as the test also does.
            for (Vertex v : posed.vertices().subList(face * 4, face * 4 + 4)) {
                line.append(String.format(Locale.ROOT, " (%.2f %.2f %.2f)", v.x, v.y, v.z));
            }
            System.out.println(line);
        }
    }
}
