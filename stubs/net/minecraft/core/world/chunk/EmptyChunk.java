// Stand-in for Better Than Adventure (the game is not served by any registry): the blank chunk that stands where no chunk can be had; it holds only air.
package net.minecraft.core.world.chunk;

import net.minecraft.core.world.World;

public class EmptyChunk extends Chunk {
    public EmptyChunk(World world, int xPosition, int zPosition) {
        super(world, new byte[16 * 16 * HEIGHT], xPosition, zPosition);
    }

    @Override
    public void setBlockId(int x, int y, int z, int id) {
    }

    @Override
    public boolean needsSaving(boolean saveAll) {
        return false;
    }
}
