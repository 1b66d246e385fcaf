/*
 * Collects client render timings and counters for each frame in static fields, builds a keyed
 * FrameSample from them at each capture, and reports averages on screen and in the log.
 * Instrumented code calls the record and set methods while a frame runs, and each one does nothing
 * unless the profiler is enabled. captureFrameSnapshot then combines those fields with live counts
 * read through the RenderGlobal and terrain renderer accessors and passes the sample to an
 * optional listener. It folds the sample into a one-second overlay window and a five-second log
 * window, then zeroes the per-frame fields. toggleProfiler clears every window and all per-frame
 * state, so each enabled session starts empty.
 */
package com.example.chandlersoptimizations.client;

import com.example.chandlersoptimizations.mixin.RenderGlobalAccessor;
import com.example.chandlersoptimizations.mixin.TerrainRendererMultiDrawAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.terrain.RenderList;
import net.minecraft.client.render.terrain.RenderRegion;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field and method is static, so all callers share one profiler state. The private
 * constructor keeps the class from being instantiated.
 */
public final class ClientProfilerState {
   /**
    * Named logger that receives the multi-line summary built by emitLogWindow once per log window.
    */
   private static final Logger PROFILER_LOGGER = LoggerFactory.getLogger("chandlersoptimizations.profiler");
   /**
    * One second in nanoseconds. The overlay text is rebuilt from the first capture at least this
    * long after the window's first sample, so on-screen numbers change about once a second.
    */
   private static final long OVERLAY_WINDOW_NANOS = 1_000_000_000L;
   /**
    * Five seconds in nanoseconds. A log summary is written by the first capture at or past this
    * span, so at 60 fps each entry averages roughly 300 frames.
    */
   private static final long LOG_WINDOW_NANOS = 5_000_000_000L;
   /**
    * Shared zero-length result for "nothing to show". It is assigned, never mutated, so handing
    * out the same instance is harmless.
    */
   private static final String[] EMPTY_LINES = new String[0];
   /**
    * Queue source codes passed to recordRendererQueued, recordDiscoveryFrustumRejected and
    * recordRendererRebuildDiagnostics. Both NORMAL codes fold into one "normal" counter and both
    * CATCHUP codes into one "catchup" counter. UNKNOWN is counted nowhere by recordRendererQueued,
    * as normal by recordDiscoveryFrustumRejected, and under holes_filled_unknown by the
    * diagnostics method.
    */
   public static final int QUEUE_SOURCE_UNKNOWN = 0;
   public static final int QUEUE_SOURCE_NORMAL_PRIMARY = 1;
   public static final int QUEUE_SOURCE_NORMAL_VERTICAL = 2;
   public static final int QUEUE_SOURCE_CATCHUP_PRIMARY = 3;
   public static final int QUEUE_SOURCE_CATCHUP_BACKLOG = 4;
   public static final int QUEUE_SOURCE_INITIAL_SEED = 5;
   public static final int QUEUE_SOURCE_BLOCK_DIRTY = 6;
   public static final int QUEUE_SOURCE_GRID_REPOSITION = 7;
   /**
    * Hole reason codes for recordRendererRebuildDiagnostics. NONE, UNKNOWN and any unlisted value
    * all land in the default branch and increment holes_filled_reason_unknown.
    */
   public static final int HOLE_REASON_NONE = 0;
   public static final int HOLE_REASON_UNKNOWN = 1;
   public static final int HOLE_REASON_GRID_REPOSITION = 2;
   public static final int HOLE_REASON_FRUSTUM_QUEUE_PRUNED = 3;
   public static final int HOLE_REASON_FRUSTUM_DISCOVERY_REJECTED = 4;
   public static final int HOLE_REASON_NORMAL_FRONTIER_DELAY = 5;
   public static final int HOLE_REASON_QUEUE_FULL = 6;
   public static final int HOLE_REASON_BLOCK_DIRTY = 7;
   /**
    * Each MetricSpec array lists the sample keys the log window accumulates, together with the
    * short label and unit suffix printed in the summary. Keys left out of every array still reach
    * the overlay window and listeners but never reach the log averages.
    */
   private static final MetricSpec[] FRAME_METRICS = new MetricSpec[]{new MetricSpec("frame_ms", "frame", "ms", false), new MetricSpec("fps", "fps", "", false), new MetricSpec("tick_ms", "tick", "ms", false), new MetricSpec("render_ms", "render", "ms", false), new MetricSpec("prep_ms", "prep", "ms", false), new MetricSpec("world_ms", "world", "ms", false), new MetricSpec("hud_ms", "hud", "ms", false), new MetricSpec("gui_ms", "gui", "ms", false)};
   /**
    * World-phase timings in milliseconds. In the overlay tree, water_ms is shown under the label
    * "terrain translucent".
    */
   private static final MetricSpec[] WORLD_METRICS = new MetricSpec[]{new MetricSpec("frustum_ms", "frustum", "ms", false), new MetricSpec("frustum_active_ms", "fActiveMs", "ms", false), new MetricSpec("frustum_queue_ms", "fQueueMs", "ms", false), new MetricSpec("chunks_ms", "chunks", "ms", false), new MetricSpec("terrain_ms", "terrain", "ms", false), new MetricSpec("terrain_active_sort_ms", "activeSort", "ms", false), new MetricSpec("renderer_reposition_ms", "reposition", "ms", false), new MetricSpec("renderer_grid_sort_ms", "gridSort", "ms", false), new MetricSpec("world_setup_ms", "worldSetup", "ms", false), new MetricSpec("world_phase_overhead_ms", "phaseGap", "ms", false), new MetricSpec("world_tail_ms", "worldTail", "ms", false), new MetricSpec("water_ms", "water", "ms", false), new MetricSpec("entities_ms", "entities", "ms", false), new MetricSpec("particles_ms", "particles", "ms", false), new MetricSpec("weather_ms", "weather", "ms", false), new MetricSpec("sky_ms", "sky", "ms", false), new MetricSpec("clouds_ms", "clouds", "ms", false)};
   /**
    * chunk_mesh_total_ms, chunk_other_total_ms and chunk_finalize_total_ms do not appear here.
    * Because the log's averaged sample only holds accumulated spec keys, the tree printed in the
    * log has no mesh, finalize or other rebuild children, while the on-screen tree does.
    */
   private static final MetricSpec[] CHUNK_METRICS = new MetricSpec[]{new MetricSpec("queued_chunks", "queued", "", true), new MetricSpec("rebuilt_chunks", "rebuilt", "", true), new MetricSpec("chunk_budget_ms", "budget", "ms", false), new MetricSpec("chunk_sort_ms", "sort", "ms", false), new MetricSpec("chunk_work_ms", "work", "ms", false), new MetricSpec("chunk_rebuild_avg_ms", "avgStep", "ms", false), new MetricSpec("chunk_rebuild_max_ms", "maxStep", "ms", false), new MetricSpec("chunk_mesh_avg_ms", "mesh", "ms", false), new MetricSpec("chunk_other_avg_ms", "other", "ms", false), new MetricSpec("chunk_finalize_avg_ms", "finish", "ms", false)};
   /**
    * Used by appendToLogWindow when the terrain path is "legacy" or "chandler", and by
    * emitLogWindow for any path other than "multidraw". Keys shared with the multidraw array, such
    * as total_draws, map to one accumulator because logWindowMetrics is keyed by string.
    */
   private static final MetricSpec[] LEGACY_TERRAIN_METRICS = new MetricSpec[]{new MetricSpec("total_draws", "draws", "", true), new MetricSpec("solid_draws", "solid", "", true), new MetricSpec("translucent_draws", "trans", "", true), new MetricSpec("legacy_solid_pass_ms", "solidPass", "ms", false), new MetricSpec("legacy_discovery_ms", "discover", "ms", false), new MetricSpec("legacy_discovery_catchup_ms", "catchup", "ms", false), new MetricSpec("legacy_discovery_catchup_refresh_ms", "catchRefresh", "ms", false), new MetricSpec("legacy_discovery_catchup_scan_ms", "catchScan", "ms", false), new MetricSpec("legacy_discovery_catchup_queue_ms", "catchQueue", "ms", false), new MetricSpec("legacy_discovery_catchup_cull_ms", "catchCull", "ms", false), new MetricSpec("legacy_discovery_catchup_columns", "catchCols", "", true), new MetricSpec("legacy_discovery_catchup_queued", "catchQueued", "", true), new MetricSpec("legacy_solid_submit_ms", "solidSubmit", "ms", false), new MetricSpec("legacy_translucent_prepass_ms", "transPre", "ms", false), new MetricSpec("legacy_translucent_draw_ms", "transDraw", "ms", false), new MetricSpec("terrain_scan_ms", "scan", "ms", false), new MetricSpec("terrain_submit_ms", "submit", "ms", false), new MetricSpec("solid_candidates", "solidCand", "", true), new MetricSpec("translucent_candidates", "transCand", "", true)};
   /**
    * Accumulated only for frames whose terrain path is "multidraw". The last three keys are legacy
    * timings that are also recorded on this path.
    */
   private static final MetricSpec[] MULTIDRAW_TERRAIN_METRICS = new MetricSpec[]{
      new MetricSpec("total_draws", "draws", "", true),
      new MetricSpec("solid_draws", "solid", "", true),
      new MetricSpec("translucent_draws", "trans", "", true),
      new MetricSpec("multidraw_regions", "regions", "", true),
      new MetricSpec("multidraw_vbo_entries", "vboEntries", "", true),
      new MetricSpec("multidraw_config_ready", "config", "", true),
      new MetricSpec("multidraw_solid_lists", "solidLists", "", true),
      new MetricSpec("multidraw_solid_entries", "solidEntries", "", true),
      new MetricSpec("multidraw_solid_visible_entries", "solidVisible", "", true),
      new MetricSpec("multidraw_translucent_lists", "transLists", "", true),
      new MetricSpec("multidraw_translucent_entries", "transEntries", "", true),
      new MetricSpec("multidraw_translucent_visible_entries", "transVisible", "", true),
      new MetricSpec("legacy_solid_pass_ms", "solidPass", "ms", false),
      new MetricSpec("legacy_discovery_ms", "discover", "ms", false),
      new MetricSpec("legacy_discovery_catchup_ms", "catchup", "ms", false)
   };
   /**
    * Renderer and frustum counts. Most are filled only when a world is loaded, because
    * collectFrameSample returns early otherwise.
    */
   private static final MetricSpec[] RENDERER_METRICS = new MetricSpec[]{new MetricSpec("terrain_active_renderers", "terrainActive", "", true), new MetricSpec("sections_renderable", "sectionsReady", "", true), new MetricSpec("sections_onscreen", "sectionsScreen", "", true), new MetricSpec("sections_onscreen_below_y128", "below128", "", true), new MetricSpec("farthest_rendered_chunks", "farthest", "c", false), new MetricSpec("sections_rendered_per_second", "rate", "/s", false), new MetricSpec("frustum_active_checks", "fActive", "", true), new MetricSpec("frustum_queue_checks", "fQueue", "", true), new MetricSpec("frustum_queue_pruned", "fPrune", "", true), new MetricSpec("frustum_queue_swept", "fSweep", "", true), new MetricSpec("frustum_background_checks", "fBg", "", true), new MetricSpec("frustum_background_queued", "fBgQueued", "", true), new MetricSpec("renderers_loaded", "loaded", "", true), new MetricSpec("renderers_rendered", "rendered", "", true), new MetricSpec("renderers_clipped", "clipped", "", true), new MetricSpec("renderers_occluded", "occluded", "", true), new MetricSpec("renderers_empty", "empty", "", true)};
   /**
    * Per-frame hole and discovery counters, in the same order as the first part of
    * DIAGNOSTIC_METRIC_KEYS.
    */
   private static final MetricSpec[] HOLE_METRICS = new MetricSpec[]{new MetricSpec("holes_filled_normal", "filledNormal", "", true), new MetricSpec("holes_filled_catchup", "filledCatchup", "", true), new MetricSpec("holes_filled_initial", "filledInitial", "", true), new MetricSpec("holes_filled_block_dirty", "filledBlock", "", true), new MetricSpec("holes_filled_grid_reposition", "filledGrid", "", true), new MetricSpec("holes_filled_unknown", "filledUnknown", "", true), new MetricSpec("holes_filled_reason_grid_reposition", "reasonGrid", "", true), new MetricSpec("holes_filled_reason_frustum_pruned", "reasonFPrune", "", true), new MetricSpec("holes_filled_reason_frustum_rejected", "reasonFReject", "", true), new MetricSpec("holes_filled_reason_frontier_delay", "reasonFrontier", "", true), new MetricSpec("holes_filled_reason_queue_full", "reasonQFull", "", true), new MetricSpec("holes_filled_reason_block_dirty", "reasonBlock", "", true), new MetricSpec("holes_filled_reason_unknown", "reasonUnknown", "", true), new MetricSpec("normal_discovery_queued", "normalQueued", "", true), new MetricSpec("catchup_discovery_queued", "catchupQueued", "", true), new MetricSpec("initial_discovery_queued", "initialQueued", "", true), new MetricSpec("block_dirty_queued", "blockQueued", "", true), new MetricSpec("grid_reposition_queued", "gridQueued", "", true), new MetricSpec("normal_frustum_rejected", "normalFReject", "", true), new MetricSpec("catchup_frustum_rejected", "catchupFReject", "", true), new MetricSpec("dirty_backlog_total", "backlog", "", true), new MetricSpec("dirty_backlog_visible", "backlogVis", "", true), new MetricSpec("rebuild_budget_delayed", "budgetDelay", "", true)};
   /**
    * Async planner timings and counters, in the same order as the tail of DIAGNOSTIC_METRIC_KEYS.
    */
   private static final MetricSpec[] ASYNC_PLANNER_METRICS = new MetricSpec[]{
      new MetricSpec("async_planner_snapshot_ms", "snap", "ms", false),
      new MetricSpec("async_planner_worker_ms", "worker", "ms", false),
      new MetricSpec("async_planner_submitted", "submitted", "", true),
      new MetricSpec("async_planner_skipped", "skipped", "", true),
      new MetricSpec("async_planner_completed", "completed", "", true),
      new MetricSpec("async_planner_matches", "matches", "", true),
      new MetricSpec("async_planner_mismatches", "mismatch", "", true),
      new MetricSpec("async_planner_stale", "stale", "", true),
      new MetricSpec("async_planner_async_candidates", "asyncCand", "", true),
      new MetricSpec("async_planner_main_candidates", "mainCand", "", true),
      new MetricSpec("async_planner_consumed_candidates", "consumed", "", true),
      new MetricSpec("async_planner_invalid_candidates", "invalid", "", true),
      new MetricSpec("async_planner_fallbacks", "fallback", "", true)
   };
   /**
    * The HOLE_METRICS keys followed by the ASYNC_PLANNER_METRICS keys, 36 in all, in the same
    * order. These are the keys getLastFrameMetric is meant to be queried with.
    * getDiagnosticMetricKeys hands out a copy, so this array cannot be changed from outside.
    */
   private static final String[] DIAGNOSTIC_METRIC_KEYS = new String[]{
      "holes_filled_normal",
      "holes_filled_catchup",
      "holes_filled_initial",
      "holes_filled_block_dirty",
      "holes_filled_grid_reposition",
      "holes_filled_unknown",
      "holes_filled_reason_grid_reposition",
      "holes_filled_reason_frustum_pruned",
      "holes_filled_reason_frustum_rejected",
      "holes_filled_reason_frontier_delay",
      "holes_filled_reason_queue_full",
      "holes_filled_reason_block_dirty",
      "holes_filled_reason_unknown",
      "normal_discovery_queued",
      "catchup_discovery_queued",
      "initial_discovery_queued",
      "block_dirty_queued",
      "grid_reposition_queued",
      "normal_frustum_rejected",
      "catchup_frustum_rejected",
      "dirty_backlog_total",
      "dirty_backlog_visible",
      "rebuild_budget_delayed",
      "async_planner_snapshot_ms",
      "async_planner_worker_ms",
      "async_planner_submitted",
      "async_planner_skipped",
      "async_planner_completed",
      "async_planner_matches",
      "async_planner_mismatches",
      "async_planner_stale",
      "async_planner_async_candidates",
      "async_planner_main_candidates",
      "async_planner_consumed_candidates",
      "async_planner_invalid_candidates",
      "async_planner_fallbacks"
   };
   /**
    * render_distance is read straight from the game settings value, not measured.
    */
   private static final MetricSpec[] ENTITY_METRICS = new MetricSpec[]{new MetricSpec("entities_total", "entityTotal", "", true), new MetricSpec("entities_rendered", "entityRendered", "", true), new MetricSpec("entities_hidden", "entityHidden", "", true), new MetricSpec("tile_entities", "tileEntities", "", true), new MetricSpec("particles", "particles", "", true), new MetricSpec("render_distance", "renderDistance", "", true)};
   /**
    * Gate checked by every record and set method. When false, their calls leave state untouched,
    * and captureFrameSnapshot only updates the frame-time fields.
    */
   private static boolean profilerEnabled = false;
   /**
    * Last finished overlay text. It is replaced with a new array and never edited in place, so a
    * caller holding the old reference still sees a complete set of lines.
    */
   private static String[] overlayLines = EMPTY_LINES;
   /**
    * -1 means no earlier capture. The `> 0` checks then report a frame time of 0 rather than a
    * span measured from time zero.
    */
   private static long lastCaptureTimeNanos = -1L;
   /**
    * Updated on every capture with a positive interval, whether or not the profiler is enabled.
    */
   private static double lastFrameTimeMillis = 0.0;
   /**
    * 0 until the first positive frame time seeds it. Unlike lastCaptureTimeNanos, toggleProfiler
    * does not reset it.
    */
   private static double smoothedFrameTimeMillis = 0.0;
   /**
    * Start of the per-frame nanosecond accumulators. Each one sums sanitized durations during a
    * frame, and resetCurrentFrame zeroes it after every capture.
    */
   private static long tickTimeNanos = 0L;
   private static long renderTimeNanos = 0L;
   private static long worldTimeNanos = 0L;
   private static long hudTimeNanos = 0L;
   private static long guiTimeNanos = 0L;
   private static long frustumTimeNanos = 0L;
   private static long frustumActiveTimeNanos = 0L;
   private static long frustumQueueTimeNanos = 0L;
   private static long terrainActiveSortTimeNanos = 0L;
   private static long rendererRepositionTimeNanos = 0L;
   private static long rendererGridSortTimeNanos = 0L;
   private static long worldSetupTimeNanos = 0L;
   private static long worldPhaseOverheadTimeNanos = 0L;
   private static long worldTailTimeNanos = 0L;
   private static long chunksTimeNanos = 0L;
   private static long terrainTimeNanos = 0L;
   private static long waterTimeNanos = 0L;
   private static long entitiesTimeNanos = 0L;
   private static long particlesTimeNanos = 0L;
   private static long weatherTimeNanos = 0L;
   private static long skyTimeNanos = 0L;
   private static long cloudsTimeNanos = 0L;
   private static long terrainScanTimeNanos = 0L;
   private static long terrainSubmitTimeNanos = 0L;
   private static long legacySolidPassTimeNanos = 0L;
   private static long legacyDiscoveryTimeNanos = 0L;
   private static long legacyDiscoveryCatchupTimeNanos = 0L;
   private static long legacyDiscoveryCatchupRefreshTimeNanos = 0L;
   private static long legacyDiscoveryCatchupScanTimeNanos = 0L;
   private static long legacyDiscoveryCatchupQueueTimeNanos = 0L;
   private static long legacyDiscoveryCatchupCullTimeNanos = 0L;
   private static long legacySolidSubmitTimeNanos = 0L;
   private static long legacyTranslucentPrepassTimeNanos = 0L;
   private static long legacyTranslucentDrawTimeNanos = 0L;
   /**
    * Count of rebuilds this frame, used as the divisor for the chunk averages in
    * collectFrameSample.
    */
   private static int chunkRebuildsThisFrame = 0;
   /**
    * Overwritten rather than summed, so the last setChunkBudgetTime call in a frame wins.
    */
   private static long chunkBudgetTimeNanos = 0L;
   private static long chunkSortTimeNanos = 0L;
   private static long chunkWorkTimeNanos = 0L;
   private static long chunkRebuildTotalTimeNanos = 0L;
   /**
    * Largest single sanitized rebuild duration this frame. It starts at 0, which negative inputs
    * also clamp to.
    */
   private static long chunkRebuildMaxTimeNanos = 0L;
   private static long chunkMeshTimeNanos = 0L;
   private static long chunkOtherTimeNanos = 0L;
   private static long chunkFinalizeTimeNanos = 0L;
   /**
    * Draw and candidate counts are overwritten by their setters. The value seen at capture is the
    * last one set that frame.
    */
   private static int legacySolidDrawsThisFrame = 0;
   private static int legacyTranslucentDrawsThisFrame = 0;
   private static int legacySolidCandidatesThisFrame = 0;
   private static int legacyTranslucentCandidatesThisFrame = 0;
   /**
    * 0 signals "not reported". collectFrameSample then falls back to the RenderGlobal rendered
    * count.
    */
   private static int terrainActiveRenderersThisFrame = 0;
   /**
    * 0 likewise makes sections_onscreen fall back to the rendered count.
    */
   private static int sectionsOnscreenThisFrame = 0;
   private static int sectionsOnscreenBelowY128ThisFrame = 0;
   private static int frustumActiveChecksThisFrame = 0;
   private static int frustumQueueChecksThisFrame = 0;
   private static int frustumQueuePrunedThisFrame = 0;
   private static int frustumQueueSweptThisFrame = 0;
   private static int frustumBackgroundChecksThisFrame = 0;
   private static int frustumBackgroundQueuedThisFrame = 0;
   private static int legacyDiscoveryCatchupColumnsThisFrame = 0;
   private static int legacyDiscoveryCatchupQueuedThisFrame = 0;
   /**
    * Per-frame hole counters. Each filled hole bumps one source counter and one reason counter, so
    * the two groups have equal totals within a frame.
    */
   private static int holesFilledNormalThisFrame = 0;
   private static int holesFilledCatchupThisFrame = 0;
   private static int holesFilledInitialThisFrame = 0;
   private static int holesFilledBlockDirtyThisFrame = 0;
   private static int holesFilledGridRepositionThisFrame = 0;
   private static int holesFilledUnknownThisFrame = 0;
   private static int holesFilledReasonGridRepositionThisFrame = 0;
   private static int holesFilledReasonFrustumPrunedThisFrame = 0;
   private static int holesFilledReasonFrustumRejectedThisFrame = 0;
   private static int holesFilledReasonFrontierDelayThisFrame = 0;
   private static int holesFilledReasonQueueFullThisFrame = 0;
   private static int holesFilledReasonBlockDirtyThisFrame = 0;
   private static int holesFilledReasonUnknownThisFrame = 0;
   private static int normalDiscoveryQueuedThisFrame = 0;
   private static int catchupDiscoveryQueuedThisFrame = 0;
   private static int initialDiscoveryQueuedThisFrame = 0;
   private static int blockDirtyQueuedThisFrame = 0;
   private static int gridRepositionQueuedThisFrame = 0;
   private static int normalFrustumRejectedThisFrame = 0;
   private static int catchupFrustumRejectedThisFrame = 0;
   private static int dirtyBacklogTotalThisFrame = 0;
   private static int dirtyBacklogVisibleThisFrame = 0;
   private static int rebuildBudgetDelayedThisFrame = 0;
   /**
    * Async planner nanosecond accumulators and counters, filled by the recordAsyncPlanner methods.
    */
   private static long asyncPlannerSnapshotTimeNanos = 0L;
   private static long asyncPlannerWorkerTimeNanos = 0L;
   private static int asyncPlannerSubmittedThisFrame = 0;
   private static int asyncPlannerSkippedThisFrame = 0;
   private static int asyncPlannerCompletedThisFrame = 0;
   private static int asyncPlannerMatchesThisFrame = 0;
   private static int asyncPlannerMismatchesThisFrame = 0;
   private static int asyncPlannerStaleThisFrame = 0;
   private static int asyncPlannerAsyncCandidatesThisFrame = 0;
   private static int asyncPlannerMainCandidatesThisFrame = 0;
   private static int asyncPlannerConsumedCandidatesThisFrame = 0;
   private static int asyncPlannerInvalidCandidatesThisFrame = 0;
   private static int asyncPlannerFallbacksThisFrame = 0;
   /**
    * Running maximum over all setFarthestRenderedDistanceChunks calls this frame. It is reset to
    * 0.0 after each capture.
    */
   private static double farthestRenderedDistanceChunksThisFrame = 0.0;
   /**
    * Raw (unaveraged) sample from the most recent enabled capture. It is kept across frames and
    * cleared only by toggleProfiler.
    */
   private static FrameSample lastDiagnosticSample = null;
   /**
    * Log window state. A start of -1 means the window is empty, and the next loaded sample sets
    * the start.
    */
   private static long logWindowStartNanos = -1L;
   private static int logWindowFrameCount = 0;
   /**
    * Terrain path of the most recent sample in the window. It decides which terrain spec group
    * emitLogWindow prints.
    */
   private static String logWindowTerrainPath = "unknown";
   /**
    * Only keys from the MetricSpec arrays end up here, via accumulateMetrics.
    */
   private static final Map<String, MetricAccumulator> logWindowMetrics = new HashMap<>();
   /**
    * Overlay window state. It mirrors the log window but runs for one second.
    */
   private static long overlayWindowStartNanos = -1L;
   private static int overlayWindowFrameCount = 0;
   private static String overlayWindowTerrainPath = "unknown";
   /**
    * Unlike logWindowMetrics, this map gets an accumulator for every key any sample carried,
    * including keys outside the spec arrays.
    */
   private static final Map<String, MetricAccumulator> overlayWindowMetrics = new HashMap<>();
   /**
    * Single listener slot. Setting it replaces any earlier listener, and null turns notification
    * off.
    */
   private static FrameSampleListener frameSampleListener = null;

