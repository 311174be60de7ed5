package com.galvevio.galvevio.client;

import com.galvevio.galvevio.GalvevioMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.figuramc.figura.math.matrix.FiguraMat4;
import org.figuramc.figura.model.FiguraModelPart;
import org.figuramc.figura.model.rendering.Vertex;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Bends a Figura part across its rig during an Epic Fight animation.
 *
 * <p>A part that bends is cut into slices across the bend, and every corner of every slice is moved by the deformer
 * according to where it sits along the bend.
 */
public final class GalvevioSkinner {
    private static final float[] TORSO_CURVE = {-4.15f, 0.23f, -1.99f, 0.254f, 0.18f, 0.5f, 2.35f, 0.744f, 4.51f, 0.77f};

    /** The child joint each animated joint bends toward, with the shape of that bend. */
    private static final Map<String, Rule> BEND_CHILD = Map.of(
            "Arm_L", Rule.limb("Hand_L", "Elbow_L"),
            "Arm_R", Rule.limb("Hand_R", "Elbow_R"),
            "Thigh_L", Rule.limb("Leg_L", "Knee_L"),
            "Thigh_R", Rule.limb("Leg_R", "Knee_R"),
            "Torso", new Rule("Chest", null, 4.33, 0.23f, 0.77f, TORSO_CURVE, true));

    /**
     * Band width for limb rules, and for any child joint chosen outside the table.
     */
    private static final double DEFAULT_BAND = 2;

    /** The shape of a bend: the child joint, an optional crease joint between, the band and the range it covers. */
    private record Rule(String child, String crease, double band, float least, float most, float[] curve,
                        boolean linear) {
        /**
         * A limb rule covers the whole range and has no curve, so it always folds.
         */
        static Rule limb(String child, String crease) {
            return new Rule(child, crease, DEFAULT_BAND, 0, 1, null, false);
        }

        /** Whether the bend covers the whole range, as a limb's does. */
        boolean folds() {
            // This is an exact compare, so only rules built with 0 and 1 fold. The torso rule's
            // 0.23 to 0.77 does not, so prepare skips the straddle test for it.
            return least == 0 && most == 1;
        }
    }

    private GalvevioSkinner() {
    }

    /**
     * Expands the part's faces into slices across its bend and moves every corner with the bend. {@code faces} and the
     * returned count are in quads; the returned buffer is reused between calls and holds copies of the source vertices.
     * A part without a bend comes back untouched.
     */
    public static Posed pose(FiguraModelPart part, int faces, List<Vertex> vertices) {
        // With no binds this pose nothing can bend, and the source list itself goes back rather
        // than a copy.
        if (vertices == null || vertices.isEmpty() || faces <= 0 || BINDS.isEmpty()) {
            return new Posed(vertices, faces);
        }

        // This is null when no part up the chain has a bind, or when the nearest one is NONE.
        BendDeform deform = deformFor(part);
        if (deform == null) {
            return new Posed(vertices, faces);
        }
        // Without slices every corner is still moved, but into the buffer, so the source vertices
        // keep their rest positions.
        QuadTessellator plan = cutsFor(part, vertices, deform);
        if (plan == null) {
            List<Vertex> sink = buffer(part, vertices, faces * 4);
            for (int i = 0; i < faces * 4; i++) {
                read(vertices.get(i), BLEND);
                place(deform, BLEND, sink.get(i));
            }
            return new Posed(sink, faces);
        }

        // Only the first faces quads are drawn, though the plan may cover every quad in the list.
        int slices = plan.quadsFor(faces);
        List<Vertex> sink = buffer(part, vertices, slices * 4);
        for (int slice = 0; slice < slices; slice++) {
            // Each slice reads the four corners of the quad it was cut from.
            int from = plan.sourceOf(slice) * 4;
            Vertex a = vertices.get(from), b = vertices.get(from + 1);
            Vertex c = vertices.get(from + 2), d = vertices.get(from + 3);
            for (int corner = 0; corner < 4; corner++) {
                // BLEND and SCRATCH are shared statics, so one call must finish before another
                // starts.
                blend(plan, slice, corner, a, b, c, d, BLEND);
                place(deform, BLEND, sink.get(slice * 4 + corner));
            }
        }
        return new Posed(sink, slices);
    }

