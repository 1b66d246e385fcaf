/*
 * Unit tests for the chunk-update helpers that run without a world. They walk SquareRingCursor
 * ring by ring, check the ordering given by ChunkPriority's comparator and its catch-up column
 * test, and check ColumnBacklogTracker's per-column counts and y masks of dirty sections that are
 * not queued. Each section is a ChunkRendererLegacy built with null arguments and marked clean, so
 * each test picks which sections are dirty.
 */
package com.example.chandlersoptimizations.client.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.entity.player.PlayerLocal;
import net.minecraft.client.render.camera.EntityCamera;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.ChunkRendererLegacy;

import org.junit.jupiter.api.Test;

class ChunkRulesTest {
    private static ChunkRenderer section(int chunkX, int chunkY, int chunkZ) {
        // Section coordinates are shifted left by four to give the block position of the section's
        // corner.
        ChunkRenderer renderer = new ChunkRendererLegacy(null, null, chunkX << 4, chunkY << 4, chunkZ << 4, 16, 0);
        renderer.dirty = false;
        return renderer;
    }

    @Test
    void ringCursorVisitsEachRingOnceStartingAtTheViewDirection() {
        // A new cursor sits at (0, 0) on ring 0, and one advance moves it onto ring 1.
        SquareRingCursor cursor = new SquareRingCursor();
        assertEquals(0, cursor.currentDx());
        assertEquals(0, cursor.currentDz());
        cursor.advance();
        for (int radius = 1; radius <= 3; radius++) {
            Set<String> visited = new HashSet<>();
            // With view direction (1, 0), each ring must start on the +x axis at (radius, 0).
            cursor.ensureRingStartStep(1.0D, 0.0D);
            assertEquals(radius, cursor.currentDx());
            assertEquals(0, cursor.currentDz());
            // For getRingSize(radius) steps, every position must lie on the ring (Chebyshev
            // distance radius) and must not repeat.
            for (int step = 0; step < SquareRingCursor.getRingSize(radius); step++) {
                assertEquals(radius, cursor.radius());
                assertEquals(radius, Math.max(Math.abs(cursor.currentDx()), Math.abs(cursor.currentDz())));
                assertTrue(visited.add(cursor.currentDx() + "," + cursor.currentDz()));
                // The second position is one step along z from the start, so the walk follows the
                // ring's edge away from the view point.
                if (step == 1) {
                    assertEquals(1, Math.abs(cursor.currentDz()));
                }
                cursor.advance();
            }
        }
        // After three full rings the cursor is on ring 4. Direction (-0.5, 1) then starts it at
        // (-2, 4), which is the direction scaled by 4.
        assertEquals(4, cursor.radius());
        cursor.ensureRingStartStep(-0.5D, 1.0D);
        assertEquals(-2, cursor.currentDx());
        assertEquals(4, cursor.currentDz());
    }