   private ClientProfilerState() {
   }

   public static boolean isProfilerEnabled() {
      return profilerEnabled;
   }

   /**
    * Returns the stored array itself, not a copy. It is empty right after a toggle and while
    * disabled, and it stays empty until the first overlay window closes or a capture runs with no
    * world loaded.
    */
   public static String[] getOverlayLines() {
      return overlayLines;
   }

   /**
    * Replaces whatever listener was set before. The listener is called from captureFrameSnapshot
    * on the calling thread.
    */
   public static void setFrameSampleListener(FrameSampleListener listener) {
      frameSampleListener = listener;
   }

   /**
    * Formats any sample with the same tree and summary lines as the overlay. It does not touch the
    * overlay or log windows.
    */
   public static String[] formatProfilerLines(FrameSample sample) {
      return buildOverlayLines(sample);
   }

   /**
    * Flips the gate and wipes the overlay text, per-frame counters, both windows, the capture
    * timestamp and the diagnostic sample. Each toggle therefore starts measuring from an empty
    * state.
    */
   public static void toggleProfiler(Minecraft minecraft) {
      profilerEnabled = !profilerEnabled;
      overlayLines = EMPTY_LINES;
      resetCurrentFrame();
      resetLogWindow();
      resetOverlayWindow();
      // With the timestamp cleared, the first capture after a toggle reports frame_ms and fps of
      // 0. It skips the smoothing update instead of counting the idle gap across the toggle as one
      // long frame.
      lastCaptureTimeNanos = -1L;
      lastDiagnosticSample = null;
      // The chat notice is only sent when a game instance and in-game HUD exist. The toggle itself
      // happens either way.
      if (minecraft != null && minecraft.hudIngame != null) {
         minecraft.hudIngame.addChatMessage("Profiler overlay/logging " + (profilerEnabled ? "enabled" : "disabled"));
      }
   }

