package com.galvevio.galvevio.client;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A bend deformation: delta matrices rebased into the chain frame and blended along an axis,
 * with a smoothstep ramp (or an authored curve) between a floor and a ceiling weight. When every
 * stop is a rigid transform, the stops are also kept as dual quaternions and blended that way.
 */
public final class BendDeform {
    /** {@code max|Δ|} a stop may err by and still count as rigid. */
    private static final float RIGID_TOLERANCE = 0.001f;

    // Delta stops rebased into the chain frame, at the weights in {@code at}.
    private final Matrix4f[] stops;
    private final float[] at;
    // Each stop's rigid part as a dual quaternion (rx,ry,rz,rw,dx,dy,dz,dw), blended per vertex
    // instead of the matrices when every stop is rigid. An identity stop is (0,0,0,1,0,0,0,0).
    private final float[][] duals;
    // Every stop is a rigid transform; one non-rigid stop turns it off.
    private final boolean rigid;
    // The chain frame, and the axis as a point on the plane and its downward direction.
    private final Matrix4f chain;
    private final Vector3f plane;
    private final Vector3f down;
    private final float band;
    // Blend floor and ceiling weights.
    private final float least;
    private final float most;
    // The authored falloff as (distance, weight) pairs, sorted by distance; null for the smoothstep ramp.
    private final float[] curve;
    // Lerp the stop results instead of blending dual quaternions.
    private final boolean linear;

    private BendDeform(Matrix4f[] stops, float[] at, float[][] duals, boolean rigid, Matrix4f chain,
            Vector3f plane, Vector3f down, float band, float least, float most, float[] curve, boolean linear) {
        this.stops = stops;
        this.at = at;
        this.duals = duals;
        this.rigid = rigid;
        this.chain = chain;
        this.plane = plane;
        this.down = down;
        this.band = band;
        this.least = least;
        this.most = most;
        this.curve = curve;
        this.linear = linear;
    }

    /** Rebases the deltas into the chain frame, with the smoothstep ramp and no linear override. */
    public static BendDeform rebase(Matrix4f[] deltas, float[] at, Matrix4f chain, Vector3f plane, Vector3f down, float band,
            float least, float most) {
        return rebase(deltas, at, chain, plane, down, band, least, most, null, false);
    }

    public static BendDeform rebase(Matrix4f[] deltas, float[] at, Matrix4f chain, Vector3f plane, Vector3f down, float band,
            float least, float most, float[] curve, boolean linear) {
        Matrix4f chainInverse = new Matrix4f(chain).invert();
        Matrix4f[] stops = new Matrix4f[deltas.length];
        float[][] duals = new float[deltas.length][];
        boolean rigid = true;
        for (int i = 0; i < deltas.length; i++) {
            // conjugate the delta by the chain frame
            stops[i] = new Matrix4f(chainInverse).mul(deltas[i]).mul(chain);
            Quaternionf rotation = stops[i].getNormalizedRotation(new Quaternionf());
            Vector3f translation = stops[i].getTranslation(new Vector3f());
            // One stop off by more than the tolerance turns the dual-quaternion path off for the
            // whole bend. Duals are still built for every stop, but they are only read when all
            // stops are rigid.
            rigid &= isRigid(stops[i], rotation, translation);
            duals[i] = dualOf(rotation, translation);
        }
        // The band is floored at RIGID_TOLERANCE, so weight() never divides by a zero band. The
        // at, curve, chain, plane and down arrays are copied, so later edits by the caller do not
        // reach this object.
        return new BendDeform(stops, at.clone(), duals, rigid, new Matrix4f(chain), new Vector3f(plane),
                new Vector3f(down), Math.max(band, RIGID_TOLERANCE), least, most, curve == null ? null : curve.clone(), linear);
    }

    /** A single delta, blended from identity at weight 0 to the delta at weight 1, over the full range. */
    public static BendDeform rebase(Matrix4f delta, Matrix4f chain, Vector3f plane, Vector3f down, float band) {
        return rebase(delta, chain, plane, down, band, 0f, 1f);
    }

    public static BendDeform rebase(Matrix4f delta, Matrix4f chain, Vector3f plane, Vector3f down, float band, float least, float most) {
        // Identity sits at weight 0, so a weight of 0 leaves points where they are.
        return rebase(new Matrix4f[] { new Matrix4f(), delta }, new float[] { 0f, 1f }, chain, plane, down, band, least, most);
    }

