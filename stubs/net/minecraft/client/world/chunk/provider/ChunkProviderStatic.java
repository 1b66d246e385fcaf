// Stand-in for Better Than Adventure (the game is not served by any registry): the client's chunk provider, with the game's own fixed 32x32 chunk storage around the player.
package net.minecraft.client.world.chunk.provider;

import java.io.IOException;

import net.minecraft.core.world.ProgressListener;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.EmptyChunk;
import net.minecraft.core.world.chunk.IChunkLoader;
import net.minecraft.core.world.chunk.provider.IChunkProvider;
import net.minecraft.core.world.generate.chunk.ChunkGenerator;

public class ChunkProviderStatic implements IChunkProvider {
    private static final int SIZE = 32;

    public final Chunk blankChunk;
    public ChunkGenerator chunkGenerator;
    private final IChunkLoader chunkLoader;
    private final World worldObj;
    int lastQueriedChunkXPos = Integer.MIN_VALUE;
    int lastQueriedChunkZPos = Integer.MIN_VALUE;
    private Chunk lastQueriedChunk;
    private int curChunkX;
    private int curChunkY;
    private final Chunk[] chunks = new Chunk[SIZE * SIZE];

    public ChunkProviderStatic(World world, IChunkLoader chunkLoader, ChunkGenerator chunkGenerator) {
        this.worldObj = world;
        this.chunkLoader = chunkLoader;
        this.chunkGenerator = chunkGenerator;
        this.blankChunk = new EmptyChunk(world, 0, 0);
    }

    private static int index(int chunkX, int chunkZ) {
        return (chunkX & SIZE - 1) + (chunkZ & SIZE - 1) * SIZE;
    }

    public void setCurrentChunkOver(int chunkX, int chunkZ) {
        this.curChunkX = chunkX;
        this.curChunkY = chunkZ;
    }

    public boolean canChunkExist(int chunkX, int chunkZ) {
        int radius = SIZE / 2 - 1;
        return Math.abs(chunkX - this.curChunkX) <= radius && Math.abs(chunkZ - this.curChunkY) <= radius;
    }

    public void regenerateChunk(int chunkX, int chunkZ) {
        if (this.chunkGenerator != null) {
            this.chunks[index(chunkX, chunkZ)] = this.chunkGenerator.generate(chunkX, chunkZ);
        }
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        if (!canChunkExist(chunkX, chunkZ)) {
            return false;
        }
        Chunk chunk = this.chunks[index(chunkX, chunkZ)];
        return chunk == this.blankChunk || chunk != null && chunk.isAtLocation(chunkX, chunkZ);
    }

    @Override
    public Chunk provideChunk(int chunkX, int chunkZ) {
        if (chunkX == this.lastQueriedChunkXPos && chunkZ == this.lastQueriedChunkZPos && this.lastQueriedChunk != null) {
            return this.lastQueriedChunk;
        }
        if (!this.worldObj.findingSpawnPoint && !canChunkExist(chunkX, chunkZ)) {
            return this.blankChunk;
        }
        int index = index(chunkX, chunkZ);
        if (!isChunkLoaded(chunkX, chunkZ)) {
            if (this.chunks[index] != null) {
                saveChunk(this.chunks[index]);
                this.chunks[index].onUnload();
            }
            Chunk chunk = loadChunk(chunkX, chunkZ);
            if (chunk == null) {
                chunk = this.chunkGenerator != null ? this.chunkGenerator.generate(chunkX, chunkZ) : this.blankChunk;
            }
            chunk.onLoad();
            this.chunks[index] = chunk;
            if (!chunk.isTerrainPopulated && isChunkLoaded(chunkX + 1, chunkZ + 1) && isChunkLoaded(chunkX, chunkZ + 1) && isChunkLoaded(chunkX + 1, chunkZ)) {
                populate(this, chunkX, chunkZ);
            }
        }
        this.lastQueriedChunkXPos = chunkX;
        this.lastQueriedChunkZPos = chunkZ;
        this.lastQueriedChunk = this.chunks[index];
        return this.chunks[index];
    }

    private Chunk loadChunk(int chunkX, int chunkZ) {
        try {
            return this.chunkLoader.loadChunk(this.worldObj, chunkX, chunkZ);
        } catch (IOException e) {
            // A read error gives the blank chunk in this stub, so nothing gets generated; the game
            // returns null on a failed load, and provideChunk then generates the chunk.
            return this.blankChunk;
        }
    }

    private void saveChunk(Chunk chunk) {
        if (chunk == this.blankChunk) {
            return;
        }
        try {
            this.chunkLoader.saveChunk(this.worldObj, chunk);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void populate(IChunkProvider chunkProvider, int chunkX, int chunkZ) {
        Chunk chunk = provideChunk(chunkX, chunkZ);
        // Only the populated flag is set in this stub; the game also runs the generator's
        // population step, which places features such as trees and ores.
        if (!chunk.isTerrainPopulated) {
            chunk.isTerrainPopulated = true;
            chunk.isModified = true;
        }
    }

    @Override
    public boolean saveChunks(boolean saveAll, ProgressListener listener) {
        int saved = 0;
        for (Chunk chunk : this.chunks) {
            if (chunk != null && chunk.needsSaving(saveAll)) {
                saveChunk(chunk);
                chunk.isModified = false;
                if (++saved == 2 && !saveAll) {
                    return false;
                }
            }
        }
        return true;
    }

    public void unloadAllChunks() {
        for (int i = 0; i < this.chunks.length; ++i) {
            if (this.chunks[i] != null) {
                this.chunks[i].onUnload();
                this.chunks[i] = null;
            }
        }
        this.lastQueriedChunk = null;
    }

    @Override
    public String getInfoString() {
        return "ChunkCache: " + this.chunks.length;
    }
}
