// Stands in for Figura's FiguraMat4, for building and running Galvevio here.
package org.figuramc.figura.math.matrix;

import org.joml.Matrix4f;

/** A 4x4 matrix, identity when made. */
public class FiguraMat4 {
    private final Matrix4f data = new Matrix4f();

    public FiguraMat4 set(Matrix4f source) {
        data.set(source);
        return this;
    }

    public void copyDataTo(Matrix4f dest) {
        dest.set(data);
    }
}