    private static boolean isRigid(Matrix4f stop, Quaternionf rotation, Vector3f translation) {
        // This rebuilds the stop as T·R from its unit rotation, so any scale or shear in the stop
        // shows up as a difference in some entry.
        Matrix4f recomposed = new Matrix4f().translation(translation).rotate(rotation);
        for (int column = 0; column < 4; column++)
            for (int row = 0; row < 4; row++)
                if (Math.abs(recomposed.get(column, row) - stop.get(column, row)) > RIGID_TOLERANCE) return false;
        return true;
    }

    /** The rigid part of the stop as a dual quaternion (rx,ry,rz,rw,dx,dy,dz,dw), dual = ½·t·r. */
    private static float[] dualOf(Quaternionf q, Vector3f t) {
        float qx = q.x, qy = q.y, qz = q.z, qw = q.w;
        float tx = t.x, ty = t.y, tz = t.z;
        // For example, an identity rotation with t=(2,0,0) gives the dual part (1,0,0,0).
        return new float[] {
                qx, qy, qz, qw,
                0.5f * (tx * qw + ty * qz - tz * qy),
                0.5f * (-tx * qz + ty * qw + tz * qx),
                0.5f * (tx * qy - ty * qx + tz * qw),
                0.5f * (-tx * qx - ty * qy - tz * qz) };
    }

    /**
     * Signed distance of the point, taken into the chain frame, from the plane along the down
     * direction. {@code scratch} is caller-owned and overwritten.
     */
    public float along(float x, float y, float z, Vector3f scratch) {
        scratch.set(x, y, z).mulPosition(chain);
        return (scratch.x - plane.x) * down.x + (scratch.y - plane.y) * down.y + (scratch.z - plane.z) * down.z;
    }

    /** The half-depth window the blend ramps over. */
    public float band() {
        return band;
    }

    /** Whether {@code other} has the same band, floor, ceiling, stop count, plane and direction. */
    public boolean sameBendAs(BendDeform other) {
        // The comparison uses exact floats. The stop matrices, chain, curve and linear flag are
        // not compared.
        return other != null && other.band == band && other.least == least && other.most == most
                && other.stops.length == stops.length && other.plane.equals(plane) && other.down.equals(down);
    }

    /**
     * The blend weight at a point: without {@link #curve}, a smoothstep ramp over
     * {@code [-band, band]} from the floor to the ceiling; with it, the authored curve.
     */
    public float weight(float x, float y, float z, Vector3f scratch) {
        float dist = along(x, y, z, scratch);
        if (curve != null) return readCurve(dist);
        // For example, with band 2 a dist of 0 gives t=0.5 and a weight halfway between least and
        // most. A dist of -2 or below gives least.
        float t = (dist + band) / (band + band);
        if (t <= 0f) return least;
        if (t >= 1f) return most;
        return least + (most - least) * t * t * (3f - 2f * t);
    }

    /** The authored curve at {@code dist}: linear between points, held past the ends. */
    private float readCurve(float dist) {
        // The curve must hold at least one (distance, weight) pair, with an even length.
        if (dist <= curve[0]) return curve[1];
        for (int i = 2; i < curve.length; i += 2) {
            if (dist <= curve[i]) {
                float span = curve[i] - curve[i - 2];
                // Points that share a distance take the later weight. For example, with {0,0, 2,1}
                // a dist of 1 reads 0.5.
                float t = span > 1e-6f ? (dist - curve[i - 2]) / span : 1f;
                return curve[i - 1] + (curve[i + 1] - curve[i - 1]) * t;
            }
        }
        return curve[curve.length - 1];
    }

    /** Moves a point by the deformation at {@code weight}. */
    public void position(float x, float y, float z, float weight, Vector3f dest) {
        dest.set(x, y, z);
        mix(weight, dest, true);
    }

    /** Turns a direction by the deformation at {@code weight} and renormalizes it. */
    public void direction(float x, float y, float z, float weight, Vector3f dest) {
        dest.set(x, y, z);
        mix(weight, dest, false);
        float length = dest.length();
        // Near-zero results stay as they are rather than being divided up.
        if (length > 1e-5f) dest.div(length);
    }