    /** The faces to draw and their vertices. */
    public record Posed(List<Vertex> vertices, int faces) {
    }

    // --- execution ---

    private static void read(Vertex vertex, float[] acc) {
        // Layout of acc: position in 0 to 2, normal in 3 to 5, texture in 6 and 7.
        acc[0] = vertex.x;
        acc[1] = vertex.y;
        acc[2] = vertex.z;
        acc[3] = vertex.nx;
        acc[4] = vertex.ny;
        acc[5] = vertex.nz;
        acc[6] = vertex.u;
        acc[7] = vertex.v;
    }

    private static void blend(QuadTessellator plan, int slice, int cornerWithinSlice, Vertex a, Vertex b, Vertex c, Vertex d, float[] acc) {
        float wa = plan.weight(slice, cornerWithinSlice, 0);
        float wb = plan.weight(slice, cornerWithinSlice, 1);
        float wc = plan.weight(slice, cornerWithinSlice, 2);
        float wd = plan.weight(slice, cornerWithinSlice, 3);
        acc[0] = a.x * wa + b.x * wb + c.x * wc + d.x * wd;
        acc[1] = a.y * wa + b.y * wb + c.y * wc + d.y * wd;
        acc[2] = a.z * wa + b.z * wb + c.z * wc + d.z * wd;
        acc[3] = a.nx * wa + b.nx * wb + c.nx * wc + d.nx * wd;
        acc[4] = a.ny * wa + b.ny * wb + c.ny * wc + d.ny * wd;
        acc[5] = a.nz * wa + b.nz * wb + c.nz * wc + d.nz * wd;
        acc[6] = a.u * wa + b.u * wb + c.u * wc + d.u * wd;
        acc[7] = a.v * wa + b.v * wb + c.v * wc + d.v * wd;
    }

    private static void place(BendDeform deform, float[] acc, Vertex out) {
        // Texture coordinates are never bent.
        out.u = acc[6];
        out.v = acc[7];

        float progress = deform.weight(acc[0], acc[1], acc[2], WEIGHT_SCRATCH);
        // Zero or less means the corner sits outside the bend, so it keeps its place and normal.
        if (progress <= 0) {
            out.x = acc[0];
            out.y = acc[1];
            out.z = acc[2];
            out.nx = acc[3];
            out.ny = acc[4];
            out.nz = acc[5];
            return;
        }

        deform.position(acc[0], acc[1], acc[2], progress, SCRATCH);
        out.x = SCRATCH.x;
        out.y = SCRATCH.y;
        out.z = SCRATCH.z;
        // This runs after the position is read out, because it overwrites SCRATCH.
        deform.direction(acc[3], acc[4], acc[5], progress, SCRATCH);
        out.nx = SCRATCH.x;
        out.ny = SCRATCH.y;
        out.nz = SCRATCH.z;
    }

    /** Slices are cached per source list and reused while the deform reports the same bend. */
    private static QuadTessellator cutsFor(FiguraModelPart part, List<Vertex> vertices, BendDeform deform) {
        // The cache is keyed by list identity, so a new list holding the same vertices is planned
        // again.
        Map<List<Vertex>, Cut> cache = CUTS.computeIfAbsent(part, p -> new IdentityHashMap<>());
        Cut cut = cache.get(vertices);
        // A plan is replaced when the bend changes, since the depths it was cut from come from the
        // bend.
        if (cut != null && deform.sameBendAs(cut.bend())) {
            return cut.plan();
        }

        float[] depth = new float[vertices.size()];
        for (int i = 0; i < depth.length; i++) {
            Vertex vertex = vertices.get(i);
            depth[i] = deform.along(vertex.x, vertex.y, vertex.z, SCRATCH);
        }
        // Trailing vertices past a multiple of four are not planned.
        QuadTessellator plan = QuadTessellator.plan(depth, vertices.size() / 4, deform.band());
        cache.put(vertices, new Cut(deform, plan));
        return plan;
    }

