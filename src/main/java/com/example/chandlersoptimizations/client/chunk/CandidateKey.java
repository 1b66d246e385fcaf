/*
 * Identifies one 16-block terrain section by its section coordinates, so that renderers at the
 * same position give equal keys in hash-based collections. The block-coordinate getters shift left
 * by four, which gives the section's minimum corner rather than the block the key was built from.
 */
package com.example.chandlersoptimizations.client.chunk;

import net.minecraft.client.render.terrain.ChunkRenderer;

public final class CandidateKey {
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;

    public CandidateKey(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public static CandidateKey fromRenderer(ChunkRenderer renderer) {
        // The arithmetic shift right by 4 floors toward negative infinity: posX 31 gives 1, posX
        // -1 gives -1 and not 0.
        return new CandidateKey(renderer.posX >> 4, renderer.posY >> 4, renderer.posZ >> 4);
    }

    public int chunkX() {
        return this.chunkX;
    }

    public int chunkY() {
        return this.chunkY;
    }

    public int chunkZ() {
        return this.chunkZ;
    }

    public int blockX() {
        // This is the inverse of the shift in fromRenderer for section origins. For example,
        // chunkX -2 gives block -32.
        return this.chunkX << 4;
    }

    public int blockY() {
        return this.chunkY << 4;
    }

    public int blockZ() {
        return this.chunkZ << 4;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CandidateKey)) {
            return false;
        }
        CandidateKey key = (CandidateKey) other;
        return this.chunkX == key.chunkX && this.chunkY == key.chunkY && this.chunkZ == key.chunkZ;
    }

    @Override
    public int hashCode() {
        // The 31-multiplier mix wraps silently on overflow, which a hash code can tolerate. For
        // example, (1, 2, 3) gives (31 + 2) * 31 + 3 = 1026.
        return (this.chunkX * 31 + this.chunkY) * 31 + this.chunkZ;
    }
}
