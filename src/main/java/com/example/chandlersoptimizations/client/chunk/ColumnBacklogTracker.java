/*
 * Keeps backlog statistics for dirty chunk renderers that are not yet in the update queue. It
 * stores a count per render-grid column, a bitmask of the chunk Y levels with backlog in that
 * column, and counts per ring of Chebyshev distance from an origin chunk. resync rebuilds all of
 * these from a full scan of the renderer array, and track and consume adjust the same arrays one
 * renderer at a time between scans. refreshIfNeeded resyncs at once after markDirty or
 * resetForDiscovery, and otherwise at most once a second. The identity set of tracked renderers
 * lets consume undo only what was counted.
 */
package com.example.chandlersoptimizations.client.chunk;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.render.terrain.ChunkRenderer;

public final class ColumnBacklogTracker {
    /**
     * One second in nanoseconds; refreshIfNeeded resyncs once this much time has passed since the
     * last resync, even if nothing marked the state dirty.
     */
    private static final long RESYNC_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * Renderers currently counted in the arrays, compared by identity; membership makes track
     * idempotent and lets consume decrement only renderers that were counted.
     */
    private final Set<ChunkRenderer> trackedRenderers = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Dirty renderer count per column, indexed z * renderChunksWide + x in wrapped grid
     * coordinates.
     */
    private int[] counts = new int[0];
    /**
     * Per column, bit chunkY is set while a section at that Y level is counted as backlog.
     */
    private int[] masks = new int[0];
    /**
     * Backlog count per ring radius from the origin chunk, sized max(wide / 2, deep / 2) + 1 by
     * resync.
     */
    private int[] ringCounts = new int[0];
    /**
     * Starts true so the first refreshIfNeeded performs a full resync.
     */
    private boolean stateDirty = true;
    private long lastResyncNanos = 0L;
    /**
     * Set only by markScanExhaustedForView; cleared when track accepts a renderer and after each
     * resync.
     */
    private boolean scanExhaustedForView = false;

    /**
     * Leaves stateDirty false, so a later refreshIfNeeded rebuilds only once the interval since
     * lastResyncNanos has passed, unless markDirty is called first.
     */
    public void clear() {
        this.trackedRenderers.clear();
        this.counts = new int[0];
        this.masks = new int[0];
        this.ringCounts = new int[0];
        this.stateDirty = false;
        this.scanExhaustedForView = false;
    }

    public void markDirty() {
        this.stateDirty = true;
    }

    /**
     * Forces a resync on the next refreshIfNeeded and drops the ring counts, so hasBacklogAtRadius
     * reports false for every radius until then.
     */
    public void resetForDiscovery() {
        this.stateDirty = true;
        this.ringCounts = new int[0];
        this.scanExhaustedForView = false;
    }

    public boolean isScanExhaustedForView() {
        return this.scanExhaustedForView;
    }

    public void clearScanExhaustedForView() {
        this.scanExhaustedForView = false;
    }

    public void markScanExhaustedForView() {
        this.scanExhaustedForView = true;
    }

    public int countLength() {
        return this.counts.length;
    }

    public int ringCountLength() {
        return this.ringCounts.length;
    }

    /**
     * Out-of-range indexes, including -1 from the lookup methods, read as 0.
     */
    public int countAt(int columnIndex) {
        return columnIndex >= 0 && columnIndex < this.counts.length ? this.counts[columnIndex] : 0;
    }

    public int getColumnBacklogMaskAtChunkCoords(
        int chunkX,
        int chunkZ,
        ChunkRenderer[] chunkRenderers,
        int renderChunksWide,
        int renderChunksTall,
        int renderChunksDeep
    ) {
        int columnIndex = this.getColumnIndexAtChunkCoords(
            chunkX,
            chunkZ,
            chunkRenderers,
            renderChunksWide,
            renderChunksTall,
            renderChunksDeep
        );
        // The bounds check covers both -1 from the lookup and a masks array that resync has not
        // sized yet.
        if (columnIndex >= 0 && columnIndex < this.masks.length) {
            return this.masks[columnIndex];
        }
        return 0;
    }