    // --- planning ---

    /**
     * Decides, once per part per pose, whether and how the part bends between its joint and a child joint, and records
     * the result in {@code BINDS}.
     */
    static void prepare(FiguraModelPart part, UUID owner, String animJoint, GalvevioPoseCache.Snapshot pose, Matrix4f figuraPose, FiguraMat4 model) {
        // NONE is stored first so every early return leaves it in place. That keeps deformFor from
        // using a parent's bind for this part.
        BINDS.put(part, NONE);

        Bend override = override(owner, part.name);
        // A disabled edit stops the bend even when the table has a rule for the joint.
        if (override != null && override.disabled()) {
            trace(part, "turned off");
            return;
        }

        Rule known = BEND_CHILD.get(animJoint);
        // An override's joint wins over the table's child.
        String childName = override != null && override.joint() != null ? override.joint()
                : known != null ? known.child() : null;
        if (childName == null) {
            trace(part, "no bend child for " + animJoint);
            return;
        }

        // A child other than the table's gets a plain limb rule.
        Rule rule = known != null && childName.equals(known.child()) ? known : Rule.limb(childName, null);

        OpenMatrix4f lowerPose = pose.resolve(childName);
        if (lowerPose == null) {
            trace(part, "armature has no " + childName);
            return;
        }

        // The returns that follow are silent: no armature, a missing joint, or both joints at one
        // spot.
        Vector3f upperRest = restPosition(pose, animJoint);
        Vector3f lowerRest = restPosition(pose, childName);
        if (upperRest == null || lowerRest == null) {
            return;
        }
        Vector3f direction = new Vector3f(lowerRest).sub(upperRest);
        // A squared length under 1.0e-6 means the joints are under 0.001 apart, too close to take
        // a direction.
        if (direction.lengthSquared() < 1.0e-6f) {
            return;
        }
        direction.normalize();

        // A split moves the bend plane along the limb, measured from the upper joint.
        if (override != null && override.split() != null) {
            // For example, upper at (0, 0, 0), direction (0, -1, 0) and split 6 put the plane at
            // (0, -6, 0).
            lowerRest = new Vector3f(upperRest).fma(override.split().floatValue(), direction);
        }
        Extent extent = extentOf(part);
        if (extent == null) {
            trace(part, "no geometry");
            return;
        }
        // Only a folding rule needs geometry more than one unit past the plane on both sides; the
        // torso's lean does not.
        if (rule.folds() && !extent.straddles(lowerRest, direction)) {
            trace(part, "geometry " + extent + " does not reach past " + lowerRest);
            return;
        }
        trace(part, (rule.folds() ? "bending across " : "leaning between ") + animJoint + " and " + childName);

        // An override band is kept at 0.001 or more, so zero or a negative value gives 0.001.
        double band = override != null && override.band() != null
                ? Math.max(override.band(), 0.001)
                : rule.band();

        // Deltas are taken relative to the part's Figura pose, so the upper joint's own delta is
        // identity.
        Matrix4f invertFigura = new Matrix4f(figuraPose).invert();

        // Deltas run from the upper joint's pose to the crease joint, if the rig has one, and to the child joint.
        OpenMatrix4f creasePose = rule.crease() == null ? null : pose.resolve(rule.crease());
        Matrix4f[] deltas;
        float[] at;
        Matrix4f lowerDelta = new Matrix4f(invertFigura).mul(GalvevioPipeline.toFiguraSpace(lowerPose));
        if (creasePose == null) {
            deltas = new Matrix4f[]{new Matrix4f(), lowerDelta};
            // Without a crease the bend blends between two keys; with one, the crease sits
            // halfway.
            at = new float[]{0, 1};
        } else {
            Matrix4f crease = new Matrix4f(invertFigura).mul(GalvevioPipeline.toFiguraSpace(creasePose));
            deltas = new Matrix4f[]{new Matrix4f(), crease, lowerDelta};
            at = new float[]{0, 0.5f, 1};
        }

        // This is the model matrix at planning time, and deformFor builds on it for the parts
        // below.
        Matrix4f root = new Matrix4f();
        model.copyDataTo(root);

        // A split drops the rule's curve.
        float[] curve = override != null && override.split() != null ? null : rule.curve();
        BINDS.put(part, new Bind(deltas, at, root, lowerRest, direction,
                (float) band, rule.least(), rule.most(), curve, rule.linear()));
    }

