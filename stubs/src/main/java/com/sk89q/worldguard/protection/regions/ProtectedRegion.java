// Stand-in for a WorldGuard region: a cuboid between two corners, both included.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

/**
 * Concrete here; WorldGuard's class is abstract, with ProtectedCuboidRegion for cuboids.
 */
public class ProtectedRegion {

    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;

    public ProtectedRegion(String id, BlockVector3 min, BlockVector3 max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }

    public String getId() {
        return id;
    }

    public boolean contains(BlockVector3 point) {
        return point.x() >= min.x() && point.x() <= max.x() && point.y() >= min.y() && point.y() <= max.y()
                && point.z() >= min.z() && point.z() <= max.z();
    }
}
