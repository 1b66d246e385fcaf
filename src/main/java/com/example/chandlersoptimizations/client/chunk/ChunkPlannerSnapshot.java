/*
 * Bundles the inputs for one chunk-planning pass into an immutable value: camera and view vectors,
 * the origin chunk and render grid size, queue and catchup budgets, cursor state for two scans,
 * feature flags, a frustum snapshot and four arrays of candidates and section/column snapshots.
 * Values enter through a Builder whose setters each assign a group of fields, and build() hands
 * the builder to a private constructor that copies every field. Arrays are shallow-copied and
 * null-checked in the builder setters, in the constructor and in every array accessor, so no
 * outside holder of an array reference can change what the snapshot stores. Unset arrays become
 * shared empty arrays, and an unset frustum becomes an unavailable placeholder.
 */
package com.example.chandlersoptimizations.client.chunk;

import java.util.Arrays;

/**
 * Immutable input snapshot for the chunk-planning scans.
 *
 * <p>Holds the camera, view, grid, queue, cursor and frustum inputs that the
 * discovery/catchup scans read. Candidate and snapshot arrays are copied
 * defensively on the way in and out.</p>
 */
public final class ChunkPlannerSnapshot {
    /**
     * Shared zero-length arrays, returned for every null or empty input. An empty array has no
     * elements to change, so one instance per type can be handed out repeatedly without
     * allocating.
     */
    private static final CandidateKey[] NO_CANDIDATES = new CandidateKey[0];
    private static final PlannerSectionSnapshot[] NO_SECTIONS = new PlannerSectionSnapshot[0];
    private static final PlannerColumnSnapshot[] NO_COLUMNS = new PlannerColumnSnapshot[0];

    /**
     * The only value required up front. It is passed to builder(long) and has no setter, so every
     * other field may stay at its Java default of zero or false.
     */
    private final long generation;

    private final double cameraX;
    private final double cameraY;
    private final double cameraZ;
    private final double viewX;
    private final double viewY;
    private final double viewZ;
    /**
     * These default to the X and Z components given to view(). They differ only if priorityView()
     * was called after view(). ChunkPriority.getPriorityViewX/Z treat a NaN here as unset and
     * substitute a fallback view vector when one is supplied.
     */
    private final double priorityViewX;
    private final double priorityViewZ;

    /**
     * Origin and grid sizes are stored exactly as given. Nothing checks for zero or negative
     * dimensions, so scans reading them must handle such values themselves.
     */
    private final int originChunkX;
    private final int originChunkY;
    private final int originChunkZ;
    private final int renderChunksWide;
    private final int renderChunksTall;
    private final int renderChunksDeep;

    /**
     * Queue and scan budgets are stored unvalidated. A builder that never calls queueLimits()
     * leaves all four at zero.
     */
    private final int targetQueueSize;
    private final int currentQueueSize;
    private final int maxNewEntries;
    private final int maxColumnsToScan;

    private final int catchupWanted;
    private final int catchupScanLimit;
    private final int catchupMaxRadius;

    /**
     * Two independent cursor triples, one per scan. Each triple is set only as a whole by
     * discoveryCursor() or catchupCursor().
     */
    private final int discoveryCursorRadius;
    private final int discoveryCursorPhaseStep;
    private final int discoveryCursorRingStartStep;
    private final int catchupCursorRadius;
    private final int catchupCursorPhaseStep;
    private final int catchupCursorRingStartStep;

    private final boolean buildFrustumPriorityEnabled;
    private final boolean innerRingCatchupEnabled;
    private final boolean catchupQueueGuardEnabled;
    private final boolean catchupCursorEnabled;
    private final boolean eagerNearQueueEnabled;
    private final boolean initialQueueSeedingInProgress;
    private final boolean backlogScanExhaustedForView;

    /**
     * Never null: the builder starts with an unavailable placeholder and its setter rejects null.
     */
    private final FrustumSnapshot frustumSnapshot;
    /**
     * Never null and free of null elements, because every path that assigns these goes through the
     * copy helpers, which substitute an empty array or throw.
     */
    private final CandidateKey[] queuedCandidates;
    private final CandidateKey[] backlogCandidates;
    private final PlannerSectionSnapshot[] sectionSnapshots;
    private final PlannerColumnSnapshot[] columnSnapshots;