    private static final int TRACE_CAP = 64;

    /**
     * The last decision logged for each part name, so a decision is only logged when it changes. It logs at debug to
     * stay quiet in normal play, and is capped at {@link #TRACE_CAP} parts.
     */
    private static final Map<String, String> TRACED = new HashMap<>();

    private static void trace(FiguraModelPart part, String decision) {
        // Once 64 names are held, nothing more is logged, even when a known name's decision
        // changes.
        if (TRACED.size() >= TRACE_CAP) {
            return;
        }
        // put returns the previous decision, or null the first time, so only a new or changed
        // decision logs.
        if (!decision.equals(TRACED.put(part.name, decision))) {
            GalvevioMod.LOGGER.debug("Galvevio skin check {}: {}", part.name, decision);
        }
    }

    /** Where a joint sits when nothing is posed, in Figura space. */
    private static Vector3f restPosition(GalvevioPoseCache.Snapshot pose, String name) {
        if (pose.armature() == null) {
            return null;
        }
        Joint joint = pose.armature().searchJointByName(name);
        if (joint == null || joint == Joint.EMPTY || joint.getToOrigin() == null) {
            return null;
        }
        // The inverse of the joint's to-origin matrix carries the origin to the joint's rest
        // position.
        OpenMatrix4f rest = OpenMatrix4f.invert(joint.getToOrigin(), null);
        return GalvevioPipeline.toFiguraSpace(rest).transformPosition(new Vector3f());
    }

    /** Drops the per-pose binds; extents, buffers and cuts are kept. */
    static void reset() {
        // Called per pose so binds never carry over between poses, while cached geometry does.
        BINDS.clear();
    }

    /**
     * Finds the nearest part at or above this one with a bind and rebases its bend onto this part through the position
     * matrices of the parts in between.
     */
    private static BendDeform deformFor(FiguraModelPart part) {
        // Parts without a bind are pushed from this part upward, so popping yields them top-down.
        Deque<FiguraModelPart> beneath = new ArrayDeque<>();
        Bind above = null;
        for (FiguraModelPart cursor = part; cursor != null; cursor = cursor.parent) {
            // The search stops at the first entry, NONE included.
            above = BINDS.get(cursor);
            if (above != null) {
                break;
            }
            beneath.push(cursor);
        }
        // NONE has null deltas, so it ends the search without a bend.
        if (above == null || above.deltas() == null) {
            return null;
        }

        // Starts from the bound part's model matrix and multiplies in each lower part's position
        // matrix, parent before child.
        Matrix4f world = new Matrix4f(above.root());
        Matrix4f position = new Matrix4f();
        while (!beneath.isEmpty()) {
            beneath.pop().customization.getPositionMatrix().copyDataTo(position);
            world.mul(position);
        }
        return BendDeform.rebase(above.deltas(), above.at(), world, above.plane(), above.down(), above.band(), above.least(), above.most(), above.curve(), above.linear());
    }

    // --- Galvevio edits ---

    /** Edits for one part: the child joint, the split, the band and whether bending is off. */
    private record Bend(String joint, Double split, Double band, boolean disabled) {
    }

