// Stand-in for Better Than Adventure (the game is not served by any registry): a 16x256x16 column of blocks.
package net.minecraft.core.world.chunk;

import net.minecraft.core.world.World;

public class Chunk {
    public static final int HEIGHT = 256;

    public final World world;
    public final byte[] blocks;
    public final int xPosition;
    public final int zPosition;
    public boolean isModified;
    public boolean isTerrainPopulated;
    public boolean isLoaded;
    public long lastSaveTime;

    public Chunk(World world, byte[] blocks, int xPosition, int zPosition) {
        this.world = world;
        this.blocks = blocks;
        this.xPosition = xPosition;
        this.zPosition = zPosition;
    }

    private static int index(int x, int y, int z) {
        return (x << 12) | (z << 8) | y;
    }

    public int getBlockId(int x, int y, int z) {
        return this.blocks[index(x, y, z)] & 0xFF;
    }

    public void setBlockId(int x, int y, int z, int id) {
        this.blocks[index(x, y, z)] = (byte) id;
        this.isModified = true;
    }

    public int getHeightValue(int x, int z) {
        int base = index(x, 0, z);
        for (int y = HEIGHT - 1; y >= 0; --y) {
            if (this.blocks[base + y] != 0) {
                return y + 1;
            }
        }
        return 0;
    }

    public void fixMissingBlocks() {
    }

    public boolean isAtLocation(int x, int z) {
        return x == this.xPosition && z == this.zPosition;
    }

    /**
     * saveAll is ignored in this stub, which checks isModified alone; in the game, saveAll can
     * also mark a chunk holding entities for saving.
     */
    public boolean needsSaving(boolean saveAll) {
        return this.isModified;
    }

    public void onLoad() {
        this.isLoaded = true;
    }

    public void onUnload() {
        this.isLoaded = false;
    }
}