    /**
     * The arrays are copied again here even though the builder setters already copied them. As a
     * result, two snapshots built from the same builder never share an array instance.
     */
    private ChunkPlannerSnapshot(Builder builder) {
        this.generation = builder.generation;
        this.cameraX = builder.cameraX;
        this.cameraY = builder.cameraY;
        this.cameraZ = builder.cameraZ;
        this.viewX = builder.viewX;
        this.viewY = builder.viewY;
        this.viewZ = builder.viewZ;
        this.priorityViewX = builder.priorityViewX;
        this.priorityViewZ = builder.priorityViewZ;
        this.originChunkX = builder.originChunkX;
        this.originChunkY = builder.originChunkY;
        this.originChunkZ = builder.originChunkZ;
        this.renderChunksWide = builder.renderChunksWide;
        this.renderChunksTall = builder.renderChunksTall;
        this.renderChunksDeep = builder.renderChunksDeep;
        this.targetQueueSize = builder.targetQueueSize;
        this.currentQueueSize = builder.currentQueueSize;
        this.maxNewEntries = builder.maxNewEntries;
        this.maxColumnsToScan = builder.maxColumnsToScan;
        this.catchupWanted = builder.catchupWanted;
        this.catchupScanLimit = builder.catchupScanLimit;
        this.catchupMaxRadius = builder.catchupMaxRadius;
        this.discoveryCursorRadius = builder.discoveryCursorRadius;
        this.discoveryCursorPhaseStep = builder.discoveryCursorPhaseStep;
        this.discoveryCursorRingStartStep = builder.discoveryCursorRingStartStep;
        this.catchupCursorRadius = builder.catchupCursorRadius;
        this.catchupCursorPhaseStep = builder.catchupCursorPhaseStep;
        this.catchupCursorRingStartStep = builder.catchupCursorRingStartStep;
        this.buildFrustumPriorityEnabled = builder.buildFrustumPriorityEnabled;
        this.innerRingCatchupEnabled = builder.innerRingCatchupEnabled;
        this.catchupQueueGuardEnabled = builder.catchupQueueGuardEnabled;
        this.catchupCursorEnabled = builder.catchupCursorEnabled;
        this.eagerNearQueueEnabled = builder.eagerNearQueueEnabled;
        this.initialQueueSeedingInProgress = builder.initialQueueSeedingInProgress;
        this.backlogScanExhaustedForView = builder.backlogScanExhaustedForView;
        this.frustumSnapshot = builder.frustumSnapshot;
        this.queuedCandidates = copyCandidates(builder.queuedCandidates);
        this.backlogCandidates = copyCandidates(builder.backlogCandidates);
        this.sectionSnapshots = copySections(builder.sectionSnapshots);
        this.columnSnapshots = copyColumns(builder.columnSnapshots);
    }

    /**
     * The entry point for construction. Fields left unset keep zero or false, except the frustum,
     * which is a placeholder, and the arrays, which are empty.
     */
    public static Builder builder(long generation) {
        return new Builder(generation);
    }

    public long generation() {
        return generation;
    }

    public double cameraX() {
        return cameraX;
    }

    public double cameraY() {
        return cameraY;
    }

    public double cameraZ() {
        return cameraZ;
    }

    public double viewX() {
        return viewX;
    }

    public double viewY() {
        return viewY;
    }

    public double viewZ() {
        return viewZ;
    }

    /**
     * Equal to viewX() unless priorityView() overrode it after the last view() call.
     */
    public double priorityViewX() {
        return priorityViewX;
    }

    public double priorityViewZ() {
        return priorityViewZ;
    }

    public int originChunkX() {
        return originChunkX;
    }

    public int originChunkY() {
        return originChunkY;
    }

    public int originChunkZ() {
        return originChunkZ;
    }

    public int renderChunksWide() {
        return renderChunksWide;
    }

    public int renderChunksTall() {
        return renderChunksTall;
    }