   /**
    * Increments the rebuild count that collectFrameSample reports as rebuilt_chunks and uses to
    * average rebuild, mesh, other and finalize times.
    */
   public static void onChunkRendererRebuild() {
      if (profilerEnabled) {
         chunkRebuildsThisFrame++;
      }
   }

   /**
    * Each call returns a new array, so callers may modify their copy freely.
    */
   public static String[] getDiagnosticMetricKeys() {
      return DIAGNOSTIC_METRIC_KEYS.clone();
   }

   /**
    * Reads from the last raw sample, not the overlay average. It returns 0.0 if no enabled capture
    * has happened since the last toggle, or if the key was not written in that sample.
    */
   public static double getLastFrameMetric(String key) {
      FrameSample sample = lastDiagnosticSample;
      return sample != null ? sample.get(key) : 0.0;
   }

   /**
    * Codes outside the listed cases, including QUEUE_SOURCE_UNKNOWN, fall through the switch and
    * are not counted.
    */
   public static void recordRendererQueued(int queueSource) {
      if (profilerEnabled) {
         switch (queueSource) {
            case QUEUE_SOURCE_NORMAL_PRIMARY:
            case QUEUE_SOURCE_NORMAL_VERTICAL:
               normalDiscoveryQueuedThisFrame++;
               break;
            case QUEUE_SOURCE_CATCHUP_PRIMARY:
            case QUEUE_SOURCE_CATCHUP_BACKLOG:
               catchupDiscoveryQueuedThisFrame++;
               break;
            case QUEUE_SOURCE_INITIAL_SEED:
               initialDiscoveryQueuedThisFrame++;
               break;
            case QUEUE_SOURCE_BLOCK_DIRTY:
               blockDirtyQueuedThisFrame++;
               break;
            case QUEUE_SOURCE_GRID_REPOSITION:
               gridRepositionQueuedThisFrame++;
               break;
         }
      }
   }

   /**
    * Only the two catchup codes count as catchup. Every other value, unknown or invalid ones
    * included, counts as a normal rejection.
    */
   public static void recordDiscoveryFrustumRejected(int queueSource) {
      if (profilerEnabled) {
         if (queueSource == QUEUE_SOURCE_CATCHUP_PRIMARY || queueSource == QUEUE_SOURCE_CATCHUP_BACKLOG) {
            catchupFrustumRejectedThisFrame++;
         } else {
            normalFrustumRejectedThisFrame++;
         }
      }
   }

   /**
    * Each call adds one entry to the total, and visible entries are counted in both counters. This
    * keeps dirty_backlog_visible no larger than dirty_backlog_total.
    */
   public static void recordDirtyBacklog(boolean visible) {
      if (profilerEnabled) {
         dirtyBacklogTotalThisFrame++;
         if (visible) {
            dirtyBacklogVisibleThisFrame++;
         }
      }
   }

   /**
    * Zero or negative counts are ignored, so the counter never goes down.
    */
   public static void recordRebuildBudgetDelayed(int count) {
      if (profilerEnabled && count > 0) {
         rebuildBudgetDelayedThisFrame += count;
      }
   }

   /**
    * Does nothing for rebuilds that did not fill a hole. For a filled hole it runs both switches,
    * so one call adds exactly one to a source counter and one to a reason counter.
    */
   public static void recordRendererRebuildDiagnostics(int queueSource, int holeReason, boolean filledHole) {
      if (profilerEnabled && filledHole) {
         // Unlike recordRendererQueued, this switch has a default. Unknown or invalid sources are
         // counted under holes_filled_unknown instead of being dropped.
         switch (queueSource) {
            case QUEUE_SOURCE_NORMAL_PRIMARY:
            case QUEUE_SOURCE_NORMAL_VERTICAL:
               holesFilledNormalThisFrame++;
               break;
            case QUEUE_SOURCE_CATCHUP_PRIMARY:
            case QUEUE_SOURCE_CATCHUP_BACKLOG:
               holesFilledCatchupThisFrame++;
               break;
            case QUEUE_SOURCE_INITIAL_SEED:
               holesFilledInitialThisFrame++;
               break;
            case QUEUE_SOURCE_BLOCK_DIRTY:
               holesFilledBlockDirtyThisFrame++;
               break;
            case QUEUE_SOURCE_GRID_REPOSITION:
               holesFilledGridRepositionThisFrame++;
               break;
            default:
               holesFilledUnknownThisFrame++;
         }

         // HOLE_REASON_NONE and HOLE_REASON_UNKNOWN have no case of their own, so a filled hole
         // with either code is counted under reason_unknown.
         switch (holeReason) {
            case HOLE_REASON_GRID_REPOSITION:
               holesFilledReasonGridRepositionThisFrame++;
               break;
            case HOLE_REASON_FRUSTUM_QUEUE_PRUNED:
               holesFilledReasonFrustumPrunedThisFrame++;
               break;
            case HOLE_REASON_FRUSTUM_DISCOVERY_REJECTED:
               holesFilledReasonFrustumRejectedThisFrame++;
               break;
            case HOLE_REASON_NORMAL_FRONTIER_DELAY:
               holesFilledReasonFrontierDelayThisFrame++;
               break;
            case HOLE_REASON_QUEUE_FULL:
               holesFilledReasonQueueFullThisFrame++;
               break;
            case HOLE_REASON_BLOCK_DIRTY:
               holesFilledReasonBlockDirtyThisFrame++;
               break;
            default:
               holesFilledReasonUnknownThisFrame++;
         }
      }
   }

   /**
    * Milliseconds between the last two captures with a positive interval. It is tracked even while
    * the profiler is disabled.
    */
   public static double getLastFrameTimeMillis() {
      return lastFrameTimeMillis;
   }

   /**
    * Returns the last raw frame time until the moving average has been seeded by a positive frame.
    */
   public static double getSmoothedFrameTimeMillis() {
      return smoothedFrameTimeMillis > 0.0 ? smoothedFrameTimeMillis : lastFrameTimeMillis;
   }

   /**
    * Sets rather than adds, unlike the record methods: if called several times in a frame, only
    * the last budget is reported.
    */
   public static void setChunkBudgetTime(long nanos) {
      if (profilerEnabled) {
         chunkBudgetTimeNanos = sanitizeNanos(nanos);
      }
   }

