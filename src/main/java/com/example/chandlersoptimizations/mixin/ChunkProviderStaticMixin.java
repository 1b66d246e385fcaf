/*
 * Stores client chunks in a fixed square ring buffer indexed by chunk coordinates modulo its
 * diameter, replacing the provider's own storage through overwritten methods. Each public entry
 * point first calls the capacity check, which rebuilds the array whenever the configured render
 * distance differs from the stored radius. Lookups go through a one-entry last-queried cache, then
 * the buffer slot, then the chunk loader, then the generator, then the blank chunk. Loading a
 * chunk also triggers terrain population for it and its -X/-Z neighbours once their required
 * neighbours are present.
 */
package com.example.chandlersoptimizations.mixin;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.world.chunk.provider.ChunkProviderStatic;
import net.minecraft.core.world.ProgressListener;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.EmptyChunk;
import net.minecraft.core.world.chunk.IChunkLoader;
import net.minecraft.core.world.chunk.provider.IChunkProvider;
import net.minecraft.core.world.generate.chunk.ChunkGenerator;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/*
 * Replaces ChunkProviderStatic's chunk storage with a cache sized from the configured render distance,
 * resizing it (and unloading chunks that fall out of range) whenever that setting changes.
 */
@Mixin(ChunkProviderStatic.class)
public abstract class ChunkProviderStaticMixin {
    /**
     * Shared placeholder: it is returned outside the window, counts as loaded in any slot, and is
     * never saved or carried over when the buffer is resized.
     */
    @Shadow @Final public Chunk blankChunk;

    @Shadow public ChunkGenerator chunkGenerator;

    @Shadow @Final private IChunkLoader chunkLoader;

    @Shadow @Final private World worldObj;

    /**
     * Together with lastQueriedChunk this forms a one-entry lookup cache; resets set both
     * coordinates to Integer.MIN_VALUE and the chunk to null, which disables the fast path.
     */
    @Shadow int lastQueriedChunkXPos;

    @Shadow int lastQueriedChunkZPos;

    @Shadow private Chunk lastQueriedChunk;

    // Tracks which chunks are the centre of the player loading/unloading chunks around them.
    @Shadow private int curChunkX;

    /**
     * Receives the chunkZ argument of setCurrentChunkOver, so every range check compares Z
     * coordinates against this field.
     */
    @Shadow private int curChunkY;

    @Shadow public abstract void populate(IChunkProvider chunkProvider, int chunkX, int chunkZ);

    // Holds chunks that are currently loaded up.
    @Unique
    private Chunk[] chandlersoptimizations$chunks = new Chunk[0];

    // Holds how many chunks wide/tall the cache would be.
    @Unique
    private int chandlersoptimizations$chunkDiameter = 0;

    // Holds how many chunks around the player is considered loaded.
    @Unique
    private int chandlersoptimizations$chunkRadius = 0;

    /**
     * Only moves the window centre; chunks now outside it stay in their slots until provideChunk
     * or a resize evicts them.
     */
    @Overwrite
    public void setCurrentChunkOver(int chunkX, int chunkZ) {
        this.curChunkX = chunkX;
        this.curChunkY = chunkZ;
        this.chandlersoptimizations$ensureChunkCacheCapacity();
    }

    @Overwrite
    public boolean canChunkExist(int chunkX, int chunkZ) {
        this.chandlersoptimizations$ensureChunkCacheCapacity();
        // The window spans radius - 1 on each side, so it is 2r - 1 chunks wide, one fewer than
        // the diameter 2r, and no two chunks in it share a slot. For example, with radius 2 the
        // window is 3 chunks wide in a 4-wide buffer.
        int maxOffset = Math.max(0, this.chandlersoptimizations$chunkRadius - 1);
        return chunkX >= this.curChunkX - maxOffset
                && chunkZ >= this.curChunkY - maxOffset
                && chunkX <= this.curChunkX + maxOffset
                && chunkZ <= this.curChunkY + maxOffset;
    }