    /**
     * Maps chunk coordinates to a column index. It returns -1 when the grid is empty, the slot is
     * out of range, or the renderer at Y level 0 of that slot sits at other x/z coordinates, since
     * the grid wraps and many chunk positions share a slot.
     */
    public int getColumnIndexAtChunkCoords(
        int chunkX,
        int chunkZ,
        ChunkRenderer[] chunkRenderers,
        int renderChunksWide,
        int renderChunksTall,
        int renderChunksDeep
    ) {
        if (chunkRenderers == null || renderChunksWide <= 0 || renderChunksDeep <= 0 || renderChunksTall <= 0) {
            return -1;
        }
        // Java's % keeps the sign, hence the correction into [0, renderChunksWide); for example
        // chunkX = -3 with wide = 16 gives -3, then 13.
        int realChunkX = chunkX % renderChunksWide;
        if (realChunkX < 0) {
            realChunkX += renderChunksWide;
        }
        int realChunkZ = chunkZ % renderChunksDeep;
        if (realChunkZ < 0) {
            realChunkZ += renderChunksDeep;
        }
        // Renderer array layout is (z * tall + y) * wide + x, and this picks y = 0. With wide =
        // tall = 16, z = 5 and x = 13 the index is 1293, and the returned column index is 5 * 16 +
        // 13 = 93.
        int rendererIndex = ((realChunkZ * renderChunksTall) * renderChunksWide) + realChunkX;
        if (rendererIndex < 0 || rendererIndex >= chunkRenderers.length) {
            return -1;
        }
        ChunkRenderer renderer = chunkRenderers[rendererIndex];
        // posX and posZ are block coordinates, so chunk coordinates are shifted left by 4 (times
        // 16) before comparing.
        if (renderer == null || renderer.posX != chunkX << 4 || renderer.posZ != chunkZ << 4) {
            return -1;
        }
        return (realChunkZ * renderChunksWide) + realChunkX;
    }

    /**
     * Radius is the Chebyshev distance in chunks from the origin passed to track, consume or
     * resync.
     */
    public boolean hasBacklogAtRadius(int radius) {
        return radius >= 0 && radius < this.ringCounts.length && this.ringCounts[radius] > 0;
    }

    // Copies the still-dirty tracked renderers into candidate keys.
    public CandidateKey[] snapshotTrackedCandidates() {
        if (this.trackedRenderers.isEmpty()) {
            return new CandidateKey[0];
        }

        CandidateKey[] candidates = new CandidateKey[this.trackedRenderers.size()];
        int count = 0;
        for (ChunkRenderer renderer : this.trackedRenderers) {
            if (renderer != null && renderer.dirty) {
                candidates[count++] = CandidateKey.fromRenderer(renderer);
            }
        }
        // Renderers that became clean since they were tracked are skipped, so the array is trimmed
        // to the filled length.
        return count == candidates.length ? candidates : Arrays.copyOf(candidates, count);
    }

    /**
     * Counts one renderer as backlog without a full scan. It returns false when disabled, clean,
     * already queued or already tracked. A true result for a renderer outside the grid still
     * records the hole reason and profiler entry, but the renderer stays untracked and uncounted.
     */
    public boolean track(
        ChunkRenderer renderer,
        boolean enabled,
        ChunkRenderer[] chunkRenderers,
        int renderChunksWide,
        int renderChunksTall,
        int renderChunksDeep,
        int originChunkX,
        int originChunkZ,
        RendererUpdateQueue updateQueue
    ) {
        // The set add is the last test, so a rejected renderer is never inserted.
        if (!enabled || renderer == null || !renderer.dirty || updateQueue.contains(renderer) || !this.trackedRenderers.add(renderer)) {
            return false;
        }

        this.scanExhaustedForView = false;
        if (!updateQueue.hasHoleReason(renderer)) {
            updateQueue.rememberHoleReason(renderer, ClientProfilerState.HOLE_REASON_NORMAL_FRONTIER_DELAY);
        }
        ClientProfilerState.recordDirtyBacklog(renderer.visible);

        int columnIndex = this.getColumnIndexForRenderer(renderer, chunkRenderers, renderChunksWide, renderChunksTall, renderChunksDeep);
        if (columnIndex >= 0 && columnIndex < this.counts.length) {
            this.counts[columnIndex]++;
            this.incrementRingCount(renderer, originChunkX, originChunkZ);
            int chunkY = this.getChunkYForRenderer(renderer, renderChunksTall);
            if (chunkY >= 0) {
                this.masks[columnIndex] |= 1 << chunkY;
            }
        } else {
            // Undoes the add so a later consume cannot decrement a column the renderer was never
            // counted in.
            this.trackedRenderers.remove(renderer);
        }
        return true;
    }

