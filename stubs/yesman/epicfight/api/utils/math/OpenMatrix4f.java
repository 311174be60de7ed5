// Stands in for Epic Fight's OpenMatrix4f, for building and running Galvevio here.
package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;

/** A 4x4 matrix, its fields named and laid out as JOML's: column, then row; m30 m31 m32 the translation. */
public class OpenMatrix4f {
    public float m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;

    /** The same transform as {@code source}. */
    public OpenMatrix4f(Matrix4f source) {
        load(source);
    }

    /** The inverse of {@code src}, written to {@code dest}, or to a new matrix when dest is null. */
    public static OpenMatrix4f invert(OpenMatrix4f src, OpenMatrix4f dest) {
        Matrix4f inverse = new Matrix4f(src.m00, src.m01, src.m02, src.m03, src.m10, src.m11, src.m12, src.m13,
                src.m20, src.m21, src.m22, src.m23, src.m30, src.m31, src.m32, src.m33).invert();
        if (dest == null) {
            return new OpenMatrix4f(inverse);
        }
        dest.load(inverse);
        return dest;
    }

    private void load(Matrix4f m) {
        m00 = m.m00(); m01 = m.m01(); m02 = m.m02(); m03 = m.m03();
        m10 = m.m10(); m11 = m.m11(); m12 = m.m12(); m13 = m.m13();
        m20 = m.m20(); m21 = m.m21(); m22 = m.m22(); m23 = m.m23();
        m30 = m.m30(); m31 = m.m31(); m32 = m.m32(); m33 = m.m33();
    }
}
