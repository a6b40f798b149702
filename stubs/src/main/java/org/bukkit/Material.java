// Stand-in for Bukkit's Material: air and a handful of solid blocks to place.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_PLANKS, GLASS;

    public boolean isAir() {
        return this == AIR;
    }
}