    /**
     * Reverses track for one renderer; a renderer not in the tracked set is ignored, so nothing is
     * decremented twice.
     */
    public void consume(
        ChunkRenderer renderer,
        boolean enabled,
        ChunkRenderer[] chunkRenderers,
        int renderChunksWide,
        int renderChunksTall,
        int renderChunksDeep,
        int originChunkX,
        int originChunkZ,
        RendererUpdateQueue updateQueue
    ) {
        if (!enabled || renderer == null || !this.trackedRenderers.remove(renderer)) {
            return;
        }

        int columnIndex = this.getColumnIndexForRenderer(renderer, chunkRenderers, renderChunksWide, renderChunksTall, renderChunksDeep);
        if (columnIndex < 0 || columnIndex >= this.counts.length) {
            return;
        }

        if (this.counts[columnIndex] > 0) {
            this.counts[columnIndex]--;
        }
        this.decrementRingCount(renderer, originChunkX, originChunkZ);
        int chunkY = this.getChunkYForRenderer(renderer, renderChunksTall);
        // The Y bit is cleared only when the section at that exact position is no longer pending:
        // clean, queued or not found in the grid. A section that is still dirty and unqueued keeps
        // the bit set.
        if (chunkY >= 0 && chunkRenderers != null) {
            boolean stillDirtyAtY = false;
            int chunkX = renderer.posX >> 4;
            int chunkZ = renderer.posZ >> 4;
            ChunkRenderer sameSection = this.getChunkRendererAtChunkCoords(chunkX, chunkY, chunkZ, chunkRenderers, renderChunksWide, renderChunksTall, renderChunksDeep);
            if (sameSection != null && sameSection.dirty && !updateQueue.contains(sameSection)) {
                stillDirtyAtY = true;
            }
            if (!stillDirtyAtY) {
                this.masks[columnIndex] &= ~(1 << chunkY);
            }
        }
    }

    /**
     * Call before reading the arrays. When disabled it clears everything, a dirty state resyncs
     * immediately, and otherwise a resync runs once a second has elapsed.
     */
    public void refreshIfNeeded(
        boolean enabled,
        ChunkRenderer[] chunkRenderers,
        int renderChunksWide,
        int renderChunksTall,
        int renderChunksDeep,
        int originChunkX,
        int originChunkZ,
        RendererUpdateQueue updateQueue
    ) {
        if (!enabled) {
            this.clear();
            return;
        }
        if (this.stateDirty) {
            this.resync(true, chunkRenderers, renderChunksWide, renderChunksTall, renderChunksDeep, originChunkX, originChunkZ, updateQueue);
            return;
        }
        long now = System.nanoTime();
        if (now - this.lastResyncNanos >= RESYNC_INTERVAL_NANOS) {
            this.resync(true, chunkRenderers, renderChunksWide, renderChunksTall, renderChunksDeep, originChunkX, originChunkZ, updateQueue);
        }
    }

    /**
     * Rebuilds counts, masks, ring counts and the tracked set from a full scan of chunkRenderers,
     * using the same filters and side effects as track.
     */
    public void resync(
        boolean enabled,
        ChunkRenderer[] chunkRenderers,
        int renderChunksWide,
        int renderChunksTall,
        int renderChunksDeep,
        int originChunkX,
        int originChunkZ,
        RendererUpdateQueue updateQueue
    ) {
        if (!enabled) {
            this.clear();
            this.lastResyncNanos = System.nanoTime();
            return;
        }

        // One column per x/z slot; zero or negative dimensions clear the state instead.
        int columnCount = renderChunksWide * renderChunksDeep;
        if (columnCount <= 0) {
            this.clear();
            this.lastResyncNanos = System.nanoTime();
            return;
        }

        // Example: wide = deep = 17 gives 8 + 1 = 9 rings with radii 0 to 8; renderers farther out
        // are not ring-counted.
        int ringCount = Math.max(renderChunksWide / 2, renderChunksDeep / 2) + 1;
        // Arrays are reallocated only when the grid size changed; otherwise they are zeroed in
        // place.
        if (this.counts.length != columnCount) {
            this.counts = new int[columnCount];
        } else {
            Arrays.fill(this.counts, 0);
        }
        if (this.masks.length != columnCount) {
            this.masks = new int[columnCount];
        } else {
            Arrays.fill(this.masks, 0);
        }
        if (this.ringCounts.length != ringCount) {
            this.ringCounts = new int[ringCount];
        } else {
            Arrays.fill(this.ringCounts, 0);
        }

        // The tracked set is rebuilt with the counts so that consume stays in step with the fresh
        // arrays.
        this.trackedRenderers.clear();
        if (chunkRenderers != null) {
            for (ChunkRenderer renderer : chunkRenderers) {
                if (renderer == null || !renderer.dirty || updateQueue.contains(renderer)) {
                    continue;
                }
                int columnIndex = this.getColumnIndexForRenderer(renderer, chunkRenderers, renderChunksWide, renderChunksTall, renderChunksDeep);
                if (columnIndex < 0 || columnIndex >= this.counts.length) {
                    continue;
                }
                this.counts[columnIndex]++;
                this.incrementRingCount(renderer, originChunkX, originChunkZ);
                int chunkY = this.getChunkYForRenderer(renderer, renderChunksTall);
                if (chunkY >= 0) {
                    this.masks[columnIndex] |= 1 << chunkY;
                }
                if (!updateQueue.hasHoleReason(renderer)) {
                    updateQueue.rememberHoleReason(renderer, ClientProfilerState.HOLE_REASON_NORMAL_FRONTIER_DELAY);
                }
                ClientProfilerState.recordDirtyBacklog(renderer.visible);
                this.trackedRenderers.add(renderer);
            }
        }

        // Reset after the scan, so the next refreshIfNeeded waits for the interval unless marked
        // dirty again.
        this.stateDirty = false;
        this.scanExhaustedForView = false;
        this.lastResyncNanos = System.nanoTime();
    }

