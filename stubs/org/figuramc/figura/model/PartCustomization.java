// Stands in for Figura's PartCustomization, for building and running Galvevio here.
package org.figuramc.figura.model;

import org.figuramc.figura.math.matrix.FiguraMat4;

/** A part's transform. */
public class PartCustomization {
    private final FiguraMat4 position = new FiguraMat4();

    /** The part's own transform relative to its parent. */
    public FiguraMat4 getPositionMatrix() {
        return position;
    }
}
