// Stands in for Figura's FiguraModelPart, for building and running Galvevio here.
package org.figuramc.figura.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.figuramc.figura.model.rendering.Vertex;

/** A part of an avatar: its place in the part tree, its transform and its faces, four vertices a quad. */
public class FiguraModelPart {
    public final String name;
    public final FiguraModelPart parent;
    public final List<FiguraModelPart> children = new ArrayList<>();
    public final PartCustomization customization = new PartCustomization();
    public final Map<Integer, List<Vertex>> vertices = new HashMap<>();

    /** A part under {@code parent}, or a root when it is null. */
    public FiguraModelPart(String name, FiguraModelPart parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }
}