    private int segment(float weight) {
        // This picks the pair of stops around the weight and caps n at length-2, so it needs at
        // least two stops and at sorted ascending. Weights outside the range are clamped through t
        // in mix().
        int n = 0;
        while (n + 2 < stops.length && weight > at[n + 1]) n++;
        return n;
    }

    private void mix(float weight, Vector3f point, boolean asPosition) {
        int n = segment(weight);
        float span = at[n + 1] - at[n];
        // Coincident stops take the lower one.
        float t = span > 1e-6f ? (weight - at[n]) / span : 0f;
        t = Math.max(0f, Math.min(1f, t));
        Vector3f from = new Vector3f(point);
        Vector3f to = new Vector3f(point);
        // directions ignore the translation
        if (asPosition) {
            from.mulPosition(stops[n]);
            to.mulPosition(stops[n + 1]);
        } else {
            from.mulDirection(stops[n]);
            to.mulDirection(stops[n + 1]);
        }
        // On the dual path point still holds the input, and blend() transforms it directly, so
        // from and to are not used there.
        if (linear || !rigid) {
            point.set(from.lerp(to, t));
            return;
        }
        blend(duals[n], duals[n + 1], t, point, asPosition);
    }

    /**
     * Blends two dual quaternions by normalized lerp and applies the result to {@code point};
     * the translation only for positions.
     */
    private static void blend(float[] from, float[] to, float t, Vector3f point, boolean asPosition) {
        // hemisphere align the stops (q and -q are one rotation, but the lerp below is not)
        float dot = from[0] * to[0] + from[1] * to[1] + from[2] * to[2] + from[3] * to[3];
        // The dual part flips together with the rotation, so both halves still describe one
        // transform.
        float sign = dot < 0 ? -t : t;
        float inv = 1f - t;

        // normalized lerp of both parts
        float rx = inv * from[0] + sign * to[0];
        float ry = inv * from[1] + sign * to[1];
        float rz = inv * from[2] + sign * to[2];
        float rw = inv * from[3] + sign * to[3];
        float dx = inv * from[4] + sign * to[4];
        float dy = inv * from[5] + sign * to[5];
        float dz = inv * from[6] + sign * to[6];
        float dw = inv * from[7] + sign * to[7];

        float norm = (float) Math.sqrt(rx * rx + ry * ry + rz * rz + rw * rw);
        if (norm < 1e-6f) return; // degenerate blend: leave the point unchanged
        float invNorm = 1f / norm;
        rx *= invNorm;
        ry *= invNorm;
        rz *= invNorm;
        rw *= invNorm;
        dx *= invNorm;
        dy *= invNorm;
        dz *= invNorm;
        dw *= invNorm;

        // strip the rotation-parallel part back out of the dual
        float parallel = rx * dx + ry * dy + rz * dz + rw * dw;
        // This keeps r·d = 0, so the blend stays a unit dual quaternion and the translation
        // formula below holds.
        dx -= rx * parallel;
        dy -= ry * parallel;
        dz -= rz * parallel;
        dw -= rw * parallel;

        // point' = p + 2·r×(r×p + rw·p) + 2·(rw·d − dw·r + r×d)
        float px = point.x, py = point.y, pz = point.z;
        float cx = ry * pz - rz * py + rw * px;
        float cy = rz * px - rx * pz + rw * py;
        float cz = rx * py - ry * px + rw * pz;
        point.x = px + 2f * (ry * cz - rz * cy);
        point.y = py + 2f * (rz * cx - rx * cz);
        point.z = pz + 2f * (rx * cy - ry * cx);
        if (asPosition) {
            point.x += 2f * (rw * dx - dw * rx + ry * dz - rz * dy);
            point.y += 2f * (rw * dy - dw * ry + rz * dx - rx * dz);
            point.z += 2f * (rw * dz - dw * rz + rx * dy - ry * dx);
        }
    }

    /** The last stop. */
    Matrix4f matrix() {
        // This returns the stored stop itself. Changing it does not update its dual or the rigid
        // flag.
        return stops[stops.length - 1];
    }

    /** Whether every stop is a rigid transform. */
    boolean isRigid() {
        return rigid;
    }

    int stopCount() {
        return stops.length;
    }
}
