// Stand-in for WorldGuard's RegionContainer: one region manager for each world.
package com.sk89q.worldguard.protection.regions;

import java.util.HashMap;
import java.util.Map;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

public class RegionContainer {

    private final Map<World, RegionManager> managers = new HashMap<>();

    /** A world with no regions yet gets an empty manager. */
    public RegionManager get(World world) {
        return managers.computeIfAbsent(world, key -> new RegionManager());
    }
}