    /**
     * Finds the renderer for an exact section, or null when Y is out of range or the wrapped slot
     * holds a renderer at another position. It is reached from consume only after a valid column
     * index, so the dimensions are positive there.
     */
    private ChunkRenderer getChunkRendererAtChunkCoords(
        int chunkX,
        int chunkY,
        int chunkZ,
        ChunkRenderer[] chunkRenderers,
        int renderChunksWide,
        int renderChunksTall,
        int renderChunksDeep
    ) {
        if (chunkRenderers == null || chunkY < 0 || chunkY >= renderChunksTall) {
            return null;
        }
        int realChunkX = chunkX % renderChunksWide;
        if (realChunkX < 0) {
            realChunkX += renderChunksWide;
        }
        int realChunkZ = chunkZ % renderChunksDeep;
        if (realChunkZ < 0) {
            realChunkZ += renderChunksDeep;
        }
        // Same layout as the column lookup, but with the real Y level instead of 0.
        int index = ((realChunkZ * renderChunksTall + chunkY) * renderChunksWide) + realChunkX;
        if (index < 0 || index >= chunkRenderers.length) {
            return null;
        }
        ChunkRenderer renderer = chunkRenderers[index];
        if (renderer == null || renderer.posX != chunkX << 4 || renderer.posY != chunkY << 4 || renderer.posZ != chunkZ << 4) {
            return null;
        }
        return renderer;
    }

    private int getColumnIndexForRenderer(
        ChunkRenderer renderer,
        ChunkRenderer[] chunkRenderers,
        int renderChunksWide,
        int renderChunksTall,
        int renderChunksDeep
    ) {
        if (renderer == null) {
            return -1;
        }
        return this.getColumnIndexAtChunkCoords(
            renderer.posX >> 4,
            renderer.posZ >> 4,
            chunkRenderers,
            renderChunksWide,
            renderChunksTall,
            renderChunksDeep
        );
    }

    /**
     * Y level from block posY; levels outside [0, renderChunksTall) return -1 and set no mask bit.
     */
    private int getChunkYForRenderer(ChunkRenderer renderer, int renderChunksTall) {
        if (renderer == null) {
            return -1;
        }
        int chunkY = renderer.posY >> 4;
        return chunkY >= 0 && chunkY < renderChunksTall ? chunkY : -1;
    }

    private void incrementRingCount(ChunkRenderer renderer, int originChunkX, int originChunkZ) {
        int ringRadius = this.getRendererRingRadius(renderer, originChunkX, originChunkZ);
        if (ringRadius >= 0 && ringRadius < this.ringCounts.length) {
            this.ringCounts[ringRadius]++;
        }
    }

    private void decrementRingCount(ChunkRenderer renderer, int originChunkX, int originChunkZ) {
        int ringRadius = this.getRendererRingRadius(renderer, originChunkX, originChunkZ);
        if (ringRadius >= 0 && ringRadius < this.ringCounts.length && this.ringCounts[ringRadius] > 0) {
            this.ringCounts[ringRadius]--;
        }
    }

    /**
     * Chebyshev distance in chunks; a renderer at chunk (3, -2) with origin (0, 1) gives max(3, 3)
     * = 3. Integer.MIN_VALUE as an origin coordinate yields MAX_VALUE, which falls outside every
     * ring array.
     */
    private int getRendererRingRadius(ChunkRenderer renderer, int originChunkX, int originChunkZ) {
        if (renderer == null || originChunkX == Integer.MIN_VALUE || originChunkZ == Integer.MIN_VALUE) {
            return Integer.MAX_VALUE;
        }
        int chunkX = renderer.posX >> 4;
        int chunkZ = renderer.posZ >> 4;
        return Math.max(Math.abs(chunkX - originChunkX), Math.abs(chunkZ - originChunkZ));
    }
}
