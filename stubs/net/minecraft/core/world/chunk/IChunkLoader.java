// Stand-in for Better Than Adventure (the game is not served by any registry): reads and writes chunks of a save.
package net.minecraft.core.world.chunk;

import java.io.IOException;

import net.minecraft.core.world.World;

public interface IChunkLoader {
    Chunk loadChunk(World world, int x, int z) throws IOException;

    void saveChunk(World world, Chunk chunk) throws IOException;
}
