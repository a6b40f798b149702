// Stand-in for a WorldEdit world: it stands for one Bukkit world, and is equal to every other
// WorldEdit world standing for that same world.
package com.sk89q.worldedit.world;

public record World(org.bukkit.World bukkitWorld) {
}
