/*
 * Records which chunk renderers are queued for update, by identity, along with the queue source
 * and hole reason attached to each. markQueued adds a renderer once and stores both values.
 * consumeQueueSource and consumeHoleReason remove and return those values, falling back to the
 * unknown constants. Hole reasons are kept apart from queued state: removeQueuedMetadata and
 * clearUpdateQueue keep them, and only clearTracking or consumeHoleReason drop them.
 */
package com.example.chandlersoptimizations.client.chunk;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.render.terrain.ChunkRenderer;

public final class RendererUpdateQueue {
    private final Set<ChunkRenderer> queuedRenderers = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<ChunkRenderer, Integer> queueSources = new IdentityHashMap<>();
    private final Map<ChunkRenderer, Integer> holeReasons = new IdentityHashMap<>();

    public boolean contains(Object renderer) {
        return this.queuedRenderers.contains(renderer);
    }

    public boolean markQueued(ChunkRenderer renderer, int queueSource, int holeReason) {
        // A renderer that is already queued returns false and keeps its first source and hole
        // reason.
        if (renderer == null || !this.queuedRenderers.add(renderer)) {
            return false;
        }

        this.queueSources.put(renderer, queueSource);
        this.rememberHoleReason(renderer, holeReason);
        ClientProfilerState.recordRendererQueued(queueSource);
        return true;
    }

    public void removeQueuedMetadata(ChunkRenderer renderer) {
        if (renderer == null) {
            return;
        }
        this.queuedRenderers.remove(renderer);
        this.queueSources.remove(renderer);
    }

    public void clearTracking() {
        this.queuedRenderers.clear();
        this.queueSources.clear();
        this.holeReasons.clear();
    }

    /**
     * Clears the caller's list together with the queued set and sources so that contains stays in
     * step with the list; hole reasons survive.
     */
    public void clearUpdateQueue(List<ChunkRenderer> updateQueue) {
        updateQueue.clear();
        this.queuedRenderers.clear();
        this.queueSources.clear();
    }

    public void rememberHoleReason(ChunkRenderer renderer, int holeReason) {
        // HOLE_REASON_NONE is never stored, so it cannot erase an earlier reason.
        if (renderer == null || holeReason == ClientProfilerState.HOLE_REASON_NONE) {
            return;
        }
        // Unknown and frontier-delay reasons never overwrite an already recorded reason.
        if (this.holeReasons.containsKey(renderer)
            && (holeReason == ClientProfilerState.HOLE_REASON_UNKNOWN || holeReason == ClientProfilerState.HOLE_REASON_NORMAL_FRONTIER_DELAY)) {
            return;
        }
        this.holeReasons.put(renderer, holeReason);
    }

    public boolean hasHoleReason(ChunkRenderer renderer) {
        return renderer != null && this.holeReasons.containsKey(renderer);
    }

    public int consumeQueueSource(ChunkRenderer renderer) {
        Integer source = renderer != null ? this.queueSources.remove(renderer) : null;
        // Removal makes each source readable once; a second call returns QUEUE_SOURCE_UNKNOWN.
        return source != null ? source : ClientProfilerState.QUEUE_SOURCE_UNKNOWN;
    }

    public int consumeHoleReason(ChunkRenderer renderer) {
        Integer reason = renderer != null ? this.holeReasons.remove(renderer) : null;
        return reason != null ? reason : ClientProfilerState.HOLE_REASON_UNKNOWN;
    }
}
