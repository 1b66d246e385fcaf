package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.CandidateKey;
import com.example.chandlersoptimizations.client.chunk.ChunkPriority;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.ColumnBacklogTracker;
import com.example.chandlersoptimizations.client.chunk.FrustumSnapshot;
import com.example.chandlersoptimizations.client.chunk.PlannerColumnSnapshot;
import com.example.chandlersoptimizations.client.chunk.PlannerSectionSnapshot;
import com.example.chandlersoptimizations.client.chunk.RendererUpdateQueue;
import com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.GLAllocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.render.CameraSorter;
import net.minecraft.client.render.ChunkRendererComparator;
import net.minecraft.client.render.DisplayList;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.block.model.BlockModelLeaves;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.culling.FrustumData;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.helper.MathHelper;

import org.lwjgl.opengl.ARBOcclusionQuery;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injected into RenderGlobal. As a ChunkUpdateCoordinator.Context it exposes grid dimensions,
 * snapshots and queueing entry points to the coordinator it owns, and as
 * RenderGlobalDiscoveryAccess it lets other terrain code trigger the same discovery pass that
 * sortAndRender runs.
 */
@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin implements RenderGlobalDiscoveryAccess, ChunkUpdateCoordinator.Context {
    /**
     * Smallest number of rebuilds the adaptive budget allows before it may stop early;
     * getMinimumChunkRebuilds returns it only when frames average under 16 ms and more than 8
     * sections are queued.
     */
    @Unique
    private static final int MIN_REBUILDS_PER_FRAME = 2;
    /**
     * Hard cap on rebuilds per updateRenderers call. With the adaptive budget off it is both the
     * cap and the minimum, and every branch of getChunkRebuildLimit is clamped to it.
     */
    @Unique
    private static final int MAX_REBUILDS_PER_FRAME = 12;
    /**
     * Ceiling used three ways by seedInitialQueue: as its target queue size, as its limit on new
     * entries, and as the upper bound on columns scanned.
     */
    @Unique
    private static final int INITIAL_QUEUE_LIMIT = 4096;
    /**
     * Squared distance under which a section is kept or queued even when culled as invisible: 256
     * * 4 * 16 = 16384, a radius of 128 in the units distanceToCameraSquared returns.
     */
    @Unique
    private static final float EAGER_QUEUE_DISTANCE_SQ = 256.0F * 4.0F * 16.0F;
    /**
     * Queue size each per-frame discovery pass aims for; with the batch limit of 16 new entries
     * and the scan limit of 768 columns below, it bounds how much one pass adds and inspects.
     */
    @Unique
    private static final int DISCOVERY_QUEUE_TARGET = 20;
    @Unique
    private static final int DISCOVERY_BATCH_LIMIT = 16;
    @Unique
    private static final int DISCOVERY_SCAN_LIMIT = 768;
    /**
     * Larger of the X and Z column deltas the grid center must move before a reposition clears the
     * queue and restarts discovery; at 1, any change of column qualifies.
     */
    @Unique
    private static final int REPOSITION_QUEUE_RESEED_DISTANCE_CHUNKS = 1;
    /**
     * Visible terrain-active sections are re-culled only when (index + frustumCheckOffset) & 0xF
     * is 0, so each is rechecked once in 16 clips; sections not visible are culled on every clip.
     */
    @Unique
    private static final int ACTIVE_FRUSTUM_RECHECK_MASK = 0xF;

    @Shadow
    public List<TileEntity> tileEntities;
    @Shadow
    private WorldClient worldObj;
    /**
     * Same renderer objects as chunkRenderers, reordered by distance to the camera after a reload;
     * renderSortedRenderers scans it by index range.
     */
    @Shadow
    private ChunkRenderer[] sortedChunkRenderers;
    /**
     * Grid of section renderers stored in (z * renderChunksTall + y) * renderChunksWide + x order;
     * slots wrap around as the grid follows the camera, so a slot's world position is read from
     * the renderer itself.
     */
    @Shadow
    private ChunkRenderer[] chunkRenderers;
    @Shadow
    private int renderChunksWide;
    @Shadow
    private int renderChunksTall;
    @Shadow
    private int renderChunksDeep;
    /**
     * First display-list id of a block of three per renderer, allocated in loadRenderers.
     */
    @Shadow
    private int glRenderListBase;
    @Shadow
    @Final
    private Minecraft mc;
    @Shadow
    private boolean occlusionEnabled;
    @Shadow
    private IntBuffer glOcclusionQueryBase;
    @Shadow
    private int minBlockX;
    @Shadow
    private int minBlockY;
    @Shadow
    private int minBlockZ;
    @Shadow
    private int maxBlockX;
    @Shadow
    private int maxBlockY;
    @Shadow
    private int maxBlockZ;
    @Shadow
    private Integer renderDistance;
    @Shadow
    private int renderEntitiesStartupCounter;
    @Shadow
    private int renderersLoaded;
    @Shadow
    private int renderersBeingClipped;
    @Shadow
    private int renderersBeingOccluded;
    @Shadow
    private int renderersBeingRendered;
    @Shadow
    private int renderersSkippingRenderPass;
    /**
     * Incremented once per clip on both clip paths, rotating which visible sections land on the
     * 16-clip recheck slot.
     */
    @Shadow
    private int frustumCheckOffset;
    @Shadow
    @Final
    private List<ChunkRenderer> glRenderLists;
    @Shadow
    @Final
    private DisplayList[] allDisplayLists;
    /**
     * The rebuild queue itself. With queue optimizations on, appends go through queueRenderer so
     * the side index and backlog stay in step with it; entries may be null until a compaction or
     * the prioritized drain removes them.
     */
    @Shadow
    @Final
    public List<ChunkRenderer> chunkRenderersToUpdate;

    /**
     * Side index for chunkRenderersToUpdate: markQueued decides whether an append goes ahead,
     * contains replaces the list's linear contains in sortAndRender, and per-renderer queue source
     * and hole reason are held here until a rebuild consumes them.
     */
    @Unique
    private final RendererUpdateQueue chandlersoptimizations$updateQueue = new RendererUpdateQueue();
    /**
     * Sections that were compiled and non-empty after their last rebuild. The list keeps insertion
     * order for the clip loop and the candidate cache, while the identity set below gives
     * constant-time membership and blocks duplicate appends; both are always updated together.
     */
    @Unique
    private final List<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRenderers =
        new ArrayList<ChunkRenderer>();
    @Unique
    private final Set<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRendererSet =
        Collections.newSetFromMap(new IdentityHashMap<ChunkRenderer, Boolean>());
    /**
     * Per-column backlog of dirty sections not currently queued. Pruning adds to it, queueing and
     * rebuilding remove from it, and the coordinator reads it through the planning methods.
     */
    @Unique
    private final ColumnBacklogTracker chandlersoptimizations$columnBacklog = new ColumnBacklogTracker();
    /**
     * Constructed with this instance as its Context, so its discovery work calls back into the
     * planning methods of this class; it also owns the flag saying whether the queue needs a
     * priority re-sort.
     */
    @Unique
    private final ChunkUpdateCoordinator chandlersoptimizations$chunkUpdateCoordinator =
        new ChunkUpdateCoordinator(this);
    /**
     * Snapshot of the terrain-active list taken when its order is refreshed. The array only grows,
     * so only the first sortedTerrainActiveChunkRendererCount slots are current and later slots
     * can hold old references.
     */
    @Unique
    private ChunkRenderer[] chandlersoptimizations$sortedTerrainActiveChunkRenderers = new ChunkRenderer[0];
    @Unique
    private int chandlersoptimizations$sortedTerrainActiveChunkRendererCount = 0;
    /**
     * Set when sections join or leave the active list or the grid moves; forces the next
     * candidate-cache build to recopy the active list.
     */
    @Unique
    private boolean chandlersoptimizations$terrainActiveOrderDirty = false;
    /**
     * Candidate arrays from the last buildLegacyCandidateCache. The solid array is the renderer
     * array of the opaque draw plan, and each array is read only up to its matching count field.
     */
    @Unique
    private ChunkRenderer[] chandlersoptimizations$solidCandidates = new ChunkRenderer[0];
    @Unique
    private ChunkRenderer[] chandlersoptimizations$translucentCandidates = new ChunkRenderer[0];
    @Unique
    private int chandlersoptimizations$solidCandidateCount = 0;
    @Unique
    private int chandlersoptimizations$translucentCandidateCount = 0;
    /**
     * Statistics captured when the candidate cache was built. They are re-added to the shared
     * counters on every pass-0 draw that reuses the cache, since that path does not scan renderers
     * one by one.
     */
    @Unique
    private int chandlersoptimizations$cachedRenderersLoaded = 0;
    @Unique
    private int chandlersoptimizations$cachedRenderersSkippingRenderPass = 0;
    @Unique
    private int chandlersoptimizations$cachedRenderersBeingClipped = 0;
    @Unique
    private int chandlersoptimizations$cachedRenderersBeingOccluded = 0;
    @Unique
    private int chandlersoptimizations$cachedRenderersBeingRendered = 0;
    @Unique
    private int chandlersoptimizations$cachedSectionsOnscreen = 0;
    @Unique
    private int chandlersoptimizations$cachedSectionsOnscreenBelowY128 = 0;
    @Unique
    private double chandlersoptimizations$cachedFarthestRenderedDistanceChunks = 0.0D;
    /**
     * Cleared by any rebuild, a visibility flip in the optimized clip, a grid move or a reload;
     * renderSortedRenderers rebuilds the cache before drawing when it is false.
     */
    @Unique
    private boolean chandlersoptimizations$candidateCacheValid = false;
    /**
     * Opaque plan produced with the candidate cache and submitted on pass 0; null until the first
     * build after a reload.
     */
    @Unique
    private LegacyTerrainBackend.OpaqueDrawPlan chandlersoptimizations$opaqueDrawPlan = null;
    @Unique
    private final LegacyTerrainBackend chandlersoptimizations$legacyTerrainBackend = new LegacyTerrainBackend();
    /**
     * Frustum and partial tick saved by the last optimized clip and reused by queueing code to
     * cull sections between clips. While null, queueing performs no frustum test.
     */
    @Unique
    private CameraFrustum chandlersoptimizations$lastFrustum = null;
    @Unique
    private float chandlersoptimizations$lastFrustumPartialTick = 0.0F;
    @Unique
    private boolean chandlersoptimizations$runGridMaintenanceThisSort = true;
    /**
     * Computed at the HEAD of markRenderersForNewPosition, read and reset at its TAIL.
     */
    @Unique
    private boolean chandlersoptimizations$reseedQueueDuringGridMaintenance = false;
    /**
     * Chunk column the grid was last centered on. Integer.MIN_VALUE means unknown: it forces grid
     * maintenance and suppresses the reseed on the next move.
     */
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;
    /**
     * Camera position when the active list was last copied for ordering. NaN means none is stored,
     * which makes shouldRefreshTerrainOrder return true as soon as a camera exists.
     */
    @Unique
    private double chandlersoptimizations$lastTerrainOrderX = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastTerrainOrderY = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
    /**
     * Exponential average of single-rebuild time in nanoseconds, starting at 1.5 ms and reset to
     * that on reload.
     */
    @Unique
    private double chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000.0D;
    /**
     * Decaying peak of rebuild time, starting at 2.5 ms; each rebuild lowers it by 10% unless the
     * new time is higher, in which case the new time replaces it.
     */
    @Unique
    private double chandlersoptimizations$peakChunkRebuildTimeNanos = 2_500_000.0D;
    /**
     * True only while seedInitialQueue runs; queueSpiralColumn then records the initial-seed
     * source for every section it adds.
     */
    @Unique
    private boolean chandlersoptimizations$initialQueueSeedingInProgress = false;
    /**
     * True while loadRenderers creates renderers with renderer optimizations on. If queue
     * optimizations are also on, the markDirty redirect then refuses every append, so creating
     * renderers does not fill the queue.
     */
    @Unique
    private boolean chandlersoptimizations$loadingRenderers = false;

    @Shadow
    public abstract void updateStars();

    @Shadow
    public abstract void deleteRenderListBase();

    @Shadow
    public abstract void markRenderersForNewPosition(int x, int y, int z);

    /**
     * Runs a discovery pass at the start of each pass-0 sortAndRender so newly dirty sections can
     * be queued before the body of that method runs. Pass 1, and calls with renderer optimizations
     * off, do nothing.
     */
    @Inject(method = "sortAndRender", at = @At("HEAD"))
    private void chandlersoptimizations$discoverFrontFacingChunks(ICamera camera, int renderPass, double partialTicks, CallbackInfoReturnable<Integer> cir) {
        if (renderPass != 0 || !ClientToggleState.areRendererOptimizationsEnabled()) {
            return;
        }
        chandlersoptimizations$runDiscoveryPass(camera, partialTicks);
    }

    /**
     * Delegates to the coordinator with the fixed discovery limits and records elapsed time in
     * finally, so the profiler receives a time even if discovery throws. A null camera returns
     * before timing, so nothing is recorded.
     */
    @Unique
    private void chandlersoptimizations$runDiscoveryPass(ICamera camera, double partialTicks) {
        if (camera == null) {
            return;
        }
        long startedNanos = System.nanoTime();
        try {
            int discoveryQueueTarget = chandlersoptimizations$getDiscoveryQueueTarget();
            chandlersoptimizations$queueSpiralCandidates(
                camera,
                partialTicks,
                discoveryQueueTarget,
                chandlersoptimizations$getDiscoveryBatchLimit(discoveryQueueTarget),
                chandlersoptimizations$getDiscoveryScanLimit(discoveryQueueTarget)
            );
        } finally {
            ClientProfilerState.recordLegacyDiscoveryTime(System.nanoTime() - startedNanos);
        }
    }

    /**
     * Entry point for code holding a RenderGlobalDiscoveryAccess; it runs the same pass as the
     * sortAndRender hook, without the pass and toggle checks made there.
     */
    @Override
    public void chandlersoptimizations$runDiscoveryPassForTerrain(ICamera camera, double partialTicks) {
        chandlersoptimizations$runDiscoveryPass(camera, partialTicks);
    }

    /**
     * Recreates the whole section grid from the current render distance. Settings are applied and
     * the reload flag cleared before the world check, so they take effect even with no world
     * loaded. Every tracking structure is reset before new renderers exist, since old entries
     * would refer to deleted renderers.
     */
    @Overwrite
    public void loadRenderers() {
        ScreenOptions.queueReload = false;
        this.updateStars();
        BlockModelLeaves.setGraphicsLevel(this.mc.gameSettings.fancyGraphics.value == 1);
        this.renderDistance = this.mc.gameSettings.renderDistance.value;
        if (this.worldObj == null) {
            return;
        }
        if (this.chunkRenderers != null) {
            for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
                chunkRenderer.delete();
            }
        }
        // Example: render distance 8 gives 256 blocks across, so 17 sections wide and deep; a
        // world 256 blocks high gives 16 tall, 17 * 16 * 17 = 4624 renderers and 13872 display
        // lists.
        int renderDiameterBlocks = this.renderDistance * 16 * 2;
        this.renderChunksWide = renderDiameterBlocks / 16 + 1;
        this.renderChunksTall = this.worldObj.getHeightBlocks() / 16;
        this.renderChunksDeep = renderDiameterBlocks / 16 + 1;
        int chunkRendererCount = this.renderChunksWide * this.renderChunksTall * this.renderChunksDeep;
        this.deleteRenderListBase();
        // Three list ids per renderer, matching renderListOffset += 3 for each renderer created
        // below.
        this.glRenderListBase = GLAllocation.generateDisplayLists(chunkRendererCount * 3);
        // Must run before creation, because each renderer takes its occlusion id from this buffer
        // at its creation index.
        this.chandlersoptimizations$ensureOcclusionQueryCapacity(chunkRendererCount);
        this.chunkRenderers = new ChunkRenderer[chunkRendererCount];
        this.sortedChunkRenderers = new ChunkRenderer[chunkRendererCount];
        this.chandlersoptimizations$updateQueue.clearTracking();
        this.chandlersoptimizations$terrainActiveChunkRenderers.clear();
        this.chandlersoptimizations$terrainActiveChunkRendererSet.clear();
        this.chandlersoptimizations$columnBacklog.clear();
        this.chandlersoptimizations$sortedTerrainActiveChunkRendererCount = 0;
        this.chandlersoptimizations$terrainActiveOrderDirty = false;
        this.chandlersoptimizations$candidateCacheValid = false;
        this.chandlersoptimizations$solidCandidateCount = 0;
        this.chandlersoptimizations$translucentCandidateCount = 0;
        this.chandlersoptimizations$opaqueDrawPlan = null;
        this.chandlersoptimizations$cachedRenderersLoaded = 0;
        this.chandlersoptimizations$cachedRenderersSkippingRenderPass = 0;
        this.chandlersoptimizations$cachedRenderersBeingClipped = 0;
        this.chandlersoptimizations$cachedRenderersBeingOccluded = 0;
        this.chandlersoptimizations$cachedRenderersBeingRendered = 0;
        this.chandlersoptimizations$cachedSectionsOnscreen = 0;
        this.chandlersoptimizations$cachedSectionsOnscreenBelowY128 = 0;
        this.chandlersoptimizations$cachedFarthestRenderedDistanceChunks = 0.0D;
        this.chandlersoptimizations$legacyTerrainBackend.reset();
        this.chandlersoptimizations$resetDiscoveryState();
        this.chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;
        this.chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;
        this.chandlersoptimizations$lastTerrainOrderX = Double.NaN;
        this.chandlersoptimizations$lastTerrainOrderY = Double.NaN;
        this.chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
        this.chandlersoptimizations$runGridMaintenanceThisSort = true;
        this.chandlersoptimizations$initialQueueSeedingInProgress = false;
        this.chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000.0D;
        this.chandlersoptimizations$peakChunkRebuildTimeNanos = 2_500_000.0D;
        this.chandlersoptimizations$columnBacklog.markDirty();
        int renderListOffset = 0;
        int chunkIndex = 0;
        // Bounds here are in section units, spanning the whole grid from 0 up to its dimensions.
        this.minBlockX = 0;
        this.minBlockY = 0;
        this.minBlockZ = 0;
        this.maxBlockX = this.renderChunksWide;
        this.maxBlockY = this.renderChunksTall;
        this.maxBlockZ = this.renderChunksDeep;
        // Entries still queued from the old grid have their dirty flag cleared before the list is
        // emptied.
        for (ChunkRenderer renderer : this.chunkRenderersToUpdate) {
            renderer.dirty = false;
        }
        this.chunkRenderersToUpdate.clear();
        this.tileEntities.clear();
        // With renderer optimizations on, new renderers are not appended here; seedInitialQueue
        // queues them afterwards, camera-centered spiral first, up to INITIAL_QUEUE_LIMIT entries.
        boolean advancedBackend = ClientToggleState.areRendererOptimizationsEnabled();
        this.chandlersoptimizations$loadingRenderers = advancedBackend;
        // Reset in finally so a failure while creating renderers cannot leave the markDirty
        // redirect refusing appends.
        try {
            for (int x = 0; x < this.renderChunksWide; ++x) {
                for (int y = 0; y < this.renderChunksTall; ++y) {
                    for (int z = 0; z < this.renderChunksDeep; ++z) {
                        // Index layout matches chunkRenderers everywhere else. The loops run x
                        // outermost and z innermost, so the id assigned below is creation order,
                        // not the array index, and doubles as the occlusion query slot.
                        int index = (z * this.renderChunksTall + y) * this.renderChunksWide + x;
                        this.chunkRenderers[index] = this.mc.terrainRenderer.createChunkRenderer(this.worldObj, this.tileEntities, x * 16, y * 16, z * 16, 16, this.glRenderListBase + renderListOffset);
                        if (this.occlusionEnabled) {
                            this.chunkRenderers[index].occlusionId = this.glOcclusionQueryBase.get(chunkIndex);
                        }
                        this.chunkRenderers[index].occlusionQuerying = false;
                        this.chunkRenderers[index].occlusionVisible = true;
                        this.chunkRenderers[index].visible = true;
                        this.chunkRenderers[index].id = chunkIndex++;
                        this.chunkRenderers[index].setDirty();
                        this.sortedChunkRenderers[index] = this.chunkRenderers[index];
                        if (!advancedBackend) {
                            this.chunkRenderersToUpdate.add(this.chunkRenderers[index]);
                        }
                        renderListOffset += 3;
                    }
                }
            }
        } finally {
            this.chandlersoptimizations$loadingRenderers = false;
        }
        // Backlog state is derived from the grid, so it is resynced only after every renderer
        // exists.
        this.chandlersoptimizations$resyncColumnBacklogState();
        // With a camera the grid is recentered and sorted by distance before seeding; without one,
        // seeding still runs, and because it finds no camera it queues renderers in grid index
        // order.
        if (this.mc.activeCamera != null) {
            this.markRenderersForNewPosition(MathHelper.floor(this.mc.activeCamera.getX()), MathHelper.floor(this.mc.activeCamera.getY()), MathHelper.floor(this.mc.activeCamera.getZ()));
            Arrays.sort(this.sortedChunkRenderers, new CameraSorter(this.mc.activeCamera));
            if (advancedBackend) {
                this.chandlersoptimizations$initialQueueSeedingInProgress = true;
                this.chandlersoptimizations$seedInitialQueue();
            }
        } else if (advancedBackend) {
            this.chandlersoptimizations$initialQueueSeedingInProgress = true;
            this.chandlersoptimizations$seedInitialQueue();
        }
        this.renderEntitiesStartupCounter = 2;
    }

    /**
     * Chooses the rebuild strategy on each call from the queue-optimization toggle; both
     * strategies return whether the work queued at the start was finished by this call.
     */
    @Overwrite
    public boolean updateRenderers(ICamera camera) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            return this.chandlersoptimizations$updateRenderersVanilla(camera);
        }
        return this.chandlersoptimizations$updateRenderersPrioritized(camera);
    }

    /**
     * The cached path needs the legacy terrain renderer, a call covering the whole sorted array,
     * and occlusion queries not in use together with the advanced OpenGL setting, because the
     * cache is built from the terrain-active list rather than from the requested slice.
     */
    @Overwrite
    private int renderSortedRenderers(int start, int end, int pass, double partialTick) {
        if (!ClientToggleState.areTerrainOptimizationsEnabled()) {
            return this.chandlersoptimizations$renderSortedRenderersOriginal(start, end, pass, partialTick);
        }

        boolean canUseLegacyCandidates = ClientToggleState.isTerrainCandidateCacheEnabled()
            && this.mc.terrainRenderer instanceof TerrainRendererLegacy
            && start == 0
            && end == this.sortedChunkRenderers.length
            && (!this.occlusionEnabled || !this.mc.gameSettings.advancedOpenGL.value);
        if (!canUseLegacyCandidates) {
            return this.chandlersoptimizations$renderSortedRenderersVanilla(start, end, pass, partialTick);
        }

        // The cache is rebuilt when invalidated, when the active set changed, or when the camera
        // moved more than 4 units since the last copy; otherwise both passes reuse the arrays from
        // the last build.
        if (!this.chandlersoptimizations$candidateCacheValid
            || this.chandlersoptimizations$terrainActiveOrderDirty
            || this.chandlersoptimizations$shouldRefreshTerrainOrder()) {
            this.chandlersoptimizations$buildLegacyCandidateCache();
        }

        // Shared counters are updated on pass 0 only, matching the other paths.
        if (pass == 0) {
            this.chandlersoptimizations$recordCachedLegacyCandidateMetrics();
            return this.chandlersoptimizations$submitLegacyCandidates(this.chandlersoptimizations$solidCandidates, this.chandlersoptimizations$solidCandidateCount, pass, partialTick);
        }

        // Pass is not 0 here, so the translucent submission is always given pass 1.
        return this.chandlersoptimizations$submitLegacyCandidates(this.chandlersoptimizations$translucentCandidates, this.chandlersoptimizations$translucentCandidateCount, 1, partialTick);
    }

    /**
     * Routes the append inside markDirty through queueRenderer so the side index, queue source and
     * backlog see it; when markQueued reports false the renderer is not appended and false is
     * returned to markDirty.
     */
    @Redirect(method = "markDirty", at = @At(
        value = "INVOKE",
        target = "Ljava/util/List;add(Ljava/lang/Object;)Z"
    ))
    private boolean chandlersoptimizations$trackDirtyQueueAdd(List<ChunkRenderer> list, Object value) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            return list.add((ChunkRenderer)value);
        }
        // During loadRenderers nothing is queued from here; seedInitialQueue queues the new grid
        // once it is complete.
        if (this.chandlersoptimizations$loadingRenderers) {
            return false;
        }
        return this.chandlersoptimizations$queueRenderer((ChunkRenderer)value,
            ClientProfilerState.QUEUE_SOURCE_BLOCK_DIRTY, ClientProfilerState.HOLE_REASON_BLOCK_DIRTY);
    }

    /**
     * With queue optimizations on, sections marked by a grid move are never appended here; only
     * the grid-reposition hole reason is recorded, and the TAIL hook's discovery pass decides what
     * to queue from the new position.
     */
    @Redirect(method = "markRenderersForNewPosition", at = @At(
        value = "INVOKE",
        target = "Ljava/util/List;add(Ljava/lang/Object;)Z"
    ))
    private boolean chandlersoptimizations$trackMovedQueueAdd(List<ChunkRenderer> list, Object value) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            return list.add((ChunkRenderer)value);
        }
        this.chandlersoptimizations$rememberHoleReason((ChunkRenderer)value, ClientProfilerState.HOLE_REASON_GRID_REPOSITION);
        return false;
    }

    /**
     * Membership tests in sortAndRender use the side index instead of a linear scan of the list.
     */
    @Redirect(method = "sortAndRender", at = @At(
        value = "INVOKE",
        target = "Ljava/util/List;contains(Ljava/lang/Object;)Z"
    ))
    private boolean chandlersoptimizations$useQueuedRendererSet(List<ChunkRenderer> list, Object value) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            return list.contains(value);
        }
        return this.chandlersoptimizations$updateQueue.contains(value);
    }

    /**
     * Handles sortAndRender's own append. It is accepted only while the queue is empty. With
     * build-frustum priority off the section is queued without culling; with it on and a saved
     * frustum it is culled first and queued only if visible or within the eager radius; with no
     * saved frustum, its current visible flag decides.
     */
    @Redirect(method = "sortAndRender", at = @At(
        value = "INVOKE",
        target = "Ljava/util/List;add(Ljava/lang/Object;)Z"
    ))
    private boolean chandlersoptimizations$trackSortQueueAdd(List<ChunkRenderer> list, Object value) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            return list.add((ChunkRenderer)value);
        }
        if (!this.chunkRenderersToUpdate.isEmpty()) {
            ClientProfilerState.recordBackgroundFrustumCheck(false);
            return false;
        }
        ChunkRenderer rendererToUpdate = (ChunkRenderer)value;
        if (!this.chandlersoptimizations$shouldApplyBuildFrustumPriority()) {
            boolean queued = this.chandlersoptimizations$queueRenderer(
                rendererToUpdate,
                ClientProfilerState.QUEUE_SOURCE_NORMAL_PRIMARY,
                ClientProfilerState.HOLE_REASON_NORMAL_FRONTIER_DELAY
            );
            ClientProfilerState.recordBackgroundFrustumCheck(queued);
            return queued;
        }
        // Culls with the frustum and partial tick saved by the last optimized clip, not with
        // anything computed in sortAndRender.
        if (this.chandlersoptimizations$lastFrustum != null) {
            rendererToUpdate.cull(this.chandlersoptimizations$lastFrustum, this.chandlersoptimizations$lastFrustumPartialTick);
            boolean queued = (rendererToUpdate.visible
                    || this.chandlersoptimizations$shouldEagerlyQueueRenderer(rendererToUpdate))
                && this.chandlersoptimizations$queueRenderer(
                    rendererToUpdate,
                    ClientProfilerState.QUEUE_SOURCE_NORMAL_PRIMARY,
                    ClientProfilerState.HOLE_REASON_NORMAL_FRONTIER_DELAY
                );
            ClientProfilerState.recordBackgroundFrustumCheck(queued);
            return queued;
        }
        // This branch records no background frustum check, unlike the two branches above.
        if (!rendererToUpdate.visible
                && !this.chandlersoptimizations$shouldEagerlyQueueRenderer(rendererToUpdate)) {
            return false;
        }
        return this.chandlersoptimizations$queueRenderer(
            rendererToUpdate,
            ClientProfilerState.QUEUE_SOURCE_NORMAL_PRIMARY,
            ClientProfilerState.HOLE_REASON_NORMAL_FRONTIER_DELAY
        );
    }

    /**
     * With queue optimizations off every reposition is timed and run. With them on,
     * markRenderersForNewPosition runs only when the camera has entered a different chunk column
     * since the last maintenance, so moving within one column skips the reposition entirely.
     */
    @Redirect(method = "sortAndRender", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/client/render/RenderGlobal;markRenderersForNewPosition(III)V"
    ))
    private void chandlersoptimizations$timeRendererReposition(RenderGlobal instance, int x, int y, int z) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            long startedNanos = System.nanoTime();
            try {
                this.markRenderersForNewPosition(x, y, z);
            } finally {
                ClientProfilerState.recordRendererRepositionTime(System.nanoTime() - startedNanos);
            }
            return;
        }
        this.chandlersoptimizations$runGridMaintenanceThisSort = this.chandlersoptimizations$shouldRunGridMaintenance();
        if (!this.chandlersoptimizations$runGridMaintenanceThisSort) {
            return;
        }
        long startedNanos = System.nanoTime();
        try {
            this.markRenderersForNewPosition(x, y, z);
        } finally {
            ClientProfilerState.recordRendererRepositionTime(System.nanoTime() - startedNanos);
        }
    }

    /**
     * With queue optimizations on, sortAndRender's full Arrays.sort of the renderer array is
     * skipped, not just left untimed; only the disabled path still sorts.
     */
    @Redirect(method = "sortAndRender", at = @At(
        value = "INVOKE",
        target = "Ljava/util/Arrays;sort([Ljava/lang/Object;Ljava/util/Comparator;)V"
    ))
    private void chandlersoptimizations$timeFullRendererSort(Object[] array, Comparator<? super Object> comparator) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            long startedNanos = System.nanoTime();
            Arrays.sort(array, comparator);
            ClientProfilerState.recordRendererGridSortTime(System.nanoTime() - startedNanos);
        }
    }

    /**
     * Runs before the grid moves, while the last-maintenance fields still hold the previous
     * center; the TAIL hook overwrites them, so the reseed decision has to be taken here.
     */
    @Inject(method = "markRenderersForNewPosition", at = @At("HEAD"))
    private void chandlersoptimizations$beginRendererReposition(int x, int y, int z, CallbackInfo ci) {
        // Arithmetic shift floors toward negative infinity: x = -5 gives -5 >> 4 = -1, the column
        // covering blocks -16 to -1, where integer division would give 0.
        int centerX = x >> 4;
        int centerZ = z >> 4;
        this.chandlersoptimizations$reseedQueueDuringGridMaintenance =
            this.chandlersoptimizations$shouldReseedQueueAfterGridMove(centerX, centerZ);
    }

    /**
     * A missing camera or an unknown previous center forces maintenance; otherwise it runs only
     * when floor(x) >> 4 or floor(z) >> 4 differs from the stored center. Example: moving from x =
     * 15.9 to 16.1 changes column 0 to 1 and triggers it.
     */
    @Unique
    private boolean chandlersoptimizations$shouldRunGridMaintenance() {
        double cameraX = this.mc.activeCamera != null ? this.mc.activeCamera.getX() : Double.NaN;
        double cameraZ = this.mc.activeCamera != null ? this.mc.activeCamera.getZ() : Double.NaN;
        if (Double.isNaN(cameraX) || Double.isNaN(cameraZ)) {
            return true;
        }
        int centerX = MathHelper.floor(cameraX) >> 4;
        int centerZ = MathHelper.floor(cameraZ) >> 4;
        if (this.chandlersoptimizations$lastGridMaintenanceChunkX == Integer.MIN_VALUE
                || this.chandlersoptimizations$lastGridMaintenanceChunkZ == Integer.MIN_VALUE) {
            return true;
        }
        return centerX != this.chandlersoptimizations$lastGridMaintenanceChunkX
                || centerZ != this.chandlersoptimizations$lastGridMaintenanceChunkZ;
    }

    /**
     * Returns false for the first maintenance after a reload, when no previous center is stored.
     * Otherwise moving from column (3, 7) to (4, 7) gives max(1, 0) = 1, which meets the threshold
     * of 1 and clears the queue.
     */
    @Unique
    private boolean chandlersoptimizations$shouldReseedQueueAfterGridMove(int centerX, int centerZ) {
        if (this.chandlersoptimizations$lastGridMaintenanceChunkX == Integer.MIN_VALUE
                || this.chandlersoptimizations$lastGridMaintenanceChunkZ == Integer.MIN_VALUE) {
            return false;
        }
        int deltaX = Math.abs(centerX - this.chandlersoptimizations$lastGridMaintenanceChunkX);
        int deltaZ = Math.abs(centerZ - this.chandlersoptimizations$lastGridMaintenanceChunkZ);
        return Math.max(deltaX, deltaZ) >= REPOSITION_QUEUE_RESEED_DISTANCE_CHUNKS;
    }

    /**
     * Both the general frustum toggle and the build-culling toggle must be on for queueing to cull
     * sections, for the clip to prune the queue, and for the prioritized drain to sort it.
     */
    @Unique
    private boolean chandlersoptimizations$shouldApplyBuildFrustumPriority() {
        return ClientToggleState.areFrustumOptimizationsEnabled()
            && ClientToggleState.isBuildFrustumCullingEnabled();
    }

    /**
     * Clips only the terrain-active list instead of every renderer, then, with build-frustum
     * priority on, removes queued sections that are neither visible nor within the eager radius.
     * It saves the frustum for queueing code, gathers onscreen statistics in the same loop, and
     * invalidates the candidate cache only when some active section's visible or occlusionVisible
     * flag changed.
     */
    @Overwrite
    public void clipRenderersByFrustum(CameraFrustum frustum, float partialTicks) {
        if (!ClientToggleState.areFrustumOptimizationsEnabled()) {
            this.chandlersoptimizations$clipRenderersByFrustumVanilla(frustum, partialTicks);
            return;
        }
        this.chandlersoptimizations$lastFrustum = frustum;
        this.chandlersoptimizations$lastFrustumPartialTick = partialTicks;
        int activeFrustumChecks = 0;
        int queueFrustumChecks = 0;
        int queuePruned = 0;
        int queuedSwept = 0;
        int activeRenderableSections = 0;
        int sectionsOnscreen = 0;
        int sectionsOnscreenBelowY128 = 0;
        double farthestRenderedDistanceChunks = 0.0D;
        boolean candidateVisibilityChanged = false;
        // With no camera, distances are measured from the origin.
        double cameraX = this.mc.activeCamera != null ? this.mc.activeCamera.getX(partialTicks) : 0.0D;
        double cameraY = this.mc.activeCamera != null ? this.mc.activeCamera.getY(partialTicks) : 0.0D;
        double cameraZ = this.mc.activeCamera != null ? this.mc.activeCamera.getZ(partialTicks) : 0.0D;

        long activeStartedNanos = System.nanoTime();
        for (int index = 0; index < this.chandlersoptimizations$terrainActiveChunkRenderers.size(); ++index) {
            ChunkRenderer renderer = this.chandlersoptimizations$terrainActiveChunkRenderers.get(index);
            if (renderer == null) {
                continue;
            }
            activeRenderableSections++;
            boolean wasVisible = renderer.visible;
            boolean wasOcclusionVisible = renderer.occlusionVisible;
            // A visible section is skipped on 15 of every 16 clips; a hidden one is culled on
            // every clip so it reappears as soon as it enters view.
            boolean skipStableVisibleCheck = renderer.visible
                && (((index + this.frustumCheckOffset) & ACTIVE_FRUSTUM_RECHECK_MASK) != 0);
            if (!skipStableVisibleCheck) {
                renderer.cull(frustum, partialTicks);
                activeFrustumChecks++;
            }
            // Sections whose cull was skipped still count with their previous flags.
            if (renderer.visible && renderer.occlusionVisible) {
                sectionsOnscreen++;
                if (renderer.posY < 128) {
                    sectionsOnscreenBelowY128++;
                }
                // Distance runs from the section center (corner + 8) to the interpolated camera,
                // in sections: a center 48 units away counts as 3.
                double chunkCenterX = renderer.posX + 8.0D;
                double chunkCenterY = renderer.posY + 8.0D;
                double chunkCenterZ = renderer.posZ + 8.0D;
                double deltaX = chunkCenterX - cameraX;
                double deltaY = chunkCenterY - cameraY;
                double deltaZ = chunkCenterZ - cameraZ;
                double distanceChunks = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / 16.0D;
                if (distanceChunks > farthestRenderedDistanceChunks) {
                    farthestRenderedDistanceChunks = distanceChunks;
                }
            }
            if (wasVisible != renderer.visible || wasOcclusionVisible != renderer.occlusionVisible) {
                candidateVisibilityChanged = true;
            }
        }
        this.frustumCheckOffset++;
        long activeElapsedNanos = System.nanoTime() - activeStartedNanos;

        long queueStartedNanos = System.nanoTime();
        if (this.chandlersoptimizations$shouldApplyBuildFrustumPriority()) {
            // In-place compaction: survivors are copied down to index write, then the leftover
            // tail is removed from the end backwards. Null entries are dropped without being
            // counted as pruned.
            int queueSize = this.chunkRenderersToUpdate.size();
            int write = 0;
            for (int read = 0; read < queueSize; ++read) {
                ChunkRenderer renderer = this.chunkRenderersToUpdate.get(read);
                if (renderer == null) {
                    continue;
                }
                queuedSwept++;
                // Terrain-active sections already went through the first loop on this clip, so
                // they are not culled a second time here.
                boolean terrainActive = this.chandlersoptimizations$terrainActiveChunkRendererSet.contains(renderer);

                if (!terrainActive) {
                    renderer.cull(frustum, partialTicks);
                    queueFrustumChecks++;
                }

                boolean keepQueued = renderer.visible
                    || this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer);
                // A pruned section loses its queue metadata, gets the pruned hole reason, and is
                // handed to the column backlog so discovery can queue it again later.
                if (!keepQueued) {
                    this.chandlersoptimizations$updateQueue.removeQueuedMetadata(renderer);
                    this.chandlersoptimizations$rememberHoleReason(renderer, ClientProfilerState.HOLE_REASON_FRUSTUM_QUEUE_PRUNED);
                    this.chandlersoptimizations$trackColumnBacklog(renderer);
                    queuePruned++;
                    continue;
                }

                if (write != read) {
                    this.chunkRenderersToUpdate.set(write, renderer);
                }
                write++;
            }

            for (int i = this.chunkRenderersToUpdate.size() - 1; i >= write; --i) {
                this.chunkRenderersToUpdate.remove(i);
            }
        }
        if (candidateVisibilityChanged) {
            this.chandlersoptimizations$candidateCacheValid = false;
        }
        ClientProfilerState.recordFrustumPhaseTimes(activeElapsedNanos, System.nanoTime() - queueStartedNanos, queuedSwept);
        ClientProfilerState.recordFrustumChecks(activeFrustumChecks, queueFrustumChecks, queuePruned);
        ClientProfilerState.setTerrainActiveRendererCount(activeRenderableSections);
        ClientProfilerState.setSectionsOnscreenCounts(sectionsOnscreen, sectionsOnscreenBelowY128);
        ClientProfilerState.setFarthestRenderedDistanceChunks(farthestRenderedDistanceChunks);
    }

    @Unique
    private boolean chandlersoptimizations$queueRenderer(ChunkRenderer renderer) {
        return this.chandlersoptimizations$queueRenderer(renderer, ClientProfilerState.QUEUE_SOURCE_UNKNOWN, ClientProfilerState.HOLE_REASON_UNKNOWN);
    }

    /**
     * Single path for appending when queue optimizations are on. If markQueued reports false
     * nothing else happens; otherwise the section is removed from the column backlog and then
     * appended to the shared list.
     */
    @Unique
    private boolean chandlersoptimizations$queueRenderer(ChunkRenderer renderer, int queueSource, int holeReason) {
        if (!this.chandlersoptimizations$updateQueue.markQueued(renderer, queueSource, holeReason)) {
            return false;
        }
        this.chandlersoptimizations$consumeColumnBacklog(renderer);
        this.chunkRenderersToUpdate.add(renderer);
        return true;
    }

    /**
     * Drops only the side-index entry; taking the renderer out of the list is left to the caller.
     */
    @Unique
    private void chandlersoptimizations$dequeueRenderer(ChunkRenderer renderer) {
        this.chandlersoptimizations$updateQueue.removeQueuedMetadata(renderer);
    }

    /**
     * Hands the list to the side index to clear along with its tracking, then flags the priority
     * order so the next prioritized drain re-sorts.
     */
    @Unique
    private void chandlersoptimizations$clearRendererUpdateQueue() {
        this.chandlersoptimizations$updateQueue.clearUpdateQueue(this.chunkRenderersToUpdate);
        this.chandlersoptimizations$chunkUpdateCoordinator.markQueuePriorityOrderDirty();
    }

    @Unique
    private void chandlersoptimizations$rememberHoleReason(ChunkRenderer renderer, int holeReason) {
        this.chandlersoptimizations$updateQueue.rememberHoleReason(renderer, holeReason);
    }

    @Unique
    private int chandlersoptimizations$consumeQueueSource(ChunkRenderer renderer) {
        return this.chandlersoptimizations$updateQueue.consumeQueueSource(renderer);
    }

    @Unique
    private int chandlersoptimizations$consumeHoleReason(ChunkRenderer renderer) {
        return this.chandlersoptimizations$updateQueue.consumeHoleReason(renderer);
    }

    /**
     * Per-frame discovery passes 20, 16 and 768 here, while seedInitialQueue passes 4096 for the
     * first two and the grid's column count, capped at 4096, for the last.
     */
    @Unique
    private void chandlersoptimizations$queueSpiralCandidates(
        ICamera camera,
        double partialTick,
        int targetQueueSize,
        int maxNewEntries,
        int maxColumnsToScan
    ) {
        this.chandlersoptimizations$chunkUpdateCoordinator.queueSpiralCandidates(
            camera,
            partialTick,
            targetQueueSize,
            maxNewEntries,
            maxColumnsToScan
        );
    }

    /**
     * Queues dirty sections from one column and returns how many were added, starting with the row
     * holding the column's top block, or fallbackChunkY when no height is known. With a camera and
     * inner-ring catch-up on, only rows flagged in the column's backlog mask follow; otherwise it
     * alternates below and above the preferred row until wanted is reached or rows run out.
     */
    @Unique
    private int chandlersoptimizations$queueSpiralColumn(int centerChunkX, int fallbackChunkY, int centerChunkZ, int wanted, int queueCapacity, ICamera camera) {
        if (wanted <= 0) {
            return 0;
        }
        int preferredChunkY = this.chandlersoptimizations$getPreferredChunkY(centerChunkX, centerChunkZ, fallbackChunkY);
        boolean canBypassPrioritization = camera != null && ClientToggleState.isInnerRingCatchupEnabled();
        // While seeding runs, the initial-seed source overrides both the catch-up and normal
        // sources.
        int primaryQueueSource = this.chandlersoptimizations$initialQueueSeedingInProgress
            ? ClientProfilerState.QUEUE_SOURCE_INITIAL_SEED
            : (canBypassPrioritization ? ClientProfilerState.QUEUE_SOURCE_CATCHUP_PRIMARY : ClientProfilerState.QUEUE_SOURCE_NORMAL_PRIMARY);
        int verticalQueueSource = this.chandlersoptimizations$initialQueueSeedingInProgress
            ? ClientProfilerState.QUEUE_SOURCE_INITIAL_SEED
            : (canBypassPrioritization ? ClientProfilerState.QUEUE_SOURCE_CATCHUP_BACKLOG : ClientProfilerState.QUEUE_SOURCE_NORMAL_VERTICAL);
        int added = 0;
        int attemptedMask = 0;
        int primarySectionAdded = this.chandlersoptimizations$queueSpiralSection(centerChunkX, preferredChunkY, centerChunkZ, queueCapacity, camera, primaryQueueSource);
        if (primarySectionAdded > 0) {
            // attemptedMask keeps one bit per row so a row is not tried twice; an int holds rows 0
            // to 31.
            attemptedMask |= 1 << preferredChunkY;
            added += primarySectionAdded;
            if (added >= wanted) {
                return added;
            }
        }

        if (canBypassPrioritization) {
            // The preferred row is masked out because it was just tried.
            int backlogMask = this.chandlersoptimizations$getColumnBacklogMaskAtChunkCoords(centerChunkX, centerChunkZ)
                & ~(1 << preferredChunkY);
            if (backlogMask != 0) {
                added += this.chandlersoptimizations$queueBacklogMaskSections(centerChunkX, preferredChunkY, centerChunkZ, wanted - added, queueCapacity, camera, backlogMask, verticalQueueSource);
                attemptedMask |= backlogMask;
                if (added >= wanted) {
                    return added;
                }
            }
            // The catch-up path never falls back to the full vertical walk, even when the backlog
            // mask is empty.
            return added;
        }

        // Example: preferred row 4 in a 16-tall grid gives maxYOffset = max(4, 11) = 11 and the
        // order 3, 5, 2, 6, 1, 7, 0, 8, then 9 to 15 once no rows remain below.
        int maxYOffset = Math.max(preferredChunkY, this.renderChunksTall - 1 - preferredChunkY);
        for (int i = 1; i <= maxYOffset && added < wanted; ++i) {
            int downChunkY = preferredChunkY - i;
            if (downChunkY >= 0) {
                if ((attemptedMask & (1 << downChunkY)) == 0) {
                    added += this.chandlersoptimizations$queueSpiralSection(centerChunkX, downChunkY, centerChunkZ, queueCapacity, camera, verticalQueueSource);
                }
                if (added >= wanted) {
                    return added;
                }
            }

            int upChunkY = preferredChunkY + i;
            if (upChunkY < this.renderChunksTall) {
                if ((attemptedMask & (1 << upChunkY)) == 0) {
                    added += this.chandlersoptimizations$queueSpiralSection(centerChunkX, upChunkY, centerChunkZ, queueCapacity, camera, verticalQueueSource);
                }
            }
        }
        return added;
    }

    /**
     * Same alternating walk as queueSpiralColumn, restricted to rows whose bit is set in
     * backlogMask; returns 0 when nothing is wanted or the mask is empty.
     */
    @Unique
    private int chandlersoptimizations$queueBacklogMaskSections(int centerChunkX, int preferredChunkY, int centerChunkZ, int wanted, int queueCapacity, ICamera camera, int backlogMask, int queueSource) {
        if (wanted <= 0 || backlogMask == 0) {
            return 0;
        }

        int added = 0;
        int maxYOffset = Math.max(preferredChunkY, this.renderChunksTall - 1 - preferredChunkY);
        for (int i = 1; i <= maxYOffset && added < wanted; ++i) {
            int downChunkY = preferredChunkY - i;
            if (downChunkY >= 0 && (backlogMask & (1 << downChunkY)) != 0) {
                added += this.chandlersoptimizations$queueSpiralSection(centerChunkX, downChunkY, centerChunkZ, queueCapacity, camera, queueSource);
                if (added >= wanted) {
                    return added;
                }
            }

            int upChunkY = preferredChunkY + i;
            if (upChunkY < this.renderChunksTall && (backlogMask & (1 << upChunkY)) != 0) {
                added += this.chandlersoptimizations$queueSpiralSection(centerChunkX, upChunkY, centerChunkZ, queueCapacity, camera, queueSource);
            }
        }

        return added;
    }

    /**
     * Samples the height at the column center (block offset 8) and maps the block below it to a
     * row. Example: height 70 gives (70 - 1) >> 4 = 4; a height of 300 in a 16-tall grid clamps to
     * 15; no world or a height of 0 or less returns the fallback.
     */
    @Unique
    private int chandlersoptimizations$getPreferredChunkY(int chunkX, int chunkZ, int fallbackChunkY) {
        if (this.worldObj == null) {
            return fallbackChunkY;
        }
        int worldX = (chunkX << 4) + 8;
        int worldZ = (chunkZ << 4) + 8;
        int heightValue = this.worldObj.getHeightValue(worldX, worldZ);
        if (heightValue <= 0) {
            return fallbackChunkY;
        }
        return MathHelper.clamp((heightValue - 1) >> 4, 0, this.renderChunksTall - 1);
    }

    /**
     * Returns 1 if the section at these chunk coordinates was queued and 0 otherwise. Missing,
     * clean or already queued sections are skipped without a hole reason; with build-frustum
     * priority and a saved frustum, a section culled as invisible and outside the eager radius is
     * rejected with one; a queue at queueCapacity also records a hole reason instead of queueing.
     */
    @Unique
    private int chandlersoptimizations$queueSpiralSection(int chunkX, int chunkY, int chunkZ, int queueCapacity, ICamera camera, int queueSource) {
        ChunkRenderer renderer = this.chandlersoptimizations$getChunkRendererAtChunkCoords(chunkX, chunkY, chunkZ);
        if (renderer == null || !renderer.dirty || this.chandlersoptimizations$updateQueue.contains(renderer)) {
            return 0;
        }
        if (this.chandlersoptimizations$shouldApplyBuildFrustumPriority() && this.chandlersoptimizations$lastFrustum != null) {
            long cullStartedNanos = System.nanoTime();
            renderer.cull(this.chandlersoptimizations$lastFrustum, this.chandlersoptimizations$lastFrustumPartialTick);
            // Cull time is recorded as catch-up time only when a camera was passed in.
            if (camera != null) {
                ClientProfilerState.recordLegacyDiscoveryCatchupCullTime(System.nanoTime() - cullStartedNanos);
            }
            if (!renderer.visible && !this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer)) {
                this.chandlersoptimizations$rememberHoleReason(renderer, ClientProfilerState.HOLE_REASON_FRUSTUM_DISCOVERY_REJECTED);
                ClientProfilerState.recordDiscoveryFrustumRejected(queueSource);
                return 0;
            }
        }
        if (this.chunkRenderersToUpdate.size() >= queueCapacity) {
            this.chandlersoptimizations$rememberHoleReason(renderer, ClientProfilerState.HOLE_REASON_QUEUE_FULL);
            return 0;
        }
        return this.chandlersoptimizations$queueRenderer(renderer, queueSource, ClientProfilerState.HOLE_REASON_NORMAL_FRONTIER_DELAY) ? 1 : 0;
    }

    @Unique
    private boolean chandlersoptimizations$isCatchupQueueSource(int queueSource) {
        return queueSource == ClientProfilerState.QUEUE_SOURCE_CATCHUP_PRIMARY
            || queueSource == ClientProfilerState.QUEUE_SOURCE_CATCHUP_BACKLOG;
    }

    /**
     * Maps world chunk coordinates onto the wrapping grid and returns the renderer only if it
     * currently sits at exactly those coordinates, so a slot still holding a section from the far
     * side of the ring yields null. Rows outside 0 to renderChunksTall - 1 and a grid not yet
     * created also yield null.
     */
    @Unique
    private ChunkRenderer chandlersoptimizations$getChunkRendererAtChunkCoords(int chunkX, int chunkY, int chunkZ) {
        if (this.chunkRenderers == null || chunkY < 0 || chunkY >= this.renderChunksTall) {
            return null;
        }

        // Java's % keeps the sign of the dividend: chunkX = -3 with 17 columns gives -3, corrected
        // here to 14.
        int realChunkX = chunkX % this.renderChunksWide;
        if (realChunkX < 0) {
            realChunkX += this.renderChunksWide;
        }

        int realChunkZ = chunkZ % this.renderChunksDeep;
        if (realChunkZ < 0) {
            realChunkZ += this.renderChunksDeep;
        }

        int index = (realChunkZ * this.renderChunksTall + chunkY) * this.renderChunksWide + realChunkX;
        if (index < 0 || index >= this.chunkRenderers.length) {
            return null;
        }

        ChunkRenderer renderer = this.chunkRenderers[index];
        if (renderer == null) {
            return null;
        }
        // Renderer positions are block coordinates, so they are compared with chunk << 4.
        if (renderer.posX != (chunkX << 4) || renderer.posY != (chunkY << 4) || renderer.posZ != (chunkZ << 4)) {
            return null;
        }
        return renderer;
    }

    @Unique
    private int chandlersoptimizations$getColumnIndexAtChunkCoords(int chunkX, int chunkZ) {
        return this.chandlersoptimizations$columnBacklog.getColumnIndexAtChunkCoords(
            chunkX,
            chunkZ,
            this.chunkRenderers,
            this.renderChunksWide,
            this.renderChunksTall,
            this.renderChunksDeep
        );
    }

    @Unique
    private int chandlersoptimizations$getColumnBacklogMaskAtChunkCoords(int chunkX, int chunkZ) {
        return this.chandlersoptimizations$columnBacklog.getColumnBacklogMaskAtChunkCoords(
            chunkX,
            chunkZ,
            this.chunkRenderers,
            this.renderChunksWide,
            this.renderChunksTall,
            this.renderChunksDeep
        );
    }

    @Unique
    private int chandlersoptimizations$getColumnBacklogCount(int columnIndex) {
        return this.chandlersoptimizations$columnBacklog.countAt(columnIndex);
    }

    /**
     * Adds a section removed from the queue to the backlog; when the tracker reports a change, the
     * coordinator is told its dirty candidates changed.
     */
    @Unique
    private void chandlersoptimizations$trackColumnBacklog(ChunkRenderer renderer) {
        boolean changed = this.chandlersoptimizations$columnBacklog.track(
            renderer,
            ClientToggleState.isInnerRingCatchupEnabled(),
            this.chunkRenderers,
            this.renderChunksWide,
            this.renderChunksTall,
            this.renderChunksDeep,
            this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkX(),
            this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkZ(),
            this.chandlersoptimizations$updateQueue
        );
        if (changed) {
            this.chandlersoptimizations$chunkUpdateCoordinator.markDirtyCandidatesChanged();
        }
    }

    /**
     * Called both when a section is queued and when it is rebuilt, so a section leaves the backlog
     * by either route.
     */
    @Unique
    private void chandlersoptimizations$consumeColumnBacklog(ChunkRenderer renderer) {
        this.chandlersoptimizations$columnBacklog.consume(
            renderer,
            ClientToggleState.isInnerRingCatchupEnabled(),
            this.chunkRenderers,
            this.renderChunksWide,
            this.renderChunksTall,
            this.renderChunksDeep,
            this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkX(),
            this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkZ(),
            this.chandlersoptimizations$updateQueue
        );
    }

    @Unique
    private void chandlersoptimizations$refreshColumnBacklogStateIfNeeded() {
        this.chandlersoptimizations$columnBacklog.refreshIfNeeded(
            ClientToggleState.isInnerRingCatchupEnabled(),
            this.chunkRenderers,
            this.renderChunksWide,
            this.renderChunksTall,
            this.renderChunksDeep,
            this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkX(),
            this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkZ(),
            this.chandlersoptimizations$updateQueue
        );
    }

    /**
     * Recomputes the backlog from the whole grid and then always tells the coordinator its
     * candidates changed; used after a reload and after every grid move.
     */
    @Unique
    private void chandlersoptimizations$resyncColumnBacklogState() {
        this.chandlersoptimizations$columnBacklog.resync(
            ClientToggleState.isInnerRingCatchupEnabled(),
            this.chunkRenderers,
            this.renderChunksWide,
            this.renderChunksTall,
            this.renderChunksDeep,
            this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkX(),
            this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkZ(),
            this.chandlersoptimizations$updateQueue
        );
        this.chandlersoptimizations$chunkUpdateCoordinator.markDirtyCandidatesChanged();
    }

    @Unique
    private boolean chandlersoptimizations$hasColumnBacklogAtRadius(int radius) {
        return this.chandlersoptimizations$columnBacklog.hasBacklogAtRadius(radius);
    }

    /**
     * Planning accessors read live state on each call; the coordinator gets a grid only after
     * loadRenderers has created chunkRenderers.
     */
    @Override
    @Unique
    public boolean chandlersoptimizations$hasChunkRenderersForPlanning() {
        return this.chunkRenderers != null;
    }

    @Override
    @Unique
    public int chandlersoptimizations$renderChunksWideForPlanning() {
        return this.renderChunksWide;
    }

    @Override
    @Unique
    public int chandlersoptimizations$renderChunksTallForPlanning() {
        return this.renderChunksTall;
    }

    @Override
    @Unique
    public int chandlersoptimizations$renderChunksDeepForPlanning() {
        return this.renderChunksDeep;
    }

    @Override
    @Unique
    public int chandlersoptimizations$updateQueueSizeForPlanning() {
        return this.chunkRenderersToUpdate.size();
    }

    @Override
    @Unique
    public boolean chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning() {
        return this.chandlersoptimizations$initialQueueSeedingInProgress;
    }

    @Override
    @Unique
    public boolean chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning() {
        return this.chandlersoptimizations$shouldApplyBuildFrustumPriority();
    }

    @Override
    @Unique
    public boolean chandlersoptimizations$isColumnBacklogScanExhaustedForView() {
        return this.chandlersoptimizations$columnBacklog.isScanExhaustedForView();
    }

    @Override
    @Unique
    public int chandlersoptimizations$columnBacklogCountLengthForPlanning() {
        return this.chandlersoptimizations$columnBacklog.countLength();
    }

    @Override
    @Unique
    public int chandlersoptimizations$columnBacklogRingCountLengthForPlanning() {
        return this.chandlersoptimizations$columnBacklog.ringCountLength();
    }

    @Override
    @Unique
    public boolean chandlersoptimizations$hasColumnBacklogAtRadiusForPlanning(int radius) {
        return this.chandlersoptimizations$hasColumnBacklogAtRadius(radius);
    }

    @Override
    @Unique
    public int chandlersoptimizations$getColumnBacklogCountForPlanning(int columnIndex) {
        return this.chandlersoptimizations$getColumnBacklogCount(columnIndex);
    }

    @Override
    @Unique
    public int chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(int chunkX, int chunkZ) {
        return this.chandlersoptimizations$getColumnIndexAtChunkCoords(chunkX, chunkZ);
    }

    @Override
    @Unique
    public void chandlersoptimizations$resetColumnBacklogForDiscovery() {
        this.chandlersoptimizations$columnBacklog.resetForDiscovery();
    }

    @Override
    @Unique
    public void chandlersoptimizations$clearColumnBacklogScanExhaustedForView() {
        this.chandlersoptimizations$columnBacklog.clearScanExhaustedForView();
    }

    @Override
    @Unique
    public void chandlersoptimizations$markColumnBacklogScanExhaustedForView() {
        this.chandlersoptimizations$columnBacklog.markScanExhaustedForView();
    }

    @Override
    @Unique
    public void chandlersoptimizations$refreshColumnBacklogStateIfNeededForPlanning() {
        this.chandlersoptimizations$refreshColumnBacklogStateIfNeeded();
    }

    /**
     * One CandidateKey per non-null queue entry, in queue order. The array is trimmed with
     * Arrays.copyOf when nulls were skipped, and an empty queue yields a zero-length array.
     */
    @Override
    @Unique
    public CandidateKey[] chandlersoptimizations$snapshotQueuedCandidatesForPlanning() {
        if (this.chunkRenderersToUpdate == null || this.chunkRenderersToUpdate.isEmpty()) {
            return new CandidateKey[0];
        }

        CandidateKey[] snapshots = new CandidateKey[this.chunkRenderersToUpdate.size()];
        int count = 0;
        for (ChunkRenderer renderer : this.chunkRenderersToUpdate) {
            if (renderer != null) {
                snapshots[count++] = CandidateKey.fromRenderer(renderer);
            }
        }
        return count == snapshots.length ? snapshots : Arrays.copyOf(snapshots, count);
    }

    @Override
    @Unique
    public CandidateKey[] chandlersoptimizations$snapshotBacklogCandidatesForPlanning() {
        return this.chandlersoptimizations$columnBacklog.snapshotTrackedCandidates();
    }

    /**
     * One snapshot per existing renderer in grid index order, capturing dirty, queued, visible,
     * eager-near and id as they are at the time of the call.
     */
    @Override
    @Unique
    public PlannerSectionSnapshot[] chandlersoptimizations$snapshotSectionStatesForPlanning() {
        if (this.chunkRenderers == null || this.chunkRenderers.length == 0) {
            return new PlannerSectionSnapshot[0];
        }

        PlannerSectionSnapshot[] snapshots = new PlannerSectionSnapshot[this.chunkRenderers.length];
        int count = 0;
        for (ChunkRenderer renderer : this.chunkRenderers) {
            if (renderer == null) {
                continue;
            }
            snapshots[count++] = new PlannerSectionSnapshot(
                CandidateKey.fromRenderer(renderer),
                renderer.dirty,
                this.chandlersoptimizations$updateQueue.contains(renderer),
                renderer.visible,
                this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer),
                renderer.id
            );
        }
        return count == snapshots.length ? snapshots : Arrays.copyOf(snapshots, count);
    }

    /**
     * One entry per grid column, sampled from its row-0 renderer: with y = 0 the index formula
     * reduces to z * tall * wide + x. The column's world chunk coordinates come from that
     * renderer's position because grid slots wrap.
     */
    @Override
    @Unique
    public PlannerColumnSnapshot[] chandlersoptimizations$snapshotColumnStatesForPlanning(int fallbackChunkY) {
        if (this.chunkRenderers == null || this.renderChunksWide <= 0 || this.renderChunksTall <= 0 || this.renderChunksDeep <= 0) {
            return new PlannerColumnSnapshot[0];
        }

        PlannerColumnSnapshot[] snapshots = new PlannerColumnSnapshot[this.renderChunksWide * this.renderChunksDeep];
        int count = 0;
        for (int realChunkZ = 0; realChunkZ < this.renderChunksDeep; ++realChunkZ) {
            for (int realChunkX = 0; realChunkX < this.renderChunksWide; ++realChunkX) {
                int rendererIndex = realChunkZ * this.renderChunksTall * this.renderChunksWide + realChunkX;
                if (rendererIndex < 0 || rendererIndex >= this.chunkRenderers.length) {
                    continue;
                }
                ChunkRenderer sample = this.chunkRenderers[rendererIndex];
                if (sample == null) {
                    continue;
                }
                int chunkX = sample.posX >> 4;
                int chunkZ = sample.posZ >> 4;
                int columnIndex = this.chandlersoptimizations$getColumnIndexAtChunkCoords(chunkX, chunkZ);
                int backlogCount = this.chandlersoptimizations$getColumnBacklogCount(columnIndex);
                snapshots[count++] = new PlannerColumnSnapshot(
                    chunkX,
                    chunkZ,
                    this.chandlersoptimizations$getPreferredChunkY(chunkX, chunkZ, fallbackChunkY),
                    this.chandlersoptimizations$getColumnBacklogMaskAtChunkCoords(chunkX, chunkZ),
                    backlogCount
                );
            }
        }
        return count == snapshots.length ? snapshots : Arrays.copyOf(snapshots, count);
    }

    /**
     * Copies the planes of the last saved frustum into a flat double array. With no saved frustum
     * the result is unavailable and positioned at the origin; if no camera can be found, or plane
     * data is missing or short, it is unavailable, carrying the camera position when one is known.
     */
    @Override
    @Unique
    public FrustumSnapshot chandlersoptimizations$createFrustumSnapshotForPlanning(float partialTick) {
        if (this.chandlersoptimizations$lastFrustum == null) {
            return FrustumSnapshot.unavailable(0.0D, 0.0D, 0.0D, partialTick);
        }

        // Uses the partial tick saved with the frustum, not the argument, so position and planes
        // describe the same moment; the argument is used only when no frustum is saved.
        float snapshotPartialTick = this.chandlersoptimizations$lastFrustumPartialTick;
        CameraFrustumAccessor accessor = (CameraFrustumAccessor)(Object)this.chandlersoptimizations$lastFrustum;
        ICamera camera = accessor.chandlersoptimizations$getCamera();
        if (camera == null) {
            camera = this.mc.activeCamera;
        }
        if (camera == null) {
            return FrustumSnapshot.unavailable(0.0D, 0.0D, 0.0D, snapshotPartialTick);
        }

        FrustumData frustumData = accessor.chandlersoptimizations$getFrustumData();
        if (frustumData == null || frustumData.frustumData == null || frustumData.frustumData.length < FrustumSnapshot.PLANE_COUNT) {
            return FrustumSnapshot.unavailable(camera.getX(snapshotPartialTick), camera.getY(snapshotPartialTick), camera.getZ(snapshotPartialTick), snapshotPartialTick);
        }

        double[] planeEquations = new double[FrustumSnapshot.PLANE_VALUE_COUNT];
        for (int plane = 0; plane < FrustumSnapshot.PLANE_COUNT; ++plane) {
            float[] sourcePlane = frustumData.frustumData[plane];
            if (sourcePlane == null || sourcePlane.length < FrustumSnapshot.VALUES_PER_PLANE) {
                return FrustumSnapshot.unavailable(camera.getX(snapshotPartialTick), camera.getY(snapshotPartialTick), camera.getZ(snapshotPartialTick), snapshotPartialTick);
            }

            // Only the first four values of each plane are copied, starting at plane *
            // VALUES_PER_PLANE.
            int offset = plane * FrustumSnapshot.VALUES_PER_PLANE;
            planeEquations[offset] = sourcePlane[0];
            planeEquations[offset + 1] = sourcePlane[1];
            planeEquations[offset + 2] = sourcePlane[2];
            planeEquations[offset + 3] = sourcePlane[3];
        }
        return FrustumSnapshot.of(camera.getX(snapshotPartialTick), camera.getY(snapshotPartialTick), camera.getZ(snapshotPartialTick), snapshotPartialTick, planeEquations);
    }

    @Override
    @Unique
    public int chandlersoptimizations$queueSpiralColumnForPlanning(int chunkX, int fallbackChunkY, int chunkZ, int wanted, int queueCapacity, ICamera camera) {
        return this.chandlersoptimizations$queueSpiralColumn(chunkX, fallbackChunkY, chunkZ, wanted, queueCapacity, camera);
    }

    /**
     * Queues one planned section through the same checks as spiral discovery; a null key queues
     * nothing.
     */
    @Override
    @Unique
    public int chandlersoptimizations$queuePlannedSectionForPlanning(CandidateKey key, int queueCapacity, int queueSource, ICamera camera) {
        if (key == null) {
            return 0;
        }
        return this.chandlersoptimizations$queueSpiralSection(key.chunkX(), key.chunkY(), key.chunkZ(), queueCapacity, camera, queueSource);
    }

    @Unique
    private void chandlersoptimizations$resetDiscoveryState() {
        this.chandlersoptimizations$chunkUpdateCoordinator.resetDiscoveryState();
    }

    @Unique
    private void chandlersoptimizations$resetDiscoveryState(int centerChunkX, int centerChunkZ) {
        this.chandlersoptimizations$chunkUpdateCoordinator.resetDiscoveryState(centerChunkX, centerChunkZ);
    }

    @Unique
    private void chandlersoptimizations$restartDiscoveryAtCurrentFrontier() {
        this.chandlersoptimizations$chunkUpdateCoordinator.restartDiscoveryAtCurrentFrontier();
    }

    @Unique
    private void chandlersoptimizations$resetCatchupCursor() {
        this.chandlersoptimizations$chunkUpdateCoordinator.resetCatchupCursor();
    }

    @Unique
    private int chandlersoptimizations$getDiscoveryQueueTarget() {
        return DISCOVERY_QUEUE_TARGET;
    }

    /**
     * Returns the fixed batch limit whatever target is passed in; the scan limit below behaves the
     * same way.
     */
    @Unique
    private int chandlersoptimizations$getDiscoveryBatchLimit(int discoveryQueueTarget) {
        return DISCOVERY_BATCH_LIMIT;
    }

    @Unique
    private int chandlersoptimizations$getDiscoveryScanLimit(int discoveryQueueTarget) {
        return DISCOVERY_SCAN_LIMIT;
    }

    /**
     * Rebuild pass used with queue optimizations off. Every queued section within squared distance
     * 256 of the camera is rebuilt this call in comparator order; at most two farther ones picked
     * by the comparator are considered after them. Rebuilt entries are removed from the queue.
     */
    @Unique
    private boolean chandlersoptimizations$updateRenderersVanilla(ICamera camera) {
        int numRenderersToUpdate = 2;
        ChunkRendererComparator chunkRendererComparator = new ChunkRendererComparator(camera);
        ChunkRenderer[] rendererUpdateOrder = new ChunkRenderer[numRenderersToUpdate];
        ArrayList<ChunkRenderer> vipRenderers = null;
        int queueSizePreFilter = this.chunkRenderersToUpdate.size();
        int vipSize = 0;
        for (int i = 0; i < queueSizePreFilter; ++i) {
            ChunkRenderer chunkRenderer = this.chunkRenderersToUpdate.get(i);
            if (chunkRenderer == null) {
                continue;
            }
            // Near entries are nulled in place rather than removed, so indices stay stable during
            // the scan; the compaction loop below drops the nulls.
            if (chunkRenderer.distanceToCameraSquared(camera) > 256.0F) {
                int layer;
                // The scan moves past slots that are empty or that the comparator does not rank
                // after this renderer, stopping at the first slot it does rank after it.
                for (layer = 0; layer < numRenderersToUpdate && (rendererUpdateOrder[layer] == null || chunkRendererComparator.compare(rendererUpdateOrder[layer], chunkRenderer) <= 0); ++layer) {
                }
                // Stepping back one gives the slot to take; a result of 0 or less means no slot is
                // taken. With two slots, a renderer is placed only when it passes both, and then
                // lands in slot 1.
                if (--layer <= 0) continue;
                // Moves lower slots one step toward index 0 before the new entry is written; with
                // layer 1 the loop body does not run.
                int shift = layer;
                while (--shift != 0) {
                    rendererUpdateOrder[shift - 1] = rendererUpdateOrder[shift];
                }
                rendererUpdateOrder[layer] = chunkRenderer;
                continue;
            }
            if (vipRenderers == null) {
                vipRenderers = new ArrayList<ChunkRenderer>();
            }
            ++vipSize;
            vipRenderers.add(chunkRenderer);
            this.chunkRenderersToUpdate.set(i, null);
        }
        long chunkWorkStartedNanos = System.nanoTime();
        int renderersUpdated = 0;
        if (vipRenderers != null) {
            if (vipRenderers.size() > 1) {
                vipRenderers.sort(chunkRendererComparator);
            }
            for (ChunkRenderer renderer : vipRenderers) {
                this.chandlersoptimizations$rebuildRendererVanilla(renderer);
                ++renderersUpdated;
            }
        }
        int normalPriorityRenderersUpdated = 0;
        // Slots are rebuilt from the last one down. A renderer in slot 0 that is not visible is
        // left unbuilt: its slot is cleared, so the compaction keeps it queued, and the loop ends.
        for (int layer = numRenderersToUpdate - 1; layer >= 0; --layer) {
            ChunkRenderer chunkRenderer = rendererUpdateOrder[layer];
            if (chunkRenderer == null) continue;
            if (!chunkRenderer.visible && layer != numRenderersToUpdate - 1) {
                rendererUpdateOrder[layer] = null;
                break;
            }
            this.chandlersoptimizations$rebuildRendererVanilla(chunkRenderer);
            ++normalPriorityRenderersUpdated;
            ++renderersUpdated;
        }
        int update = 0;
        int queueSizePostFilter = this.chunkRenderersToUpdate.size();
        int index;
        // Compaction keeps entries that are neither null nor still listed in rendererUpdateOrder,
        // copying them down to update, then removes the leftover tail from the end.
        for (index = 0; index != queueSizePostFilter; ++index) {
            ChunkRenderer chunkRenderer = this.chunkRenderersToUpdate.get(index);
            if (chunkRenderer == null) {
                continue;
            }
            boolean alreadyRebuilt = false;
            for (int layer = 0; layer < numRenderersToUpdate; ++layer) {
                if (chunkRenderer != rendererUpdateOrder[layer]) continue;
                alreadyRebuilt = true;
                break;
            }
            if (alreadyRebuilt) continue;
            if (update != index) {
                this.chunkRenderersToUpdate.set(update, chunkRenderer);
            }
            ++update;
        }
        while (--index >= update) {
            this.chunkRenderersToUpdate.remove(index);
        }
        // Budget and sort time are reported as zero because this path has neither.
        ClientProfilerState.setChunkBudgetTime(0L);
        ClientProfilerState.recordChunkSortTime(0L);
        ClientProfilerState.recordChunkWorkTime(System.nanoTime() - chunkWorkStartedNanos);
        // True only when every entry present at the start was rebuilt; nulls already in the list
        // count against it.
        return queueSizePreFilter == vipSize + normalPriorityRenderersUpdated;
    }

    /**
     * Rebuilds without queue bookkeeping: no source or hole reason is consumed, and the
     * terrain-active list and candidate cache are left alone.
     */
    @Unique
    private void chandlersoptimizations$rebuildRendererVanilla(ChunkRenderer renderer) {
        ClientProfilerState.onChunkRendererRebuild();
        long singleRebuildStartedNanos = System.nanoTime();
        renderer.rebuild();
        renderer.dirty = false;
        ClientProfilerState.recordChunkRebuildTime(System.nanoTime() - singleRebuildStartedNanos);
    }

    /**
     * Drains the queue front to back under a count cap and, when adaptive, a time budget. Sections
     * that are visible or within squared distance 256 always qualify; at most two others are
     * rebuilt per call, and further ones are skipped but stay queued. Returns true only when the
     * queue ends empty.
     */
    @Unique
    private boolean chandlersoptimizations$updateRenderersPrioritized(ICamera camera) {
        int queueSize = this.chunkRenderersToUpdate.size();
        if (queueSize <= 0) {
            ClientProfilerState.setChunkBudgetTime(0L);
            ClientProfilerState.recordChunkSortTime(0L);
            ClientProfilerState.recordChunkWorkTime(0L);
            return true;
        }

        boolean applyBuildFrustumPriority = this.chandlersoptimizations$shouldApplyBuildFrustumPriority();
        // The sort runs only when the coordinator has flagged the order as dirty, and is then
        // marked clean, so an unchanged queue is not re-sorted every frame.
        if (queueSize > 1 && applyBuildFrustumPriority && this.chandlersoptimizations$chunkUpdateCoordinator.isQueuePriorityOrderDirty()) {
            long queueSortStartedNanos = System.nanoTime();
            this.chunkRenderersToUpdate.sort((left, right) ->
                ChunkPriority.compareQueuedRenderers(left, right, camera)
            );
            ClientProfilerState.recordChunkSortTime(System.nanoTime() - queueSortStartedNanos);
            this.chandlersoptimizations$chunkUpdateCoordinator.markQueuePriorityOrderClean();
        } else {
            ClientProfilerState.recordChunkSortTime(0L);
        }

        boolean adaptiveBudgetEnabled = ClientToggleState.isAdaptiveRebuildBudgetEnabled();
        long scheduledBudgetNanos = this.chandlersoptimizations$getChunkRebuildBudgetNanos(queueSize);
        // With the adaptive budget off, both cap and minimum are 12, and the time check below
        // never fires, so up to 12 sections are rebuilt regardless of time.
        int maxRebuilds = adaptiveBudgetEnabled
            ? this.chandlersoptimizations$getChunkRebuildLimit(queueSize, scheduledBudgetNanos)
            : MAX_REBUILDS_PER_FRAME;
        int minimumRebuilds = adaptiveBudgetEnabled
            ? this.chandlersoptimizations$getMinimumChunkRebuilds(queueSize)
            : MAX_REBUILDS_PER_FRAME;
        ClientProfilerState.setChunkBudgetTime(scheduledBudgetNanos);
        long chunkWorkStartedNanos = System.nanoTime();
        int rebuilt = 0;
        int deferredRebuilt = 0;
        int index = 0;
        // index advances only past skipped sections; a rebuilt or null entry is removed at index,
        // so the next entry slides into its place.
        while (index < this.chunkRenderersToUpdate.size() && rebuilt < maxRebuilds) {
            ChunkRenderer renderer = this.chunkRenderersToUpdate.get(index);
            if (renderer == null) {
                this.chunkRenderersToUpdate.remove(index);
                continue;
            }
            boolean priorityChunk = renderer.visible
                || renderer.distanceToCameraSquared(camera) <= 256.0F;
            if (!priorityChunk && deferredRebuilt >= 2) {
                index++;
                continue;
            }

            // Example with the starting averages: estimate = max(1.5 ms * 1.25, 2.5 ms * 0.75) =
            // 1.875 ms and margin = max(0.25 ms, 0.469 ms) = 0.469 ms, so under a 6.5 ms budget
            // the loop stops once about 4.16 ms have passed and the minimum count is met.
            long elapsedNanos = System.nanoTime() - chunkWorkStartedNanos;
            long estimatedNextRebuildNanos = this.chandlersoptimizations$getConservativeChunkRebuildEstimateNanos();
            long safetyMarginNanos = Math.max(250_000L, estimatedNextRebuildNanos / 4L);
            if (adaptiveBudgetEnabled
                && rebuilt >= minimumRebuilds
                && elapsedNanos + estimatedNextRebuildNanos + safetyMarginNanos >= scheduledBudgetNanos) {
                break;
            }

            long singleRebuildStartedNanos = System.nanoTime();
            this.chandlersoptimizations$rebuildRenderer(renderer);
            long singleRebuildNanos = System.nanoTime() - singleRebuildStartedNanos;
            // Example: smoothed 1.5 ms and a 2 ms rebuild give 1.5 * 0.8 + 2 * 0.2 = 1.6 ms, while
            // a peak of 2.5 ms becomes max(2, 2.25) = 2.25 ms.
            this.chandlersoptimizations$smoothedChunkRebuildTimeNanos = this.chandlersoptimizations$smoothedChunkRebuildTimeNanos * 0.80D
                + singleRebuildNanos * 0.20D;
            this.chandlersoptimizations$peakChunkRebuildTimeNanos = Math.max(
                singleRebuildNanos,
                this.chandlersoptimizations$peakChunkRebuildTimeNanos * 0.90D
            );
            ClientProfilerState.recordChunkRebuildTime(singleRebuildNanos);
            this.chunkRenderersToUpdate.remove(index);
            rebuilt++;
            if (!priorityChunk) {
                deferredRebuilt++;
            }
        }
        // Entries from index onward were not reached and are reported as delayed by the budget;
        // sections skipped earlier in the scan are not counted.
        if (index < this.chunkRenderersToUpdate.size()) {
            ClientProfilerState.recordRebuildBudgetDelayed(this.chunkRenderersToUpdate.size() - index);
        }
        ClientProfilerState.recordChunkWorkTime(System.nanoTime() - chunkWorkStartedNanos);
        return this.chunkRenderersToUpdate.isEmpty();
    }

    /**
     * One rebuild is enough when frames already average 16 ms or more, or when 8 or fewer sections
     * wait; otherwise two are required before the budget may stop the loop.
     */
    @Unique
    private int chandlersoptimizations$getMinimumChunkRebuilds(int queueSize) {
        double smoothedFrameTimeMillis = ClientProfilerState.getSmoothedFrameTimeMillis();
        if (smoothedFrameTimeMillis >= 16.0D || queueSize <= 8) {
            return 1;
        }
        return MIN_REBUILDS_PER_FRAME;
    }

    /**
     * Maps the smoothed frame time to a budget: no data gives 4 ms, up to 10 ms gives 6.5 ms, up
     * to 14 ms gives 5 ms, up to 18 ms gives 3.75 ms, up to 24 ms gives 2.75 ms, and slower frames
     * 2 ms.
     */
    @Unique
    private long chandlersoptimizations$getChunkRebuildBudgetNanos(int queueSize) {
        if (!ClientToggleState.isAdaptiveRebuildBudgetEnabled()) {
            return 6_500_000L;
        }
        double smoothedFrameTimeMillis = ClientProfilerState.getSmoothedFrameTimeMillis();
        long budgetNanos = 4_000_000L;
        if (smoothedFrameTimeMillis <= 0.0D) {
            budgetNanos = 4_000_000L;
        } else if (smoothedFrameTimeMillis <= 10.0D) {
            budgetNanos = 6_500_000L;
        } else if (smoothedFrameTimeMillis <= 14.0D) {
            budgetNanos = 5_000_000L;
        } else if (smoothedFrameTimeMillis <= 18.0D) {
            budgetNanos = 3_750_000L;
        } else if (smoothedFrameTimeMillis <= 24.0D) {
            budgetNanos = 2_750_000L;
        } else {
            budgetNanos = 2_000_000L;
        }

        // Example: 12 ms frames with 30 queued sections get 5 ms + 1 ms = 6 ms, which
        // getChunkRebuildLimit turns into the full cap of 12.
        if (queueSize >= 28 && smoothedFrameTimeMillis > 0.0D && smoothedFrameTimeMillis <= 14.0D) {
            budgetNanos += 1_000_000L;
        }
        return budgetNanos;
    }

    /**
     * Cap follows the budget: 6 ms or more allows 12, 4.5 ms allows 10, 3 ms allows 8; below that,
     * 6 for short queues of 8 or fewer and 5 otherwise. Example: 3.75 ms allows 8.
     */
    @Unique
    private int chandlersoptimizations$getChunkRebuildLimit(int queueSize, long budgetNanos) {
        if (budgetNanos >= 6_000_000L) {
            return MAX_REBUILDS_PER_FRAME;
        }
        if (budgetNanos >= 4_500_000L) {
            return Math.min(MAX_REBUILDS_PER_FRAME, 10);
        }
        if (budgetNanos >= 3_000_000L) {
            return Math.min(MAX_REBUILDS_PER_FRAME, 8);
        }
        if (queueSize <= 8) {
            return Math.min(MAX_REBUILDS_PER_FRAME, 6);
        }
        return Math.min(MAX_REBUILDS_PER_FRAME, 5);
    }

    /**
     * Takes the larger of a padded average and a scaled-down peak, and never goes below 0.35 ms,
     * so a run of fast rebuilds cannot shrink the estimate to almost nothing.
     */
    @Unique
    private long chandlersoptimizations$getConservativeChunkRebuildEstimateNanos() {
        double estimateNanos = Math.max(
            this.chandlersoptimizations$smoothedChunkRebuildTimeNanos * 1.25D,
            this.chandlersoptimizations$peakChunkRebuildTimeNanos * 0.75D
        );
        return Math.max(350_000L, Math.round(estimateNanos));
    }

    /**
     * Order matters: terrain-active status and the dirty flag are read before rebuild so changes
     * can be detected after it, and source and hole reason are consumed before the side-index
     * entry is dropped at the end. The caller removes the entry from the list.
     */
    @Unique
    private void chandlersoptimizations$rebuildRenderer(ChunkRenderer renderer) {
        boolean wasTerrainActive = this.chandlersoptimizations$isTerrainActiveRenderer(renderer);
        int queueSource = this.chandlersoptimizations$consumeQueueSource(renderer);
        int holeReason = this.chandlersoptimizations$consumeHoleReason(renderer);
        boolean wasDirty = renderer != null && renderer.dirty;
        ClientProfilerState.onChunkRendererRebuild();
        this.chandlersoptimizations$consumeColumnBacklog(renderer);
        renderer.rebuild();
        // A hole counts as filled only when the section was dirty and now has geometry in at least
        // one pass.
        boolean filledLoadedHole = wasDirty && this.chandlersoptimizations$hasRenderableGeometry(renderer);
        ClientProfilerState.recordRendererRebuildDiagnostics(queueSource, holeReason, filledLoadedHole);
        renderer.dirty = false;
        this.chandlersoptimizations$candidateCacheValid = false;
        this.chandlersoptimizations$onTerrainRendererRebuilt(renderer, wasTerrainActive);
        this.chandlersoptimizations$dequeueRenderer(renderer);
    }

    /**
     * False for a null renderer or a missing empty array; otherwise true as soon as any pass is
     * not marked empty.
     */
    @Unique
    private boolean chandlersoptimizations$hasRenderableGeometry(ChunkRenderer renderer) {
        if (renderer == null || renderer.empty == null) {
            return false;
        }
        for (int i = 0; i < renderer.empty.length; ++i) {
            if (!renderer.empty[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the queue after a reload: spiral discovery from the camera first, with partial tick
     * 1.0, then any remaining renderers in grid index order until 4096 entries. The seeding flag
     * is cleared in finally, so later queueing records normal sources even if seeding throws.
     */
    @Unique
    private void chandlersoptimizations$seedInitialQueue() {
        try {
            if (this.mc.activeCamera != null) {
                this.chandlersoptimizations$queueSpiralCandidates(
                    this.mc.activeCamera,
                    1.0D,
                    INITIAL_QUEUE_LIMIT,
                    INITIAL_QUEUE_LIMIT,
                    Math.min(this.renderChunksWide * this.renderChunksDeep, INITIAL_QUEUE_LIMIT)
                );
            }
            if (this.chunkRenderersToUpdate.size() >= INITIAL_QUEUE_LIMIT) {
                return;
            }
            // Renderers already queued by the spiral pass are left to markQueued in queueRenderer
            // to decide on.
            for (ChunkRenderer renderer : this.chunkRenderers) {
                if (this.chunkRenderersToUpdate.size() >= INITIAL_QUEUE_LIMIT) {
                    break;
                }
                this.chandlersoptimizations$queueRenderer(renderer, ClientProfilerState.QUEUE_SOURCE_INITIAL_SEED, ClientProfilerState.HOLE_REASON_UNKNOWN);
            }
        } finally {
            this.chandlersoptimizations$initialQueueSeedingInProgress = false;
        }
    }

    /**
     * A null renderer or a missing camera counts as near, so queueing is not blocked when distance
     * cannot be measured; with the eager toggle off, no section counts as near.
     */
    @Unique
    private boolean chandlersoptimizations$shouldEagerlyQueueRenderer(ChunkRenderer renderer) {
        if (renderer == null || this.mc.activeCamera == null) {
            return true;
        }
        if (!ClientToggleState.isEagerNearQueueEnabled()) {
            return false;
        }
        return renderer.distanceToCameraSquared(this.mc.activeCamera) <= EAGER_QUEUE_DISTANCE_SQ;
    }

    /**
     * Runs after every grid move: marks order and cache stale, optionally clears the queue and
     * restarts discovery at the new center, prunes inactive sections, resyncs the backlog and
     * queues from the new position straight away. The new center and the reset reseed flag are
     * written in finally, so the next move always compares against this one.
     */
    @Inject(method = "markRenderersForNewPosition", at = @At("TAIL"))
    private void chandlersoptimizations$pruneTerrainActiveRenderers(int x, int y, int z, CallbackInfo ci) {
        if (!ClientToggleState.areRendererOptimizationsEnabled()) {
            return;
        }
        this.chandlersoptimizations$terrainActiveOrderDirty = true;
        this.chandlersoptimizations$candidateCacheValid = false;
        int centeredChunkX = x >> 4;
        int centeredChunkZ = z >> 4;
        try {
            // Set only when the HEAD hook saw a previous center at least one column away.
            if (this.chandlersoptimizations$reseedQueueDuringGridMaintenance) {
                this.chandlersoptimizations$clearRendererUpdateQueue();
                this.chandlersoptimizations$resetDiscoveryState(centeredChunkX, centeredChunkZ);
            }
            this.chandlersoptimizations$pruneTerrainActiveRendererList();
            this.chandlersoptimizations$resyncColumnBacklogState();
            if (this.mc.activeCamera != null) {
                int discoveryQueueTarget = this.chandlersoptimizations$getDiscoveryQueueTarget();
                this.chandlersoptimizations$queueSpiralCandidates(
                    this.mc.activeCamera,
                    1.0D,
                    discoveryQueueTarget,
                    this.chandlersoptimizations$getDiscoveryBatchLimit(discoveryQueueTarget),
                    this.chandlersoptimizations$getDiscoveryScanLimit(discoveryQueueTarget)
                );
            }
        } finally {
            this.chandlersoptimizations$lastGridMaintenanceChunkX = centeredChunkX;
            this.chandlersoptimizations$lastGridMaintenanceChunkZ = centeredChunkZ;
            this.chandlersoptimizations$reseedQueueDuringGridMaintenance = false;
        }
    }

    /**
     * Refreshes the copied active list, hands it to the backend, and keeps the resulting arrays,
     * opaque plan and statistics; the statistics are replayed each frame by
     * recordCachedLegacyCandidateMetrics while the cache stays valid.
     */
    @Unique
    private void chandlersoptimizations$buildLegacyCandidateCache() {
        long startedNanos = System.nanoTime();
        this.chandlersoptimizations$refreshSortedTerrainActiveChunkRenderers();

        ChunkRenderer[] sortedRenderers = this.chandlersoptimizations$sortedTerrainActiveChunkRenderers;
        int sortedRenderersCount = this.chandlersoptimizations$sortedTerrainActiveChunkRendererCount;
        LegacyTerrainBackend.BuildResult buildResult = this.chandlersoptimizations$legacyTerrainBackend.buildCandidateCache(
            sortedRenderers,
            sortedRenderersCount,
            this.mc,
            this.occlusionEnabled
        );

        this.chandlersoptimizations$opaqueDrawPlan = buildResult.opaquePlan;
        this.chandlersoptimizations$solidCandidates = buildResult.opaquePlan.getRenderers();
        this.chandlersoptimizations$solidCandidateCount = buildResult.solidCandidateCount;
        this.chandlersoptimizations$translucentCandidates = buildResult.translucentCandidates;
        this.chandlersoptimizations$translucentCandidateCount = buildResult.translucentCandidateCount;
        this.chandlersoptimizations$cachedRenderersLoaded = buildResult.renderersLoaded;
        this.chandlersoptimizations$cachedRenderersSkippingRenderPass = buildResult.renderersSkippingRenderPass;
        this.chandlersoptimizations$cachedRenderersBeingClipped = buildResult.renderersBeingClipped;
        this.chandlersoptimizations$cachedRenderersBeingOccluded = buildResult.renderersBeingOccluded;
        this.chandlersoptimizations$cachedRenderersBeingRendered = buildResult.renderersBeingRendered;
        this.chandlersoptimizations$cachedSectionsOnscreen = buildResult.sectionsOnscreen;
        this.chandlersoptimizations$cachedSectionsOnscreenBelowY128 = buildResult.sectionsOnscreenBelowY128;
        this.chandlersoptimizations$cachedFarthestRenderedDistanceChunks = buildResult.farthestRenderedDistanceChunks;

        ClientProfilerState.recordTerrainScanTime(System.nanoTime() - startedNanos);
        ClientProfilerState.recordTerrainActiveSortTime(buildResult.orderTimeNanos);
        this.chandlersoptimizations$candidateCacheValid = true;
    }

    /**
     * Adds cached counts to the shared counters because the cached draw skips the per-renderer
     * scan that would otherwise increment them each frame.
     */
    @Unique
    private void chandlersoptimizations$recordCachedLegacyCandidateMetrics() {
        this.renderersLoaded += this.chandlersoptimizations$cachedRenderersLoaded;
        this.renderersSkippingRenderPass += this.chandlersoptimizations$cachedRenderersSkippingRenderPass;
        this.renderersBeingClipped += this.chandlersoptimizations$cachedRenderersBeingClipped;
        this.renderersBeingOccluded += this.chandlersoptimizations$cachedRenderersBeingOccluded;
        this.renderersBeingRendered += this.chandlersoptimizations$cachedRenderersBeingRendered;
        ClientProfilerState.setTerrainActiveRendererCount(this.chandlersoptimizations$terrainActiveChunkRenderers.size());
        ClientProfilerState.setSectionsOnscreenCounts(this.chandlersoptimizations$cachedSectionsOnscreen, this.chandlersoptimizations$cachedSectionsOnscreenBelowY128);
        ClientProfilerState.setFarthestRenderedDistanceChunks(this.chandlersoptimizations$cachedFarthestRenderedDistanceChunks);
        ClientProfilerState.setLegacyTerrainCandidateCounts(this.chandlersoptimizations$solidCandidateCount, this.chandlersoptimizations$translucentCandidateCount);
    }

    /**
     * A section counts as active only when compiled and not empty; the compiled flag is read
     * through ChunkRendererAccessor.
     */
    @Unique
    private boolean chandlersoptimizations$isTerrainActiveRenderer(ChunkRenderer renderer) {
        return renderer != null
            && ((ChunkRendererAccessor)renderer).chandlersoptimizations$isCompiled()
            && !renderer.isEmpty();
    }

    /**
     * Only transitions change the list: becoming active appends, with the set guarding against a
     * duplicate, and becoming inactive removes. A section active before and after stays where it
     * is and marks nothing dirty.
     */
    @Unique
    private void chandlersoptimizations$onTerrainRendererRebuilt(ChunkRenderer renderer, boolean wasTerrainActive) {
        boolean isTerrainActive = this.chandlersoptimizations$isTerrainActiveRenderer(renderer);
        if (!wasTerrainActive && isTerrainActive) {
            if (this.chandlersoptimizations$terrainActiveChunkRendererSet.add(renderer)) {
                this.chandlersoptimizations$terrainActiveChunkRenderers.add(renderer);
            }
            this.chandlersoptimizations$terrainActiveOrderDirty = true;
            this.chandlersoptimizations$candidateCacheValid = false;
            return;
        }
        if (wasTerrainActive && !isTerrainActive) {
            if (this.chandlersoptimizations$terrainActiveChunkRendererSet.remove(renderer)) {
                this.chandlersoptimizations$terrainActiveChunkRenderers.remove(renderer);
            }
            this.chandlersoptimizations$terrainActiveOrderDirty = true;
            this.chandlersoptimizations$candidateCacheValid = false;
        }
    }

    /**
     * Walks backwards so each removal does not shift entries not yet visited, and keeps the set in
     * step with the list.
     */
    @Unique
    private void chandlersoptimizations$pruneTerrainActiveRendererList() {
        for (int i = this.chandlersoptimizations$terrainActiveChunkRenderers.size() - 1; i >= 0; --i) {
            ChunkRenderer renderer = this.chandlersoptimizations$terrainActiveChunkRenderers.get(i);
            if (this.chandlersoptimizations$isTerrainActiveRenderer(renderer)) {
                continue;
            }
            this.chandlersoptimizations$terrainActiveChunkRenderers.remove(i);
            this.chandlersoptimizations$terrainActiveChunkRendererSet.remove(renderer);
        }
    }

    /**
     * Copies the active list into the reusable array only when the order is dirty or the camera
     * moved enough, keeping list order, and stores the camera position used by
     * shouldRefreshTerrainOrder.
     */
    @Unique
    private void chandlersoptimizations$refreshSortedTerrainActiveChunkRenderers() {
        int terrainActiveRendererCount = this.chandlersoptimizations$terrainActiveChunkRenderers.size();
        ClientProfilerState.setTerrainActiveRendererCount(terrainActiveRendererCount);
        if (!this.chandlersoptimizations$terrainActiveOrderDirty && !this.chandlersoptimizations$shouldRefreshTerrainOrder()) {
            return;
        }
        if (this.chandlersoptimizations$sortedTerrainActiveChunkRenderers.length < terrainActiveRendererCount) {
            this.chandlersoptimizations$sortedTerrainActiveChunkRenderers = new ChunkRenderer[terrainActiveRendererCount];
        }
        this.chandlersoptimizations$sortedTerrainActiveChunkRendererCount = terrainActiveRendererCount;
        for (int i = 0; i < terrainActiveRendererCount; ++i) {
            this.chandlersoptimizations$sortedTerrainActiveChunkRenderers[i] =
                this.chandlersoptimizations$terrainActiveChunkRenderers.get(i);
        }
        if (this.mc.activeCamera != null) {
            this.chandlersoptimizations$lastTerrainOrderX = this.mc.activeCamera.getX();
            this.chandlersoptimizations$lastTerrainOrderY = this.mc.activeCamera.getY();
            this.chandlersoptimizations$lastTerrainOrderZ = this.mc.activeCamera.getZ();
        } else {
            this.chandlersoptimizations$lastTerrainOrderX = Double.NaN;
            this.chandlersoptimizations$lastTerrainOrderY = Double.NaN;
            this.chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
        }
        this.chandlersoptimizations$terrainActiveOrderDirty = false;
    }

    /**
     * Refreshes once the camera moved more than 4 units (squared distance above 16) since the last
     * copy; with no stored position it always refreshes, and with no camera it never does.
     */
    @Unique
    private boolean chandlersoptimizations$shouldRefreshTerrainOrder() {
        if (this.mc.activeCamera == null) {
            return false;
        }
        if (Double.isNaN(this.chandlersoptimizations$lastTerrainOrderX)
                || Double.isNaN(this.chandlersoptimizations$lastTerrainOrderY)
                || Double.isNaN(this.chandlersoptimizations$lastTerrainOrderZ)) {
            return true;
        }
        double deltaX = this.mc.activeCamera.getX() - this.chandlersoptimizations$lastTerrainOrderX;
        double deltaY = this.mc.activeCamera.getY() - this.chandlersoptimizations$lastTerrainOrderY;
        double deltaZ = this.mc.activeCamera.getZ() - this.chandlersoptimizations$lastTerrainOrderZ;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > 16.0D;
    }

    /**
     * Pass 1 prepares a translucent replay from the candidates and, when the backend asks for an
     * immediate draw, calls callAllDisplayLists, which plays the pending replay; fog is disabled
     * around it when the fog setting is off. Any other pass submits the stored opaque plan and
     * does not read the candidates argument.
     */
    @Unique
    private int chandlersoptimizations$submitLegacyCandidates(ChunkRenderer[] candidates, int candidateCount, int pass, double partialTick) {
        if (pass == 1) {
            boolean fancyFog = this.mc.gameSettings.fog.value;
            if (!fancyFog) {
                GL11.glDisable(GL11.GL_FOG);
            }

            LegacyTerrainBackend.TranslucentReplayResult replayResult = this.chandlersoptimizations$legacyTerrainBackend.prepareTranslucentReplay(
                candidates,
                candidateCount,
                pass,
                this.mc
            );
            if (replayResult.drawImmediately) {
                this.callAllDisplayLists(pass, partialTick);
            }

            if (!fancyFog) {
                GL11.glEnable(GL11.GL_FOG);
            }

            ClientProfilerState.recordLegacyTranslucentPrepassTime(replayResult.submitTimeNanos);
            ClientProfilerState.recordTerrainSubmitTime(replayResult.submitTimeNanos);
            ClientProfilerState.setLegacyTerrainDrawCount(pass, replayResult.addedWorldRenderers);
            return replayResult.addedWorldRenderers;
        }

        LegacyTerrainBackend.SubmitResult submitResult = this.chandlersoptimizations$legacyTerrainBackend.submitOpaquePlan(this.chandlersoptimizations$opaqueDrawPlan, this.chandlersoptimizations$solidCandidateCount, partialTick, this.mc);
        ClientProfilerState.recordLegacySolidSubmitTime(submitResult.submitTimeNanos);
        ClientProfilerState.recordTerrainSubmitTime(submitResult.submitTimeNanos);
        ClientProfilerState.setLegacyTerrainDrawCount(pass, submitResult.addedWorldRenderers);
        return submitResult.addedWorldRenderers;
    }

    /**
     * Clip used with frustum optimizations off: every non-empty renderer is considered, hidden
     * ones are culled on every call and visible ones only when (index + offset) & 0xF is 0. No
     * frustum is saved, so queueing code culls nothing on this path.
     */
    @Unique
    private void chandlersoptimizations$clipRenderersByFrustumVanilla(CameraFrustum frustum, float partialTicks) {
        int frustumChecks = 0;
        long startedNanos = System.nanoTime();
        for (int index = 0; index < this.chunkRenderers.length; ++index) {
            ChunkRenderer renderer = this.chunkRenderers[index];
            if (renderer.isEmpty()) {
                continue;
            }
            if (!renderer.visible || ((index + this.frustumCheckOffset) & 0xF) == 0) {
                renderer.cull(frustum, partialTicks);
                frustumChecks++;
            }
        }
        this.frustumCheckOffset++;
        ClientProfilerState.recordFrustumPhaseTimes(System.nanoTime() - startedNanos, 0L, frustumChecks);
        ClientProfilerState.recordFrustumChecks(frustumChecks, 0, 0);
    }

    /**
     * Used when terrain optimizations are off. It scans the requested slice, counts statistics on
     * pass 0, collects drawable renderers and groups their list calls into display lists that
     * share a render origin, then calls them all. It reads the active camera without a null check.
     */
    @Unique
    private int chandlersoptimizations$renderSortedRenderersOriginal(int start, int end, int pass, double partialTick) {
        this.glRenderLists.clear();
        int renderersRendered = 0;
        int sectionsOnscreenBelowY128 = 0;
        double farthestRenderedDistanceChunks = 0.0D;
        double cameraX = this.mc.activeCamera.getX((float)partialTick);
        double cameraY = this.mc.activeCamera.getY((float)partialTick);
        double cameraZ = this.mc.activeCamera.getZ((float)partialTick);
        long scanStartedNanos = System.nanoTime();
        for (int i = start; i < end; ++i) {
            ChunkRenderer renderer = this.sortedChunkRenderers[i];
            if (pass == 0) {
                ++this.renderersLoaded;
                if (renderer.empty[pass]) {
                    ++this.renderersSkippingRenderPass;
                } else if (!renderer.visible) {
                    ++this.renderersBeingClipped;
                } else if (this.occlusionEnabled && !renderer.occlusionVisible) {
                    ++this.renderersBeingOccluded;
                } else {
                    ++this.renderersBeingRendered;
                    if (renderer.posY < 128) {
                        sectionsOnscreenBelowY128++;
                    }
                    double chunkCenterX = renderer.posX + 8.0D;
                    double chunkCenterY = renderer.posY + 8.0D;
                    double chunkCenterZ = renderer.posZ + 8.0D;
                    double deltaX = chunkCenterX - cameraX;
                    double deltaY = chunkCenterY - cameraY;
                    double deltaZ = chunkCenterZ - cameraZ;
                    double distanceChunks = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / 16.0D;
                    if (distanceChunks > farthestRenderedDistanceChunks) {
                        farthestRenderedDistanceChunks = distanceChunks;
                    }
                }
            }
            // Only non-empty, visible and, with occlusion on, unoccluded sections with a valid
            // list id are drawn.
            if (renderer.empty[pass] || !renderer.visible || this.occlusionEnabled && !renderer.occlusionVisible) continue;
            int listId = renderer.getList(pass);
            if (listId < 0) continue;
            this.glRenderLists.add(renderer);
            ++renderersRendered;
        }
        ClientProfilerState.recordTerrainScanTime(System.nanoTime() - scanStartedNanos);
        ClientProfilerState.setLegacyTerrainCandidateCount(pass, renderersRendered);
        if (pass == 0) {
            ClientProfilerState.setTerrainActiveRendererCount(Math.max(0, this.renderersLoaded - this.renderersSkippingRenderPass));
            ClientProfilerState.setSectionsOnscreenCounts(this.renderersBeingRendered, sectionsOnscreenBelowY128);
            ClientProfilerState.setFarthestRenderedDistanceChunks(farthestRenderedDistanceChunks);
        }
        long submitStartedNanos = System.nanoTime();
        int currentBuffer = 0;
        for (DisplayList displayList : this.allDisplayLists) {
            displayList.clear();
        }
        for (ChunkRenderer chunkRenderer : this.glRenderLists) {
            // Renderers with the same render origin share one display list; a new origin takes the
            // next unused one, positioned relative to the interpolated camera.
            int displayListIndex = -1;
            for (int i = 0; i < currentBuffer; ++i) {
                if (!this.allDisplayLists[i].isSetToPos(chunkRenderer.xRender, chunkRenderer.yRender, chunkRenderer.zRender)) continue;
                displayListIndex = i;
            }
            if (displayListIndex < 0) {
                displayListIndex = currentBuffer++;
                this.allDisplayLists[displayListIndex].setToPos(chunkRenderer.xRender, chunkRenderer.yRender, chunkRenderer.zRender, cameraX, cameraY, cameraZ);
            }
            this.allDisplayLists[displayListIndex].addCallToList(chunkRenderer.getList(pass));
        }
        if (!this.mc.gameSettings.fog.value) {
            GL11.glDisable(GL11.GL_FOG);
        }
        this.callAllDisplayLists(pass, partialTick);
        if (!this.mc.gameSettings.fog.value) {
            GL11.glEnable(GL11.GL_FOG);
        }
        long submitTimeNanos = System.nanoTime() - submitStartedNanos;
        if (pass == 0) {
            ClientProfilerState.recordLegacySolidSubmitTime(submitTimeNanos);
        }
        ClientProfilerState.recordTerrainSubmitTime(submitTimeNanos);
        ClientProfilerState.setLegacyTerrainDrawCount(pass, renderersRendered);
        return renderersRendered;
    }

    /**
     * Fallback when the cached path cannot be used. Pass 1 hands the collected renderers to the
     * backend's translucent replay. Pass 0 groups list calls by render origin.
     */
    @Unique
    private int chandlersoptimizations$renderSortedRenderersVanilla(int start, int end, int pass, double partialTick) {
        this.glRenderLists.clear();
        int renderersRendered = 0;
        long scanStartedNanos = System.nanoTime();
        for (int i = start; i < end; ++i) {
            if (pass == 0) {
                ++this.renderersLoaded;
                if (this.sortedChunkRenderers[i].empty[pass]) {
                    ++this.renderersSkippingRenderPass;
                } else if (!this.sortedChunkRenderers[i].visible) {
                    ++this.renderersBeingClipped;
                } else if (this.occlusionEnabled && !this.sortedChunkRenderers[i].occlusionVisible) {
                    ++this.renderersBeingOccluded;
                } else {
                    ++this.renderersBeingRendered;
                }
            }
            if (this.sortedChunkRenderers[i].empty[pass] || !this.sortedChunkRenderers[i].visible || this.occlusionEnabled && !this.sortedChunkRenderers[i].occlusionVisible) continue;
            int listId = this.sortedChunkRenderers[i].getList(pass);
            if (listId < 0) continue;
            this.glRenderLists.add(this.sortedChunkRenderers[i]);
            ++renderersRendered;
        }
        ClientProfilerState.recordTerrainScanTime(System.nanoTime() - scanStartedNanos);
        ClientProfilerState.setLegacyTerrainCandidateCount(pass, renderersRendered);
        if (pass == 0) {
            ClientProfilerState.setTerrainActiveRendererCount(Math.max(0, this.renderersLoaded - this.renderersSkippingRenderPass));
        }
        if (pass == 1) {
            boolean fancyFog = this.mc.gameSettings.fog.value;
            if (!fancyFog) {
                GL11.glDisable(GL11.GL_FOG);
            }

            LegacyTerrainBackend.TranslucentReplayResult replayResult = this.chandlersoptimizations$legacyTerrainBackend.prepareTranslucentReplay(
                this.glRenderLists,
                pass,
                this.mc
            );
            if (replayResult.drawImmediately) {
                this.callAllDisplayLists(pass, partialTick);
            }

            if (!fancyFog) {
                GL11.glEnable(GL11.GL_FOG);
            }

            ClientProfilerState.recordLegacyTranslucentPrepassTime(replayResult.submitTimeNanos);
            ClientProfilerState.recordTerrainSubmitTime(replayResult.submitTimeNanos);
            ClientProfilerState.setLegacyTerrainDrawCount(pass, replayResult.addedWorldRenderers);
            return replayResult.addedWorldRenderers;
        }
        long submitStartedNanos = System.nanoTime();
        double xPos = this.mc.activeCamera.getX((float)partialTick);
        double yPos = this.mc.activeCamera.getY((float)partialTick);
        double zPos = this.mc.activeCamera.getZ((float)partialTick);
        int currentBuffer = 0;
        boolean fogEnabled = this.mc.gameSettings.fog.value;
        this.chandlersoptimizations$clearDisplayLists();
        if (!fogEnabled) {
            GL11.glDisable(GL11.GL_FOG);
        }
        for (ChunkRenderer chunkRenderer : this.glRenderLists) {
            int displayListIndex = this.chandlersoptimizations$findDisplayListIndex(currentBuffer, chunkRenderer);
            if (displayListIndex < 0) {
                // When every display list is in use, the current ones are drawn and cleared and
                // numbering restarts at 0, so any number of origins can be submitted.
                if (currentBuffer >= this.allDisplayLists.length) {
                    this.callAllDisplayLists(pass, partialTick);
                    this.chandlersoptimizations$clearDisplayLists();
                    currentBuffer = 0;
                }
                displayListIndex = currentBuffer++;
                this.allDisplayLists[displayListIndex].setToPos(chunkRenderer.xRender, chunkRenderer.yRender, chunkRenderer.zRender, xPos, yPos, zPos);
            }
            this.allDisplayLists[displayListIndex].addCallToList(chunkRenderer.getList(pass));
        }
        this.callAllDisplayLists(pass, partialTick);
        if (!fogEnabled) {
            GL11.glEnable(GL11.GL_FOG);
        }
        long submitTimeNanos = System.nanoTime() - submitStartedNanos;
        ClientProfilerState.recordLegacySolidSubmitTime(submitTimeNanos);
        ClientProfilerState.recordTerrainSubmitTime(submitTimeNanos);
        ClientProfilerState.setLegacyTerrainDrawCount(pass, renderersRendered);
        return renderersRendered;
    }

    /**
     * A pending translucent replay for pass 1 is drawn instead of the display lists; otherwise
     * every display list is called in array order.
     */
    @Overwrite
    public void callAllDisplayLists(int pass, double partialTicks) {
        if (pass == 1 && this.chandlersoptimizations$legacyTerrainBackend.hasPendingTranslucentReplay(pass)) {
            long startedNanos = System.nanoTime();
            this.chandlersoptimizations$legacyTerrainBackend.replayPendingTranslucent(pass, partialTicks, this.mc);
            ClientProfilerState.recordLegacyTranslucentDrawTime(System.nanoTime() - startedNanos);
            return;
        }
        for (DisplayList displayList : this.allDisplayLists) {
            displayList.call();
        }
    }

    @Unique
    private void chandlersoptimizations$clearDisplayLists() {
        chandlersoptimizations$clearDisplayLists(this.allDisplayLists);
    }

    @Unique
    private int chandlersoptimizations$findDisplayListIndex(int currentBuffer, ChunkRenderer chunkRenderer) {
        return chandlersoptimizations$findDisplayListIndex(this.allDisplayLists, currentBuffer, chunkRenderer);
    }

    @Unique
    private void chandlersoptimizations$clearDisplayLists(DisplayList[] displayLists) {
        for (DisplayList displayList : displayLists) {
            displayList.clear();
        }
    }

    /**
     * Linear search over the lists already in use this batch; returns -1 when no list is set to
     * this renderer's origin.
     */
    @Unique
    private int chandlersoptimizations$findDisplayListIndex(DisplayList[] displayLists, int currentBuffer, ChunkRenderer chunkRenderer) {
        for (int i = 0; i < currentBuffer; ++i) {
            if (displayLists[i].isSetToPos(chunkRenderer.xRender, chunkRenderer.yRender, chunkRenderer.zRender)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does nothing with occlusion off. A large enough buffer is reused with only its position and
     * limit reset; otherwise the old query objects are deleted and a new set generated. LWJGL
     * generates one id per remaining slot, so the limit fixes the count at one query per renderer.
     */
    @Unique
    private void chandlersoptimizations$ensureOcclusionQueryCapacity(int requiredChunkRendererCount) {
        if (!this.occlusionEnabled) {
            return;
        }

        if (this.glOcclusionQueryBase == null || this.glOcclusionQueryBase.capacity() < requiredChunkRendererCount) {
            if (this.glOcclusionQueryBase != null) {
                this.glOcclusionQueryBase.clear();
                ARBOcclusionQuery.glDeleteQueriesARB(this.glOcclusionQueryBase);
            }
            this.glOcclusionQueryBase = GLAllocation.createDirectIntBuffer(requiredChunkRendererCount);
            this.glOcclusionQueryBase.clear();
            this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
            ARBOcclusionQuery.glGenQueriesARB(this.glOcclusionQueryBase);
        } else {
            this.glOcclusionQueryBase.clear();
            this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
        }
    }
}
