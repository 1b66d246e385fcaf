/*
 * These tests drive the shared game with typed commands to check the static chunk provider's
 * cache. The cache size follows the render distance, and chunks that fall outside a smaller range
 * are unloaded and written to their save file. An edited block survives leaving and returning, and
 * an unreadable chunk file makes the provider return its shared blank chunk.
 */
package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;


import net.minecraft.client.Minecraft;
import net.minecraft.client.world.chunk.provider.ChunkProviderStatic;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.ChunkLoaderFile;

import org.junit.jupiter.api.Test;

class ChunkCacheTest {
    @Test
    void cacheFollowsRenderDistanceAndSavedChunksComeBack() {
        Minecraft mc = TestGame.get();
        TestGame.run("world Cache", "move 8 100 8", "frames 2");
        int before = mc.gameSettings.renderDistance.value;
        ChunkProviderStatic provider = mc.currentWorld.chunkProviderStatic;
        // The expected size is 4 * d * d. For example, a render distance of 12 gives "ChunkCache:
        // 576", and the later shrink to 4 expects 4 * 4 * 4 = 64.
        assertEquals("ChunkCache: " + 4 * before * before, provider.getInfoString());
        // Chunk (8, 0) must be loaded at the starting range but lies outside a range of 4 around
        // the player's chunk (0, 0), so the shrink below has to evict it.
        Chunk far = provider.provideChunk(8, 0);
        assertTrue(far.isLoaded);

        TestGame.setRenderDistance(4);
        assertEquals("ChunkCache: 64", provider.getInfoString());
        assertFalse(far.isLoaded);
        assertTrue(new ChunkLoaderFile(mc.currentWorld.saveDirectory).chunkFile(8, 0).exists());

        // The test places a block, travels 500 blocks away so the chunk leaves the cache, then
        // comes back. Reading id 1 again shows the chunk was saved and reloaded.
        TestGame.run("block 8 120 8 1", "move 500 100 500", "frames 2", "move 8 100 8", "frames 2");
        assertEquals(1, mc.currentWorld.getBlockId(8, 120, 8));
        // The block and the render distance are put back because every test in the JVM shares this
        // one game.
        TestGame.run("block 8 120 8 0");
        TestGame.setRenderDistance(before);
    }

    @Test
    void unreadableChunkFileLeavesTheBlankChunk() throws Exception {
        Minecraft mc = TestGame.get();
        TestGame.run("world Damaged", "move 8 100 8", "frames 1");
        File damaged = new ChunkLoaderFile(mc.currentWorld.saveDirectory).chunkFile(40, 0);
        damaged.getParentFile().mkdirs();
        Files.write(damaged.toPath(), new byte[] {1, 2, 3});
        // Block x 648 is chunk 40's origin (40 * 16 = 640) plus 8, so the camera moves onto the
        // damaged chunk.
        TestGame.run("move 648 100 8", "frames 1");
        ChunkProviderStatic provider = mc.currentWorld.chunkProviderStatic;
        // The three-byte file for chunk 40 cannot be read, so the provider hands back its
        // blankChunk. Chunk 41 has no damaged file and must get a chunk of its own.
        assertSame(provider.blankChunk, provider.provideChunk(40, 0));
        assertNotSame(provider.blankChunk, provider.provideChunk(41, 0));
    }
}
