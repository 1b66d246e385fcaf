// Stand-in for Better Than Adventure (the game is not served by any registry): a source of chunks.
package net.minecraft.core.world.chunk.provider;

import net.minecraft.core.world.ProgressListener;
import net.minecraft.core.world.chunk.Chunk;

public interface IChunkProvider {
    boolean isChunkLoaded(int x, int z);

    Chunk provideChunk(int x, int z);

    void populate(IChunkProvider provider, int x, int z);

    boolean saveChunks(boolean saveAll, ProgressListener listener);

    String getInfoString();
}