   public static void recordChunkSortTime(long nanos) {
      if (profilerEnabled) {
         chunkSortTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordChunkWorkTime(long nanos) {
      if (profilerEnabled) {
         chunkWorkTimeNanos += sanitizeNanos(nanos);
      }
   }

   /**
    * Adds to the total used for chunk_rebuild_avg_ms and keeps the longest single step for
    * chunk_rebuild_max_ms. With steps of 2 ms and 5 ms, the average is 3.5 ms and the max is 5 ms.
    */
   public static void recordChunkRebuildTime(long nanos) {
      if (profilerEnabled) {
         long sanitized = sanitizeNanos(nanos);
         chunkRebuildTotalTimeNanos += sanitized;
         if (sanitized > chunkRebuildMaxTimeNanos) {
            chunkRebuildMaxTimeNanos = sanitized;
         }
      }
   }

   public static void recordChunkMeshTime(long nanos) {
      if (profilerEnabled) {
         chunkMeshTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordChunkOtherTime(long nanos) {
      if (profilerEnabled) {
         chunkOtherTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordChunkFinalizeTime(long nanos) {
      if (profilerEnabled) {
         chunkFinalizeTimeNanos += sanitizeNanos(nanos);
      }
   }

   /**
    * Pass 0 is solid and pass 1 is translucent. Other pass numbers are ignored, and the count is
    * stored as given, not clamped.
    */
   public static void setLegacyTerrainDrawCount(int renderPass, int drawCount) {
      if (profilerEnabled) {
         if (renderPass == 0) {
            legacySolidDrawsThisFrame = drawCount;
         } else if (renderPass == 1) {
            legacyTranslucentDrawsThisFrame = drawCount;
         }
      }
   }

   /**
    * Like every record...Time method here, it adds the duration to a per-frame total after
    * clamping negative values to zero, so repeated calls within a frame sum up.
    */
   public static void recordTickTime(long nanos) {
      if (profilerEnabled) {
         tickTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordRenderTime(long nanos) {
      if (profilerEnabled) {
         renderTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordWorldTime(long nanos) {
      if (profilerEnabled) {
         worldTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordHudTime(long nanos) {
      if (profilerEnabled) {
         hudTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordGuiTime(long nanos) {
      if (profilerEnabled) {
         guiTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordChunksTime(long nanos) {
      if (profilerEnabled) {
         chunksTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordFrustumTime(long nanos) {
      if (profilerEnabled) {
         frustumTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordTerrainActiveSortTime(long nanos) {
      if (profilerEnabled) {
         terrainActiveSortTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordRendererRepositionTime(long nanos) {
      if (profilerEnabled) {
         rendererRepositionTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordRendererGridSortTime(long nanos) {
      if (profilerEnabled) {
         rendererGridSortTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordWorldSetupTime(long nanos) {
      if (profilerEnabled) {
         worldSetupTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordWorldPhaseOverheadTime(long nanos) {
      if (profilerEnabled) {
         worldPhaseOverheadTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordWorldTailTime(long nanos) {
      if (profilerEnabled) {
         worldTailTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordTerrainTime(long nanos) {
      if (profilerEnabled) {
         terrainTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordTerrainScanTime(long nanos) {
      if (profilerEnabled) {
         terrainScanTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordTerrainSubmitTime(long nanos) {
      if (profilerEnabled) {
         terrainSubmitTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordLegacySolidPassTime(long nanos) {
      if (profilerEnabled) {
         legacySolidPassTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordLegacyDiscoveryTime(long nanos) {
      if (profilerEnabled) {
         legacyDiscoveryTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordLegacyDiscoveryCatchupTime(long nanos) {
      if (profilerEnabled) {
         legacyDiscoveryCatchupTimeNanos += sanitizeNanos(nanos);
      }
   }

   /**
    * The three durations are clamped by sanitizeNanos and the two counts by Math.max, so negative
    * inputs add nothing.
    */
   public static void recordLegacyDiscoveryCatchupBreakdown(
      long refreshNanos, long scanNanos, long queueNanos, int scannedColumns, int queuedSections
   ) {
      if (profilerEnabled) {
         legacyDiscoveryCatchupRefreshTimeNanos += sanitizeNanos(refreshNanos);
         legacyDiscoveryCatchupScanTimeNanos += sanitizeNanos(scanNanos);
         legacyDiscoveryCatchupQueueTimeNanos += sanitizeNanos(queueNanos);
         legacyDiscoveryCatchupColumnsThisFrame += Math.max(scannedColumns, 0);
         legacyDiscoveryCatchupQueuedThisFrame += Math.max(queuedSections, 0);
      }
   }

   public static void recordLegacyDiscoveryCatchupCullTime(long nanos) {
      if (profilerEnabled) {
         legacyDiscoveryCatchupCullTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordAsyncPlannerSnapshotTime(long nanos) {
      if (profilerEnabled) {
         asyncPlannerSnapshotTimeNanos += sanitizeNanos(nanos);
      }
   }

   /**
    * Counts shadow planner jobs handed off this frame. The skipped counter in the next method
    * covers jobs that were not handed off.
    */
   public static void recordAsyncPlannerShadowSubmitted() {
      if (profilerEnabled) {
         asyncPlannerSubmittedThisFrame++;
      }
   }

   public static void recordAsyncPlannerShadowSkipped() {
      if (profilerEnabled) {
         asyncPlannerSkippedThisFrame++;
      }
   }

   /**
    * A stale result only adds to the stale count. A fresh one adds to completed and to exactly one
    * of matches or mismatches. Worker time and both candidate counts are added in either case.
    */
   public static void recordAsyncPlannerShadowComparison(
      long workerNanos, int asyncCandidateCount, int mainCandidateCount, boolean exactMatch, boolean stale
   ) {
      if (profilerEnabled) {
         asyncPlannerWorkerTimeNanos += sanitizeNanos(workerNanos);
         asyncPlannerAsyncCandidatesThisFrame += Math.max(asyncCandidateCount, 0);
         asyncPlannerMainCandidatesThisFrame += Math.max(mainCandidateCount, 0);
         if (stale) {
            asyncPlannerStaleThisFrame++;
         } else {
            asyncPlannerCompletedThisFrame++;
            if (exactMatch) {
               asyncPlannerMatchesThisFrame++;
            } else {
               asyncPlannerMismatchesThisFrame++;
            }
         }
      }
   }

   /**
    * Same handling of stale and fresh results as the comparison method, but with no main-thread
    * count and no match verdict. So completed can exceed matches plus mismatches when both methods
    * are used.
    */
   public static void recordAsyncPlannerCompletedResult(long workerNanos, int asyncCandidateCount, boolean stale) {
      if (profilerEnabled) {
         asyncPlannerWorkerTimeNanos += sanitizeNanos(workerNanos);
         asyncPlannerAsyncCandidatesThisFrame += Math.max(asyncCandidateCount, 0);
         if (stale) {
            asyncPlannerStaleThisFrame++;
         } else {
            asyncPlannerCompletedThisFrame++;
         }
      }
   }

   /**
    * Negative counts clamp to zero, and each call with fallback set adds one fallback.
    */
   public static void recordAsyncPlannerConsumption(int consumedCandidates, int invalidCandidates, boolean fallback) {
      if (profilerEnabled) {
         asyncPlannerConsumedCandidatesThisFrame += Math.max(consumedCandidates, 0);
         asyncPlannerInvalidCandidatesThisFrame += Math.max(invalidCandidates, 0);
         if (fallback) {
            asyncPlannerFallbacksThisFrame++;
         }
      }
   }

   public static void recordLegacySolidSubmitTime(long nanos) {
      if (profilerEnabled) {
         legacySolidSubmitTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordLegacyTranslucentPrepassTime(long nanos) {
      if (profilerEnabled) {
         legacyTranslucentPrepassTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordLegacyTranslucentDrawTime(long nanos) {
      if (profilerEnabled) {
         legacyTranslucentDrawTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordWaterTime(long nanos) {
      if (profilerEnabled) {
         waterTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordEntitiesTime(long nanos) {
      if (profilerEnabled) {
         entitiesTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordParticlesTime(long nanos) {
      if (profilerEnabled) {
         particlesTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordWeatherTime(long nanos) {
      if (profilerEnabled) {
         weatherTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordSkyTime(long nanos) {
      if (profilerEnabled) {
         skyTimeNanos += sanitizeNanos(nanos);
      }
   }

   public static void recordCloudsTime(long nanos) {
      if (profilerEnabled) {
         cloudsTimeNanos += sanitizeNanos(nanos);
      }
   }

   /**
    * Sets both passes at once with the values as given. The single-pass variant below sets one
    * pass and clamps negatives to 0.
    */
   public static void setLegacyTerrainCandidateCounts(int solidCandidates, int translucentCandidates) {
      if (profilerEnabled) {
         legacySolidCandidatesThisFrame = solidCandidates;
         legacyTranslucentCandidatesThisFrame = translucentCandidates;
      }
   }

   public static void setLegacyTerrainCandidateCount(int renderPass, int candidateCount) {
      if (profilerEnabled) {
         if (renderPass == 0) {
            legacySolidCandidatesThisFrame = Math.max(candidateCount, 0);
         } else if (renderPass == 1) {
            legacyTranslucentCandidatesThisFrame = Math.max(candidateCount, 0);
         }
      }
   }

   /**
    * Negative counts store as 0. Since 0 triggers the rendered-count fallback in
    * collectFrameSample, a negative report acts like no report.
    */
   public static void setTerrainActiveRendererCount(int count) {
      if (profilerEnabled) {
         terrainActiveRenderersThisFrame = Math.max(count, 0);
      }
   }

   /**
    * A 0 for the first count makes sections_onscreen fall back to the rendered count. The
    * below-y128 count has no fallback.
    */
   public static void setSectionsOnscreenCounts(int sectionsOnscreen, int sectionsOnscreenBelowY128) {
      if (profilerEnabled) {
         sectionsOnscreenThisFrame = Math.max(sectionsOnscreen, 0);
         sectionsOnscreenBelowY128ThisFrame = Math.max(sectionsOnscreenBelowY128, 0);
      }
   }

   /**
    * Active and queue frustum times add up across calls. Swept counts are clamped at zero before
    * being added.
    */
   public static void recordFrustumPhaseTimes(long activeNanos, long queueNanos, int queueSwept) {
      if (profilerEnabled) {
         frustumActiveTimeNanos += sanitizeNanos(activeNanos);
         frustumQueueTimeNanos += sanitizeNanos(queueNanos);
         frustumQueueSweptThisFrame += Math.max(queueSwept, 0);
      }
   }

   public static void recordFrustumChecks(int activeChecks, int queueChecks, int queuePruned) {
      if (profilerEnabled) {
         frustumActiveChecksThisFrame += Math.max(activeChecks, 0);
         frustumQueueChecksThisFrame += Math.max(queueChecks, 0);
         frustumQueuePrunedThisFrame += Math.max(queuePruned, 0);
      }
   }

   /**
    * Every call counts one background check, and calls with queued set also count one queued
    * entry.
    */
   public static void recordBackgroundFrustumCheck(boolean queued) {
      if (profilerEnabled) {
         frustumBackgroundChecksThisFrame++;
         if (queued) {
            frustumBackgroundQueuedThisFrame++;
         }
      }
   }

   /**
    * Keeps the largest distance seen this frame, with negatives treated as 0. Calls with 3.5 and
    * then 2.0 leave 3.5.
    */
   public static void setFarthestRenderedDistanceChunks(double distanceChunks) {
      if (profilerEnabled) {
         farthestRenderedDistanceChunksThisFrame = Math.max(farthestRenderedDistanceChunksThisFrame, Math.max(distanceChunks, 0.0));
      }
   }

   /**
    * Meant to be called at the end of each frame: the interval between consecutive calls is the
    * frame time. The finally block zeroes the per-frame counters on every path, so counts from one
    * frame never carry into the next.
    */
   public static void captureFrameSnapshot(Minecraft minecraft) {
      long captureTimeNanos = System.nanoTime();

      try {
         // The first capture after startup or a toggle sees a timestamp that is not positive and
         // reports 0.0, which the next check then ignores.
         double frameTimeMillis = lastCaptureTimeNanos > 0L ? nanosToMillis(captureTimeNanos - lastCaptureTimeNanos) : 0.0;
         if (frameTimeMillis > 0.0) {
            lastFrameTimeMillis = frameTimeMillis;
            // Exponential moving average of the frame time
            if (smoothedFrameTimeMillis <= 0.0) {
               smoothedFrameTimeMillis = frameTimeMillis;
            } else {
               // With a smoothed value of 16 ms and a new frame of 20 ms, the result is 16 * 0.85
               // + 20 * 0.15 = 16.6 ms.
               smoothedFrameTimeMillis = smoothedFrameTimeMillis * 0.85 + frameTimeMillis * 0.15;
            }
         }

         // While disabled, only the timestamp moves forward. No sample is built, the listener is
         // not called and the windows stay empty.
         if (!profilerEnabled) {
            overlayLines = EMPTY_LINES;
            lastCaptureTimeNanos = captureTimeNanos;
         } else {
            // collectFrameSample recomputes frame time from lastCaptureTimeNanos. The timestamp
            // must therefore be updated only after this call, or every enabled frame would measure
            // as 0 ms.
            FrameSample sample = collectFrameSample(minecraft, captureTimeNanos);
            lastDiagnosticSample = sample;
            // The listener runs before the windows are updated. If it throws, this frame is left
            // out of both windows, but the finally block still resets the counters.
            notifyFrameSampleListener(sample);
            appendToOverlayWindow(sample);
            appendToLogWindow(sample);
            lastCaptureTimeNanos = captureTimeNanos;
         }
      } finally {
         // Runs even if collection or the listener throws, then the exception propagates.
         resetCurrentFrame();
      }
   }

   /**
    * Reads all per-frame fields into a new keyed sample. A world counts as loaded only when the
    * game instance, its current world and renderGlobal are all non-null, and only then are the
    * RenderGlobal, entity and terrain renderer values added.
    */
   private static FrameSample collectFrameSample(Minecraft minecraft, long captureTimeNanos) {
      FrameSample sample = new FrameSample(
         captureTimeNanos, minecraft != null && minecraft.currentWorld != null && minecraft.renderGlobal != null
      );
      // Same formula as in captureFrameSnapshot. lastCaptureTimeNanos still holds the previous
      // capture here, so both give the same value.
      double frameTimeMillis = lastCaptureTimeNanos > 0L ? nanosToMillis(captureTimeNanos - lastCaptureTimeNanos) : 0.0;
      double tickTimeMillis = nanosToMillis(tickTimeNanos);
      double renderTimeMillis = nanosToMillis(renderTimeNanos);
      sample.put("frame_ms", frameTimeMillis);
      // A 20 ms frame gives 1000 / 20 = 50 fps. A frame time of 0 gives 0 fps instead of dividing
      // by zero.
      sample.put("fps", frameTimeMillis > 0.0 ? 1000.0 / frameTimeMillis : 0.0);
      sample.put("tick_ms", tickTimeMillis);
      sample.put("render_ms", renderTimeMillis);
      // Frame time not covered by tick or render. Frame 20 ms, tick 3 ms and render 15 ms leave 2
      // ms. If tick plus render exceed the frame, it clamps to 0.
      sample.put("prep_ms", frameTimeMillis > 0.0 ? Math.max(0.0, frameTimeMillis - tickTimeMillis - renderTimeMillis) : 0.0);
      sample.put("world_ms", nanosToMillis(worldTimeNanos));
      sample.put("hud_ms", nanosToMillis(hudTimeNanos));
      sample.put("gui_ms", nanosToMillis(guiTimeNanos));
      sample.put("frustum_ms", nanosToMillis(frustumTimeNanos));
      sample.put("frustum_active_ms", nanosToMillis(frustumActiveTimeNanos));
      sample.put("frustum_queue_ms", nanosToMillis(frustumQueueTimeNanos));
      sample.put("chunks_ms", nanosToMillis(chunksTimeNanos));
      sample.put("terrain_ms", nanosToMillis(terrainTimeNanos));
      sample.put("terrain_active_sort_ms", nanosToMillis(terrainActiveSortTimeNanos));
      sample.put("renderer_reposition_ms", nanosToMillis(rendererRepositionTimeNanos));
      sample.put("renderer_grid_sort_ms", nanosToMillis(rendererGridSortTimeNanos));
      sample.put("world_setup_ms", nanosToMillis(worldSetupTimeNanos));
      sample.put("world_phase_overhead_ms", nanosToMillis(worldPhaseOverheadTimeNanos));
      sample.put("world_tail_ms", nanosToMillis(worldTailTimeNanos));
      sample.put("terrain_scan_ms", nanosToMillis(terrainScanTimeNanos));
      sample.put("terrain_submit_ms", nanosToMillis(terrainSubmitTimeNanos));
      sample.put("legacy_solid_pass_ms", nanosToMillis(legacySolidPassTimeNanos));
      sample.put("legacy_discovery_ms", nanosToMillis(legacyDiscoveryTimeNanos));
      sample.put("legacy_discovery_catchup_ms", nanosToMillis(legacyDiscoveryCatchupTimeNanos));
      sample.put("legacy_discovery_catchup_refresh_ms", nanosToMillis(legacyDiscoveryCatchupRefreshTimeNanos));
      sample.put("legacy_discovery_catchup_scan_ms", nanosToMillis(legacyDiscoveryCatchupScanTimeNanos));
      sample.put("legacy_discovery_catchup_queue_ms", nanosToMillis(legacyDiscoveryCatchupQueueTimeNanos));
      sample.put("legacy_discovery_catchup_cull_ms", nanosToMillis(legacyDiscoveryCatchupCullTimeNanos));
      // Integer counters are stored as doubles like every other metric, so averaging later uses
      // floating-point math.
      sample.put("legacy_discovery_catchup_columns", legacyDiscoveryCatchupColumnsThisFrame);
      sample.put("legacy_discovery_catchup_queued", legacyDiscoveryCatchupQueuedThisFrame);
      sample.put("holes_filled_normal", holesFilledNormalThisFrame);
      sample.put("holes_filled_catchup", holesFilledCatchupThisFrame);
      sample.put("holes_filled_initial", holesFilledInitialThisFrame);
      sample.put("holes_filled_block_dirty", holesFilledBlockDirtyThisFrame);
      sample.put("holes_filled_grid_reposition", holesFilledGridRepositionThisFrame);
      sample.put("holes_filled_unknown", holesFilledUnknownThisFrame);
      sample.put("holes_filled_reason_grid_reposition", holesFilledReasonGridRepositionThisFrame);
      sample.put("holes_filled_reason_frustum_pruned", holesFilledReasonFrustumPrunedThisFrame);
      sample.put("holes_filled_reason_frustum_rejected", holesFilledReasonFrustumRejectedThisFrame);
      sample.put("holes_filled_reason_frontier_delay", holesFilledReasonFrontierDelayThisFrame);
      sample.put("holes_filled_reason_queue_full", holesFilledReasonQueueFullThisFrame);
      sample.put("holes_filled_reason_block_dirty", holesFilledReasonBlockDirtyThisFrame);
      sample.put("holes_filled_reason_unknown", holesFilledReasonUnknownThisFrame);
      sample.put("normal_discovery_queued", normalDiscoveryQueuedThisFrame);
      sample.put("catchup_discovery_queued", catchupDiscoveryQueuedThisFrame);
      sample.put("initial_discovery_queued", initialDiscoveryQueuedThisFrame);
      sample.put("block_dirty_queued", blockDirtyQueuedThisFrame);
      sample.put("grid_reposition_queued", gridRepositionQueuedThisFrame);
      sample.put("normal_frustum_rejected", normalFrustumRejectedThisFrame);
      sample.put("catchup_frustum_rejected", catchupFrustumRejectedThisFrame);
      sample.put("dirty_backlog_total", dirtyBacklogTotalThisFrame);
      sample.put("dirty_backlog_visible", dirtyBacklogVisibleThisFrame);
      sample.put("rebuild_budget_delayed", rebuildBudgetDelayedThisFrame);
      sample.put("async_planner_snapshot_ms", nanosToMillis(asyncPlannerSnapshotTimeNanos));
      sample.put("async_planner_worker_ms", nanosToMillis(asyncPlannerWorkerTimeNanos));
      sample.put("async_planner_submitted", asyncPlannerSubmittedThisFrame);
      sample.put("async_planner_skipped", asyncPlannerSkippedThisFrame);
      sample.put("async_planner_completed", asyncPlannerCompletedThisFrame);
      sample.put("async_planner_matches", asyncPlannerMatchesThisFrame);
      sample.put("async_planner_mismatches", asyncPlannerMismatchesThisFrame);
      sample.put("async_planner_stale", asyncPlannerStaleThisFrame);
      sample.put("async_planner_async_candidates", asyncPlannerAsyncCandidatesThisFrame);
      sample.put("async_planner_main_candidates", asyncPlannerMainCandidatesThisFrame);
      sample.put("async_planner_consumed_candidates", asyncPlannerConsumedCandidatesThisFrame);
      sample.put("async_planner_invalid_candidates", asyncPlannerInvalidCandidatesThisFrame);
      sample.put("async_planner_fallbacks", asyncPlannerFallbacksThisFrame);
      sample.put("legacy_solid_submit_ms", nanosToMillis(legacySolidSubmitTimeNanos));
      sample.put("legacy_translucent_prepass_ms", nanosToMillis(legacyTranslucentPrepassTimeNanos));
      sample.put("legacy_translucent_draw_ms", nanosToMillis(legacyTranslucentDrawTimeNanos));
      sample.put("water_ms", nanosToMillis(waterTimeNanos));
      sample.put("entities_ms", nanosToMillis(entitiesTimeNanos));
      sample.put("particles_ms", nanosToMillis(particlesTimeNanos));
      sample.put("weather_ms", nanosToMillis(weatherTimeNanos));
      sample.put("sky_ms", nanosToMillis(skyTimeNanos));
      sample.put("clouds_ms", nanosToMillis(cloudsTimeNanos));
      // Without a world, the sample carries only the timings and counters above. Any chunk,
      // renderer, entity or terrain key reads as 0 through get, and terrainPath stays "unknown".
      if (!sample.worldLoaded) {
         return sample;
      } else {
         // The vanilla renderer is cast to the accessor interface to reach its private queue and
         // counters.
         RenderGlobalAccessor renderGlobal = (RenderGlobalAccessor)minecraft.renderGlobal;
         // Number of renderers waiting in the RenderGlobal update list at capture time. It is a
         // snapshot, not a per-frame sum.
         sample.put("queued_chunks", renderGlobal.chandlersoptimizations$getChunkRenderersToUpdate().size());
         sample.put("rebuilt_chunks", chunkRebuildsThisFrame);
         sample.put("chunk_budget_ms", nanosToMillis(chunkBudgetTimeNanos));
         sample.put("chunk_sort_ms", nanosToMillis(chunkSortTimeNanos));
         sample.put("chunk_work_ms", nanosToMillis(chunkWorkTimeNanos));
         // The long division happens before the conversion to milliseconds: 3 rebuilds totalling
         // 10,000,000 ns give 3,333,333 ns, or 3.333333 ms. No rebuilds gives 0.0 instead of
         // dividing by zero.
         sample.put("chunk_rebuild_avg_ms", chunkRebuildsThisFrame > 0 ? nanosToMillis(chunkRebuildTotalTimeNanos / chunkRebuildsThisFrame) : 0.0);
         sample.put("chunk_rebuild_max_ms", nanosToMillis(chunkRebuildMaxTimeNanos));
         sample.put("chunk_mesh_avg_ms", chunkRebuildsThisFrame > 0 ? nanosToMillis(chunkMeshTimeNanos / chunkRebuildsThisFrame) : 0.0);
         sample.put("chunk_other_avg_ms", chunkRebuildsThisFrame > 0 ? nanosToMillis(chunkOtherTimeNanos / chunkRebuildsThisFrame) : 0.0);
         sample.put("chunk_finalize_avg_ms", chunkRebuildsThisFrame > 0 ? nanosToMillis(chunkFinalizeTimeNanos / chunkRebuildsThisFrame) : 0.0);
         // Totals rather than averages. These feed the mesh, finalize and other rebuild nodes in
         // the overlay tree.
         sample.put("chunk_mesh_total_ms", nanosToMillis(chunkMeshTimeNanos));
         sample.put("chunk_other_total_ms", nanosToMillis(chunkOtherTimeNanos));
         sample.put("chunk_finalize_total_ms", nanosToMillis(chunkFinalizeTimeNanos));
         int renderersLoaded = renderGlobal.chandlersoptimizations$getRenderersLoaded();
         int renderersRendered = renderGlobal.chandlersoptimizations$getRenderersBeingRendered();
         sample.put("renderers_loaded", renderersLoaded);
         sample.put("renderers_rendered", renderersRendered);
         sample.put("renderers_clipped", renderGlobal.chandlersoptimizations$getRenderersBeingClipped());
         sample.put("renderers_occluded", renderGlobal.chandlersoptimizations$getRenderersBeingOccluded());
         sample.put("renderers_empty", renderGlobal.chandlersoptimizations$getRenderersSkippingRenderPass());
         // Uses the reported active count when one was set this frame. Otherwise it uses the
         // vanilla rendered count, so with no report and 400 renderers rendered both keys read
         // 400.
         int sectionsReady = terrainActiveRenderersThisFrame > 0 ? terrainActiveRenderersThisFrame : renderersRendered;
         sample.put("terrain_active_renderers", sectionsReady);
         sample.put("sections_renderable", sectionsReady);
         int sectionsOnscreen = sectionsOnscreenThisFrame > 0 ? sectionsOnscreenThisFrame : renderersRendered;
         sample.put("sections_onscreen", sectionsOnscreen);
         sample.put("sections_onscreen_below_y128", sectionsOnscreenBelowY128ThisFrame);
         sample.put("farthest_rendered_chunks", farthestRenderedDistanceChunksThisFrame);
         // Rate at which the current on-screen count would render per second: 500 sections in a 20
         // ms frame give 25,000/s. It uses the value before any multidraw override below.
         sample.put("sections_rendered_per_second", frameTimeMillis > 0.0 ? sectionsOnscreen * 1000.0 / frameTimeMillis : 0.0);
         sample.put("frustum_active_checks", frustumActiveChecksThisFrame);
         sample.put("frustum_queue_checks", frustumQueueChecksThisFrame);
         sample.put("frustum_queue_pruned", frustumQueuePrunedThisFrame);
         sample.put("frustum_queue_swept", frustumQueueSweptThisFrame);
         sample.put("frustum_background_checks", frustumBackgroundChecksThisFrame);
         sample.put("frustum_background_queued", frustumBackgroundQueuedThisFrame);
         sample.put("entities_total", renderGlobal.chandlersoptimizations$getCountEntitiesTotal());
         sample.put("entities_rendered", renderGlobal.chandlersoptimizations$getCountEntitiesRendered());
         sample.put("entities_hidden", renderGlobal.chandlersoptimizations$getCountEntitiesHidden());
         sample.put("tile_entities", minecraft.currentWorld.getLoadedTileEntityList().size());
         sample.put("particles", minecraft.particleEngine.countParticles());
         sample.put("render_distance", minecraft.gameSettings.renderDistance.value);
         // The terrain path label and the draw metrics depend on which renderer class is
         // installed.
         if (minecraft.terrainRenderer instanceof TerrainRendererLegacy) {
            sample.terrainPath = "legacy";
            sample.put("total_draws", legacySolidDrawsThisFrame + legacyTranslucentDrawsThisFrame);
            sample.put("solid_draws", legacySolidDrawsThisFrame);
            sample.put("translucent_draws", legacyTranslucentDrawsThisFrame);
            sample.put("solid_candidates", legacySolidCandidatesThisFrame);
            sample.put("translucent_candidates", legacyTranslucentCandidatesThisFrame);
         } else if (minecraft.terrainRenderer instanceof TerrainRendererMultiDraw) {
            TerrainRendererMultiDraw multiDraw = (TerrainRendererMultiDraw)minecraft.terrainRenderer;
            TerrainRendererMultiDrawAccessor multiDrawAccess = (TerrainRendererMultiDrawAccessor)multiDraw;
            int[] drawCalls = multiDrawAccess.chandlersoptimizations$getDrawCalls();
            // Index 0 holds solid draw calls and index 1 translucent ones. A null or short array
            // gives 0 for the missing pass.
            int solidDrawCalls = drawCalls != null && drawCalls.length > 0 ? drawCalls[0] : 0;
            int translucentDrawCalls = drawCalls != null && drawCalls.length > 1 ? drawCalls[1] : 0;
            // Walks every region's render lists to count lists, entries and visible entries for
            // each pass.
            MultiDrawStats multiDrawStats = collectMultiDrawStats(multiDraw);
            sample.terrainPath = "multidraw";
            sample.put("total_draws", solidDrawCalls + translucentDrawCalls);
            sample.put("solid_draws", solidDrawCalls);
            sample.put("translucent_draws", translucentDrawCalls);
            sample.put("multidraw_regions", multiDrawStats.regions);
            sample.put("multidraw_vbo_entries", multiDrawStats.vboEntries);
            // 1.0 when a vertex config exists and 0.0 otherwise, so averaged over a window it is
            // the fraction of frames where it was ready.
            sample.put("multidraw_config_ready", multiDrawAccess.chandlersoptimizations$getTerrainVertexConfig() != null ? 1.0 : 0.0);
            sample.put("multidraw_solid_lists", multiDrawStats.solidLists);
            sample.put("multidraw_solid_entries", multiDrawStats.solidEntries);
            sample.put("multidraw_solid_visible_entries", multiDrawStats.solidVisibleEntries);
            sample.put("multidraw_translucent_lists", multiDrawStats.translucentLists);
            sample.put("multidraw_translucent_entries", multiDrawStats.translucentEntries);
            sample.put("multidraw_translucent_visible_entries", multiDrawStats.translucentVisibleEntries);
            // Only replaces the value when both the active count and the vanilla rendered count
            // were 0. Then the number of solid entries stands in for renderable sections.
            if (sample.get("sections_renderable") <= 0.0 && multiDrawStats.solidEntries > 0) {
               sample.put("sections_renderable", multiDrawStats.solidEntries);
            }

            if (sample.get("sections_onscreen") <= 0.0 && multiDrawStats.solidVisibleEntries > 0) {
               sample.put("sections_onscreen", multiDrawStats.solidVisibleEntries);
            }
         } else {
            // For any other renderer the class's simple name becomes the path, and no draw counts
            // are recorded.
            sample.terrainPath = minecraft.terrainRenderer.getClass().getSimpleName();
         }

         return sample;
      }
   }

   /**
    * Builds totals for each pass across all regions. A null renderer, vertex buffer or region
    * buffer leaves the matching fields at 0 instead of failing.
    */
   private static MultiDrawStats collectMultiDrawStats(TerrainRendererMultiDraw multiDraw) {
      MultiDrawStats stats = new MultiDrawStats();
      if (multiDraw == null) {
         return stats;
      } else {
         stats.vboEntries = multiDraw.vertexBuffer != null ? multiDraw.vertexBuffer.entryCount() : 0;
         // Without a region buffer, only the VBO entry count is set, and every list total stays 0.
         if (multiDraw.regionBuffer == null) {
            return stats;
         } else {
            List<RenderRegion> regions = multiDraw.regionBuffer.getAllRegions();
            stats.regions = regions.size();

            for (int i = 0; i < regions.size(); i++) {
               RenderRegion region = regions.get(i);
               if (region != null && region.renderLists != null) {
                  // Render list index 0 feeds the solid totals and index 1 the translucent totals.
                  // Regions with null lists are skipped.
                  collectMultiDrawRenderListStats(region.renderLists, 0, true, stats);
                  collectMultiDrawRenderListStats(region.renderLists, 1, false, stats);
               }
            }

            return stats;
         }
      }
   }

   private static void collectMultiDrawRenderListStats(
      RenderList[] renderLists, int pass, boolean solidPass, MultiDrawStats stats
   ) {
      // Regions with fewer lists than the requested pass are skipped, so a region holding only a
      // solid list adds nothing to the translucent totals.
      if (pass >= 0 && pass < renderLists.length) {
         RenderList renderList = renderLists[pass];
         if (renderList == null) {
            return;
         }

         int entries = renderList.size();
         int visibleEntries = renderList.visibleEntryCount();
         if (solidPass) {
            stats.solidLists++;
            stats.solidEntries += entries;
            stats.solidVisibleEntries += visibleEntries;
         } else {
            stats.translucentLists++;
            stats.translucentEntries += entries;
            stats.translucentVisibleEntries += visibleEntries;
         }
      }
   }

   /**
    * With no world, the overlay shows a notice right away, but the window is not reset. Frames
    * gathered before keep counting once a world is loaded again.
    */
   private static void appendToOverlayWindow(FrameSample sample) {
      if (!sample.worldLoaded) {
         overlayLines = new String[]{"Join a world to collect render data"};
      } else {
         if (overlayWindowStartNanos < 0L) {
            overlayWindowStartNanos = sample.captureTimeNanos;
         }

         overlayWindowFrameCount++;
         // The path of the newest sample labels the whole window, even if the renderer changed
         // partway through.
         overlayWindowTerrainPath = sample.terrainPath;

         // Every key is averaged only over the frames that carried it. A key present in 30 of 60
         // frames is divided by 30, unlike the log window, which adds 0 for absent keys.
         for (Map.Entry<String, Double> entry : sample.metrics.entrySet()) {
            MetricAccumulator accumulator = overlayWindowMetrics.get(entry.getKey());
            if (accumulator == null) {
               accumulator = new MetricAccumulator();
               overlayWindowMetrics.put(entry.getKey(), accumulator);
            }

            accumulator.add(entry.getValue());
         }

         // Closes the window on the first frame at or past one second. That frame is included in
         // the averages, and the next frame starts a new window.
         if (sample.captureTimeNanos - overlayWindowStartNanos >= OVERLAY_WINDOW_NANOS) {
            overlayLines = buildOverlayLines(buildAveragedOverlaySample(sample.captureTimeNanos));
            resetOverlayWindow();
         }
      }
   }

   /**
    * Builds a sample of window averages (sum divided by count) marked as loaded. Keys with no
    * samples are left out, so they read as 0.
    */
   private static FrameSample buildAveragedOverlaySample(long captureTimeNanos) {
      FrameSample averaged = new FrameSample(captureTimeNanos, true);
      averaged.terrainPath = overlayWindowTerrainPath;

      for (Map.Entry<String, MetricAccumulator> entry : overlayWindowMetrics.entrySet()) {
         MetricAccumulator accumulator = entry.getValue();
         if (accumulator.count > 0) {
            averaged.put(entry.getKey(), accumulator.sum / accumulator.count);
         }
      }

      return averaged;
   }

   /**
    * Builds a time tree rooted at the frame time (frame → render, tick, prep; render → world, hud,
    * gui; world → its phases), followed by four or five summary lines. Nodes below 0.05 ms are
    * dropped as they are added.
    */
   private static String[] buildOverlayLines(FrameSample sample) {
      ArrayList<String> lines = new ArrayList<>();
      if (!sample.worldLoaded) {
         lines.add("Join a world to collect render data");
         return lines.toArray(new String[lines.size()]);
      } else {
         ProfileNode frame = new ProfileNode("frame", sample.get("frame_ms"));
         ProfileNode render = new ProfileNode("render", sample.get("render_ms"));
         ProfileNode tick = new ProfileNode("tick", sample.get("tick_ms"));
         ProfileNode prep = new ProfileNode("prep", sample.get("prep_ms"));
         frame.addChild(render);
         frame.addChild(tick);
         frame.addChild(prep);
         ProfileNode world = new ProfileNode("world", sample.get("world_ms"));
         ProfileNode hud = new ProfileNode("hud", sample.get("hud_ms"));
         ProfileNode gui = new ProfileNode("gui", sample.get("gui_ms"));
         render.addChild(world);
         render.addChild(hud);
         render.addChild(gui);
         // Queued chunks show with no decimal place and rebuilt chunks with one, since averaged
         // rebuild counts are often fractional.
         ProfileNode chunks = new ProfileNode(
            String.format(Locale.US, "chunks [queued %.0f rebuilt %.1f]", sample.get("queued_chunks"), sample.get("rebuilt_chunks")), sample.get("chunks_ms")
         );
         // The bracket shows the terrain path and the solid/translucent draw counts. The time
         // shown is terrain_ms.
         ProfileNode terrain = new ProfileNode(
            String.format(Locale.US, "terrain solid [%s %.0f/%.0f draws]", sample.getTerrainPath(), sample.get("solid_draws"), sample.get("translucent_draws")),
            sample.get("terrain_ms")
         );
         // This node's time comes from water_ms, and the translucent prepass and draw times hang
         // under it.
         ProfileNode water = new ProfileNode("terrain translucent", sample.get("water_ms"));
         ProfileNode frustum = new ProfileNode("frustum", sample.get("frustum_ms"));
         ProfileNode entities = new ProfileNode("entities", sample.get("entities_ms"));
         ProfileNode particles = new ProfileNode("particles", sample.get("particles_ms"));
         ProfileNode weather = new ProfileNode("weather", sample.get("weather_ms"));
         ProfileNode sky = new ProfileNode("sky", sample.get("sky_ms"));
         ProfileNode clouds = new ProfileNode("clouds", sample.get("clouds_ms"));
         ProfileNode worldSetup = new ProfileNode("world setup", sample.get("world_setup_ms"));
         ProfileNode phaseOverhead = new ProfileNode("phase overhead", sample.get("world_phase_overhead_ms"));
         ProfileNode worldTail = new ProfileNode("world tail", sample.get("world_tail_ms"));
         world.addChild(chunks);
         world.addChild(terrain);
         world.addChild(water);
         world.addChild(frustum);
         world.addChild(entities);
         world.addChild(particles);
         world.addChild(weather);
         world.addChild(sky);
         world.addChild(clouds);
         world.addChild(worldSetup);
         world.addChild(phaseOverhead);
         world.addChild(worldTail);
         ProfileNode chunkWork = new ProfileNode(
            String.format(Locale.US, "rebuild work [budget %.1f]", sample.get("chunk_budget_ms")), sample.get("chunk_work_ms")
         );
         chunks.addChild(chunkWork);
         chunkWork.addChild(new ProfileNode("mesh", sample.get("chunk_mesh_total_ms")));
         chunkWork.addChild(new ProfileNode("finalize", sample.get("chunk_finalize_total_ms")));
         chunkWork.addChild(new ProfileNode("other rebuild", sample.get("chunk_other_total_ms")));
         ProfileNode solidPass = new ProfileNode("solid pass", sample.get("legacy_solid_pass_ms"));
         ProfileNode discovery = new ProfileNode("discovery", sample.get("legacy_discovery_ms"));
         ProfileNode terrainScan = new ProfileNode("scan", sample.get("terrain_scan_ms"));
         ProfileNode solidSubmit = new ProfileNode("submit", sample.get("legacy_solid_submit_ms"));
         ProfileNode catchup = new ProfileNode(
            String.format(
               Locale.US,
               "catchup [scan %.0f queued %.0f]",
               sample.get("legacy_discovery_catchup_columns"),
               sample.get("legacy_discovery_catchup_queued")
            ),
            sample.get("legacy_discovery_catchup_ms")
         );
         ProfileNode catchupQueue = new ProfileNode("queue columns", sample.get("legacy_discovery_catchup_queue_ms"));
         // Terrain timing nests as solid pass → discovery, reposition, grid sort, scan and submit.
         // Catchup time sits under discovery, and the catchup cull time sits under its queue step.
         terrain.addChild(solidPass);
         solidPass.addChild(discovery);
         solidPass.addChild(new ProfileNode("reposition", sample.get("renderer_reposition_ms")));
         solidPass.addChild(new ProfileNode("grid sort", sample.get("renderer_grid_sort_ms")));
         solidPass.addChild(terrainScan);
         solidPass.addChild(solidSubmit);
         discovery.addChild(catchup);
         catchup.addChild(new ProfileNode("backlog refresh", sample.get("legacy_discovery_catchup_refresh_ms")));
         catchup.addChild(new ProfileNode("ring scan", sample.get("legacy_discovery_catchup_scan_ms")));
         catchup.addChild(catchupQueue);
         catchupQueue.addChild(new ProfileNode("frustum cull", sample.get("legacy_discovery_catchup_cull_ms")));
         terrainScan.addChild(new ProfileNode("active sort", sample.get("terrain_active_sort_ms")));
         water.addChild(new ProfileNode("translucent pre", sample.get("legacy_translucent_prepass_ms")));
         water.addChild(new ProfileNode("translucent draw", sample.get("legacy_translucent_draw_ms")));
         // Must run before appendNodeLines, because it adds the "other" remainders and sorts
         // children by time. Printing first would show unsorted nodes with no remainder.
         finalizeNode(frame);
         appendNodeLines(lines, frame, 0);
         lines.add(
            String.format(
               Locale.US,
               "ready %.0f on-screen %.0f  active %.0f  far %.1fc",
               sample.get("sections_renderable"),
               sample.get("sections_onscreen"),
               sample.get("terrain_active_renderers"),
               sample.get("farthest_rendered_chunks")
            )
         );
         lines.add(
            String.format(
               Locale.US,
               "solid %.0f  trans %.0f  tile %.0f  fps %.1f",
               sample.get("solid_draws"),
               sample.get("translucent_draws"),
               sample.get("tile_entities"),
               sample.get("fps")
            )
         );
         lines.add(
            String.format(
               Locale.US,
               "holes filled normal %.0f catchup %.0f grid %.0f  rejected n/c %.0f/%.0f",
               sample.get("holes_filled_normal"),
               sample.get("holes_filled_catchup"),
               sample.get("holes_filled_reason_grid_reposition"),
               sample.get("normal_frustum_rejected"),
               sample.get("catchup_frustum_rejected")
            )
         );
         lines.add(
            String.format(
               Locale.US,
               "hole reasons prune %.0f reject %.0f frontier %.0f backlog %.0f/%.0f",
               sample.get("holes_filled_reason_frustum_pruned"),
               sample.get("holes_filled_reason_frustum_rejected"),
               sample.get("holes_filled_reason_frontier_delay"),
               sample.get("dirty_backlog_visible"),
               sample.get("dirty_backlog_total")
            )
         );
         // The multidraw line is only added when the sample's terrain path is exactly "multidraw".
         if ("multidraw".equals(sample.getTerrainPath())) {
            lines.add(
               String.format(
                  Locale.US,
                  "multi regions %.0f vbo %.0f cfg %.0f solid %.0f/%.0f trans %.0f/%.0f",
                  sample.get("multidraw_regions"),
                  sample.get("multidraw_vbo_entries"),
                  sample.get("multidraw_config_ready"),
                  sample.get("multidraw_solid_visible_entries"),
                  sample.get("multidraw_solid_entries"),
                  sample.get("multidraw_translucent_visible_entries"),
                  sample.get("multidraw_translucent_entries")
               )
            );
         }

         return lines.toArray(new String[lines.size()]);
      }
   }

   /**
    * Samples without a world are skipped, but the window start is not touched. Time spent without
    * a world still counts toward the five seconds.
    */
   private static void appendToLogWindow(FrameSample sample) {
      if (sample.worldLoaded) {
         if (logWindowStartNanos < 0L) {
            logWindowStartNanos = sample.captureTimeNanos;
         }

         logWindowFrameCount++;
         logWindowTerrainPath = sample.terrainPath;
         accumulateMetrics(FRAME_METRICS, sample);
         accumulateMetrics(WORLD_METRICS, sample);
         accumulateMetrics(CHUNK_METRICS, sample);
         // Only one terrain group is accumulated per frame, so multidraw and legacy counters do
         // not mix in frames of a different path. Keys shared by both groups still add into the
         // same accumulator.
         if ("multidraw".equals(sample.terrainPath)) {
            accumulateMetrics(MULTIDRAW_TERRAIN_METRICS, sample);
         } else if ("legacy".equals(sample.terrainPath) || "chandler".equals(sample.terrainPath)) {
            accumulateMetrics(LEGACY_TERRAIN_METRICS, sample);
         }

         accumulateMetrics(RENDERER_METRICS, sample);
         accumulateMetrics(HOLE_METRICS, sample);
         accumulateMetrics(ASYNC_PLANNER_METRICS, sample);
         accumulateMetrics(ENTITY_METRICS, sample);
         // A window that began at time t is written by the first loaded frame at or after t + 5 s.
         // For example, a frame at t + 5.01 s logs "5.01s" and then clears the window.
         if (sample.captureTimeNanos - logWindowStartNanos >= LOG_WINDOW_NANOS) {
            emitLogWindow(sample.captureTimeNanos);
            resetLogWindow();
         }
      }
   }

   /**
    * The listener gets the raw sample of this frame, not a window average.
    */
   private static void notifyFrameSampleListener(FrameSample sample) {
      if (frameSampleListener != null) {
         frameSampleListener.onFrameSample(sample);
      }
   }

   /**
    * An absent key adds 0 through get, so each spec key's average spans every loaded frame in the
    * window. For example, a metric seen in 10 of 300 frames is divided by 300.
    */
   private static void accumulateMetrics(MetricSpec[] specs, FrameSample sample) {
      for (MetricSpec spec : specs) {
         MetricAccumulator accumulator = logWindowMetrics.get(spec.key);
         if (accumulator == null) {
            accumulator = new MetricAccumulator();
            logWindowMetrics.put(spec.key, accumulator);
         }

         accumulator.add(sample.get(spec.key));
      }
   }

   /**
    * Writes one info entry: a header with the window length and frame count, the overlay-style
    * tree built from the log averages, and then one avg/max line per metric group.
    */
   private static void emitLogWindow(long captureTimeNanos) {
      double windowSeconds = (captureTimeNanos - logWindowStartNanos) / 1.0E9;
      FrameSample averagedSample = buildAveragedSample(captureTimeNanos, logWindowMetrics, logWindowTerrainPath);
      StringBuilder message = new StringBuilder(1024);
      message.append("Profiler window ").append(String.format(Locale.US, "%.2fs", windowSeconds)).append(" frames=").append(logWindowFrameCount);

      for (String line : buildOverlayLines(averagedSample)) {
         message.append('\n').append(line);
      }

      appendMetricGroup(message, "frame", FRAME_METRICS);
      appendMetricGroup(message, "world", WORLD_METRICS);
      appendMetricGroup(message, "chunks", CHUNK_METRICS);
      // Any path other than "multidraw" prints the legacy group, including paths for which nothing
      // was accumulated. Those entries then show whatever was gathered under the shared keys, or
      // "no-data".
      appendMetricGroup(
         message, "terrain[" + logWindowTerrainPath + "]",
         "multidraw".equals(logWindowTerrainPath) ? MULTIDRAW_TERRAIN_METRICS : LEGACY_TERRAIN_METRICS
      );
      appendMetricGroup(message, "renderers", RENDERER_METRICS);
      appendMetricGroup(message, "holes", HOLE_METRICS);
      appendMetricGroup(message, "asyncPlanner", ASYNC_PLANNER_METRICS);
      appendMetricGroup(message, "entities", ENTITY_METRICS);
      PROFILER_LOGGER.info(message.toString());
   }

   /**
    * Writes "label=avg/max" entries separated by spaces. Specs with no accumulator are skipped,
    * and a group with none at all prints "no-data".
    */
   private static void appendMetricGroup(StringBuilder message, String groupName, MetricSpec[] specs) {
      message.append('\n').append(groupName).append(" avg/max: ");
      boolean appendedAny = false;

      for (MetricSpec spec : specs) {
         MetricAccumulator accumulator = logWindowMetrics.get(spec.key);
         if (accumulator != null && accumulator.count != 0) {
            if (appendedAny) {
               message.append(' ');
            }

            message.append(formatMetric(spec, accumulator));
            appendedAny = true;
         }
      }

      if (!appendedAny) {
         message.append("no-data");
      }
   }

   /**
    * Integer-like metrics print their max with no decimals and the rest with one. An average of
    * 12.34 and max of 15 give "draws=12.3/15", and 16.67 ms with max 33.3 gives
    * "frame=16.7/33.3ms".
    */
   private static String formatMetric(MetricSpec spec, MetricAccumulator accumulator) {
      double average = accumulator.sum / accumulator.count;
      if (spec.integerLike) {
         return String.format(Locale.US, "%s=%.1f/%.0f%s", spec.label, average, accumulator.max, spec.suffix);
      } else {
         return String.format(Locale.US, "%s=%.1f/%.1f%s", spec.label, average, accumulator.max, spec.suffix);
      }
   }

   /**
    * Every per-frame field must be cleared here. A new accumulator missing from this list would
    * keep growing across frames and inflate every later sample.
    */
   private static void resetCurrentFrame() {
      tickTimeNanos = 0L;
      renderTimeNanos = 0L;
      worldTimeNanos = 0L;
      hudTimeNanos = 0L;
      guiTimeNanos = 0L;
      frustumTimeNanos = 0L;
      frustumActiveTimeNanos = 0L;
      frustumQueueTimeNanos = 0L;
      terrainActiveSortTimeNanos = 0L;
      rendererRepositionTimeNanos = 0L;
      rendererGridSortTimeNanos = 0L;
      worldSetupTimeNanos = 0L;
      worldPhaseOverheadTimeNanos = 0L;
      worldTailTimeNanos = 0L;
      chunksTimeNanos = 0L;
      terrainTimeNanos = 0L;
      terrainScanTimeNanos = 0L;
      terrainSubmitTimeNanos = 0L;
      legacySolidPassTimeNanos = 0L;
      legacyDiscoveryTimeNanos = 0L;
      legacyDiscoveryCatchupTimeNanos = 0L;
      legacyDiscoveryCatchupRefreshTimeNanos = 0L;
      legacyDiscoveryCatchupScanTimeNanos = 0L;
      legacyDiscoveryCatchupQueueTimeNanos = 0L;
      legacyDiscoveryCatchupCullTimeNanos = 0L;
      legacySolidSubmitTimeNanos = 0L;
      legacyTranslucentPrepassTimeNanos = 0L;
      legacyTranslucentDrawTimeNanos = 0L;
      waterTimeNanos = 0L;
      entitiesTimeNanos = 0L;
      particlesTimeNanos = 0L;
      weatherTimeNanos = 0L;
      skyTimeNanos = 0L;
      cloudsTimeNanos = 0L;
      chunkRebuildsThisFrame = 0;
      chunkBudgetTimeNanos = 0L;
      chunkSortTimeNanos = 0L;
      chunkWorkTimeNanos = 0L;
      chunkRebuildTotalTimeNanos = 0L;
      chunkRebuildMaxTimeNanos = 0L;
      chunkMeshTimeNanos = 0L;
      chunkOtherTimeNanos = 0L;
      chunkFinalizeTimeNanos = 0L;
      legacySolidDrawsThisFrame = 0;
      legacyTranslucentDrawsThisFrame = 0;
      legacySolidCandidatesThisFrame = 0;
      legacyTranslucentCandidatesThisFrame = 0;
      terrainActiveRenderersThisFrame = 0;
      sectionsOnscreenThisFrame = 0;
      sectionsOnscreenBelowY128ThisFrame = 0;
      frustumActiveChecksThisFrame = 0;
      frustumQueueChecksThisFrame = 0;
      frustumQueuePrunedThisFrame = 0;
      frustumQueueSweptThisFrame = 0;
      frustumBackgroundChecksThisFrame = 0;
      frustumBackgroundQueuedThisFrame = 0;
      legacyDiscoveryCatchupColumnsThisFrame = 0;
      legacyDiscoveryCatchupQueuedThisFrame = 0;
      holesFilledNormalThisFrame = 0;
      holesFilledCatchupThisFrame = 0;
      holesFilledInitialThisFrame = 0;
      holesFilledBlockDirtyThisFrame = 0;
      holesFilledGridRepositionThisFrame = 0;
      holesFilledUnknownThisFrame = 0;
      holesFilledReasonGridRepositionThisFrame = 0;
      holesFilledReasonFrustumPrunedThisFrame = 0;
      holesFilledReasonFrustumRejectedThisFrame = 0;
      holesFilledReasonFrontierDelayThisFrame = 0;
      holesFilledReasonQueueFullThisFrame = 0;
      holesFilledReasonBlockDirtyThisFrame = 0;
      holesFilledReasonUnknownThisFrame = 0;
      normalDiscoveryQueuedThisFrame = 0;
      catchupDiscoveryQueuedThisFrame = 0;
      initialDiscoveryQueuedThisFrame = 0;
      blockDirtyQueuedThisFrame = 0;
      gridRepositionQueuedThisFrame = 0;
      normalFrustumRejectedThisFrame = 0;
      catchupFrustumRejectedThisFrame = 0;
      dirtyBacklogTotalThisFrame = 0;
      dirtyBacklogVisibleThisFrame = 0;
      rebuildBudgetDelayedThisFrame = 0;
      asyncPlannerSnapshotTimeNanos = 0L;
      asyncPlannerWorkerTimeNanos = 0L;
      asyncPlannerSubmittedThisFrame = 0;
      asyncPlannerSkippedThisFrame = 0;
      asyncPlannerCompletedThisFrame = 0;
      asyncPlannerMatchesThisFrame = 0;
      asyncPlannerMismatchesThisFrame = 0;
      asyncPlannerStaleThisFrame = 0;
      asyncPlannerAsyncCandidatesThisFrame = 0;
      asyncPlannerMainCandidatesThisFrame = 0;
      asyncPlannerConsumedCandidatesThisFrame = 0;
      asyncPlannerInvalidCandidatesThisFrame = 0;
      asyncPlannerFallbacksThisFrame = 0;
      farthestRenderedDistanceChunksThisFrame = 0.0;
   }

   /**
    * Clears the log window so the next loaded sample starts a fresh five-second span.
    */
   private static void resetLogWindow() {
      logWindowStartNanos = -1L;
      logWindowFrameCount = 0;
      logWindowTerrainPath = "unknown";
      logWindowMetrics.clear();
   }

   /**
    * Clears the overlay window. overlayLines is left alone, so the last text stays on screen until
    * the next window closes.
    */
   private static void resetOverlayWindow() {
      overlayWindowStartNanos = -1L;
      overlayWindowFrameCount = 0;
      overlayWindowTerrainPath = "unknown";
      overlayWindowMetrics.clear();
   }

   /**
    * Same averaging as buildAveragedOverlaySample, but it takes the map and terrain path as
    * arguments. It also skips null accumulators and accumulators with a zero count.
    */
   private static FrameSample buildAveragedSample(
      long captureTimeNanos, Map<String, MetricAccumulator> metrics, String terrainPath
   ) {
      FrameSample averaged = new FrameSample(captureTimeNanos, true);
      averaged.terrainPath = terrainPath;

      for (Map.Entry<String, MetricAccumulator> entry : metrics.entrySet()) {
         MetricAccumulator accumulator = entry.getValue();
         if (accumulator != null && accumulator.count != 0) {
            averaged.put(entry.getKey(), accumulator.sum / accumulator.count);
         }
      }

      return averaged;
   }

   /**
    * Post-order pass: each child is finalized first. When a node has children and its own time
    * exceeds their sum by at least 0.05 ms, an "other" child holds the difference. For example,
    * world 10 ms with chunks 2 ms and terrain 5 ms gains "other" 3.0 ms. Children are then sorted
    * longest first.
    */
   private static void finalizeNode(ProfileNode node) {
      double childSum = 0.0;

      for (ProfileNode child : node.children) {
         finalizeNode(child);
         childSum += child.timeMillis;
      }

      double otherMillis = Math.max(0.0, node.timeMillis - childSum);
      // Leaf nodes never get an "other" child. Because addChild drops entries under 0.05 ms, their
      // time ends up inside "other".
      if (!node.children.isEmpty() && otherMillis >= 0.05) {
         node.children.add(new ProfileNode("other", otherMillis));
      }

      Collections.sort(node.children);
   }

   /**
    * Writes a node as one dash per depth level followed by "(time ms) label", then recurses into
    * its children. For example, a chunks node at depth 3 prints "---(2.0 ms) chunks [...]".
    */
   private static void appendNodeLines(List<String> lines, ProfileNode node, int depth) {
      // The root at depth 0 always prints, even when it is below 0.05 ms. A deeper node below that
      // threshold is skipped along with its whole subtree.
      if (!(node.timeMillis < 0.05) || depth <= 0) {
         StringBuilder line = new StringBuilder();

         for (int i = 0; i < depth; i++) {
            line.append('-');
         }

         line.append(String.format(Locale.US, "(%.1f ms) %s", node.timeMillis, node.label));
         lines.add(line.toString());

         for (ProfileNode child : node.children) {
            appendNodeLines(lines, child, depth + 1);
         }
      }
   }

   /**
    * Clamps zero and negative durations to 0, so a timer read out of order cannot reduce a total.
    */
   private static long sanitizeNanos(long nanos) {
      return nanos > 0L ? nanos : 0L;
   }

   /**
    * 1,500,000 ns gives 1.5 ms. Floating-point division keeps the fraction.
    */
   private static double nanosToMillis(long nanos) {
      return nanos / 1000000.0;
   }

   /**
    * Keyed metric snapshot for one frame or one averaged window. Only this class can write to it,
    * so listeners and other callers can only read it.
    */
   public static final class FrameSample {
      private final long captureTimeNanos;
      private final boolean worldLoaded;
      private final Map<String, Double> metrics = new HashMap<>();
      private String terrainPath = "unknown";

      /**
       * worldLoaded is fixed at construction. Averaged samples are always built as loaded.
       */
      private FrameSample(long captureTimeNanos, boolean worldLoaded) {
         this.captureTimeNanos = captureTimeNanos;
         this.worldLoaded = worldLoaded;
      }

      /**
       * A later put with the same key overwrites the earlier value, which is how the multidraw
       * fallbacks replace sections_renderable and sections_onscreen.
       */
      private void put(String key, double value) {
         this.metrics.put(key, value);
      }

      /**
       * Missing keys read as 0.0, so callers cannot tell an absent metric from a measured zero.
       */
      public double get(String key) {
         Double value = this.metrics.get(key);
         return value != null ? value : 0.0;
      }

      public long getCaptureTimeNanos() {
         return this.captureTimeNanos;
      }

      public boolean isWorldLoaded() {
         return this.worldLoaded;
      }

      public String getTerrainPath() {
         return this.terrainPath;
      }
   }

   /**
    * Called once for each enabled capture, on the thread that calls captureFrameSnapshot, with the
    * raw sample.
    */
   public interface FrameSampleListener {
      void onFrameSample(FrameSample sample);
   }

   /**
    * Running sum, max and count for one metric. max starts at negative infinity, and readers check
    * count before dividing, so an accumulator without samples is never averaged.
    */
   private static final class MetricAccumulator {
      private double sum = 0.0;
      private double max = Double.NEGATIVE_INFINITY;
      private int count = 0;

      private void add(double value) {
         this.sum += value;
         this.max = Math.max(this.max, value);
         this.count++;
      }
   }

   /**
    * Links a sample key to its short log label and unit suffix. integerLike only changes how the
    * max is printed.
    */
   private static final class MetricSpec {
      private final String key;
      private final String label;
      private final String suffix;
      private final boolean integerLike;

      private MetricSpec(String key, String label, String suffix, boolean integerLike) {
         this.key = key;
         this.label = label;
         this.suffix = suffix;
         this.integerLike = integerLike;
      }
   }

   /**
    * Totals collected by collectMultiDrawStats for one frame. Every field starts at 0 and only
    * goes up.
    */
   private static final class MultiDrawStats {
      private int regions;
      private int vboEntries;
      private int solidLists;
      private int solidEntries;
      private int solidVisibleEntries;
      private int translucentLists;
      private int translucentEntries;
      private int translucentVisibleEntries;
   }

   /**
    * One node in the overlay time tree. Its time is clamped to be non-negative, and its children
    * end up sorted by descending time after finalizeNode.
    */
   private static final class ProfileNode implements Comparable<ProfileNode> {
      private final String label;
      private final double timeMillis;
      private final ArrayList<ProfileNode> children = new ArrayList<>();

      private ProfileNode(String label, double timeMillis) {
         this.label = label;
         this.timeMillis = Math.max(timeMillis, 0.0);
      }

      /**
       * Children under 0.05 ms are dropped here. finalizeNode then counts their time under "other"
       * instead of listing them.
       */
      private void addChild(ProfileNode child) {
         if (child.timeMillis >= 0.05) {
            this.children.add(child);
         }
      }

      @Override
      public int compareTo(ProfileNode other) {
         // The arguments are reversed, so the order is descending: a 5.0 ms node sorts before a
         // 2.0 ms node.
         return Double.compare(other.timeMillis, this.timeMillis);
      }
   }
}
