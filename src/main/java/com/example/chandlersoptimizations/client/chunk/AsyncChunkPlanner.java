/*
 * Runs a shadow copy of the chunk-section rebuild planner on one background daemon thread and
 * compares its output with the plan the main thread records for the same generation. A caller
 * submits one immutable snapshot at a time. The worker turns it into a PlannerState, runs an
 * optional catch-up pass over backlogged columns, then a frontier pass outward from the origin,
 * and appends the ordered result to a completion queue. Main-thread results are kept by
 * generation. drainCompletedComparisons pairs each async result with its main-thread result and
 * reports counts, match status and timing to ClientProfilerState. The worker and the callers share
 * every field named in the lock's comment, and they guard that state with that lock.
 */
package com.example.chandlersoptimizations.client.chunk;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncChunkPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger("chandlersoptimizations.asyncPlanner");
    /**
     * Cap on main-thread results kept while they wait for an async counterpart; beyond it the
     * oldest inserted generation is evicted.
     */
    private static final int MAX_RETAINED_MAIN_RESULTS = 16;
    /**
     * Read from a system property, default 8, and clamped so a negative setting becomes 0, which
     * turns mismatch logging off.
     */
    private static final int MISMATCH_LOG_LIMIT = Math.max(
            0,
            Integer.getInteger("chandlersoptimizations.asyncPlannerMismatchLogLimit", 8)
    );

    /**
     * Guards the pending snapshot, the busy and running flags and both result collections, and is
     * also the monitor the worker waits on.
     */
    private final Object lock = new Object();
    /**
     * Keyed by generation; insertion order lets eviction drop the oldest entry first, and
     * re-putting an existing generation keeps its original position.
     */
    private final Map<Long, ChunkPlannerResult> mainThreadResults = new LinkedHashMap<>();
    /**
     * FIFO of finished worker results, filled by the worker and emptied by either
     * drainCompletedComparisons or pollLatestCompletedResult.
     */
    private final ArrayDeque<ChunkPlannerResult> completedResults = new ArrayDeque<>();
    /**
     * Created lazily by the first accepted submit.
     */
    private Thread workerThread;
    /**
     * Cleared only by shutdown and never set back, so after shutdown submit always refuses and the
     * worker exits.
     */
    private boolean running = true;
    /**
     * True while the worker plans a snapshot it has already taken; together with pendingSnapshot
     * this keeps at most one snapshot queued or in progress.
     */
    private boolean workerBusy;
    private ChunkPlannerSnapshot pendingSnapshot;
    /**
     * Number of mismatch lines logged so far, checked against MISMATCH_LOG_LIMIT and zeroed by
     * reset.
     */
    private int mismatchLogCount;

    /**
     * Uses the same test as submit, but the lock is released on return, so a true answer can be
     * stale by the time submit runs.
     */
    public boolean canAcceptSnapshot() {
        synchronized (this.lock) {
            return this.running && this.pendingSnapshot == null && !this.workerBusy;
        }
    }

    /**
     * Returns false for a null snapshot, after shutdown, or while another snapshot is pending or
     * being planned; a refused snapshot is dropped, not queued.
     */
    public boolean submit(ChunkPlannerSnapshot snapshot) {
        if (snapshot == null) {
            return false;
        }

        synchronized (this.lock) {
            if (!this.running || this.pendingSnapshot != null || this.workerBusy) {
                return false;
            }

            // Starting the worker under the lock ensures that concurrent first submits create only
            // one thread.
            this.ensureWorkerStartedLocked();
            this.pendingSnapshot = snapshot;
            // Wakes the worker blocked in workerLoop's wait.
            this.lock.notifyAll();
            ClientProfilerState.recordAsyncPlannerShadowSubmitted();
            return true;
        }
    }

    /**
     * Stores the main thread's plan for its generation and then drains finished async results, so
     * one that finished earlier is compared as soon as its partner arrives.
     */
    public void recordMainThreadResult(ChunkPlannerResult result) {
        if (result == null) {
            return;
        }

        synchronized (this.lock) {
            // A second result for the same generation replaces the first.
            this.mainThreadResults.put(result.generation(), result);
            // Removing through the keySet iterator drops the whole mapping; e.g. inserting a 17th
            // distinct generation removes the first one inserted.
            while (this.mainThreadResults.size() > MAX_RETAINED_MAIN_RESULTS) {
                Iterator<Long> iterator = this.mainThreadResults.keySet().iterator();
                if (!iterator.hasNext()) {
                    break;
                }

                iterator.next();
                iterator.remove();
            }
        }

        // Called after the lock is released because the drain takes the lock itself for each step.
        this.drainCompletedComparisons();
    }

    /**
     * Each async result is matched by generation and its main-thread partner is removed, so each
     * pair is compared once. With no partner (not yet recorded or already evicted), the result is
     * reported with main count 0 and the unmatched flag set, then discarded.
     */
    public void drainCompletedComparisons() {
        ArrayList<ChunkPlannerResult> completed = new ArrayList<>();
        synchronized (this.lock) {
            // Results are copied out under the lock and compared outside it, so logging and
            // profiling do not block the worker.
            while (!this.completedResults.isEmpty()) {
                completed.add(this.completedResults.removeFirst());
            }
        }

        for (ChunkPlannerResult result : completed) {
            ChunkPlannerResult mainResult;
            synchronized (this.lock) {
                mainResult = this.mainThreadResults.remove(result.generation());
            }

            if (mainResult == null) {
                ClientProfilerState.recordAsyncPlannerShadowComparison(
                        result.planningNanos(),
                        result.candidateCount(),
                        0,
                        false,
                        true
                );
                continue;
            }

            // An exact match needs equal length and the same keys in the same order, so the same
            // set in a different order counts as a mismatch.
            boolean exactMatch = haveSameCandidateKeys(result, mainResult);
            if (!exactMatch) {
                this.logMismatch(result, mainResult);
            }
            ClientProfilerState.recordAsyncPlannerShadowComparison(
                    result.planningNanos(),
                    result.candidateCount(),
                    mainResult.candidateCount(),
                    exactMatch,
                    false
            );
        }
    }

    /**
     * Empties the completion queue and returns only the newest result; older ones are discarded
     * without comparison, and null is returned when nothing finished. This competes with
     * drainCompletedComparisons for the same queue.
     */
    public ChunkPlannerResult pollLatestCompletedResult() {
        ChunkPlannerResult latest = null;
        synchronized (this.lock) {
            while (!this.completedResults.isEmpty()) {
                latest = this.completedResults.removeFirst();
            }
        }
        return latest;
    }

    /**
     * Drops the pending snapshot and all stored results but leaves the worker running; a pass
     * already in progress still appends its result afterwards. The mismatch log budget also starts
     * over.
     */
    public void reset() {
        synchronized (this.lock) {
            this.pendingSnapshot = null;
            this.completedResults.clear();
            this.mainThreadResults.clear();
        }
        this.mismatchLogCount = 0;
    }

    /**
     * Stops accepting work and wakes the worker so it returns; a pass in progress still finishes
     * and appends its result first, and the thread is not joined.
     */
    public void shutdown() {
        synchronized (this.lock) {
            this.running = false;
            this.pendingSnapshot = null;
            this.lock.notifyAll();
        }
    }

    /**
     * Must be called with the lock held; the daemon flag keeps this thread from holding the JVM
     * open.
     */
    private void ensureWorkerStartedLocked() {
        if (this.workerThread != null) {
            return;
        }

        this.workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AsyncChunkPlanner.this.workerLoop();
            }
        }, "Chandlers Async Chunk Planner");
        this.workerThread.setDaemon(true);
        this.workerThread.start();
    }

    /**
     * Waits for a snapshot, claims it and marks itself busy under the lock, plans outside the
     * lock, then clears busy and publishes the result under the lock again.
     */
    private void workerLoop() {
        while (true) {
            ChunkPlannerSnapshot snapshot;
            synchronized (this.lock) {
                // Re-checks after every wakeup; interrupts are ignored, so only shutdown or a new
                // snapshot ends the wait.
                while (this.running && this.pendingSnapshot == null) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }

                // Shutdown takes priority over any work.
                if (!this.running) {
                    return;
                }

                snapshot = this.pendingSnapshot;
                this.pendingSnapshot = null;
                this.workerBusy = true;
            }

            ChunkPlannerResult result;
            try {
                // Planning runs without the lock so submit, drain and reset are never blocked by a
                // long pass.
                result = this.plan(snapshot);
            } catch (Throwable throwable) {
                LOGGER.warn("Async chunk planner pass failed", throwable);
                // Any failure, including errors, yields an incomplete result carrying the cursors
                // the pass started from, and the worker keeps running.
                result = ChunkPlannerResult.builder(snapshot.generation())
                        .complete(false)
                        .cursors(
                                snapshot.discoveryCursorRadius(),
                                snapshot.discoveryCursorPhaseStep(),
                                snapshot.discoveryCursorRingStartStep(),
                                snapshot.catchupCursorRadius(),
                                snapshot.catchupCursorPhaseStep(),
                                snapshot.catchupCursorRingStartStep()
                        )
                        .build();
            }

            synchronized (this.lock) {
                this.workerBusy = false;
                this.completedResults.addLast(result);
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Catch-up runs first, so backlogged sections claim queue space before frontier discovery. The
     * frontier then gets whatever budget is left. The result lists candidates in the order they
     * were added, with scan and rejection counters, elapsed nanoseconds and the final cursors.
     */
    private ChunkPlannerResult plan(ChunkPlannerSnapshot snapshot) {
        long startNanos = System.nanoTime();
        PlannerState state = new PlannerState(snapshot);
        // Half extents of the render area in chunks, e.g. 33 wide gives 16; maxRadius is the
        // larger half extent, which bounds the frontier rings.
        int maxChunkDx = snapshot.renderChunksWide() / 2;
        int maxChunkDz = snapshot.renderChunksDeep() / 2;
        int maxRadius = Math.max(maxChunkDx, maxChunkDz);

        // Catch-up needs the feature on, initial seeding finished, a positive want and radius, and
        // a backlog scan not yet exhausted for this view.
        if (snapshot.isInnerRingCatchupEnabled()
                && !snapshot.isInitialQueueSeedingInProgress()
                && snapshot.catchupWanted() > 0
                && !snapshot.isBacklogScanExhaustedForView()
                && snapshot.catchupMaxRadius() > 0) {
            this.planCatchup(snapshot, state, maxChunkDx, maxChunkDz);
        }

        // queueSize already includes catch-up additions; e.g. target 64, current 50 and 4 added by
        // catch-up leaves 10, capped to 6 if maxNewEntries is 6. Zero or less skips the frontier.
        int wanted = Math.min(snapshot.targetQueueSize() - state.queueSize, snapshot.maxNewEntries());
        if (wanted > 0) {
            this.planFrontier(snapshot, state, maxChunkDx, maxChunkDz, maxRadius, wanted);
        }

        return ChunkPlannerResult.builder(snapshot.generation())
                .candidates(state.toCandidates())
                .complete(true)
                .scanned(state.scannedColumns, state.scannedSections)
                .rejected(
                        state.frustumRejected,
                        state.cleanRejected,
                        state.alreadyQueuedRejected,
                        state.outOfRangeRejected
                )
                .planningNanos(System.nanoTime() - startNanos)
                .cursors(
                        state.discoveryCursorRadius,
                        state.discoveryCursorPhaseStep,
                        state.discoveryCursorRingStartStep,
                        state.catchupCursorRadius,
                        state.catchupCursorPhaseStep,
                        state.catchupCursorRingStartStep
                )
                .build();
    }

    /**
     * Walks square rings outward from the saved discovery cursor, one column per step: the
     * preferred section first, then vertical neighbours. It stops when wanted is met, when the
     * column budget is spent, or after a second overrun past maxRadius. The cursor is stored so
     * the next pass resumes where this one stopped.
     */
    private void planFrontier(
            ChunkPlannerSnapshot snapshot,
            PlannerState state,
            int maxChunkDx,
            int maxChunkDz,
            int maxRadius,
            int wanted
    ) {
        CursorState cursor = new CursorState(
                snapshot.discoveryCursorRadius(),
                snapshot.discoveryCursorPhaseStep(),
                snapshot.discoveryCursorRingStartStep()
        );
        boolean wrapped = false;
        int scannedColumns = 0;
        // Only columns inside the render bounds count against maxColumnsToScan.
        while (wanted > 0 && scannedColumns < snapshot.maxColumnsToScan()) {
            // The first overrun past the outer ring restarts from the centre; a second ends the
            // pass, so a full cycle that finds nothing cannot loop forever.
            if (cursor.radius > maxRadius) {
                if (wrapped) {
                    break;
                }
                wrapped = true;
                cursor.reset();
            }

            // The start step depends on the view direction and is recomputed only when the radius
            // changes.
            cursor.ensureRingStartStep(snapshot.priorityViewX(), snapshot.priorityViewZ());
            // Radius 0 is the origin column alone.
            int dx = cursor.radius == 0 ? 0 : cursor.currentDx();
            int dz = cursor.radius == 0 ? 0 : cursor.currentDz();
            // Advancing before the bounds test means skipped positions still move the cursor
            // forward.
            cursor.advance();

            // The render area can be rectangular; e.g. with half extents 16 by 8, ring 12
            // positions with |dz| of 12 are skipped.
            if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
                continue;
            }

            // An Integer.MAX_VALUE capacity means planSection never stops on queue size here; the
            // frontier is limited by wanted alone.
            int added = this.planColumn(
                    snapshot,
                    state,
                    snapshot.originChunkX() + dx,
                    snapshot.originChunkY(),
                    snapshot.originChunkZ() + dz,
                    wanted,
                    Integer.MAX_VALUE,
                    false,
                    0
            );
            scannedColumns++;
            state.scannedColumns++;
            // planColumn never adds more than it was given, so wanted cannot go negative.
            wanted -= added;
        }
        state.setDiscoveryCursor(cursor);
    }

    /**
     * Plans backlogged sections within catchupMaxRadius, limited by catchupWanted and by
     * catchupScanLimit columns counted from scannedBefore. Without the catch-up cursor, every pass
     * starts again at radius 0 and scans whole rings. With it, the walk resumes from the saved
     * cursor.
     */
    private void planCatchup(
            ChunkPlannerSnapshot snapshot,
            PlannerState state,
            int maxChunkDx,
            int maxChunkDz
    ) {
        int maxRadius = snapshot.catchupMaxRadius();
        int wanted = snapshot.catchupWanted();
        int maxColumnsToScan = snapshot.catchupScanLimit();
        int scannedBefore = state.scannedColumns;

        if (!snapshot.isCatchupCursorEnabled()) {
            // Budget is measured as the growth of state.scannedColumns since this method began.
            for (int radius = 0; radius <= maxRadius && wanted > 0 && state.scannedColumns - scannedBefore < maxColumnsToScan; radius++) {
                wanted -= this.planCatchupRingFromStart(
                        snapshot,
                        state,
                        radius,
                        maxChunkDx,
                        maxChunkDz,
                        wanted,
                        scannedBefore,
                        maxColumnsToScan
                );
            }
            // In this mode the state keeps the catch-up cursor values it was built with.
            return;
        }

        CursorState cursor = new CursorState(
                snapshot.catchupCursorRadius(),
                snapshot.catchupCursorPhaseStep(),
                snapshot.catchupCursorRingStartStep()
        );
        boolean wrapped = false;
        while (wanted > 0 && state.scannedColumns - scannedBefore < maxColumnsToScan) {
            if (cursor.radius > maxRadius) {
                if (wrapped) {
                    break;
                }
                wrapped = true;
                cursor.reset();
            }

            // Rings without backlog are skipped whole and cost no scan budget.
            if (!state.hasBacklogAtRadius(cursor.radius, snapshot.originChunkX(), snapshot.originChunkZ())) {
                cursor.advanceToNextRing();
                continue;
            }

            // The origin column is planned directly; advance then moves to radius 1, step 0.
            if (cursor.radius == 0) {
                state.scannedColumns++;
                wanted -= this.planCatchupColumn(
                        snapshot,
                        state,
                        snapshot.originChunkX(),
                        snapshot.originChunkZ(),
                        wanted
                );
                cursor.advance();
                continue;
            }

            cursor.ensureRingStartStep(snapshot.priorityViewX(), snapshot.priorityViewZ());
            int dx = cursor.currentDx();
            int dz = cursor.currentDz();
            cursor.advance();

            if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
                continue;
            }

            // Columns ChunkPriority declines are skipped without counting toward the scan budget.
            if (!ChunkPriority.shouldScanCatchupColumn(
                    snapshot.isBuildFrustumPriorityEnabled(),
                    dx,
                    dz,
                    snapshot.priorityViewX(),
                    snapshot.priorityViewZ()
            )) {
                continue;
            }

            state.scannedColumns++;
            wanted -= this.planCatchupColumn(
                    snapshot,
                    state,
                    snapshot.originChunkX() + dx,
                    snapshot.originChunkZ() + dz,
                    wanted
            );
        }

        // Saved so the next pass resumes from this position.
        state.setCatchupCursor(cursor);
    }

    /**
     * Scans one ring in priority order from the view-facing start step and returns the number of
     * sections added, stopping early when wanted or the shared scan budget is reached.
     */
    private int planCatchupRingFromStart(
            ChunkPlannerSnapshot snapshot,
            PlannerState state,
            int radius,
            int maxChunkDx,
            int maxChunkDz,
            int wanted,
            int scannedBefore,
            int maxColumnsToScan
    ) {
        if (!state.hasBacklogAtRadius(radius, snapshot.originChunkX(), snapshot.originChunkZ())) {
            return 0;
        }

        int added = 0;
        if (radius == 0) {
            state.scannedColumns++;
            return this.planCatchupColumn(snapshot, state, snapshot.originChunkX(), snapshot.originChunkZ(), wanted);
        }

        // Ring size and start step come from SquareRingCursor, the same as the cursor walk uses.
        int ringSize = SquareRingCursor.getRingSize(radius);
        int ringStartStep = SquareRingCursor.getStartStep(
                radius,
                snapshot.priorityViewX(),
                snapshot.priorityViewZ()
        );
        for (int ringIndex = 0; ringIndex < ringSize
                && added < wanted
                && state.scannedColumns - scannedBefore < maxColumnsToScan; ringIndex++) {
            int centeredOffset = SquareRingCursor.getCenteredPerimeterOffset(ringIndex);
            // floorMod keeps the step in [0, ringSize) even when the offset is negative; e.g.
            // start 0, offset -1 and ring size 8 give step 7.
            int perimeterStep = Math.floorMod(ringStartStep + centeredOffset, ringSize);
            int dx = SquareRingCursor.getDx(radius, perimeterStep);
            int dz = SquareRingCursor.getDz(radius, perimeterStep);
            if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
                continue;
            }

            if (!ChunkPriority.shouldScanCatchupColumn(
                    snapshot.isBuildFrustumPriorityEnabled(),
                    dx,
                    dz,
                    snapshot.priorityViewX(),
                    snapshot.priorityViewZ()
            )) {
                continue;
            }

            state.scannedColumns++;
            // Only the still-unmet part of wanted is passed down.
            added += this.planCatchupColumn(
                    snapshot,
                    state,
                    snapshot.originChunkX() + dx,
                    snapshot.originChunkZ() + dz,
                    wanted - added
            );
        }

        return added;
    }

    /**
     * Skips columns not in the snapshot or without backlog; others are planned with catch-up
     * rules, a queue capacity of targetQueueSize and the column's backlog mask.
     */
    private int planCatchupColumn(
            ChunkPlannerSnapshot snapshot,
            PlannerState state,
            int chunkX,
            int chunkZ,
            int wanted
    ) {
        PlannerColumnSnapshot column = state.getColumn(chunkX, chunkZ);
        if (column == null || column.backlogCount() <= 0) {
            return 0;
        }

        return this.planColumn(
                snapshot,
                state,
                chunkX,
                snapshot.originChunkY(),
                chunkZ,
                wanted,
                snapshot.targetQueueSize(),
                true,
                column.backlogMask()
        );
    }

    /**
     * Plans the column's preferred section first, using the fallback Y when the snapshot has no
     * column. After that, a catch-up column tries only its backlog-mask sections and a frontier
     * column tries every vertical neighbour. During initial seeding every candidate is tagged with
     * the seed source, whatever the mode.
     */
    private int planColumn(
            ChunkPlannerSnapshot snapshot,
            PlannerState state,
            int chunkX,
            int fallbackChunkY,
            int chunkZ,
            int wanted,
            int queueCapacity,
            boolean catchupColumn,
            int backlogMask
    ) {
        if (wanted <= 0) {
            return 0;
        }

        PlannerColumnSnapshot column = state.getColumn(chunkX, chunkZ);
        if (catchupColumn && (column == null || column.backlogCount() <= 0)) {
            return 0;
        }

        int preferredChunkY = column == null
                ? fallbackChunkY
                : column.preferredChunkY();
        int primaryQueueSource = snapshot.isInitialQueueSeedingInProgress()
                ? ClientProfilerState.QUEUE_SOURCE_INITIAL_SEED
                : catchupColumn
                ? ClientProfilerState.QUEUE_SOURCE_CATCHUP_PRIMARY
                : ClientProfilerState.QUEUE_SOURCE_NORMAL_PRIMARY;
        int verticalQueueSource = snapshot.isInitialQueueSeedingInProgress()
                ? ClientProfilerState.QUEUE_SOURCE_INITIAL_SEED
                : catchupColumn
                ? ClientProfilerState.QUEUE_SOURCE_CATCHUP_BACKLOG
                : ClientProfilerState.QUEUE_SOURCE_NORMAL_VERTICAL;
        int added = state.planSection(
                snapshot,
                chunkX,
                preferredChunkY,
                chunkZ,
                queueCapacity,
                primaryQueueSource,
                catchupColumn
        );
        // The preferred section alone already satisfied the request.
        if (added >= wanted) {
            return added;
        }

        if (catchupColumn) {
            // Clears the preferred Y bit since it was just tried; e.g. mask 0b1011 with preferred
            // Y 1 leaves 0b1001.
            int remainingMask = backlogMask & ~(1 << preferredChunkY);
            if (remainingMask != 0) {
                added += this.planBacklogMaskSections(
                        snapshot,
                        state,
                        chunkX,
                        preferredChunkY,
                        chunkZ,
                        wanted - added,
                        queueCapacity,
                        remainingMask,
                        verticalQueueSource,
                        true
                );
            }
            // Catch-up columns never fall back to the full vertical scan.
            return added;
        }

        added += this.planVerticalSections(
                snapshot,
                state,
                chunkX,
                preferredChunkY,
                chunkZ,
                wanted - added,
                queueCapacity,
                verticalQueueSource
        );
        return added;
    }

    /**
     * Visits sections alternately below then above the preferred Y, moving outward; e.g. preferred
     * 3 and height 10 give maxYOffset 6 and the order 2,4,1,5,0,6,7,8,9, with out-of-range Ys
     * skipped.
     */
    private int planVerticalSections(
            ChunkPlannerSnapshot snapshot,
            PlannerState state,
            int chunkX,
            int preferredChunkY,
            int chunkZ,
            int wanted,
            int queueCapacity,
            int queueSource
    ) {
        if (wanted <= 0) {
            return 0;
        }

        int added = 0;
        int maxYOffset = Math.max(preferredChunkY, snapshot.renderChunksTall() - 1 - preferredChunkY);
        for (int yOffset = 1; yOffset <= maxYOffset && added < wanted; yOffset++) {
            int downChunkY = preferredChunkY - yOffset;
            if (downChunkY >= 0) {
                added += state.planSection(
                        snapshot,
                        chunkX,
                        downChunkY,
                        chunkZ,
                        queueCapacity,
                        queueSource,
                        false
                );
                // Returning here prevents the section above from being planned once the budget is
                // met.
                if (added >= wanted) {
                    return added;
                }
            }

            int upChunkY = preferredChunkY + yOffset;
            if (upChunkY < snapshot.renderChunksTall()) {
                added += state.planSection(
                        snapshot,
                        chunkX,
                        upChunkY,
                        chunkZ,
                        queueCapacity,
                        queueSource,
                        false
                );
            }
        }

        return added;
    }

    /**
     * Same outward down-then-up order as planVerticalSections, but only Ys whose bit is set in the
     * mask, bit n standing for section Y n; candidates carry the given catch-up flag.
     */
    private int planBacklogMaskSections(
            ChunkPlannerSnapshot snapshot,
            PlannerState state,
            int chunkX,
            int preferredChunkY,
            int chunkZ,
            int wanted,
            int queueCapacity,
            int backlogMask,
            int queueSource,
            boolean catchup
    ) {
        int added = 0;
        int maxYOffset = Math.max(preferredChunkY, snapshot.renderChunksTall() - 1 - preferredChunkY);
        for (int yOffset = 1; yOffset <= maxYOffset && added < wanted; yOffset++) {
            int downChunkY = preferredChunkY - yOffset;
            if (downChunkY >= 0 && (backlogMask & (1 << downChunkY)) != 0) {
                added += state.planSection(
                        snapshot,
                        chunkX,
                        downChunkY,
                        chunkZ,
                        queueCapacity,
                        queueSource,
                        catchup
                );
                if (added >= wanted) {
                    return added;
                }
            }

            int upChunkY = preferredChunkY + yOffset;
            if (upChunkY < snapshot.renderChunksTall() && (backlogMask & (1 << upChunkY)) != 0) {
                added += state.planSection(
                        snapshot,
                        chunkX,
                        upChunkY,
                        chunkZ,
                        queueCapacity,
                        queueSource,
                        catchup
                );
            }
        }

        return added;
    }

    /**
     * Ordered, position-by-position key comparison used for the exact-match statistic.
     */
    private static boolean haveSameCandidateKeys(ChunkPlannerResult left, ChunkPlannerResult right) {
        ChunkPlannerResult.PlannedCandidate[] leftCandidates = left.candidates();
        ChunkPlannerResult.PlannedCandidate[] rightCandidates = right.candidates();
        if (leftCandidates.length != rightCandidates.length) {
            return false;
        }

        for (int i = 0; i < leftCandidates.length; i++) {
            if (!leftCandidates[i].key().equals(rightCandidates[i].key())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs at most MISMATCH_LOG_LIMIT lines. Each gives the first differing position, the key each
     * side holds there, the first key found only on each side, and the async pass's rejection
     * counters.
     */
    private void logMismatch(ChunkPlannerResult asyncResult, ChunkPlannerResult mainResult) {
        if (this.mismatchLogCount >= MISMATCH_LOG_LIMIT) {
            return;
        }

        this.mismatchLogCount++;
        ChunkPlannerResult.PlannedCandidate[] asyncCandidates = asyncResult.candidates();
        ChunkPlannerResult.PlannedCandidate[] mainCandidates = mainResult.candidates();
        int firstDifferentIndex = firstDifferentIndex(asyncCandidates, mainCandidates);
        CandidateKey asyncAtDifference = keyAt(asyncCandidates, firstDifferentIndex);
        CandidateKey mainAtDifference = keyAt(mainCandidates, firstDifferentIndex);
        CandidateKey asyncOnly = firstMissingCandidate(asyncCandidates, mainCandidates);
        CandidateKey mainOnly = firstMissingCandidate(mainCandidates, asyncCandidates);

        LOGGER.info(
                "Async chunk planner shadow mismatch generation={} asyncCount={} mainCount={} sameSet={} firstDiff={} asyncAtDiff={} mainAtDiff={} asyncOnly={} mainOnly={} asyncRejects[frustum={},clean={},queued={},range={}]",
                asyncResult.generation(),
                asyncCandidates.length,
                mainCandidates.length,
                haveSameCandidateKeySet(asyncCandidates, mainCandidates),
                firstDifferentIndex,
                formatKey(asyncAtDifference),
                formatKey(mainAtDifference),
                formatKey(asyncOnly),
                formatKey(mainOnly),
                asyncResult.frustumRejected(),
                asyncResult.cleanRejected(),
                asyncResult.alreadyQueuedRejected(),
                asyncResult.outOfRangeRejected()
        );
    }

    /**
     * Order-independent check: lengths must match and every right key must appear among the left
     * keys.
     */
    private static boolean haveSameCandidateKeySet(
            ChunkPlannerResult.PlannedCandidate[] leftCandidates,
            ChunkPlannerResult.PlannedCandidate[] rightCandidates
    ) {
        if (leftCandidates.length != rightCandidates.length) {
            return false;
        }

        HashSet<CandidateKey> leftKeys = new HashSet<>();
        for (int i = 0; i < leftCandidates.length; i++) {
            leftKeys.add(leftCandidates[i].key());
        }
        for (int i = 0; i < rightCandidates.length; i++) {
            if (!leftKeys.contains(rightCandidates[i].key())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns -1 when the keys are identical, else the first differing index; when one side is a
     * prefix of the other it returns the shorter length, e.g. 3 for lengths 3 and 5.
     */
    private static int firstDifferentIndex(
            ChunkPlannerResult.PlannedCandidate[] leftCandidates,
            ChunkPlannerResult.PlannedCandidate[] rightCandidates
    ) {
        int length = Math.min(leftCandidates.length, rightCandidates.length);
        for (int i = 0; i < length; i++) {
            if (!leftCandidates[i].key().equals(rightCandidates[i].key())) {
                return i;
            }
        }
        return leftCandidates.length == rightCandidates.length ? -1 : length;
    }

    /**
     * Returns the first key, in the order of candidates, that does not appear among
     * comparisonCandidates, or null if there is none.
     */
    private static CandidateKey firstMissingCandidate(
            ChunkPlannerResult.PlannedCandidate[] candidates,
            ChunkPlannerResult.PlannedCandidate[] comparisonCandidates
    ) {
        HashSet<CandidateKey> comparisonKeys = new HashSet<>();
        for (int i = 0; i < comparisonCandidates.length; i++) {
            comparisonKeys.add(comparisonCandidates[i].key());
        }

        for (int i = 0; i < candidates.length; i++) {
            CandidateKey key = candidates[i].key();
            if (!comparisonKeys.contains(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Yields null for -1 or an index past the end, which formatKey prints as "-".
     */
    private static CandidateKey keyAt(ChunkPlannerResult.PlannedCandidate[] candidates, int index) {
        return index >= 0 && index < candidates.length ? candidates[index].key() : null;
    }

    private static String formatKey(CandidateKey key) {
        if (key == null) {
            return "-";
        }
        return key.chunkX() + "," + key.chunkY() + "," + key.chunkZ();
    }

    /**
     * Mutable working set for one plan call, built from the snapshot and used only on the worker
     * thread. It indexes sections and columns, tracks queued and newly planned keys, collects
     * candidates in order and carries the counters and cursors copied into the result.
     */
    private static final class PlannerState {
        private final Map<CandidateKey, PlannerSectionSnapshot> sectionsByKey = new HashMap<>();
        private final Map<Long, PlannerColumnSnapshot> columnsByKey = new HashMap<>();
        /**
         * Union of sections flagged as queued and the snapshot's explicit queued keys.
         */
        private final Set<CandidateKey> queued = new HashSet<>();
        /**
         * Keys planned this pass, so catch-up and frontier never emit the same section twice.
         */
        private final Set<CandidateKey> planned = new HashSet<>();
        private final List<ChunkPlannerResult.PlannedCandidate> candidates = new ArrayList<>();
        /**
         * Indexed by Chebyshev radius from the origin column; each slot sums the backlog counts of
         * columns on that ring.
         */
        private final int[] backlogRingCounts;
        /**
         * Starts at the snapshot's queue size and grows by one per candidate, which makes capacity
         * checks count earlier additions.
         */
        private int queueSize;
        private int scannedColumns;
        private int scannedSections;
        private int frustumRejected;
        private int cleanRejected;
        private int alreadyQueuedRejected;
        private int outOfRangeRejected;
        private int discoveryCursorRadius;
        private int discoveryCursorPhaseStep;
        private int discoveryCursorRingStartStep;
        private int catchupCursorRadius;
        private int catchupCursorPhaseStep;
        private int catchupCursorRingStartStep;

        private PlannerState(ChunkPlannerSnapshot snapshot) {
            this.queueSize = snapshot.currentQueueSize();
            this.discoveryCursorRadius = snapshot.discoveryCursorRadius();
            this.discoveryCursorPhaseStep = snapshot.discoveryCursorPhaseStep();
            this.discoveryCursorRingStartStep = snapshot.discoveryCursorRingStartStep();
            this.catchupCursorRadius = snapshot.catchupCursorRadius();
            this.catchupCursorPhaseStep = snapshot.catchupCursorPhaseStep();
            this.catchupCursorRingStartStep = snapshot.catchupCursorRingStartStep();

            PlannerSectionSnapshot[] sections = snapshot.sectionSnapshots();
            for (int i = 0; i < sections.length; i++) {
                PlannerSectionSnapshot section = sections[i];
                this.sectionsByKey.put(section.key(), section);
                if (section.isQueued()) {
                    this.queued.add(section.key());
                }
            }

            CandidateKey[] queuedCandidates = snapshot.queuedCandidates();
            for (int i = 0; i < queuedCandidates.length; i++) {
                this.queued.add(queuedCandidates[i]);
            }

            // The first loop over columns finds the farthest backlogged radius so the ring array
            // can be sized; the second fills it.
            PlannerColumnSnapshot[] columns = snapshot.columnSnapshots();
            int maxRadius = 0;
            for (int i = 0; i < columns.length; i++) {
                PlannerColumnSnapshot column = columns[i];
                this.columnsByKey.put(column.columnKey(), column);
                if (column.backlogCount() > 0) {
                    int radius = Math.max(
                            Math.abs(column.chunkX() - snapshot.originChunkX()),
                            Math.abs(column.chunkZ() - snapshot.originChunkZ())
                    );
                    if (radius > maxRadius) {
                        maxRadius = radius;
                    }
                }
            }

            // At least one slot, so an empty backlog still gives a valid array.
            this.backlogRingCounts = new int[Math.max(maxRadius + 1, 1)];
            for (int i = 0; i < columns.length; i++) {
                PlannerColumnSnapshot column = columns[i];
                if (column.backlogCount() > 0) {
                    int radius = Math.max(
                            Math.abs(column.chunkX() - snapshot.originChunkX()),
                            Math.abs(column.chunkZ() - snapshot.originChunkZ())
                    );
                    if (radius >= 0 && radius < this.backlogRingCounts.length) {
                        this.backlogRingCounts[radius] += column.backlogCount();
                    }
                }
            }
        }

        private void setDiscoveryCursor(CursorState cursor) {
            this.discoveryCursorRadius = cursor.radius;
            this.discoveryCursorPhaseStep = cursor.phaseStep;
            this.discoveryCursorRingStartStep = cursor.ringStartStep;
        }

        private void setCatchupCursor(CursorState cursor) {
            this.catchupCursorRadius = cursor.radius;
            this.catchupCursorPhaseStep = cursor.phaseStep;
            this.catchupCursorRingStartStep = cursor.ringStartStep;
        }

        private PlannerColumnSnapshot getColumn(int chunkX, int chunkZ) {
            return this.columnsByKey.get(PlannerColumnSnapshot.columnKey(chunkX, chunkZ));
        }

        /**
         * Radii outside the array report no backlog.
         */
        private boolean hasBacklogAtRadius(int radius, int originChunkX, int originChunkZ) {
            return radius >= 0
                    && radius < this.backlogRingCounts.length
                    && this.backlogRingCounts[radius] > 0;
        }

        /**
         * Checks in order: the section is in the snapshot, it is dirty, it is not queued or
         * planned, it passes the frustum, and there is queue room. Each failure except capacity
         * increments its own counter; every call counts as one scanned section. Returns 1 when a
         * candidate is added, else 0.
         */
        private int planSection(
                ChunkPlannerSnapshot snapshot,
                int chunkX,
                int chunkY,
                int chunkZ,
                int queueCapacity,
                int queueSource,
                boolean catchup
        ) {
            this.scannedSections++;
            CandidateKey key = new CandidateKey(chunkX, chunkY, chunkZ);
            PlannerSectionSnapshot section = this.sectionsByKey.get(key);
            if (section == null) {
                this.outOfRangeRejected++;
                return 0;
            }

            if (!section.isDirty()) {
                this.cleanRejected++;
                return 0;
            }

            if (this.queued.contains(key) || this.planned.contains(key)) {
                this.alreadyQueuedRejected++;
                return 0;
            }

            FrustumSnapshot frustum = snapshot.frustumSnapshot();
            // Frustum planes in the snapshot take precedence over the section's stored visibility
            // flag.
            boolean visible = frustum.hasPlanes()
                    ? frustum.intersectsChunk(key)
                    : section.isVisible();
            // Sections marked for eager near queueing bypass the frustum rejection.
            if (snapshot.isBuildFrustumPriorityEnabled()
                    && !visible
                    && !section.isEagerNearQueue()) {
                this.frustumRejected++;
                return 0;
            }

            // A full queue rejects silently, without a counter.
            if (this.queueSize >= queueCapacity) {
                return 0;
            }

            this.planned.add(key);

            // The candidate's order value is its position in the list, and every candidate gets
            // the same hole-reason constant.
            this.candidates.add(new ChunkPlannerResult.PlannedCandidate(
                    key,
                    queueSource,
                    ClientProfilerState.HOLE_REASON_NORMAL_FRONTIER_DELAY,
                    this.candidates.size(),
                    catchup
            ));
            this.queueSize++;
            return 1;
        }

        private ChunkPlannerResult.PlannedCandidate[] toCandidates() {
            return this.candidates.toArray(new ChunkPlannerResult.PlannedCandidate[this.candidates.size()]);
        }
    }

    /**
     * Position in a square-ring walk: radius, phase step within the ring, and the ring's start
     * step. ringStartRadius records which radius the start step was computed for, and -1 forces a
     * recompute. The constructor clamps negative inputs to 0.
     */
    private static final class CursorState {
        private int radius;
        private int phaseStep;
        private int ringStartStep;
        private int ringStartRadius = -1;

        private CursorState(int radius, int phaseStep, int ringStartStep) {
            this.radius = Math.max(radius, 0);
            this.phaseStep = Math.max(phaseStep, 0);
            this.ringStartStep = Math.max(ringStartStep, 0);
        }

        private void reset() {
            this.radius = 0;
            this.phaseStep = 0;
            this.ringStartStep = 0;
            this.ringStartRadius = -1;
        }

        private void advanceToNextRing() {
            this.radius++;
            this.phaseStep = 0;
            this.ringStartRadius = -1;
        }

        /**
         * From radius 0 the cursor moves to ring 1, step 0; otherwise it steps along the ring and
         * rolls to the next radius when the phase reaches the ring size.
         */
        private void advance() {
            if (this.radius == 0) {
                this.radius = 1;
                this.phaseStep = 0;
                this.ringStartRadius = -1;
                return;
            }

            this.phaseStep++;
            int ringSize = SquareRingCursor.getRingSize(this.radius);
            while (this.phaseStep >= ringSize) {
                this.radius++;
                this.phaseStep = 0;
                this.ringStartRadius = -1;
                ringSize = SquareRingCursor.getRingSize(this.radius);
            }
        }

        /**
         * Radius 0 always has start step 0; otherwise the view-based start is computed once per
         * radius and cached.
         */
        private void ensureRingStartStep(double viewX, double viewZ) {
            if (this.radius <= 0) {
                this.ringStartStep = 0;
                this.ringStartRadius = 0;
                return;
            }

            if (this.ringStartRadius == this.radius) {
                return;
            }

            this.ringStartStep = SquareRingCursor.getStartStep(this.radius, viewX, viewZ);
            this.ringStartRadius = this.radius;
        }

        private int currentDx() {
            return SquareRingCursor.getDx(this.radius, this.currentPerimeterStep());
        }

        private int currentDz() {
            return SquareRingCursor.getDz(this.radius, this.currentPerimeterStep());
        }

        /**
         * The phase step becomes a centred offset around the start step and is wrapped into the
         * ring with floorMod.
         */
        private int currentPerimeterStep() {
            int ringSize = SquareRingCursor.getRingSize(this.radius);
            int centeredOffset = SquareRingCursor.getCenteredPerimeterOffset(this.phaseStep);
            return Math.floorMod(this.ringStartStep + centeredOffset, ringSize);
        }
    }
}
