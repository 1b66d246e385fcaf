/*
 * Turns an already ordered array of chunk renderers into per-frame terrain draws, batching call
 * lists through a fixed pool of display lists. buildCandidateCache filters renderers by pass
 * emptiness, frustum visibility and occlusion, fills a reused opaque plan and a translucent array,
 * orders both, and returns the plan with frame counters. submitOpaquePlan then groups opaque call
 * lists into display lists keyed by render origin. prepareTranslucentReplay records translucent
 * renderers for one render pass, and replayPendingTranslucent draws them once or twice before
 * clearing that state. Buffers are reused across frames, so a returned BuildResult points at
 * arrays the next build overwrites.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.CameraSorter;
import net.minecraft.client.render.DisplayList;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.lwjgl.opengl.GL11;

public final class LegacyTerrainBackend {
    /**
     * Number of distance buckets for the opaque counting sort; squared distances are scaled into
     * indices 0 to 31.
     */
    private static final int TERRAIN_ORDER_BUCKET_COUNT = 32;
    /**
     * Display lists per batch; each active list holds the calls of one render origin, so one batch
     * covers up to 32 distinct origins before it must be drawn.
     */
    private static final int OPTIMIZED_BATCH_SIZE = 32;

    /**
     * Scratch arrays for the counting-sort scatter, grown to the candidate count and copied back
     * into the plan afterwards.
     */
    private ChunkRenderer[] candidateOrderBuffer = new ChunkRenderer[0];
    private int[] candidateOrderCallListBuffer = new int[0];
    /**
     * Per-bucket item counts; the offsets array starts as exclusive prefix sums and is advanced
     * during the scatter, ending as each bucket's end position.
     */
    private final int[] candidateBucketCounts = new int[TERRAIN_ORDER_BUCKET_COUNT];
    private final int[] candidateBucketOffsets = new int[TERRAIN_ORDER_BUCKET_COUNT];
    /**
     * Single plan object reused every frame and handed out in BuildResult, so its contents change
     * on the next build.
     */
    private final OpaqueDrawPlan opaqueDrawPlan = new OpaqueDrawPlan();
    private ChunkRenderer[] translucentCandidates = new ChunkRenderer[0];

    private final TerrainBatch opaqueBatch = new TerrainBatch(OPTIMIZED_BATCH_SIZE);
    private final TerrainBatch translucentReplayBatch = new TerrainBatch(OPTIMIZED_BATCH_SIZE);

    /**
     * Pending translucent replay state; a render pass of -1 means nothing is pending.
     */
    private ChunkRenderer[] pendingTranslucentRenderers = new ChunkRenderer[0];
    private int pendingTranslucentRendererCount = 0;
    /**
     * Remaining replay calls before the pending state is cleared: 2 with fancy graphics, otherwise
     * 1.
     */
    private int pendingTranslucentPassCalls = 0;
    private int pendingTranslucentRenderPass = -1;

    /**
     * Classifies each renderer for statistics, collects drawable opaque (pass 0) and translucent
     * (pass 1) candidates, then orders them; the returned counts say how many leading entries of
     * each array are valid.
     */
    public BuildResult buildCandidateCache(
        ChunkRenderer[] sortedTerrainActiveChunkRenderers,
        int sortedTerrainActiveChunkRendererCount,
        Minecraft minecraft,
        boolean occlusionEnabled
    ) {
        // Both arrays must hold the full input count, since every renderer may qualify for both
        // passes and the loop writes without bounds checks.
        ensureCandidateCapacity(sortedTerrainActiveChunkRendererCount);

        int solidCandidateCount = 0;
        int translucentCandidateCount = 0;
        int renderersLoaded = 0;
        int renderersSkippingRenderPass = 0;
        int renderersBeingClipped = 0;
        int renderersBeingOccluded = 0;
        int renderersBeingRendered = 0;
        int sectionsOnscreen = 0;
        int sectionsOnscreenBelowY128 = 0;
        double farthestRenderedDistanceChunks = 0.0D;
        // NaN marks a missing camera; getRendererDistanceChunks then returns 0, so the farthest
        // distance stays 0.
        double cameraX = minecraft.activeCamera != null ? minecraft.activeCamera.getX() : Double.NaN;
        double cameraY = minecraft.activeCamera != null ? minecraft.activeCamera.getY() : Double.NaN;
        double cameraZ = minecraft.activeCamera != null ? minecraft.activeCamera.getZ() : Double.NaN;

        for (int i = 0; i < sortedTerrainActiveChunkRendererCount; ++i) {
            ChunkRenderer renderer = sortedTerrainActiveChunkRenderers[i];
            renderersLoaded++;

            // Statistics are exclusive and the first match wins: a renderer empty in pass 0 counts
            // as skipping even when it is also clipped, and one with only translucent geometry is
            // counted here yet can still become a translucent candidate below.
            if (renderer.empty[0]) {
                renderersSkippingRenderPass++;
            } else if (!renderer.visible) {
                renderersBeingClipped++;
            } else if (occlusionEnabled && !renderer.occlusionVisible) {
                renderersBeingOccluded++;
            } else {
                renderersBeingRendered++;
                sectionsOnscreen++;
                if (renderer.posY < 128) {
                    sectionsOnscreenBelowY128++;
                }
            }

            // Drawing eligibility is checked separately from the statistics: clipped or occluded
            // renderers are dropped for both passes, whatever they were counted as.
            if (!renderer.visible || occlusionEnabled && !renderer.occlusionVisible) {
                continue;
            }

            // A candidate needs both a non-empty pass and a non-negative list id; a negative id is
            // skipped.
            int solidCallList = renderer.getList(0);
            if (!renderer.empty[0] && solidCallList >= 0) {
                // Distance is tracked only for renderers that actually contribute a pass, in chunk
                // units.
                farthestRenderedDistanceChunks = Math.max(
                    farthestRenderedDistanceChunks,
                    getRendererDistanceChunks(renderer, cameraX, cameraY, cameraZ));
                opaqueDrawPlan.renderers[solidCandidateCount] = renderer;
                opaqueDrawPlan.callLists[solidCandidateCount] = solidCallList;
                solidCandidateCount++;
            }

            int translucentCallList = renderer.getList(1);
            if (!renderer.empty[1] && translucentCallList >= 0) {
                farthestRenderedDistanceChunks = Math.max(
                    farthestRenderedDistanceChunks,
                    getRendererDistanceChunks(renderer, cameraX, cameraY, cameraZ));
                translucentCandidates[translucentCandidateCount++] = renderer;
            }
        }

        // Only the two ordering steps are timed, not the filtering loop.
        long orderStartNanos = System.nanoTime();
        orderOpaquePlanByDistance(opaqueDrawPlan, solidCandidateCount, minecraft);
        sortTranslucentCandidates(translucentCandidates, translucentCandidateCount, minecraft);
        long orderTimeNanos = System.nanoTime() - orderStartNanos;

        return new BuildResult(
            opaqueDrawPlan,
            solidCandidateCount,
            translucentCandidates,
            translucentCandidateCount,
            orderTimeNanos,
            renderersLoaded,
            renderersSkippingRenderPass,
            renderersBeingClipped,
            renderersBeingOccluded,
            renderersBeingRendered,
            sectionsOnscreen,
            sectionsOnscreenBelowY128,
            farthestRenderedDistanceChunks);
    }

    /**
     * Euclidean distance from the camera to the renderer's box center divided by 16. Example: pos
     * (0,0,0), size 16 gives center (8,8,8); camera at (8,8,40) gives delta 32 and 2.0 chunks.
     */
    private double getRendererDistanceChunks(
        ChunkRenderer renderer,
        double cameraX,
        double cameraY,
        double cameraZ
    ) {
        if (Double.isNaN(cameraX) || Double.isNaN(cameraY) || Double.isNaN(cameraZ)) {
            return 0.0D;
        }

        double centerX = renderer.posX + renderer.sizeX * 0.5D;
        double centerY = renderer.posY + renderer.sizeY * 0.5D;
        double centerZ = renderer.posZ + renderer.sizeZ * 0.5D;
        double deltaX = centerX - cameraX;
        double deltaY = centerY - cameraY;
        double deltaZ = centerZ - cameraZ;
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / 16.0D;
    }

    /**
     * Swaps the growable buffers for empty arrays, dropping references to renderers; the next
     * build grows them again. Pending translucent replay is discarded too.
     */
    public void reset() {
        opaqueDrawPlan.reset();
        translucentCandidates = new ChunkRenderer[0];
        candidateOrderBuffer = new ChunkRenderer[0];
        candidateOrderCallListBuffer = new int[0];
        clearPendingTranslucentReplay();
    }

    /**
     * Draws the first count entries of a plan from buildCandidateCache; activeCamera is
     * dereferenced without a check, so a camera must exist here. The camera position is
     * interpolated with partialTick and passed to each display list origin.
     */
    public SubmitResult submitOpaquePlan(
        OpaqueDrawPlan plan,
        int count,
        double partialTick,
        Minecraft minecraft
    ) {
        long startNanos = System.nanoTime();
        double posX = minecraft.activeCamera.getX((float)partialTick);
        double posY = minecraft.activeCamera.getY((float)partialTick);
        double posZ = minecraft.activeCamera.getZ((float)partialTick);
        int activeDisplayLists = 0;
        int addedWorldRenderers = 0;
        boolean fogEnabled = minecraft.gameSettings.fog.value;
        opaqueBatch.clear();

        // With the fog setting off, GL fog is disabled for this submission and restored in the
        // finally block even if drawing throws.
        if (!fogEnabled) {
            GL11.glDisable(GL11.GL_FOG);
        }

        try {
            for (int index = 0; index < count; ++index) {
                ChunkRenderer chunkRenderer = plan.renderers[index];
                int callList = plan.callLists[index];
                // Renderers sharing a render origin share one display list, found by a linear
                // search over the lists already begun in this batch.
                int displayListIndex = opaqueBatch.findDisplayListIndex(activeDisplayLists, chunkRenderer);
                if (displayListIndex < 0) {
                    // All 32 lists are in use: draw and reset them, then start numbering again
                    // from 0, so later origins go into a fresh batch.
                    if (activeDisplayLists >= opaqueBatch.capacity()) {
                        opaqueBatch.flush(activeDisplayLists);
                        opaqueBatch.clear();
                        activeDisplayLists = 0;
                    }

                    // Post-increment hands out the next free slot and grows the active count in
                    // one step.
                    displayListIndex = activeDisplayLists++;
                    opaqueBatch.beginDisplayList(
                        displayListIndex,
                        chunkRenderer,
                        posX,
                        posY,
                        posZ);
                }

                opaqueBatch.addCall(displayListIndex, callList);
                addedWorldRenderers++;
            }

            // Draws whatever the last batch holds; with count 0 no list is active and nothing is
            // drawn.
            opaqueBatch.flush(activeDisplayLists);
        } finally {
            if (!fogEnabled) {
                GL11.glEnable(GL11.GL_FOG);
            }
        }

        return new SubmitResult(addedWorldRenderers, System.nanoTime() - startNanos);
    }

    /**
     * Replaces any earlier pending state with the renderers that have a usable list for
     * renderPass; null entries and negative list ids are dropped, and the caller's array is not
     * kept.
     */
    public TranslucentReplayResult prepareTranslucentReplay(
        ChunkRenderer[] renderers,
        int count,
        int renderPass,
        Minecraft minecraft
    ) {
        long startNanos = System.nanoTime();
        ensurePendingTranslucentCapacity(count);

        int pendingCount = 0;
        for (int i = 0; i < count; ++i) {
            ChunkRenderer renderer = renderers[i];
            if (renderer == null || renderer.getList(renderPass) < 0) {
                continue;
            }

            pendingTranslucentRenderers[pendingCount++] = renderer;
        }

        pendingTranslucentRendererCount = pendingCount;
        pendingTranslucentPassCalls = getPendingTranslucentPassCalls(minecraft, pendingCount);
        // An empty result records -1 so hasPendingTranslucentReplay returns false for every pass.
        pendingTranslucentRenderPass = pendingCount > 0 ? renderPass : -1;

        return new TranslucentReplayResult(
            pendingCount,
            System.nanoTime() - startNanos,
            minecraft.gameSettings.fancyGraphics.value == 0 || pendingTranslucentPassCalls > 1);
    }

    /**
     * Same logic as the array overload, reading from a List; size() is re-read each iteration.
     */
    public TranslucentReplayResult prepareTranslucentReplay(
        List<ChunkRenderer> renderers,
        int renderPass,
        Minecraft minecraft
    ) {
        long startNanos = System.nanoTime();
        ensurePendingTranslucentCapacity(renderers.size());

        int pendingCount = 0;
        for (int i = 0; i < renderers.size(); ++i) {
            ChunkRenderer renderer = renderers.get(i);
            if (renderer == null || renderer.getList(renderPass) < 0) {
                continue;
            }

            pendingTranslucentRenderers[pendingCount++] = renderer;
        }

        pendingTranslucentRendererCount = pendingCount;
        pendingTranslucentPassCalls = getPendingTranslucentPassCalls(minecraft, pendingCount);
        pendingTranslucentRenderPass = pendingCount > 0 ? renderPass : -1;

        return new TranslucentReplayResult(
            pendingCount,
            System.nanoTime() - startNanos,
            minecraft.gameSettings.fancyGraphics.value == 0 || pendingTranslucentPassCalls > 1);
    }

    /**
     * True only when renderers were stored and were stored for this exact pass.
     */
    public boolean hasPendingTranslucentReplay(int renderPass) {
        return pendingTranslucentRendererCount > 0
            && pendingTranslucentRenderPass == renderPass;
    }

    /**
     * Draws the stored renderers for the pass and uses up one of the pending replay calls; does
     * nothing when nothing matches.
     */
    public void replayPendingTranslucent(
        int renderPass,
        double partialTick,
        Minecraft minecraft
    ) {
        if (!hasPendingTranslucentReplay(renderPass)) {
            return;
        }

        double posX = minecraft.activeCamera.getX((float)partialTick);
        double posY = minecraft.activeCamera.getY((float)partialTick);
        double posZ = minecraft.activeCamera.getZ((float)partialTick);
        int activeDisplayLists = 0;
        translucentReplayBatch.clear();

        for (int index = 0; index < pendingTranslucentRendererCount; ++index) {
            ChunkRenderer chunkRenderer = pendingTranslucentRenderers[index];
            // The list id is read again at replay time and negative ids skipped, since it can
            // differ from the value checked during prepare.
            int callList = chunkRenderer.getList(renderPass);
            if (callList < 0) {
                continue;
            }

            int displayListIndex = translucentReplayBatch.findDisplayListIndex(activeDisplayLists, chunkRenderer);
            if (displayListIndex < 0) {
                if (activeDisplayLists >= translucentReplayBatch.capacity()) {
                    translucentReplayBatch.flush(activeDisplayLists);
                    translucentReplayBatch.clear();
                    activeDisplayLists = 0;
                }

                displayListIndex = activeDisplayLists++;
                translucentReplayBatch.beginDisplayList(
                    displayListIndex,
                    chunkRenderer,
                    posX,
                    posY,
                    posZ);
            }

            translucentReplayBatch.addCall(displayListIndex, callList);
        }

        translucentReplayBatch.flush(activeDisplayLists);
        // Fancy graphics leaves one call after the first replay and clears on the second;
        // otherwise the first replay clears.
        if (--pendingTranslucentPassCalls <= 0) {
            clearPendingTranslucentReplay();
        }
    }

    /**
     * Only grows arrays; stale entries past the used count remain but are never read.
     */
    private void ensureCandidateCapacity(int requiredCapacity) {
        opaqueDrawPlan.ensureCapacity(requiredCapacity);

        if (translucentCandidates.length < requiredCapacity) {
            translucentCandidates = new ChunkRenderer[requiredCapacity];
        }
    }

    // Approximate front-to-back order: counting sort of the plan into buckets by squared camera distance.
    private void orderOpaquePlanByDistance(
        OpaqueDrawPlan plan,
        int count,
        Minecraft minecraft
    ) {
        // With fewer than two items or no camera the incoming order is kept unchanged.
        if (count <= 1 || minecraft.activeCamera == null) {
            return;
        }

        ensureCandidateOrderCapacity(count);
        Arrays.fill(candidateBucketCounts, 0);

        // Starting at 1 keeps the divisor positive when every distance is 0 or below 1.
        float maxDistanceSq = 1.0F;
        for (int i = 0; i < count; ++i) {
            float distanceSq = plan.renderers[i].distanceToCameraSquared(minecraft.activeCamera);
            if (distanceSq > maxDistanceSq) {
                maxDistanceSq = distanceSq;
            }
        }

        // Maps the largest squared distance onto bucket 31. Example: max 10000 gives scale 0.0031;
        // a renderer at 2500 lands in bucket 7 (7.75 truncated), one at 10000 in bucket 31.
        double bucketScale = (TERRAIN_ORDER_BUCKET_COUNT - 1D) / maxDistanceSq;
        for (int i = 0; i < count; ++i) {
            // The distance is computed again for the count pass and the scatter pass; the camera
            // does not change between them, so each renderer lands in the same bucket both times.
            int bucketIndex = getCandidateBucketIndex(plan.renderers[i], bucketScale, minecraft);
            candidateBucketCounts[bucketIndex]++;
        }

        // Exclusive prefix sum: counts 2, 0, 3 give start offsets 0, 2, 2.
        int nextOffset = 0;
        for (int i = 0; i < TERRAIN_ORDER_BUCKET_COUNT; ++i) {
            candidateBucketOffsets[i] = nextOffset;
            nextOffset += candidateBucketCounts[i];
        }

        for (int i = 0; i < count; ++i) {
            ChunkRenderer renderer = plan.renderers[i];
            int bucketIndex = getCandidateBucketIndex(renderer, bucketScale, minecraft);
            // Post-incrementing the bucket offset makes the scatter stable, so within a bucket the
            // order from the caller's sort is preserved.
            int writeIndex = candidateBucketOffsets[bucketIndex]++;
            candidateOrderBuffer[writeIndex] = renderer;
            candidateOrderCallListBuffer[writeIndex] = plan.callLists[i];
        }

        // Writes the ordered pairs back into the plan, keeping renderer and call list at matching
        // indices.
        System.arraycopy(candidateOrderBuffer, 0, plan.renderers, 0, count);
        System.arraycopy(candidateOrderCallListBuffer, 0, plan.callLists, 0, count);
    }

    private void sortTranslucentCandidates(ChunkRenderer[] candidates, int count, Minecraft minecraft) {
        if (count <= 1 || minecraft.activeCamera == null) {
            return;
        }

        // Sorts only the first count entries with the CameraSorter comparator built from the
        // active camera; entries past count are untouched.
        Arrays.sort(candidates, 0, count, new CameraSorter(minecraft.activeCamera));
    }

    private int getCandidateBucketIndex(
        ChunkRenderer renderer,
        double bucketScale,
        Minecraft minecraft
    ) {
        // Casting truncates toward zero; the clamps keep the index inside the bucket array even if
        // a recomputed distance exceeds the maximum or is negative.
        int bucketIndex = (int)(renderer.distanceToCameraSquared(minecraft.activeCamera) * bucketScale);
        if (bucketIndex < 0) {
            return 0;
        }

        if (bucketIndex >= TERRAIN_ORDER_BUCKET_COUNT) {
            return TERRAIN_ORDER_BUCKET_COUNT - 1;
        }

        return bucketIndex;
    }

    /**
     * Grow-only, like the other buffers; the two arrays are sized independently but always to the
     * same requirement here.
     */
    private void ensureCandidateOrderCapacity(int requiredCapacity) {
        if (candidateOrderBuffer.length < requiredCapacity) {
            candidateOrderBuffer = new ChunkRenderer[requiredCapacity];
        }

        if (candidateOrderCallListBuffer.length < requiredCapacity) {
            candidateOrderCallListBuffer = new int[requiredCapacity];
        }
    }

    /**
     * Grow-only; entries beyond the pending count may hold renderers from earlier frames and are
     * never read.
     */
    private void ensurePendingTranslucentCapacity(int requiredCapacity) {
        if (pendingTranslucentRenderers.length < requiredCapacity) {
            pendingTranslucentRenderers = new ChunkRenderer[requiredCapacity];
        }
    }

    // Fancy graphics replays the pending translucent pass twice; otherwise once.
    private int getPendingTranslucentPassCalls(Minecraft minecraft, int pendingCount) {
        if (minecraft.gameSettings.fancyGraphics.value == 0 || pendingCount <= 0) {
            return 1;
        }

        return 2;
    }

    /**
     * Leaves the renderer array in place; only the count, call budget and pass marker are reset.
     */
    private void clearPendingTranslucentReplay() {
        pendingTranslucentRendererCount = 0;
        pendingTranslucentPassCalls = 0;
        pendingTranslucentRenderPass = -1;
    }

    /**
     * Parallel arrays: index i pairs a renderer with its pass-0 call list. Capacity may exceed the
     * candidate count, so only the first solidCandidateCount entries are valid.
     */
    public static final class OpaqueDrawPlan {
        private ChunkRenderer[] renderers = new ChunkRenderer[0];
        private int[] callLists = new int[0];

        private void ensureCapacity(int requiredCapacity) {
            if (renderers.length < requiredCapacity) {
                renderers = new ChunkRenderer[requiredCapacity];
            }

            if (callLists.length < requiredCapacity) {
                callLists = new int[requiredCapacity];
            }
        }

        private void reset() {
            renderers = new ChunkRenderer[0];
            callLists = new int[0];
        }

        /**
         * Returns the live array, not a copy; its order and contents change on the next build.
         */
        public ChunkRenderer[] getRenderers() {
            return renderers;
        }

        int[] getCallLists() {
            return callLists;
        }
    }

    /**
     * Frame counters plus references to the backend's shared plan and translucent array, valid
     * until the next build or reset.
     */
    public static final class BuildResult {
        public final OpaqueDrawPlan opaquePlan;
        public final int solidCandidateCount;
        public final ChunkRenderer[] translucentCandidates;
        public final int translucentCandidateCount;
        public final long orderTimeNanos;
        public final int renderersLoaded;
        public final int renderersSkippingRenderPass;
        public final int renderersBeingClipped;
        public final int renderersBeingOccluded;
        public final int renderersBeingRendered;
        public final int sectionsOnscreen;
        public final int sectionsOnscreenBelowY128;
        public final double farthestRenderedDistanceChunks;

        private BuildResult(
            OpaqueDrawPlan opaquePlan,
            int solidCandidateCount,
            ChunkRenderer[] translucentCandidates,
            int translucentCandidateCount,
            long orderTimeNanos,
            int renderersLoaded,
            int renderersSkippingRenderPass,
            int renderersBeingClipped,
            int renderersBeingOccluded,
            int renderersBeingRendered,
            int sectionsOnscreen,
            int sectionsOnscreenBelowY128,
            double farthestRenderedDistanceChunks
        ) {
            this.opaquePlan = opaquePlan;
            this.solidCandidateCount = solidCandidateCount;
            this.translucentCandidates = translucentCandidates;
            this.translucentCandidateCount = translucentCandidateCount;
            this.orderTimeNanos = orderTimeNanos;
            this.renderersLoaded = renderersLoaded;
            this.renderersSkippingRenderPass = renderersSkippingRenderPass;
            this.renderersBeingClipped = renderersBeingClipped;
            this.renderersBeingOccluded = renderersBeingOccluded;
            this.renderersBeingRendered = renderersBeingRendered;
            this.sectionsOnscreen = sectionsOnscreen;
            this.sectionsOnscreenBelowY128 = sectionsOnscreenBelowY128;
            this.farthestRenderedDistanceChunks = farthestRenderedDistanceChunks;
        }
    }

    /**
     * Number of opaque call lists queued and wall time spent queuing and drawing them.
     */
    public static final class SubmitResult {
        public final int addedWorldRenderers;
        public final long submitTimeNanos;

        SubmitResult(int addedWorldRenderers, long submitTimeNanos) {
            this.addedWorldRenderers = addedWorldRenderers;
            this.submitTimeNanos = submitTimeNanos;
        }
    }

    /**
     * Count of pending renderers, preparation time, and whether the caller should draw the
     * translucent pass right away.
     */
    public static final class TranslucentReplayResult {
        public final int addedWorldRenderers;
        public final long submitTimeNanos;
        public final boolean drawImmediately;

        private TranslucentReplayResult(
            int addedWorldRenderers,
            long submitTimeNanos,
            boolean drawImmediately
        ) {
            this.addedWorldRenderers = addedWorldRenderers;
            this.submitTimeNanos = submitTimeNanos;
            this.drawImmediately = drawImmediately;
        }
    }

    /**
     * Fixed pool of display lists created once; each active list is bound to one render origin and
     * collects call lists until flushed.
     */
    private static final class TerrainBatch {
        private final DisplayList[] displayLists;

        private TerrainBatch(int batchSize) {
            this.displayLists = new DisplayList[batchSize];
            for (int i = 0; i < batchSize; ++i) {
                displayLists[i] = new DisplayList();
            }
        }

        private void clear() {
            for (DisplayList displayList : displayLists) {
                displayList.clear();
            }
        }

        private int capacity() {
            return displayLists.length;
        }

        /**
         * Returns the first active list already set to this renderer's render origin, or -1 when
         * none is.
         */
        private int findDisplayListIndex(int activeDisplayLists, ChunkRenderer chunkRenderer) {
            for (int i = 0; i < activeDisplayLists; ++i) {
                if (displayLists[i].isSetToPos(
                    chunkRenderer.xRender,
                    chunkRenderer.yRender,
                    chunkRenderer.zRender)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Binds a list to the renderer's render origin together with the current camera position.
         */
        private void beginDisplayList(
            int displayListIndex,
            ChunkRenderer chunkRenderer,
            double posX,
            double posY,
            double posZ
        ) {
            displayLists[displayListIndex].setToPos(
                chunkRenderer.xRender,
                chunkRenderer.yRender,
                chunkRenderer.zRender,
                posX,
                posY,
                posZ);
        }

        private void addCall(int displayListIndex, int callList) {
            displayLists[displayListIndex].addCallToList(callList);
        }

        /**
         * Draws and then clears each active list in index order; lists past activeDisplayLists are
         * left alone.
         */
        private void flush(int activeDisplayLists) {
            for (int i = 0; i < activeDisplayLists; ++i) {
                displayLists[i].call();
                displayLists[i].clear();
            }
        }
    }
}