    private static final Bend BLANK = new Bend(null, null, null, false);

    private static final Map<UUID, Map<String, Bend>> OVERRIDES = new ConcurrentHashMap<>();

    /** Binds the part to another child joint; a null or blank joint turns bending off for the part. */
    public static void bind(UUID owner, String slot, String joint) {
        update(owner, slot, old -> {
            // A null or blank joint turns bending off and clears the joint, but keeps the split
            // and band.
            String chosen = joint == null ? null : joint.trim();
            boolean none = chosen == null || chosen.isEmpty();
            return new Bend(none ? null : chosen, old.split(), old.band(), none);
        });
    }

    /** Turns the part's bend off or back on. */
    public static void setEnabled(UUID owner, String slot, boolean enabled) {
        // The chosen joint is kept, so turning bending back on restores it.
        update(owner, slot, old -> new Bend(old.joint(), old.split(), old.band(), !enabled));
    }

    /**
     * Sets how far from the upper joint, along the limb, the bend plane sits. {@code null} clears the edit.
     */
    public static void setSplit(UUID owner, String slot, Double split) {
        update(owner, slot, old -> new Bend(old.joint(), split, old.band(), old.disabled()));
    }

    /**
     * Sets the bend's band width. {@code null} clears it and falls back to the rule's.
     */
    public static void setBand(UUID owner, String slot, Double band) {
        update(owner, slot, old -> new Bend(old.joint(), old.split(), band, old.disabled()));
    }

