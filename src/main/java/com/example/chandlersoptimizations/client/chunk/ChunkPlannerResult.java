/*
 * Immutable record of one chunk-planning pass: the planned candidates, whether the pass finished,
 * scan and rejection counts, elapsed time, and the positions of a discovery cursor and a catch-up
 * cursor. It is built through Builder, whose chained setters fill groups of fields before build
 * copies them into final fields. Candidate arrays are copied when handed to the builder, again in
 * the constructor and again on each candidates() call, so no stored array is reachable from
 * outside. Null entries are rejected at every copy. Each result carries a generation number that
 * isForGeneration compares exactly.
 */
package com.example.chandlersoptimizations.client.chunk;

import java.util.Arrays;

public final class ChunkPlannerResult {
    /**
     * Returned for every null or empty input; a zero-length array has nothing to change, so one
     * instance serves all results.
     */
    private static final PlannedCandidate[] NO_CANDIDATES = new PlannedCandidate[0];

    /**
     * Compared only for equality by isForGeneration; its order or sign is never checked here.
     */
    private final long generation;
    private final PlannedCandidate[] candidates;
    /**
     * Builder defaults this to false; empty() is the only factory here that sets it to true.
     */
    private final boolean complete;
    private final int scannedColumns;
    private final int scannedSections;
    private final int frustumRejected;
    private final int cleanRejected;
    private final int alreadyQueuedRejected;
    private final int outOfRangeRejected;
    private final long planningNanos;
    /**
     * The six cursor values are stored as given and only echoed back; radii and steps are not
     * validated.
     */
    private final int discoveryCursorRadius;
    private final int discoveryCursorPhaseStep;
    private final int discoveryCursorRingStartStep;
    private final int catchupCursorRadius;
    private final int catchupCursorPhaseStep;
    private final int catchupCursorRingStartStep;

    private ChunkPlannerResult(Builder builder) {
        this.generation = builder.generation;
        // Copied again so that two results built from the same builder never share one array.
        this.candidates = copyCandidates(builder.candidates);
        this.complete = builder.complete;
        this.scannedColumns = builder.scannedColumns;
        this.scannedSections = builder.scannedSections;
        this.frustumRejected = builder.frustumRejected;
        this.cleanRejected = builder.cleanRejected;
        this.alreadyQueuedRejected = builder.alreadyQueuedRejected;
        this.outOfRangeRejected = builder.outOfRangeRejected;
        this.planningNanos = builder.planningNanos;
        this.discoveryCursorRadius = builder.discoveryCursorRadius;
        this.discoveryCursorPhaseStep = builder.discoveryCursorPhaseStep;
        this.discoveryCursorRingStartStep = builder.discoveryCursorRingStartStep;
        this.catchupCursorRadius = builder.catchupCursorRadius;
        this.catchupCursorPhaseStep = builder.catchupCursorPhaseStep;
        this.catchupCursorRingStartStep = builder.catchupCursorRingStartStep;
    }

    /**
     * A finished pass with no candidates and every counter and cursor left at zero.
     */
    public static ChunkPlannerResult empty(long generation) {
        return builder(generation)
            .complete(true)
            .build();
    }

    public static Builder builder(long generation) {
        return new Builder(generation);
    }

    public long generation() {
        return generation;
    }

    public boolean isForGeneration(long generation) {
        return this.generation == generation;
    }

    /**
     * Reads the length directly, avoiding the copy that candidates() makes.
     */
    public int candidateCount() {
        return candidates.length;
    }

    /**
     * Each call allocates a fresh array (or returns the shared empty one), so callers may modify
     * it freely; in a loop, call once and keep the result.
     */
    public PlannedCandidate[] candidates() {
        return copyCandidates(candidates);
    }

    public boolean isComplete() {
        return complete;
    }

    public int scannedColumns() {
        return scannedColumns;
    }

    public int scannedSections() {
        return scannedSections;
    }

    public int frustumRejected() {
        return frustumRejected;
    }

    public int cleanRejected() {
        return cleanRejected;
    }

    public int alreadyQueuedRejected() {
        return alreadyQueuedRejected;
    }

    public int outOfRangeRejected() {
        return outOfRangeRejected;
    }