    public int renderChunksDeep() {
        return renderChunksDeep;
    }

    public int targetQueueSize() {
        return targetQueueSize;
    }

    public int currentQueueSize() {
        return currentQueueSize;
    }

    public int maxNewEntries() {
        return maxNewEntries;
    }

    public int maxColumnsToScan() {
        return maxColumnsToScan;
    }

    public int catchupWanted() {
        return catchupWanted;
    }

    public int catchupScanLimit() {
        return catchupScanLimit;
    }

    public int catchupMaxRadius() {
        return catchupMaxRadius;
    }

    public int discoveryCursorRadius() {
        return discoveryCursorRadius;
    }

    public int discoveryCursorPhaseStep() {
        return discoveryCursorPhaseStep;
    }

    public int discoveryCursorRingStartStep() {
        return discoveryCursorRingStartStep;
    }

    public int catchupCursorRadius() {
        return catchupCursorRadius;
    }

    public int catchupCursorPhaseStep() {
        return catchupCursorPhaseStep;
    }

    public int catchupCursorRingStartStep() {
        return catchupCursorRingStartStep;
    }

    public boolean isBuildFrustumPriorityEnabled() {
        return buildFrustumPriorityEnabled;
    }

    public boolean isInnerRingCatchupEnabled() {
        return innerRingCatchupEnabled;
    }

    public boolean isCatchupQueueGuardEnabled() {
        return catchupQueueGuardEnabled;
    }

    public boolean isCatchupCursorEnabled() {
        return catchupCursorEnabled;
    }

    public boolean isEagerNearQueueEnabled() {
        return eagerNearQueueEnabled;
    }

    public boolean isInitialQueueSeedingInProgress() {
        return initialQueueSeedingInProgress;
    }

    public boolean isBacklogScanExhaustedForView() {
        return backlogScanExhaustedForView;
    }

    public FrustumSnapshot frustumSnapshot() {
        return frustumSnapshot;
    }

    /**
     * Returns a new copy, with a null scan, on every call. The cost is linear in the array length,
     * so a loop should fetch the array once and reuse it.
     */
    public CandidateKey[] queuedCandidates() {
        return copyCandidates(queuedCandidates);
    }

    public CandidateKey[] backlogCandidates() {
        return copyCandidates(backlogCandidates);
    }

    public PlannerSectionSnapshot[] sectionSnapshots() {
        return copySections(sectionSnapshots);
    }

    public PlannerColumnSnapshot[] columnSnapshots() {
        return copyColumns(columnSnapshots);
    }

