package com.galvevio.galvevio.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** The last Epic Fight pose of each entity, kept until Figura draws that entity's avatar. */
public final class GalvevioPoseCache {
    /**
     * Concurrent, so store and take need no shared lock.
     */
    private static final Map<UUID, Snapshot> POSES = new ConcurrentHashMap<>();

    private GalvevioPoseCache() {
    }

    /**
     * An armature and its pose: {@code poses[id]} is joint {@code id}'s pose matrix in the armature's model space,
     * which takes a rest point to its posed place.
     */
    public record Snapshot(Armature armature, OpenMatrix4f[] poses) {
        /** The named joint's pose, or null where the armature has no such joint. */
        public OpenMatrix4f resolve(String name) {
            Joint joint = armature.searchJointByName(name);
            // The id indexes the array directly, so poses needs an entry for every joint id.
            // Joint.EMPTY counts as no joint.
            return joint == null || joint == Joint.EMPTY ? null : poses[joint.getId()];
        }
    }

    /** Keeps the pose that Epic Fight's render side has just given the entity. */
    public static void store(UUID owner, Armature armature, OpenMatrix4f[] poses) {
        // Replaces any earlier pose of the entity that was never drawn, so only the latest one is
        // kept. The array is kept as given, not copied.
        POSES.put(owner, new Snapshot(armature, poses));
    }

    /** Takes out the entity's last pose, or null: each pose is drawn once. */
    public static Snapshot take(UUID owner) {
        // A second take before the next store gives null.
        return POSES.remove(owner);
    }
}
