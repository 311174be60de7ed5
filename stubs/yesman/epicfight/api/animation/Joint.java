// Stands in for Epic Fight's Joint, for building and running Galvevio here.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A joint of an armature: its name, its index in the pose matrices and its inverse rest transform. */
public class Joint {
    /** No joint. */
    public static final Joint EMPTY = new Joint("", -1, null);

    private final String name;
    private final int id;
    private final OpenMatrix4f toOrigin;

    public Joint(String name, int id, OpenMatrix4f toOrigin) {
        this.name = name;
        this.id = id;
        this.toOrigin = toOrigin;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    /** The inverse of the joint's rest transform in the armature's model space. */
    public OpenMatrix4f getToOrigin() {
        return toOrigin;
    }
}