    private static void update(UUID owner, String slot, UnaryOperator<Bend> edit) {
        if (owner == null || slot == null) {
            return;
        }
        // Slots are trimmed and lowercased with Locale.ROOT; override lowercases the part name the
        // same way so the keys match.
        String key = slot.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return;
        }
        Map<String, Bend> map = OVERRIDES.computeIfAbsent(owner, k -> new ConcurrentHashMap<>());
        // Each edit starts from the slot's last edit, or BLANK, so the fields it does not set
        // survive.
        Bend bend = edit.apply(map.getOrDefault(key, BLANK));
        map.put(key, bend);
    }

    /**
     * Drops every edit for the part.
     */
    public static void clear(UUID owner, String slot) {
        if (owner == null || slot == null) {
            return;
        }
        Map<String, Bend> by = OVERRIDES.get(owner);
        if (by != null) {
            by.remove(slot.trim().toLowerCase(Locale.ROOT));
        }
    }

    public static void clearAll(UUID owner) {
        if (owner != null) {
            OVERRIDES.remove(owner);
        }
    }

    /**
     * Drops all edits and every measured extent, vertex buffer, bind, slice plan and logged decision.
     */
    public static void clearAll() {
        OVERRIDES.clear();
        EXTENTS.clear();
        BUFFERS.clear();
        BINDS.clear();
        CUTS.clear();
        TRACED.clear();
    }

    private static Bend override(UUID owner, String partName) {
        if (owner == null || partName == null) {
            return null;
        }
        Map<String, Bend> by = OVERRIDES.get(owner);
        return by == null ? null : by.get(partName.toLowerCase(Locale.ROOT));
    }

    // --- state ---

    /**
     * A part's planned bend: the joint deltas and where along the bend each applies, the part's model matrix, the bend
     * plane and its direction, and the shape taken from the rule.
     */
    private record Bind(Matrix4f[] deltas, float[] at, Matrix4f root, Vector3f plane, Vector3f down,
                        float band, float least, float most, float[] curve, boolean linear) {
    }

    /** The bounding box of a part and its children. */
    private record Extent(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        /** Whether the geometry reaches more than one unit past the plane on both sides. */
        boolean straddles(Vector3f plane, Vector3f down) {
            // Projects the box's eight corners onto down, measured from the plane. A box from y
            // -10 to 0, with the plane at y -6 and down (0, -1, 0), gives -6 to 4, so it
            // straddles.
            float near = Float.MAX_VALUE;
            float far = -Float.MAX_VALUE;
            for (int corner = 0; corner < 8; corner++) {
                float x = ((corner & 1) == 0 ? minX : maxX) - plane.x;
                float y = ((corner & 2) == 0 ? minY : maxY) - plane.y;
                float z = ((corner & 4) == 0 ? minZ : maxZ) - plane.z;
                float signed = x * down.x + y * down.y + z * down.z;
                near = Math.min(near, signed);
                far = Math.max(far, signed);
            }
            return near < -1.0f && far > 1.0f;
        }
    }

    /** No bend. Stored so that {@link #deformFor} stops at this part instead of using a bind further up. */
    private static final Bind NONE =
            new Bind(null, null, null, null, null, 0, 0, 1, null, false);

    /**
     * Keys are compared by identity and held strongly until reset empties the map each pose.
     */
    private static final Map<FiguraModelPart, Bind> BINDS = new IdentityHashMap<>();

    /** Bounds of each part, measured once. */
    private static final Map<FiguraModelPart, Extent> EXTENTS = new WeakHashMap<>();

    private record Cut(BendDeform bend, QuadTessellator plan) {
    }

    /**
     * Weak keys drop a part's plans once the part is gone; the inner maps key by list identity.
     */
    private static final Map<FiguraModelPart, Map<List<Vertex>, Cut>> CUTS = new WeakHashMap<>();

    private static final Vector3f SCRATCH = new Vector3f();
    private static final Vector3f WEIGHT_SCRATCH = new Vector3f();
    private static final float[] BLEND = new float[8];

    private static Extent extentOf(FiguraModelPart part) {
        // Measured once, so later changes to the geometry are not seen until clearAll.
        Extent cached = EXTENTS.get(part);
        if (cached != null) {
            return cached;
        }
        // The box starts inverted so the first vertex sets both bounds.
        float[] box = new float[]{
                Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE
        };
        // False when neither the part nor any child has a vertex.
        if (!grow(part, box)) {
            return null;
        }
        Extent extent = new Extent(box[0], box[1], box[2], box[3], box[4], box[5]);
        EXTENTS.put(part, extent);
        return extent;
    }

    private static boolean grow(FiguraModelPart part, float[] box) {
        boolean any = false;
        for (List<Vertex> vertices : part.vertices.values()) {
            for (Vertex vertex : vertices) {
                any = true;
                box[0] = Math.min(box[0], vertex.x);
                box[1] = Math.min(box[1], vertex.y);
                box[2] = Math.min(box[2], vertex.z);
                box[3] = Math.max(box[3], vertex.x);
                box[4] = Math.max(box[4], vertex.y);
                box[5] = Math.max(box[5], vertex.z);
            }
        }
        for (FiguraModelPart child : part.children) {
            any |= grow(child, box);
        }
        return any;
    }

    /** Output vertices, one buffer per part and source list. */
    private static final Map<FiguraModelPart, Map<List<Vertex>, List<Vertex>>> BUFFERS = new WeakHashMap<>();

    /** Grows a reusable buffer with copies of the source vertices until it holds at least {@code length}. */
    private static List<Vertex> buffer(FiguraModelPart part, List<Vertex> source, int length) {
        // One buffer per part and per source list identity.
        Map<List<Vertex>, List<Vertex>> local = BUFFERS.computeIfAbsent(part, p -> new IdentityHashMap<>());
        List<Vertex> buffer = local.get(source);
        if (buffer == null) {
            buffer = new ArrayList<>(length);
            local.put(source, buffer);
        }
        // The buffer only grows, so it can be longer than asked for; the returned face count says
        // how much to draw. Extra entries are copies of the source vertices in turn, and are
        // overwritten before use.
        while (buffer.size() < length) {
            buffer.add(source.get(buffer.size() % source.size()).copy());
        }
        return buffer;
    }
}
