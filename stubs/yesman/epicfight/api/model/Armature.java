// Stands in for Epic Fight's Armature, for building and running Galvevio here.
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;

/** The joints of an animated model, by name. */
public class Armature {
    private final Map<String, Joint> joints = new HashMap<>();

    public Armature(Joint... joints) {
        for (Joint joint : joints) {
            this.joints.put(joint.getName(), joint);
        }
    }

    /** The named joint, or null. */
    public Joint searchJointByName(String name) {
        return joints.get(name);
    }
}
