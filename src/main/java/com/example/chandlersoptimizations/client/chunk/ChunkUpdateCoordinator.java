/*
 * Picks which chunk columns around the camera get queued for rebuilding each pass, walking square
 * rings outward from the camera's chunk column. queueSpiralCandidates is the per-pass entry point.
 * It tracks camera movement and origin changes, and may first fill the queue from a background
 * planner's result. It then falls back to a synchronous inner-ring catch-up scan and an outward
 * discovery spiral, and finally hands the background planner a fresh snapshot. Between passes the
 * object keeps two ring cursors, the origin, a frozen priority view direction and async generation
 * counters, and it reaches the queue only through Context callbacks. Every reset raises the
 * minimum consumable generation, so plans submitted before it are discarded when they arrive.
 */
package com.example.chandlersoptimizations.client.chunk;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;

import java.util.ArrayList;
import java.util.HashSet;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.core.util.helper.MathHelper;
import net.minecraft.core.util.phys.Vec3;

/**
 * Coordinates chunk-update discovery state.
 */
public final class ChunkUpdateCoordinator {
	/**
	 * Consumption mode is on by default and lets planner results fill the queue; it is read once
	 * from a system property when the class loads.
	 */
	private static final boolean ASYNC_PLAN_CONSUMPTION_ENABLED =
		Boolean.parseBoolean(System.getProperty("chandlersoptimizations.asyncPlannerConsume", "true"));
	/**
	 * Shadow mode can be on only when consumption is off; the planner then runs beside synchronous
	 * discovery and its output is only compared, never queued.
	 */
	private static final boolean ASYNC_SHADOW_PLANNING_ENABLED =
		!ASYNC_PLAN_CONSUMPTION_ENABLED
			&& Boolean.parseBoolean(System.getProperty("chandlersoptimizations.asyncPlannerShadow", "true"));
	/**
	 * The default gap between submissions is 0 ms when consuming and 100 ms in shadow mode; the
	 * shadow-named property only changes this default.
	 */
	private static final long DEFAULT_ASYNC_PLAN_INTERVAL_MILLIS =
		Long.getLong("chandlersoptimizations.asyncPlannerShadowIntervalMs",
			ASYNC_PLAN_CONSUMPTION_ENABLED ? 0L : 100L);
	/**
	 * The general interval property overrides that default, negatives clamp to 0, and milliseconds
	 * become nanoseconds, so 100 becomes 100_000_000.
	 */
	private static final long ASYNC_PLAN_MIN_INTERVAL_NANOS =
		Math.max(0L, Long.getLong("chandlersoptimizations.asyncPlannerIntervalMs", DEFAULT_ASYNC_PLAN_INTERVAL_MILLIS)) * 1_000_000L;
	/**
	 * Number of batches a consuming plan reaches ahead; at least 1, default 4, used by
	 * getAsyncPlanMaxNewEntries.
	 */
	private static final int ASYNC_PLAN_LOOKAHEAD_BATCHES =
		Math.max(1, Integer.getInteger("chandlersoptimizations.asyncPlannerLookaheadBatches", 4));
	private final Context context;

	/**
	 * Ring walk that discovers columns outward from the origin; queueSpiralCandidates restarts it
	 * once its radius passes half the render grid.
	 */
	private final SquareRingCursor discoveryCursor = new SquareRingCursor();
	/**
	 * Separate ring walk over rings the discovery cursor has already passed that still have
	 * backlog; resetting the discovery cursor also resets this one.
	 */
	private final SquareRingCursor catchupCursor = new SquareRingCursor();
	private final AsyncChunkPlanner asyncPlanner = new AsyncChunkPlanner();

	/**
	 * Column both cursors are centered on; Integer.MIN_VALUE means no origin yet, so the next pass
	 * always sees an origin change.
	 */
	private int discoveryOriginChunkX = Integer.MIN_VALUE;
	private int discoveryOriginChunkZ = Integer.MIN_VALUE;
	/**
	 * Camera position and view from the previous pass, NaN before the first pass or after a reset,
	 * used only to detect movement.
	 */
	private double lastDiscoveryCameraX = Double.NaN;
	private double lastDiscoveryCameraY = Double.NaN;
	private double lastDiscoveryCameraZ = Double.NaN;
	private double lastDiscoveryViewX = Double.NaN;
	private double lastDiscoveryViewY = Double.NaN;
	private double lastDiscoveryViewZ = Double.NaN;
	/**
	 * Horizontal view direction frozen at the last priority refresh; ring start steps are derived
	 * from it, so the scan order stays fixed between refreshes.
	 */
	private double priorityViewX = Double.NaN;
	private double priorityViewZ = Double.NaN;
	private long lastChunkPriorityRefreshNanos = Long.MIN_VALUE;
	/**
	 * Starts dirty; refreshes and resets set it, and only markQueuePriorityOrderClean clears it.
	 */
	private boolean chunkQueuePriorityOrderDirty = true;
	/**
	 * Time spent in queueCatchupColumn during the current catch-up scan; each scan saves the old
	 * value, starts from 0 and restores the old value on every exit.
	 */
	private long catchupProfileQueueNanos = 0L;
	/**
	 * Incremented for each submission that passes shouldSubmitAsyncPlan; each snapshot carries its
	 * value.
	 */
	private long asyncPlannerGeneration = 0L;
	/**
	 * Results below this generation are stale; resets set it one past the newest generation, so
	 * plans already in flight are dropped.
	 */
	private long minimumConsumableAsyncGeneration = 1L;
	/**
	 * Long.MIN_VALUE means nothing submitted yet, which skips the interval check.
	 */
	private long lastAsyncPlannerSubmitNanos = Long.MIN_VALUE;
	/**
	 * Accepted plan that may be fed over several passes; pendingAsyncPlanIndex is the next
	 * candidate to queue.
	 */
	private ChunkPlannerResult pendingAsyncPlan = null;
	private int pendingAsyncPlanIndex = 0;
	/**
	 * Set when an accepted plan had zero candidates; while set, consuming passes count as accepted
	 * without polling and skip synchronous discovery, until a cursor reset or priority change
	 * clears it.
	 */
	private boolean asyncPlanExhausted = false;
	/**
	 * Lets updateAsyncPlanningGate tell a pass that just lost async permission from one that
	 * already had it off.
	 */
	private boolean asyncPlanningAllowedLastPass = false;