    @Overwrite
    public void regenerateChunk(int chunkX, int chunkZ) {
        this.chandlersoptimizations$ensureChunkCacheCapacity();
        // The slot index is computed before the generator check, but it is only used when a
        // generator exists.
        int chunkIndex = this.chandlersoptimizations$getChunkIndex(chunkX, chunkZ);
        if (this.chunkGenerator == null) {
            return;
        }

        Chunk newChunk = this.chunkGenerator.generate(chunkX, chunkZ);
        newChunk.fixMissingBlocks();
        this.chandlersoptimizations$chunks[chunkIndex] = newChunk;
        // Clears the one-entry cache, since it may still point at the chunk this slot held before.
        this.lastQueriedChunk = null;
        // A chunk is populated once it and its +X, +Z and +X+Z neighbours are loaded. The four
        // checks cover the new chunk and the three chunks for which it completes that square.
        if (!this.chandlersoptimizations$chunks[chunkIndex].isTerrainPopulated && this.isChunkLoaded(chunkX + 1, chunkZ + 1) && this.isChunkLoaded(chunkX, chunkZ + 1) && this.isChunkLoaded(chunkX + 1, chunkZ)) {
            this.populate((IChunkProvider) this, chunkX, chunkZ);
        }

        if (this.isChunkLoaded(chunkX - 1, chunkZ) && !this.provideChunk(chunkX - 1, chunkZ).isTerrainPopulated && this.isChunkLoaded(chunkX - 1, chunkZ + 1) && this.isChunkLoaded(chunkX, chunkZ + 1) && this.isChunkLoaded(chunkX - 1, chunkZ)) {
            this.populate((IChunkProvider) this, chunkX - 1, chunkZ);
        }

        if (this.isChunkLoaded(chunkX, chunkZ - 1) && !this.provideChunk(chunkX, chunkZ - 1).isTerrainPopulated && this.isChunkLoaded(chunkX + 1, chunkZ - 1) && this.isChunkLoaded(chunkX, chunkZ - 1) && this.isChunkLoaded(chunkX + 1, chunkZ)) {
            this.populate((IChunkProvider) this, chunkX, chunkZ - 1);
        }

        if (this.isChunkLoaded(chunkX - 1, chunkZ - 1) && !this.provideChunk(chunkX - 1, chunkZ - 1).isTerrainPopulated && this.isChunkLoaded(chunkX - 1, chunkZ - 1) && this.isChunkLoaded(chunkX, chunkZ - 1) && this.isChunkLoaded(chunkX - 1, chunkZ)) {
            this.populate((IChunkProvider) this, chunkX - 1, chunkZ - 1);
        }

    }

    @Overwrite
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        this.chandlersoptimizations$ensureChunkCacheCapacity();
        if (!this.canChunkExist(chunkX, chunkZ)) {
            return false;
        }

        // The cached chunk is only ever set from provideChunk for these exact coordinates, so a
        // hit means the slot is loaded without reading the buffer.
        if (chunkX == this.lastQueriedChunkXPos && chunkZ == this.lastQueriedChunkZPos && this.lastQueriedChunk != null) {
            return true;
        }

