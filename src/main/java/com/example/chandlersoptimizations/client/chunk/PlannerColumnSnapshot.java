/*
 * Holds an immutable per-column record for planning: chunk x/z, a preferred chunk Y, the backlog
 * bitmask and count, and a 64-bit key that packs the column coordinates.
 */
package com.example.chandlersoptimizations.client.chunk;

public final class PlannerColumnSnapshot {
    private final int chunkX;
    private final int chunkZ;
    private final int preferredChunkY;
    private final int backlogMask;
    private final int backlogCount;

    public PlannerColumnSnapshot(int chunkX, int chunkZ, int preferredChunkY, int backlogMask, int backlogCount) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.preferredChunkY = preferredChunkY;
        this.backlogMask = backlogMask;
        this.backlogCount = backlogCount;
    }

    public int chunkX() {
        return this.chunkX;
    }

    public int chunkZ() {
        return this.chunkZ;
    }

    public int preferredChunkY() {
        return this.preferredChunkY;
    }

    public int backlogMask() {
        return this.backlogMask;
    }

    public int backlogCount() {
        return this.backlogCount;
    }

    public long columnKey() {
        return columnKey(this.chunkX, this.chunkZ);
    }

    public static long columnKey(int chunkX, int chunkZ) {
        // chunkX fills the high 32 bits and chunkZ the low 32 bits; the mask stops a negative
        // chunkZ from sign-extending into the high half. Example: (1, -1) gives
        // 0x00000001FFFFFFFF.
        return (((long) chunkX) << 32) ^ ((long) chunkZ & 0xFFFFFFFFL);
    }
}