    @Test
    void queuePriorityPutsVisibleThenNearThenFarThenNearestFirst() {
        PlayerLocal player = new PlayerLocal();
        player.moveTo(8.0D, 6.38D, 8.0D, 0.0F, 0.0F);
        ICamera camera = new EntityCamera(player);
        ChunkRenderer visibleFar = section(10, 0, 0);
        ChunkRenderer visibleNear = section(2, 0, 0);
        ChunkRenderer hiddenNear = section(1, 0, 0);
        ChunkRenderer hiddenFar = section(6, 0, 0);
        ChunkRenderer hiddenFarther = section(7, 0, 0);
        hiddenNear.visible = false;
        hiddenFar.visible = false;
        hiddenFarther.visible = false;
        // Expected order: the two visible sections come first, the nearer one leading. The hidden
        // ones follow, with section 1 (priority 1) ahead of sections 6 and 7 (both priority 2),
        // which are ordered by distance.
        ChunkRenderer[] expected = {visibleNear, visibleFar, hiddenNear, hiddenFar, hiddenFarther};
        ChunkRenderer[] sorted = {hiddenFarther, hiddenFar, visibleFar, hiddenNear, visibleNear};
        // The input array is shuffled, so the comparator alone has to produce the expected order.
        java.util.Arrays.sort(sorted, (left, right) -> ChunkPriority.compareQueuedRenderers(left, right, camera));
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], sorted[i], "position " + i);
        }
        assertEquals(1, ChunkPriority.getQueuePriority(hiddenNear, camera));
        assertEquals(2, ChunkPriority.getQueuePriority(hiddenFar, camera));
        // With the first flag true, column dx -1 is scanned for view direction (1, 0) but dx -5 is
        // not. With the flag false, dx -5 is scanned as well.
        assertTrue(ChunkPriority.shouldScanCatchupColumn(true, -1, 0, 1.0D, 0.0D));
        assertFalse(ChunkPriority.shouldScanCatchupColumn(true, -5, 0, 1.0D, 0.0D));
        assertTrue(ChunkPriority.shouldScanCatchupColumn(false, -5, 0, 1.0D, 0.0D));
    }

    @Test
    void columnBacklogCountsDirtyUnqueuedSectionsByColumnAndRing() {
        int wide = 3;
        int tall = 2;
        int deep = 3;
        // Index is (z * tall + y) * wide + x, with x varying fastest. For example, x 2, y 1, z 2
        // gives (2 * 2 + 1) * 3 + 2 = 17.
        ChunkRenderer[] grid = new ChunkRenderer[wide * tall * deep];
        for (int x = 0; x < wide; x++) {
            for (int y = 0; y < tall; y++) {
                for (int z = 0; z < deep; z++) {
                    grid[(z * tall + y) * wide + x] = section(x, y, z);
                }
            }
        }
        ChunkRenderer queued = grid[(0 * tall + 0) * wide + 0];
        ChunkRenderer lower = grid[(2 * tall + 0) * wide + 2];
        ChunkRenderer upper = grid[(2 * tall + 1) * wide + 2];
        queued.dirty = true;
        lower.dirty = true;
        upper.dirty = true;
        RendererUpdateQueue updateQueue = new RendererUpdateQueue();
        // The queued section is dirty but already in the update queue, so it must not count as
        // backlog.
        updateQueue.markQueued(queued, 0, 1);

        ColumnBacklogTracker tracker = new ColumnBacklogTracker();
        // In column (2, 2), lower and upper are dirty and unqueued, giving a count of 2 and mask
        // 0b11 (bits for y 0 and y 1). Column (0, 0) holds only the queued section, so its count
        // is 0.
        tracker.resync(true, grid, wide, tall, deep, 1, 1, updateQueue);
        int column = tracker.getColumnIndexAtChunkCoords(2, 2, grid, wide, tall, deep);
        assertEquals(2, tracker.countAt(column));
        assertEquals(0b11, tracker.getColumnBacklogMaskAtChunkCoords(2, 2, grid, wide, tall, deep));
        assertEquals(0, tracker.countAt(tracker.getColumnIndexAtChunkCoords(0, 0, grid, wide, tall, deep)));
        // The backlog is found at radius 1 and none at radius 0. The snapshot holds just the two
        // tracked sections.
        assertTrue(tracker.hasBacklogAtRadius(1));
        assertFalse(tracker.hasBacklogAtRadius(0));
        assertEquals(2, tracker.snapshotTrackedCandidates().length);

        // Once upper is clean, consume drops it: the count falls to 1 and only bit 0 (y 0) stays
        // set.
        upper.dirty = false;
        tracker.consume(upper, true, grid, wide, tall, deep, 1, 1, updateQueue);
        assertEquals(1, tracker.countAt(column));
        assertEquals(0b01, tracker.getColumnBacklogMaskAtChunkCoords(2, 2, grid, wide, tall, deep));

        ChunkRenderer side = grid[(1 * tall + 1) * wide + 2];
        side.dirty = true;
        // track returns true only when it adds a section, so tracking the same one again returns
        // false. The side section at y 1 sets mask 0b10 in column (2, 1).
        assertTrue(tracker.track(side, true, grid, wide, tall, deep, 1, 1, updateQueue));
        assertFalse(tracker.track(side, true, grid, wide, tall, deep, 1, 1, updateQueue));
        assertEquals(0b10, tracker.getColumnBacklogMaskAtChunkCoords(2, 1, grid, wide, tall, deep));
        // x 5 lies outside the 3-wide grid, so the index is -1.
        assertEquals(-1, tracker.getColumnIndexAtChunkCoords(5, 2, grid, wide, tall, deep));
    }
}
