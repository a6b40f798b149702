// Stand-in for WorldEdit's BlockVector3: a block's whole-number coordinates.
package com.sk89q.worldedit.math;

public record BlockVector3(int x, int y, int z) {

    /** Floors each coordinate to the block that holds it. */
    public static BlockVector3 at(double x, double y, double z) {
        return new BlockVector3((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