    /**
     * Null and empty inputs both map to NO_CANDIDATES. Otherwise the input is shallow-copied and
     * the copy is scanned, so the validated array is the stored one, and a later change to the
     * caller's array cannot slip a null in. Example: a length-3 array {a, b, c} yields a new
     * length-3 array holding the same references, while {a, null} throws IllegalArgumentException.
     */
    private static CandidateKey[] copyCandidates(CandidateKey[] candidates) {
        if (candidates == null || candidates.length == 0) {
            return NO_CANDIDATES;
        }
        CandidateKey[] copy = Arrays.copyOf(candidates, candidates.length);
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] == null) {
                throw new IllegalArgumentException("candidates must not contain null entries");
            }
        }
        return copy;
    }

    /**
     * Same rule as copyCandidates, for section snapshots: null or empty gives NO_SECTIONS, and any
     * null element throws.
     */
    private static PlannerSectionSnapshot[] copySections(PlannerSectionSnapshot[] sections) {
        if (sections == null || sections.length == 0) {
            return NO_SECTIONS;
        }
        PlannerSectionSnapshot[] copy = Arrays.copyOf(sections, sections.length);
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] == null) {
                throw new IllegalArgumentException("sections must not contain null entries");
            }
        }
        return copy;
    }

    /**
     * Same rule again, for column snapshots: null or empty gives NO_COLUMNS, and any null element
     * throws.
     */
    private static PlannerColumnSnapshot[] copyColumns(PlannerColumnSnapshot[] columns) {
        if (columns == null || columns.length == 0) {
            return NO_COLUMNS;
        }
        PlannerColumnSnapshot[] copy = Arrays.copyOf(columns, columns.length);
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] == null) {
                throw new IllegalArgumentException("columns must not contain null entries");
            }
        }
        return copy;
    }

    /**
     * A mutable accumulator. Each setter overwrites whatever an earlier call set and returns this
     * for chaining. Order matters only between view() and priorityView(). build() leaves the
     * builder unchanged, so it can be adjusted and built again.
     */
    public static final class Builder {
        private final long generation;
        private double cameraX;
        private double cameraY;
        private double cameraZ;
        private double viewX;
        private double viewY;
        private double viewZ;
        private double priorityViewX;
        private double priorityViewZ;
        private int originChunkX;
        private int originChunkY;
        private int originChunkZ;
        private int renderChunksWide;
        private int renderChunksTall;
        private int renderChunksDeep;
        private int targetQueueSize;
        private int currentQueueSize;
        private int maxNewEntries;
        private int maxColumnsToScan;
        private int catchupWanted;
        private int catchupScanLimit;
        private int catchupMaxRadius;
        private int discoveryCursorRadius;
        private int discoveryCursorPhaseStep;
        private int discoveryCursorRingStartStep;
        private int catchupCursorRadius;
        private int catchupCursorPhaseStep;
        private int catchupCursorRingStartStep;
        private boolean buildFrustumPriorityEnabled;
        private boolean innerRingCatchupEnabled;
        private boolean catchupQueueGuardEnabled;
        private boolean catchupCursorEnabled;
        private boolean eagerNearQueueEnabled;
        private boolean initialQueueSeedingInProgress;
        private boolean backlogScanExhaustedForView;
        /**
         * The default frustum is an unavailable one, with zero coordinates and a zero float
         * argument. A snapshot built without frustumSnapshot() therefore still holds a non-null
         * frustum.
         */
        private FrustumSnapshot frustumSnapshot = FrustumSnapshot.unavailable(0.0d, 0.0d, 0.0d, 0.0f);
        private CandidateKey[] queuedCandidates = NO_CANDIDATES;
        private CandidateKey[] backlogCandidates = NO_CANDIDATES;
        private PlannerSectionSnapshot[] sectionSnapshots = NO_SECTIONS;
        private PlannerColumnSnapshot[] columnSnapshots = NO_COLUMNS;

        private Builder(long generation) {
            this.generation = generation;
        }

        public Builder camera(double cameraX, double cameraY, double cameraZ) {
            this.cameraX = cameraX;
            this.cameraY = cameraY;
            this.cameraZ = cameraZ;
            return this;
        }

        /**
         * This also overwrites the priority view with the horizontal components. For example,
         * view(0.6, -0.8, 0.0) sets priorityViewX to 0.6 and priorityViewZ to 0.0, discarding any
         * earlier priorityView() call.
         */
        public Builder view(double viewX, double viewY, double viewZ) {
            this.viewX = viewX;
            this.viewY = viewY;
            this.viewZ = viewZ;
            this.priorityViewX = viewX;
            this.priorityViewZ = viewZ;
            return this;
        }

        /**
         * Takes effect only if called after the final view() call, since view() resets both
         * values.
         */
        public Builder priorityView(double priorityViewX, double priorityViewZ) {
            this.priorityViewX = priorityViewX;
            this.priorityViewZ = priorityViewZ;
            return this;
        }

        public Builder originChunk(int originChunkX, int originChunkY, int originChunkZ) {
            this.originChunkX = originChunkX;
            this.originChunkY = originChunkY;
            this.originChunkZ = originChunkZ;
            return this;
        }

        public Builder renderGrid(int renderChunksWide, int renderChunksTall, int renderChunksDeep) {
            this.renderChunksWide = renderChunksWide;
            this.renderChunksTall = renderChunksTall;
            this.renderChunksDeep = renderChunksDeep;
            return this;
        }

        /**
         * The four limits are positional and of the same type. Swapping the arguments compiles
         * silently, so the order target, current, maxNew, maxColumns must be kept.
         */
        public Builder queueLimits(int targetQueueSize, int currentQueueSize, int maxNewEntries, int maxColumnsToScan) {
            this.targetQueueSize = targetQueueSize;
            this.currentQueueSize = currentQueueSize;
            this.maxNewEntries = maxNewEntries;
            this.maxColumnsToScan = maxColumnsToScan;
            return this;
        }

        /**
         * Sets only the wanted count and scan limit. catchupMaxRadius has its own setter and stays
         * zero unless that setter is called.
         */
        public Builder catchupLimits(int catchupWanted, int catchupScanLimit) {
            this.catchupWanted = catchupWanted;
            this.catchupScanLimit = catchupScanLimit;
            return this;
        }

        public Builder catchupMaxRadius(int catchupMaxRadius) {
            this.catchupMaxRadius = catchupMaxRadius;
            return this;
        }

        /**
         * Argument order is radius, phase step, ring start step. catchupCursor() below uses the
         * same order for the catchup triple.
         */
        public Builder discoveryCursor(int radius, int phaseStep, int ringStartStep) {
            this.discoveryCursorRadius = radius;
            this.discoveryCursorPhaseStep = phaseStep;
            this.discoveryCursorRingStartStep = ringStartStep;
            return this;
        }

        public Builder catchupCursor(int radius, int phaseStep, int ringStartStep) {
            this.catchupCursorRadius = radius;
            this.catchupCursorPhaseStep = phaseStep;
            this.catchupCursorRingStartStep = ringStartStep;
            return this;
        }

        /**
         * All seven flags must be passed together in this fixed order. There is no setter for a
         * single flag, so changing one requires restating the other six.
         */
        public Builder flags(boolean buildFrustumPriorityEnabled,
                             boolean innerRingCatchupEnabled,
                             boolean catchupQueueGuardEnabled,
                             boolean catchupCursorEnabled,
                             boolean eagerNearQueueEnabled,
                             boolean initialQueueSeedingInProgress,
                             boolean backlogScanExhaustedForView) {
            this.buildFrustumPriorityEnabled = buildFrustumPriorityEnabled;
            this.innerRingCatchupEnabled = innerRingCatchupEnabled;
            this.catchupQueueGuardEnabled = catchupQueueGuardEnabled;
            this.catchupCursorEnabled = catchupCursorEnabled;
            this.eagerNearQueueEnabled = eagerNearQueueEnabled;
            this.initialQueueSeedingInProgress = initialQueueSeedingInProgress;
            this.backlogScanExhaustedForView = backlogScanExhaustedForView;
            return this;
        }

        /**
         * Rejects null immediately with IllegalArgumentException. This keeps the snapshot's
         * frustum non-null and reports the mistake at the call site rather than later.
         */
        public Builder frustumSnapshot(FrustumSnapshot frustumSnapshot) {
            if (frustumSnapshot == null) {
                throw new IllegalArgumentException("frustumSnapshot must not be null");
            }
            this.frustumSnapshot = frustumSnapshot;
            return this;
        }

        /**
         * Copying here makes a null element fail at this setter rather than at build(). Passing
         * null resets the field to the shared empty array.
         */
        public Builder queuedCandidates(CandidateKey[] queuedCandidates) {
            this.queuedCandidates = copyCandidates(queuedCandidates);
            return this;
        }

        public Builder backlogCandidates(CandidateKey[] backlogCandidates) {
            this.backlogCandidates = copyCandidates(backlogCandidates);
            return this;
        }

        public Builder sectionSnapshots(PlannerSectionSnapshot[] sectionSnapshots) {
            this.sectionSnapshots = copySections(sectionSnapshots);
            return this;
        }

        public Builder columnSnapshots(PlannerColumnSnapshot[] columnSnapshots) {
            this.columnSnapshots = copyColumns(columnSnapshots);
            return this;
        }

        /**
         * Every call makes a fresh snapshot with its own array copies, so snapshots built from one
         * builder are independent of each other and of later setter calls.
         */
        public ChunkPlannerSnapshot build() {
            return new ChunkPlannerSnapshot(this);
        }
    }
}
