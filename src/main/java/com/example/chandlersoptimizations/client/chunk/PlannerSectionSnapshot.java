/*
 * Holds an immutable record of one section's planning state: its candidate key, its dirty, queued,
 * visible and eager-near-queue flags, and a renderer id. The key is required to be non-null.
 */
package com.example.chandlersoptimizations.client.chunk;

public final class PlannerSectionSnapshot {
    private final CandidateKey key;
    private final boolean dirty;
    private final boolean queued;
    private final boolean visible;
    private final boolean eagerNearQueue;
    private final int rendererId;

    public PlannerSectionSnapshot(
        CandidateKey key,
        boolean dirty,
        boolean queued,
        boolean visible,
        boolean eagerNearQueue,
        int rendererId
    ) {
        // Rejects a null key up front, so key() never returns null.
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        this.key = key;
        this.dirty = dirty;
        this.queued = queued;
        this.visible = visible;
        this.eagerNearQueue = eagerNearQueue;
        this.rendererId = rendererId;
    }

    public CandidateKey key() {
        return this.key;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isQueued() {
        return this.queued;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isEagerNearQueue() {
        return this.eagerNearQueue;
    }

    public int rendererId() {
        return this.rendererId;
    }
}