        Chunk chunk = this.chandlersoptimizations$chunks[this.chandlersoptimizations$getChunkIndex(chunkX, chunkZ)];
        // Distant coordinates can map to the same slot, so a real chunk counts only if its own
        // position matches; the blank chunk counts for any coordinates.
        return chunk == this.blankChunk || chunk != null && chunk.isAtLocation(chunkX, chunkZ);
    }

    @Overwrite
    public Chunk provideChunk(int chunkX, int chunkZ) {
        this.chandlersoptimizations$ensureChunkCacheCapacity();
        if (chunkX == this.lastQueriedChunkXPos && chunkZ == this.lastQueriedChunkZPos && this.lastQueriedChunk != null) {
            return this.lastQueriedChunk;
        }

        // While the world is finding a spawn point, the window check is skipped and chunks outside
        // the window are loaded into whichever slot they map to.
        if (!this.worldObj.findingSpawnPoint && !this.canChunkExist(chunkX, chunkZ)) {
            return this.blankChunk;
        }

        int chunkIndex = this.chandlersoptimizations$getChunkIndex(chunkX, chunkZ);
        if (!this.isChunkLoaded(chunkX, chunkZ)) {
            // The slot's previous occupant, a different chunk that maps to the same index, is
            // saved and unloaded before it is replaced.
            if (this.chandlersoptimizations$chunks[chunkIndex] != null) {
                this.chandlersoptimizations$saveChunk(this.chandlersoptimizations$chunks[chunkIndex]);
                this.chandlersoptimizations$chunks[chunkIndex].onUnload();
            }

            Chunk chunk;
            // The loader returns the blank chunk when it fails or is absent, and that result is
            // not null, so only a plain null from the loader falls back to the generator.
            if ((chunk = this.chandlersoptimizations$loadChunk(chunkX, chunkZ)) == null) {
                if (this.chunkGenerator != null) {
                    chunk = this.chunkGenerator.generate(chunkX, chunkZ);
                    chunk.fixMissingBlocks();
                } else {
                    chunk = this.blankChunk;
                }
            }

            this.chandlersoptimizations$chunks[chunkIndex] = chunk;
            if (this.chandlersoptimizations$chunks[chunkIndex] != null) {
                this.chandlersoptimizations$chunks[chunkIndex].onLoad();
            }

            if (!this.chandlersoptimizations$chunks[chunkIndex].isTerrainPopulated && this.isChunkLoaded(chunkX + 1, chunkZ + 1) && this.isChunkLoaded(chunkX, chunkZ + 1) && this.isChunkLoaded(chunkX + 1, chunkZ)) {
                this.populate((IChunkProvider) this, chunkX, chunkZ);
            }

            // These neighbour checks call provideChunk recursively, but isChunkLoaded runs first,
            // so those calls take the loaded path and never reload anything.
            if (this.isChunkLoaded(chunkX - 1, chunkZ) && !this.provideChunk(chunkX - 1, chunkZ).isTerrainPopulated && this.isChunkLoaded(chunkX - 1, chunkZ + 1) && this.isChunkLoaded(chunkX, chunkZ + 1) && this.isChunkLoaded(chunkX - 1, chunkZ)) {
                this.populate((IChunkProvider) this, chunkX - 1, chunkZ);
            }

            if (this.isChunkLoaded(chunkX, chunkZ - 1) && !this.provideChunk(chunkX, chunkZ - 1).isTerrainPopulated && this.isChunkLoaded(chunkX + 1, chunkZ - 1) && this.isChunkLoaded(chunkX, chunkZ - 1) && this.isChunkLoaded(chunkX + 1, chunkZ)) {
                this.populate((IChunkProvider) this, chunkX, chunkZ - 1);
            }

            if (this.isChunkLoaded(chunkX - 1, chunkZ - 1) && !this.provideChunk(chunkX - 1, chunkZ - 1).isTerrainPopulated && this.isChunkLoaded(chunkX - 1, chunkZ - 1) && this.isChunkLoaded(chunkX, chunkZ - 1) && this.isChunkLoaded(chunkX - 1, chunkZ)) {
                this.populate((IChunkProvider) this, chunkX - 1, chunkZ - 1);
            }

            if (this.worldObj.getCurrentWeather() != null) {
                this.worldObj.getCurrentWeather().doChunkLoadEffect(this.worldObj, chunk);
            }
        }

        // Updated on every path, including cache misses, so the next query for the same
        // coordinates returns immediately.
        this.lastQueriedChunkXPos = chunkX;
        this.lastQueriedChunkZPos = chunkZ;
        this.lastQueriedChunk = this.chandlersoptimizations$chunks[chunkIndex];
        return this.chandlersoptimizations$chunks[chunkIndex];
    }

    @Overwrite
    public boolean saveChunks(boolean saveImmediately, ProgressListener progressUpdate) {
        this.chandlersoptimizations$ensureChunkCacheCapacity();
        int saved = 0;
        int dirtyCount = 0;
        // The first pass counts dirty chunks only when a progress listener exists, because the
        // count is needed only to turn saves into percentages.
        if (progressUpdate != null) {
            for (Chunk chunk : this.chandlersoptimizations$chunks) {
                if (chunk != null && chunk.needsSaving(saveImmediately)) {
                    dirtyCount++;
                }
            }
        }

        int progressCount = 0;
        for (Chunk chunk : this.chandlersoptimizations$chunks) {
            if (chunk != null && chunk.needsSaving(saveImmediately)) {
                this.chandlersoptimizations$saveChunk(chunk);
                chunk.isModified = false;
                // When not saving immediately, the method stops after the second saved chunk and
                // returns false, leaving the rest for later calls.
                if (++saved == 2 && !saveImmediately) {
                    return false;
                }

                if (progressUpdate != null) {
                    progressCount++;
                    // Progress is reported every 10 saved chunks. For example, with 25 dirty
                    // chunks it reports 40% after the 10th save and 80% after the 20th. The
                    // dirtyCount > 0 check keeps the division from being by zero.
                    if (progressCount % 10 == 0 && dirtyCount > 0) {
                        progressUpdate.progressStagePercentage(progressCount * 100 / dirtyCount);
                    }
                }
            }
        }

        return true;
    }

    @Overwrite
    public void unloadAllChunks() {
        this.chandlersoptimizations$ensureChunkCacheCapacity();
        for (Chunk chunk : this.chandlersoptimizations$chunks) {
            if (chunk != null) {
                chunk.onUnload();
            }
        }

        // The array keeps its length, so the next capacity check sees a non-empty buffer and does
        // not rebuild it unless the render distance has changed.
        Arrays.fill(this.chandlersoptimizations$chunks, null);
        this.lastQueriedChunk = null;
        this.lastQueriedChunkXPos = Integer.MIN_VALUE;
        this.lastQueriedChunkZPos = Integer.MIN_VALUE;
        // Dropping the generator means later cache misses that the loader does not fill become the
        // blank chunk instead of generated terrain.
        this.chunkGenerator = null;
        System.gc();
    }

    @Overwrite
    public String getInfoString() {
        this.chandlersoptimizations$ensureChunkCacheCapacity();
        // Reports slot count, which is the diameter squared; for example radius 8 gives a diameter
        // of 16 and 256 slots.
        return "ChunkCache: " + this.chandlersoptimizations$chunks.length;
    }

    @Unique
    private void chandlersoptimizations$ensureChunkCacheCapacity() {
        int configuredRenderDistance = this.chandlersoptimizations$getConfiguredRenderDistance();
        // A zero-length array means the buffer has not been built yet, so the first call always
        // builds it.
        if (configuredRenderDistance == this.chandlersoptimizations$chunkRadius && this.chandlersoptimizations$chunks.length != 0) {
            return;
        }

        // Never shrink the cache below a radius of 2 chunks.
        int newRadius = Math.max(2, configuredRenderDistance);
        // The diameter is twice the radius, which keeps the 2r - 1 wide window smaller than one
        // wrap of the buffer.
        int newDiameter = newRadius * 2;
        Chunk[] newChunks = new Chunk[newDiameter * newDiameter];

        // Existing chunks are rehashed into the new array using the new diameter, because their
        // old indices depended on the old one.
        if (this.chandlersoptimizations$chunks.length != 0) {
            int newMaxOffset = Math.max(0, newRadius - 1);
            for (Chunk chunk : this.chandlersoptimizations$chunks) {
                if (chunk == null || chunk == this.blankChunk) {
                    continue;
                }

                // Chunks outside the new window are saved and unloaded rather than copied, and
                // they are dropped from the buffer.
                if (!this.chandlersoptimizations$isWithinChunkRange(chunk.xPosition, chunk.zPosition, newMaxOffset)) {
                    this.chandlersoptimizations$saveChunk(chunk);
                    chunk.onUnload();
                    continue;
                }

                int newIndex = this.chandlersoptimizations$getChunkIndex(chunk.xPosition, chunk.zPosition, newDiameter);
                newChunks[newIndex] = chunk;
            }
        }

        this.chandlersoptimizations$chunks = newChunks;
        this.chandlersoptimizations$chunkDiameter = newDiameter;
        this.chandlersoptimizations$chunkRadius = newRadius;
        // Indices have changed, so the last-queried cache is cleared to stop it from returning a
        // chunk by stale coordinates.
        this.lastQueriedChunk = null;
        this.lastQueriedChunkXPos = Integer.MIN_VALUE;
        this.lastQueriedChunkZPos = Integer.MIN_VALUE;
    }

    @Unique
    private int chandlersoptimizations$getConfiguredRenderDistance() {
        Minecraft minecraft = Minecraft.getMinecraft();
        if (minecraft != null && minecraft.gameSettings != null && minecraft.gameSettings.renderDistance != null) {
            return minecraft.gameSettings.renderDistance.value;
        }

        // Falls back to a radius of 32 when the client or its settings are not available yet.
        return 32;
    }

    @Unique
    private boolean chandlersoptimizations$isWithinChunkRange(int chunkX, int chunkZ, int maxOffset) {
        return chunkX >= this.curChunkX - maxOffset
                && chunkZ >= this.curChunkY - maxOffset
                && chunkX <= this.curChunkX + maxOffset
                && chunkZ <= this.curChunkY + maxOffset;
    }

    @Unique
    private int chandlersoptimizations$getChunkIndex(int chunkX, int chunkZ) {
        return this.chandlersoptimizations$getChunkIndex(chunkX, chunkZ, this.chandlersoptimizations$chunkDiameter);
    }

    /**
     * floorMod keeps negative coordinates in range. For example, with diameter 4, chunk (-1, 5)
     * gives 3 and 1, so its index is 3 + 1 * 4 = 7.
     */
    @Unique
    private int chandlersoptimizations$getChunkIndex(int chunkX, int chunkZ, int diameter) {
        int modX = Math.floorMod(chunkX, diameter);
        int modZ = Math.floorMod(chunkZ, diameter);
        return modX + modZ * diameter;
    }

    @Unique
    private Chunk chandlersoptimizations$loadChunk(int chunkX, int chunkZ) {
        if (this.chunkLoader == null) {
            // Returns the blank chunk instead of null when there is no loader, so provideChunk
            // will not generate terrain in that case.
            return this.blankChunk;
        }

        try {
            Chunk chunk = this.chunkLoader.loadChunk(this.worldObj, chunkX, chunkZ);
            if (chunk != null) {
                // On a successful load, the save time is set to the current world time.
                chunk.lastSaveTime = this.worldObj.getWorldTime();
            }
            return chunk;
        } catch (Exception exception) {
            LOGGER.error("Error loading chunk at X:{}, Z:{}", chunkX, chunkZ, exception);
            return this.blankChunk;
        }
    }

    @Unique
    private void chandlersoptimizations$saveChunk(Chunk chunk) {
        // The blank chunk, EmptyChunk instances and null are never written, and nothing is saved
        // without a loader.
        if (this.chunkLoader == null || chunk == null || chunk == this.blankChunk || chunk instanceof EmptyChunk) {
            return;
        }

        try {
            chunk.lastSaveTime = this.worldObj.getWorldTime();
            this.chunkLoader.saveChunk(this.worldObj, chunk);
        } catch (IOException exception) {
            LOGGER.error("Error saving chunk at X:{}, Z:{}", chunk.xPosition, chunk.zPosition, exception);
        }
    }

    @Unique
    private static final Logger LOGGER = LogUtils.getLogger();
}