    public long planningNanos() {
        return planningNanos;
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

    // Defensive copy; rejects arrays with null entries
    private static PlannedCandidate[] copyCandidates(PlannedCandidate[] candidates) {
        // Null and length zero both map to NO_CANDIDATES, so a stored candidates field is never
        // null.
        if (candidates == null || candidates.length == 0) {
            return NO_CANDIDATES;
        }

        // The copy is scanned instead of the input so the array that was checked is exactly the
        // one kept.
        PlannedCandidate[] copy = Arrays.copyOf(candidates, candidates.length);
        for (int i = 0; i < copy.length; i++) {
            // Example: {a, null} fails at i=1; from Builder.candidates the exception leaves the
            // builder's previous array in place, because the assignment never runs.
            if (copy[i] == null) {
                throw new IllegalArgumentException("candidates must not contain null entries");
            }
        }
        return copy;
    }

    /**
     * One planned entry: a non-null key plus integer codes for source, hole reason and priority,
     * stored without range checks.
     */
    public static final class PlannedCandidate {
        private final CandidateKey key;
        private final int queueSource;
        private final int holeReason;
        private final int priority;
        private final boolean catchup;

        public PlannedCandidate(
            CandidateKey key,
            int queueSource,
            int holeReason,
            int priority,
            boolean catchup
        ) {
            // The key is the only field checked; every other argument is accepted as is.
            if (key == null) {
                throw new IllegalArgumentException("key must not be null");
            }
            this.key = key;
            this.queueSource = queueSource;
            this.holeReason = holeReason;
            this.priority = priority;
            this.catchup = catchup;
        }

        public CandidateKey key() {
            return key;
        }

        public int queueSource() {
            return queueSource;
        }

        public int holeReason() {
            return holeReason;
        }

        public int priority() {
            return priority;
        }

        public boolean isCatchup() {
            return catchup;
        }
    }

    /**
     * Mutable, and each setter overwrites earlier values and returns this for chaining. Fields
     * never set stay zero or false, and candidates stays empty.
     */
    public static final class Builder {
        private final long generation;
        private PlannedCandidate[] candidates = NO_CANDIDATES;
        private boolean complete;
        private int scannedColumns;
        private int scannedSections;
        private int frustumRejected;
        private int cleanRejected;
        private int alreadyQueuedRejected;
        private int outOfRangeRejected;
        private long planningNanos;
        private int discoveryCursorRadius;
        private int discoveryCursorPhaseStep;
        private int discoveryCursorRingStartStep;
        private int catchupCursorRadius;
        private int catchupCursorPhaseStep;
        private int catchupCursorRingStartStep;

        /**
         * Private, so builder(generation) is the only way in and the generation is fixed before
         * any other field is set.
         */
        private Builder(long generation) {
            this.generation = generation;
        }

        public Builder candidates(PlannedCandidate[] candidates) {
            // Copied at set time, so later writes to the caller's array do not reach the builder
            // or any result.
            this.candidates = copyCandidates(candidates);
            return this;
        }

        public Builder complete(boolean complete) {
            this.complete = complete;
            return this;
        }

        public Builder scanned(int scannedColumns, int scannedSections) {
            this.scannedColumns = scannedColumns;
            this.scannedSections = scannedSections;
            return this;
        }

        public Builder rejected(
            int frustumRejected,
            int cleanRejected,
            int alreadyQueuedRejected,
            int outOfRangeRejected
        ) {
            this.frustumRejected = frustumRejected;
            this.cleanRejected = cleanRejected;
            this.alreadyQueuedRejected = alreadyQueuedRejected;
            this.outOfRangeRejected = outOfRangeRejected;
            return this;
        }

        public Builder planningNanos(long planningNanos) {
            this.planningNanos = planningNanos;
            return this;
        }

        /**
         * Discovery values come first, then catch-up, in the same order as the getters.
         */
        public Builder cursors(
            int discoveryCursorRadius,
            int discoveryCursorPhaseStep,
            int discoveryCursorRingStartStep,
            int catchupCursorRadius,
            int catchupCursorPhaseStep,
            int catchupCursorRingStartStep
        ) {
            this.discoveryCursorRadius = discoveryCursorRadius;
            this.discoveryCursorPhaseStep = discoveryCursorPhaseStep;
            this.discoveryCursorRingStartStep = discoveryCursorRingStartStep;
            this.catchupCursorRadius = catchupCursorRadius;
            this.catchupCursorPhaseStep = catchupCursorPhaseStep;
            this.catchupCursorRingStartStep = catchupCursorRingStartStep;
            return this;
        }

        /**
         * May be called more than once; each call gives an independent result with its own
         * candidate copy.
         */
        public ChunkPlannerResult build() {
            return new ChunkPlannerResult(this);
        }
    }
}