	public ChunkUpdateCoordinator(Context context) {
		// Rejected up front because every pass calls into the context.
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}
		this.context = context;
	}

	public void queueSpiralCandidates(ICamera camera, double partialTickTime,
		int targetQueueSize, int maxNewEntries,
		int maxColumnsToScan) {
		// With no camera or no renderers there is nothing to plan, and no state changes.
		if (camera == null || !context.chandlersoptimizations$hasChunkRenderersForPlanning()) {
			return;
		}

		// Flooring before the 4-bit shift gives the chunk index; x = -0.5 floors to -1, and -1 >>
		// 4 is -1, whereas truncation would put it in chunk 0.
		int centerChunkX = MathHelper.floor(camera.getX((float)partialTickTime)) >> 4;
		int centerChunkY = MathHelper.floor(camera.getY((float)partialTickTime)) >> 4;
		int centerChunkZ = MathHelper.floor(camera.getZ((float)partialTickTime)) >> 4;
		int renderChunksTall = context.chandlersoptimizations$renderChunksTallForPlanning();
		// Clamps Y into the render grid so a camera above or below it plans from the nearest
		// layer; tall 8 and Y chunk 10 gives 7.
		if (centerChunkY < 0) {
			centerChunkY = 0;
		} else if (centerChunkY >= renderChunksTall) {
			centerChunkY = renderChunksTall - 1;
		}
		Vec3 viewVector = camera.getViewVector((float)partialTickTime);

		// Half width and depth bound each column's offset from the origin; 33 wide gives 16. The
		// spiral's radius limit is the larger of the two.
		int maxChunkDx = context.chandlersoptimizations$renderChunksWideForPlanning() / 2;
		int maxChunkDz = context.chandlersoptimizations$renderChunksDeepForPlanning() / 2;
		int maxRadius = Math.max(maxChunkDx, maxChunkDz);
		int scannedColumns = 0;

		// Compares against the previous pass's camera state before updateDiscoveryCameraState
		// overwrites it further down.
		boolean cameraMoved = hasDiscoveryCameraMoved(camera, partialTickTime, viewVector);
		long nowNanos = System.nanoTime();
		boolean originChanged = discoveryOriginChunkX != centerChunkX
			|| discoveryOriginChunkZ != centerChunkZ;
		boolean priorityRefreshed = updateChunkPriorityRefresh(cameraMoved, nowNanos, viewVector, originChanged);
		double priorityViewX = getPriorityViewX(viewVector);
		double priorityViewZ = getPriorityViewZ(viewVector);

		boolean buildFrustumPriorityEnabled = context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning();
		// Both async modes apply only while frustum build priority is on for this pass.
		boolean asyncPlanConsumptionEnabled = ASYNC_PLAN_CONSUMPTION_ENABLED
			&& buildFrustumPriorityEnabled;
		boolean asyncShadowPlanningEnabled = ASYNC_SHADOW_PLANNING_ENABLED
			&& buildFrustumPriorityEnabled;
		// A pass without either mode discards any planner work and pending plan.
		updateAsyncPlanningGate(asyncPlanConsumptionEnabled || asyncShadowPlanningEnabled);
		if (asyncShadowPlanningEnabled) {
			asyncPlanner.drainCompletedComparisons();
		}

		// A new origin resets cursors and backlog. resetDiscoveryState also clears the priority
		// view to NaN, so the refresh is forced again and the view values are recomputed.
		if (originChanged) {
			resetDiscoveryState(centerChunkX, centerChunkZ);
			priorityRefreshed = updateChunkPriorityRefresh(true, nowNanos, viewVector, true);
			priorityViewX = getPriorityViewX(viewVector);
			priorityViewZ = getPriorityViewZ(viewVector);
		}

		// A new priority direction changes where rings start, so catch-up restarts from the
		// center.
		if (priorityRefreshed) {
			resetCatchupCursor();
		}

		updateDiscoveryCameraState(camera, partialTickTime, viewVector);
		boolean allowCatchup = ClientToggleState.isInnerRingCatchupEnabled();
		// Catch-up queues at most this many entries per pass.
		final int catchupBatchLimit = 16;
		int catchupWanted = getCatchupWanted(targetQueueSize, catchupBatchLimit);

		// An exhausted plan counts as accepted without polling. Otherwise the latest plan is fed,
		// and it counts as accepted only if the queue reached the target.
		boolean asyncPlanAccepted = asyncPlanConsumptionEnabled
			&& (asyncPlanExhausted || consumeLatestAsyncPlanIfAvailable(targetQueueSize, camera));
		long shadowGeneration = Long.MIN_VALUE;
		CandidateKey[] shadowQueuedBefore = null;
		// Queue contents before this pass's synchronous work; the finally block diffs against them
		// to get what the main thread added.
		if (asyncShadowPlanningEnabled) {
			shadowQueuedBefore = context.chandlersoptimizations$snapshotQueuedCandidatesForPlanning();
			shadowGeneration = submitAsyncPlanIfReady(camera, partialTickTime, centerChunkX, centerChunkY, centerChunkZ,
				viewVector, priorityViewX, priorityViewZ, targetQueueSize, maxNewEntries, maxColumnsToScan,
				catchupWanted, shadowQueuedBefore);
			// No submission took place, so there is nothing to compare later.
			if (shadowGeneration == Long.MIN_VALUE) {
				shadowQueuedBefore = null;
			}
		}

		// Synchronous discovery always runs when not consuming. When consuming, it runs only if no
		// plan was accepted and the queue is still below target.
		boolean runSynchronousDiscovery = !asyncPlanConsumptionEnabled
			|| (!asyncPlanAccepted
				&& context.chandlersoptimizations$updateQueueSizeForPlanning() < targetQueueSize);
		if (asyncPlanConsumptionEnabled && runSynchronousDiscovery) {
			ClientProfilerState.recordAsyncPlannerConsumption(0, 0, true);
		}
		try {
		if (runSynchronousDiscovery) {
		// Catch-up needs the toggle on, initial seeding finished, room wanted, and backlog not yet
		// marked exhausted for this view.
		if (allowCatchup
			&& !context.chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning()
			&& catchupWanted > 0
			&& !context.chandlersoptimizations$isColumnBacklogScanExhaustedForView()) {
			long catchupStartNanos = System.nanoTime();
			try {
			// Catch-up only revisits rings the discovery cursor has passed, capped at maxRadius.
			queueVisibleCatchupCandidates(centerChunkY, maxChunkDx, maxChunkDz,
				Math.min(discoveryCursor.radius(), maxRadius), catchupWanted,
				ChunkPriority.getCatchupScanLimit(buildFrustumPriorityEnabled, viewVector,
					context.chandlersoptimizations$renderChunksWideForPlanning() * context.chandlersoptimizations$renderChunksDeepForPlanning()),
				targetQueueSize, camera, priorityViewX, priorityViewZ);
			} finally {
				ClientProfilerState.recordLegacyDiscoveryCatchupTime(System.nanoTime() - catchupStartNanos);
			}
		}

		if (context.chandlersoptimizations$updateQueueSizeForPlanning() < targetQueueSize) {
		// Discovery never overfills and adds at most maxNewEntries; target 64, queue 60 and max 16
		// gives 4.
		int wanted = Math.min(targetQueueSize - context.chandlersoptimizations$updateQueueSizeForPlanning(), maxNewEntries);
		if (wanted > 0) {
		boolean wrapped = false;
		// Overrunning maxRadius restarts the spiral from the center once; a second overrun in the
		// same pass means the whole grid was walked, so the loop stops.
		while (wanted > 0 && scannedColumns < maxColumnsToScan) {
			if (discoveryCursor.radius() > maxRadius) {
				if (wrapped) {
					break;
				}
				wrapped = true;
				resetDiscoveryCursor();
			}

			discoveryCursor.ensureRingStartStep(priorityViewX, priorityViewZ);
			int added = queueCurrentSpiralColumn(maxChunkDx, maxChunkDz, centerChunkY, wanted);
			discoveryCursor.advance();
			// A column outside the grid returns -1; the cursor still advances, but the column does
			// not count against maxColumnsToScan.
			if (added < 0) {
				continue;
			}
			scannedColumns++;
			wanted -= added;
		}
		}
		}
		}
		} finally {
			// Runs in finally so the main-thread result is recorded even if discovery throws,
			// pairing it with the shadow generation for comparison.
			if (shadowGeneration != Long.MIN_VALUE && shadowQueuedBefore != null) {
				asyncPlanner.recordMainThreadResult(createMainThreadPlanResult(shadowGeneration, shadowQueuedBefore));
			}
			if (asyncShadowPlanningEnabled) {
				asyncPlanner.drainCompletedComparisons();
			}
		}

		// After the pass, a consuming pass with no plan pending submits a lookahead snapshot so a
		// plan may be ready next pass. maxNewEntries 16 with 4 batches plans 64 entries beyond the
		// target.
		if (asyncPlanConsumptionEnabled && !asyncPlanExhausted && !hasPendingAsyncPlan()) {
			int asyncMaxNewEntries = getAsyncPlanMaxNewEntries(maxNewEntries);
			int asyncPlanTargetQueueSize = getAsyncPlanTargetQueueSize(targetQueueSize, asyncMaxNewEntries);
			submitAsyncPlanIfReady(camera, partialTickTime, centerChunkX, centerChunkY, centerChunkZ,
				viewVector, priorityViewX, priorityViewZ, asyncPlanTargetQueueSize, asyncMaxNewEntries,
				maxColumnsToScan, getCatchupWanted(asyncPlanTargetQueueSize, catchupBatchLimit),
				null);
		}
	}

	private void updateAsyncPlanningGate(boolean asyncPlanningAllowed) {
		// When async is not allowed, the reset runs only if something async is left over, so
		// repeated disallowed passes do no work.
		if (asyncPlanningAllowed) {
			asyncPlanningAllowedLastPass = true;
			return;
		}

		if (asyncPlanningAllowedLastPass || pendingAsyncPlan != null || pendingAsyncPlanIndex != 0 || asyncPlanExhausted) {
			asyncPlanner.reset();
			minimumConsumableAsyncGeneration = asyncPlannerGeneration + 1L;
			pendingAsyncPlan = null;
			pendingAsyncPlanIndex = 0;
			asyncPlanExhausted = false;
		}
		asyncPlanningAllowedLastPass = false;
	}

	private boolean shouldSubmitAsyncPlan() {
		if (!ASYNC_PLAN_CONSUMPTION_ENABLED && !ASYNC_SHADOW_PLANNING_ENABLED) {
			return false;
		}

		// Rate limit; with a 100 ms interval and a submit 40 ms ago this returns false. A busy
		// planner is recorded as a skipped shadow.
		long nowNanos = System.nanoTime();
		if (lastAsyncPlannerSubmitNanos != Long.MIN_VALUE
			&& nowNanos - lastAsyncPlannerSubmitNanos < ASYNC_PLAN_MIN_INTERVAL_NANOS) {
			return false;
		}

		if (!asyncPlanner.canAcceptSnapshot()) {
			ClientProfilerState.recordAsyncPlannerShadowSkipped();
			return false;
		}
		return true;
	}

	private int getCatchupWanted(final int targetQueueSize, final int catchupBatchLimit) {
		// With the guard on, catch-up is limited by free space: target 20, queue 15 gives 5, and a
		// full queue gives 0. With it off the queue size is ignored: target 20 gives 16.
		final int queueSpace = targetQueueSize - context.chandlersoptimizations$updateQueueSizeForPlanning();
		final boolean catchupCanAdd = queueSpace > 0;
		return ClientToggleState.isCatchupQueueGuardEnabled()
			? (catchupCanAdd ? Math.min(catchupBatchLimit, queueSpace) : 0)
			: Math.min(catchupBatchLimit, targetQueueSize);
	}

	private int getAsyncPlanTargetQueueSize(int targetQueueSize, int maxNewEntries) {
		// Adds the lookahead unless the sum would overflow int, in which case the plain target is
		// kept.
		if (maxNewEntries <= 0 || targetQueueSize > Integer.MAX_VALUE - maxNewEntries) {
			return targetQueueSize;
		}
		return targetQueueSize + maxNewEntries;
	}

	private int getAsyncPlanMaxNewEntries(int maxNewEntries) {
		// Multiplies by the lookahead batches, saturating at Integer.MAX_VALUE; 8 with 4 batches
		// gives 32.
		if (maxNewEntries <= 0) {
			return 0;
		}

		if (maxNewEntries > Integer.MAX_VALUE / ASYNC_PLAN_LOOKAHEAD_BATCHES) {
			return Integer.MAX_VALUE;
		}
		return maxNewEntries * ASYNC_PLAN_LOOKAHEAD_BATCHES;
	}

	private boolean hasPendingAsyncPlan() {
		// A plan counts as pending only while it has candidates left.
		return pendingAsyncPlan != null
			&& pendingAsyncPlanIndex < pendingAsyncPlan.candidateCount();
	}

	private boolean consumeLatestAsyncPlanIfAvailable(int targetQueueSize, ICamera camera) {
		// Either continues feeding the pending plan or polls the newest completed result. The
		// return value says whether the queue is now at target, which lets the caller skip
		// synchronous discovery.
		if (!ASYNC_PLAN_CONSUMPTION_ENABLED) {
			return false;
		}

		if (!hasPendingAsyncPlan()) {
			pendingAsyncPlan = null;
			pendingAsyncPlanIndex = 0;
			ChunkPlannerResult result = asyncPlanner.pollLatestCompletedResult();
			if (result == null) {
				return false;
			}

			// Results from before the last reset, or incomplete ones, are profiled but not used.
			boolean stale = result.generation() < minimumConsumableAsyncGeneration
				|| !result.isComplete();
			ClientProfilerState.recordAsyncPlannerCompletedResult(
				result.planningNanos(), result.candidateCount(), stale);
			if (stale) {
				return false;
			}
			pendingAsyncPlan = result;
			pendingAsyncPlanIndex = 0;
			// Adopts the cursor positions the planner ended at, so later synchronous discovery
			// continues from where the plan stopped.
			applyAsyncCursorState(result);
			// An empty plan means nothing is left to queue, so it is accepted and marks
			// exhaustion.
			if (result.candidateCount() == 0) {
				pendingAsyncPlan = null;
				asyncPlanExhausted = true;
				ClientProfilerState.recordAsyncPlannerConsumption(0, 0, false);
				return true;
			}
		}

		ChunkPlannerResult.PlannedCandidate[] candidates = pendingAsyncPlan.candidates();
		int consumed = 0;
		int invalid = 0;
		// Feeds candidates until the queue reaches target; catch-up candidates get the camera,
		// others get null. Non-positive results count as invalid but still advance the index.
		while (pendingAsyncPlanIndex < candidates.length
			&& context.chandlersoptimizations$updateQueueSizeForPlanning() < targetQueueSize) {
			ChunkPlannerResult.PlannedCandidate candidate = candidates[pendingAsyncPlanIndex++];
			int added = context.chandlersoptimizations$queuePlannedSectionForPlanning(candidate.key(), targetQueueSize,
				candidate.queueSource(), candidate.isCatchup() ? camera : null);
			if (added > 0) {
				consumed += added;
			} else {
				invalid++;
			}
		}

		// A fully used plan is dropped so the next pass polls for a new one.
		if (pendingAsyncPlanIndex >= candidates.length) {
			pendingAsyncPlan = null;
			pendingAsyncPlanIndex = 0;
		}

		ClientProfilerState.recordAsyncPlannerConsumption(consumed, invalid, false);
		return context.chandlersoptimizations$updateQueueSizeForPlanning() >= targetQueueSize;
	}

	private void applyAsyncCursorState(ChunkPlannerResult result) {
		discoveryCursor.setState(result.discoveryCursorRadius(),
			result.discoveryCursorPhaseStep(),
			result.discoveryCursorRingStartStep());
		catchupCursor.setState(result.catchupCursorRadius(),
			result.catchupCursorPhaseStep(),
			result.catchupCursorRingStartStep());
	}

	private long submitAsyncPlanIfReady(ICamera camera, double partialTickTime,
		int centerChunkX, int centerChunkY, int centerChunkZ,
		Vec3 viewVector, double priorityViewX, double priorityViewZ,
		int targetQueueSize, int maxNewEntries, int maxColumnsToScan,
		int catchupWanted, CandidateKey[] queuedCandidates) {
		if (!shouldSubmitAsyncPlan()) {
			return Long.MIN_VALUE;
		}

		long generation = ++asyncPlannerGeneration;
		// Shadow passes reuse the snapshot taken earlier, so the planner and the later diff start
		// from the same queue contents.
		CandidateKey[] queuedForSnapshot = queuedCandidates != null
			? queuedCandidates
			: context.chandlersoptimizations$snapshotQueuedCandidatesForPlanning();
		long snapshotStartNanos = System.nanoTime();
		// Refreshes backlog under the same conditions as synchronous catch-up, so the snapshot's
		// backlog is current.
		refreshBacklogForAsyncSnapshotIfNeeded(catchupWanted);
		ChunkPlannerSnapshot snapshot = createAsyncPlannerSnapshot(generation, camera, (float)partialTickTime,
			centerChunkX, centerChunkY, centerChunkZ, viewVector, priorityViewX, priorityViewZ,
			targetQueueSize, maxNewEntries, maxColumnsToScan, catchupWanted,
			ChunkPriority.getCatchupScanLimit(context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning(), viewVector,
				context.chandlersoptimizations$renderChunksWideForPlanning() * context.chandlersoptimizations$renderChunksDeepForPlanning()),
			Math.min(discoveryCursor.radius(),
				Math.max(context.chandlersoptimizations$renderChunksWideForPlanning() / 2, context.chandlersoptimizations$renderChunksDeepForPlanning() / 2)),
			queuedForSnapshot);
		ClientProfilerState.recordAsyncPlannerSnapshotTime(System.nanoTime() - snapshotStartNanos);
		if (asyncPlanner.submit(snapshot)) {
			// The interval counts only from successful submissions.
			lastAsyncPlannerSubmitNanos = System.nanoTime();
			return generation;
		}
		ClientProfilerState.recordAsyncPlannerShadowSkipped();
		return Long.MIN_VALUE;
	}

	private void refreshBacklogForAsyncSnapshotIfNeeded(int catchupWanted) {
		if (ClientToggleState.isInnerRingCatchupEnabled()
			&& !context.chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning()
			&& catchupWanted > 0
			&& !context.chandlersoptimizations$isColumnBacklogScanExhaustedForView()) {
			context.chandlersoptimizations$refreshColumnBacklogStateIfNeededForPlanning();
		}
	}

	private ChunkPlannerSnapshot createAsyncPlannerSnapshot(long generation, ICamera camera,
		float partialTickTime, int centerChunkX, int centerChunkY, int centerChunkZ,
		Vec3 viewVector, double priorityViewX, double priorityViewZ,
		int targetQueueSize, int maxNewEntries, int maxColumnsToScan,
		int catchupWanted, int catchupScanLimit, int catchupMaxRadius,
		CandidateKey[] queuedCandidates) {
		// Collects camera, view, priority direction, grid, queue limits, both cursor positions,
		// toggles and the host's queue, backlog, section, column and frustum snapshots into one
		// snapshot for this generation.
		return ChunkPlannerSnapshot.builder(generation)
			.camera(camera.getX(partialTickTime), camera.getY(partialTickTime), camera.getZ(partialTickTime))
			.view(viewVector.x, viewVector.y, viewVector.z)
			.priorityView(priorityViewX, priorityViewZ)
			.originChunk(centerChunkX, centerChunkY, centerChunkZ)
			.renderGrid(context.chandlersoptimizations$renderChunksWideForPlanning(),
				context.chandlersoptimizations$renderChunksTallForPlanning(),
				context.chandlersoptimizations$renderChunksDeepForPlanning())
			.queueLimits(targetQueueSize, context.chandlersoptimizations$updateQueueSizeForPlanning(),
				maxNewEntries, maxColumnsToScan)
			.catchupLimits(catchupWanted, catchupScanLimit)
			.catchupMaxRadius(catchupMaxRadius)
			.discoveryCursor(discoveryCursor.radius(), discoveryCursor.phaseStep(), discoveryCursor.ringStartStep())
			.catchupCursor(catchupCursor.radius(), catchupCursor.phaseStep(), catchupCursor.ringStartStep())
			.flags(context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning(),
				ClientToggleState.isInnerRingCatchupEnabled(),
				ClientToggleState.isCatchupQueueGuardEnabled(),
				ClientToggleState.isCatchupCursorEnabled(),
				ClientToggleState.isEagerNearQueueEnabled(),
				context.chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning(),
				context.chandlersoptimizations$isColumnBacklogScanExhaustedForView())
			.frustumSnapshot(context.chandlersoptimizations$createFrustumSnapshotForPlanning(partialTickTime))
			.queuedCandidates(queuedCandidates)
			.backlogCandidates(context.chandlersoptimizations$snapshotBacklogCandidatesForPlanning())
			.sectionSnapshots(context.chandlersoptimizations$snapshotSectionStatesForPlanning())
			.columnSnapshots(context.chandlersoptimizations$snapshotColumnStatesForPlanning(centerChunkY))
			.build();
	}

	private ChunkPlannerResult createMainThreadPlanResult(long generation, CandidateKey[] queuedBefore) {
		// Entries queued now but not in queuedBefore become candidates in queuedAfter order.
		// Before {A,B} and after {A,B,C,D} gives C and D at positions 0 and 1. Source and reason
		// are unknown, and the result is marked complete.
		CandidateKey[] queuedAfter = context.chandlersoptimizations$snapshotQueuedCandidatesForPlanning();
		HashSet<CandidateKey> before = new HashSet<CandidateKey>();
		if (queuedBefore != null) {
			for (int i = 0; i < queuedBefore.length; i++) {
				before.add(queuedBefore[i]);
			}
		}

		ArrayList<ChunkPlannerResult.PlannedCandidate> candidates = new ArrayList<ChunkPlannerResult.PlannedCandidate>();
		for (int i = 0; i < queuedAfter.length; i++) {
			CandidateKey key = queuedAfter[i];
			if (!before.contains(key)) {
				candidates.add(new ChunkPlannerResult.PlannedCandidate(key,
					ClientProfilerState.QUEUE_SOURCE_UNKNOWN, ClientProfilerState.HOLE_REASON_UNKNOWN, candidates.size(), false));
			}
		}
		return ChunkPlannerResult.builder(generation)
			.candidates(candidates.toArray(new ChunkPlannerResult.PlannedCandidate[candidates.size()]))
			.complete(true)
			.build();
	}

	public int discoveryOriginChunkX() {
		return discoveryOriginChunkX;
	}

	public int discoveryOriginChunkZ() {
		return discoveryOriginChunkZ;
	}

	public boolean isQueuePriorityOrderDirty() {
		return chunkQueuePriorityOrderDirty;
	}

	public void markQueuePriorityOrderDirty() {
		// Also clears exhaustion, so the next consuming pass polls again.
		chunkQueuePriorityOrderDirty = true;
		clearAsyncPlanExhaustion();
	}

	public void markQueuePriorityOrderClean() {
		chunkQueuePriorityOrderDirty = false;
	}

	public void markDirtyCandidatesChanged() {
		// Clearing exhaustion makes the next consuming pass poll and, if the queue is short, run
		// discovery again.
		clearAsyncPlanExhaustion();
	}

	public void resetDiscoveryState() {
		// An origin of Integer.MIN_VALUE makes the next pass see an origin change and re-center.
		// Raising the minimum generation drops in-flight plans.
		discoveryOriginChunkX = Integer.MIN_VALUE;
		discoveryOriginChunkZ = Integer.MIN_VALUE;
		asyncPlanner.reset();
		minimumConsumableAsyncGeneration = asyncPlannerGeneration + 1L;
		pendingAsyncPlan = null;
		pendingAsyncPlanIndex = 0;
		asyncPlanExhausted = false;
		clearDiscoveryCameraState();
		context.chandlersoptimizations$resetColumnBacklogForDiscovery();
		resetDiscoveryCursor();
	}

	public void resetDiscoveryState(int centerChunkX, int centerChunkZ) {
		// Same reset as the no-argument form, but centered on the given column, so the next pass
		// at that column sees no origin change.
		discoveryOriginChunkX = centerChunkX;
		discoveryOriginChunkZ = centerChunkZ;
		asyncPlanner.reset();
		minimumConsumableAsyncGeneration = asyncPlannerGeneration + 1L;
		pendingAsyncPlan = null;
		pendingAsyncPlanIndex = 0;
		asyncPlanExhausted = false;
		clearDiscoveryCameraState();
		context.chandlersoptimizations$resetColumnBacklogForDiscovery();
		resetDiscoveryCursor();
	}

	public void restartDiscoveryAtCurrentFrontier() {
		// The discovery cursor repositions itself through its own restartAtCurrentFrontier, while
		// the catch-up scan restarts from the center.
		clearAsyncPlanExhaustion();
		discoveryCursor.restartAtCurrentFrontier();
		resetCatchupCursor();
	}

	public void resetCatchupCursor() {
		// Also clears the host's exhausted-for-view mark so catch-up may run again.
		clearAsyncPlanExhaustion();
		catchupCursor.reset();
		context.chandlersoptimizations$clearColumnBacklogScanExhaustedForView();
	}

	private void resetDiscoveryCursor() {
		// Restarting discovery also restarts catch-up, because catch-up is bounded by the
		// discovery radius.
		clearAsyncPlanExhaustion();
		discoveryCursor.reset();
		resetCatchupCursor();
	}

	private void clearAsyncPlanExhaustion() {
		asyncPlanExhausted = false;
	}

	private int queueCurrentSpiralColumn(int maxChunkDx, int maxChunkDz,
		int fallbackChunkY, int wanted) {
		int dx;
		int dz;
		if (discoveryCursor.radius() == 0) {
			dx = 0;
			dz = 0;
		} else {
			dx = discoveryCursor.currentDx();
			dz = discoveryCursor.currentDz();
		}
		if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
			return -1;
		}

		return context.chandlersoptimizations$queueSpiralColumnForPlanning(discoveryOriginChunkX + dx, fallbackChunkY,
			discoveryOriginChunkZ + dz, wanted, Integer.MAX_VALUE, null);
	}

	private int queueVisibleCatchupCandidates(int fallbackChunkY, int maxChunkDx, int maxChunkDz,
		int maxRadius, int wanted, int maxColumnsToScan, int queueCapacity, ICamera camera,
		double priorityViewX, double priorityViewZ) {
		long profileStartNanos = System.nanoTime();
		long refreshNanos = 0L;
		long previousQueueNanos = catchupProfileQueueNanos;
		catchupProfileQueueNanos = 0L;
		int added = 0;
		int scannedColumns = 0;
		if (wanted <= 0 || maxRadius <= 0) {
			catchupProfileQueueNanos = previousQueueNanos;
			return added;
		}

		long refreshStartNanos = System.nanoTime();
		context.chandlersoptimizations$refreshColumnBacklogStateIfNeededForPlanning();
		refreshNanos = System.nanoTime() - refreshStartNanos;
		// A zero-length backlog array means nothing to scan.
		if (context.chandlersoptimizations$columnBacklogCountLengthForPlanning() == 0) {
			ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(
				refreshNanos, System.nanoTime() - profileStartNanos - refreshNanos, 0L, 0, 0);
			catchupProfileQueueNanos = previousQueueNanos;
			return added;
		}

		// Rings past the host's ring-count array cannot be checked, so the radius is capped one
		// below its length.
		int clampedMaxRadius = Math.min(maxRadius, context.chandlersoptimizations$columnBacklogRingCountLengthForPlanning() - 1);
		if (clampedMaxRadius < 0) {
			ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(
				refreshNanos, System.nanoTime() - profileStartNanos - refreshNanos, 0L, 0, 0);
			catchupProfileQueueNanos = previousQueueNanos;
			return added;
		}

		// With the cursor toggle off, each pass rescans from radius 0 instead of resuming.
		if (!ClientToggleState.isCatchupCursorEnabled()) {
			long fromStartNanos = System.nanoTime();
			added = queueVisibleCatchupCandidatesFromStart(fallbackChunkY, maxChunkDx, maxChunkDz,
				clampedMaxRadius, wanted, maxColumnsToScan, queueCapacity, camera, priorityViewX, priorityViewZ);
			long queueNanos = catchupProfileQueueNanos;
			ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(
				refreshNanos, System.nanoTime() - fromStartNanos - queueNanos, queueNanos, 0, added);
			catchupProfileQueueNanos = previousQueueNanos;
			return added;
		}

		boolean wrapped = false;
		while (added < wanted && scannedColumns < maxColumnsToScan) {
			// As in discovery, one restart from the center is allowed per pass, and a second
			// overrun ends the scan.
			if (catchupCursor.radius() > clampedMaxRadius) {
				if (wrapped) {
					break;
				}
				wrapped = true;
				resetCatchupCursor();
			}

			// Rings without backlog are skipped whole and cost no scan budget.
			if (!context.chandlersoptimizations$hasColumnBacklogAtRadiusForPlanning(catchupCursor.radius())) {
				catchupCursor.advanceToNextRing();
				continue;
			}

			// Radius 0 is the single origin column, so it is handled without the view-based start
			// step.
			if (catchupCursor.radius() == 0) {
				scannedColumns++;
				int columnIndex = context.chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(discoveryOriginChunkX, discoveryOriginChunkZ);
				if (context.chandlersoptimizations$getColumnBacklogCountForPlanning(columnIndex) > 0) {
					added += queueCatchupColumn(discoveryOriginChunkX, fallbackChunkY, discoveryOriginChunkZ,
						wanted - added, queueCapacity, camera);
				}
				catchupCursor.advance();
				continue;
			}

			catchupCursor.ensureRingStartStep(priorityViewX, priorityViewZ);
			int dx = catchupCursor.currentDx();
			int dz = catchupCursor.currentDz();
			// Advances before filtering, so out-of-grid or out-of-view columns are passed over
			// next time too.
			catchupCursor.advance();
			if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
				continue;
			}
			// Columns rejected by the view check cost no scan budget.
			if (!ChunkPriority.shouldScanCatchupColumn(context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning(),
				dx, dz, priorityViewX, priorityViewZ)) {
				continue;
			}

			scannedColumns++;
			int chunkX = discoveryOriginChunkX + dx;
			int chunkZ = discoveryOriginChunkZ + dz;
			int columnIndex = context.chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(chunkX, chunkZ);
			if (context.chandlersoptimizations$getColumnBacklogCountForPlanning(columnIndex) > 0) {
				added += queueCatchupColumn(chunkX, fallbackChunkY, chunkZ, wanted - added, queueCapacity, camera);
			}
		}

		{
			long queueNanos = catchupProfileQueueNanos;
			ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(
				refreshNanos, System.nanoTime() - profileStartNanos - refreshNanos - queueNanos, queueNanos,
				scannedColumns, added);
		}

		// A full wrap that added nothing while frustum priority is on marks backlog exhausted for
		// this view, which disables catch-up until resetCatchupCursor clears it.
		if (context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning() && wrapped && added <= 0) {
			context.chandlersoptimizations$markColumnBacklogScanExhaustedForView();
		}
		catchupProfileQueueNanos = previousQueueNanos;
		return added;
	}

	private int queueVisibleCatchupCandidatesFromStart(int fallbackChunkY, int maxChunkDx,
		int maxChunkDz, int maxRadius, int wanted, int maxColumnsToScan, int queueCapacity,
		ICamera camera, double priorityViewX, double priorityViewZ) {
		int added = 0;
		int scannedColumns = 0;
		for (int radius = 0; radius <= maxRadius && added < wanted && scannedColumns < maxColumnsToScan; radius++) {
			if (!context.chandlersoptimizations$hasColumnBacklogAtRadiusForPlanning(radius)) {
				continue;
			}

			if (radius == 0) {
				scannedColumns++;
				int columnIndex = context.chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(discoveryOriginChunkX, discoveryOriginChunkZ);
				if (context.chandlersoptimizations$getColumnBacklogCountForPlanning(columnIndex) > 0) {
					added += queueCatchupColumn(discoveryOriginChunkX, fallbackChunkY, discoveryOriginChunkZ,
						wanted - added, queueCapacity, camera);
				}
				continue;
			}

			int ringSize = SquareRingCursor.getRingSize(radius);
			int ringStartStep = SquareRingCursor.getStartStep(radius, priorityViewX, priorityViewZ);
			for (int ringIndex = 0; ringIndex < ringSize && added < wanted && scannedColumns < maxColumnsToScan; ringIndex++) {
				int centeredOffset = SquareRingCursor.getCenteredPerimeterOffset(ringIndex);
				// floorMod keeps the step inside the ring even for negative offsets; ring size 8,
				// start 1 and offset -2 gives 7.
				int perimeterStep = Math.floorMod(ringStartStep + centeredOffset, ringSize);
				int dx = SquareRingCursor.getDx(radius, perimeterStep);
				int dz = SquareRingCursor.getDz(radius, perimeterStep);
				if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
					continue;
				}
				if (!ChunkPriority.shouldScanCatchupColumn(context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning(),
					dx, dz, priorityViewX, priorityViewZ)) {
					continue;
				}

				scannedColumns++;
				int chunkX = discoveryOriginChunkX + dx;
				int chunkZ = discoveryOriginChunkZ + dz;
				int columnIndex = context.chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(chunkX, chunkZ);
				if (context.chandlersoptimizations$getColumnBacklogCountForPlanning(columnIndex) > 0) {
					added += queueCatchupColumn(chunkX, fallbackChunkY, chunkZ, wanted - added, queueCapacity, camera);
				}
			}
		}
		return added;
	}

	private int queueCatchupColumn(int chunkX, int fallbackChunkY, int chunkZ, int wanted,
		int queueCapacity, ICamera camera) {
		long queueStartNanos = System.nanoTime();
		try {
			return context.chandlersoptimizations$queueSpiralColumnForPlanning(chunkX, fallbackChunkY, chunkZ, wanted,
				queueCapacity, camera);
		} finally {
			catchupProfileQueueNanos += System.nanoTime() - queueStartNanos;
		}
	}

	private boolean hasDiscoveryCameraMoved(ICamera camera, double partialTickTime, Vec3 viewVector) {
		// After a reset all stored values are NaN, and the comparison is left to ChunkPriority.
		return ChunkPriority.hasDiscoveryCameraMoved(camera, partialTickTime, viewVector,
			lastDiscoveryCameraX, lastDiscoveryCameraY, lastDiscoveryCameraZ,
			lastDiscoveryViewX, lastDiscoveryViewY, lastDiscoveryViewZ);
	}

	private void updateDiscoveryCameraState(ICamera camera, double partialTickTime, Vec3 viewVector) {
		float partialTickFloat = (float)partialTickTime;
		lastDiscoveryCameraX = camera.getX(partialTickFloat);
		lastDiscoveryCameraY = camera.getY(partialTickFloat);
		lastDiscoveryCameraZ = camera.getZ(partialTickFloat);
		lastDiscoveryViewX = viewVector.x;
		lastDiscoveryViewY = viewVector.y;
		lastDiscoveryViewZ = viewVector.z;
	}

	/**
	 * Sets a new priority view when forced, when none exists yet, or when the camera moved; a null
	 * view leaves everything unchanged and returns false.
	 */
	private boolean updateChunkPriorityRefresh(boolean cameraMoved, long nowNanos, Vec3 viewVector, boolean force) {
		if (viewVector == null) {
			return false;
		}

		if (force || Double.isNaN(priorityViewX) || Double.isNaN(priorityViewZ)
			|| lastChunkPriorityRefreshNanos == Long.MIN_VALUE) {
			setChunkPriorityView(nowNanos, viewVector);
			return true;
		}

		if (!cameraMoved) {
			return false;
		}

		setChunkPriorityView(nowNanos, viewVector);
		return true;
	}

	/**
	 * A new direction marks queue order dirty, which also clears exhaustion, and makes the
	 * discovery cursor recompute its ring start.
	 */
	private void setChunkPriorityView(long nowNanos, Vec3 viewVector) {
		priorityViewX = viewVector.x;
		priorityViewZ = viewVector.z;
		lastChunkPriorityRefreshNanos = nowNanos;
		markQueuePriorityOrderDirty();
		discoveryCursor.invalidateRingStart();
	}

	private double getPriorityViewX(Vec3 fallbackViewVector) {
		return ChunkPriority.getPriorityViewX(priorityViewX, fallbackViewVector);
	}

	private double getPriorityViewZ(Vec3 fallbackViewVector) {
		return ChunkPriority.getPriorityViewZ(priorityViewZ, fallbackViewVector);
	}

	/**
	 * Also clears the priority view, so the next refresh is forced.
	 */
	private void clearDiscoveryCameraState() {
		lastDiscoveryCameraX = Double.NaN;
		lastDiscoveryCameraY = Double.NaN;
		lastDiscoveryCameraZ = Double.NaN;
		lastDiscoveryViewX = Double.NaN;
		lastDiscoveryViewY = Double.NaN;
		lastDiscoveryViewZ = Double.NaN;
		priorityViewX = Double.NaN;
		priorityViewZ = Double.NaN;
		lastChunkPriorityRefreshNanos = Long.MIN_VALUE;
		markQueuePriorityOrderDirty();
	}

	/**
	 * Host callbacks the coordinator depends on: grid size, queue size and backlog queries,
	 * planner snapshots, and the calls that queue columns and planned sections.
	 */
	public interface Context {
		boolean chandlersoptimizations$hasChunkRenderersForPlanning();
		int chandlersoptimizations$renderChunksWideForPlanning();
		int chandlersoptimizations$renderChunksTallForPlanning();
		int chandlersoptimizations$renderChunksDeepForPlanning();
		int chandlersoptimizations$updateQueueSizeForPlanning();
		boolean chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning();
		boolean chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning();
		boolean chandlersoptimizations$isColumnBacklogScanExhaustedForView();
		int chandlersoptimizations$columnBacklogCountLengthForPlanning();
		int chandlersoptimizations$columnBacklogRingCountLengthForPlanning();
		boolean chandlersoptimizations$hasColumnBacklogAtRadiusForPlanning(int radius);
		int chandlersoptimizations$getColumnBacklogCountForPlanning(int columnIndex);
		int chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(int chunkX, int chunkZ);
		void chandlersoptimizations$resetColumnBacklogForDiscovery();
		void chandlersoptimizations$clearColumnBacklogScanExhaustedForView();
		void chandlersoptimizations$markColumnBacklogScanExhaustedForView();
		void chandlersoptimizations$refreshColumnBacklogStateIfNeededForPlanning();
		CandidateKey[] chandlersoptimizations$snapshotQueuedCandidatesForPlanning();
		CandidateKey[] chandlersoptimizations$snapshotBacklogCandidatesForPlanning();
		PlannerSectionSnapshot[] chandlersoptimizations$snapshotSectionStatesForPlanning();
		PlannerColumnSnapshot[] chandlersoptimizations$snapshotColumnStatesForPlanning(int referenceChunkY);
		FrustumSnapshot chandlersoptimizations$createFrustumSnapshotForPlanning(float partialTickTime);
		int chandlersoptimizations$queueSpiralColumnForPlanning(int chunkX, int fallbackChunkY, int chunkZ, int wanted,
			int queueCapacity, ICamera camera);
		int chandlersoptimizations$queuePlannedSectionForPlanning(CandidateKey key, int queueCapacity,
			int queueSource, ICamera camera);
	}
}
