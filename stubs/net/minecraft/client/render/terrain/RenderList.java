// Stand-in for Better Than Adventure (the game is not served by any registry): the sections of one region and pass that a multi-draw call draws.
package net.minecraft.client.render.terrain;

import java.util.ArrayList;
import java.util.List;

public class RenderList {
    public final int initialCapacity;
    private final List<ChunkRenderer> entries;
    private int visibleEntries;

    public RenderList(int initialCapacity) {
        this.initialCapacity = initialCapacity;
        this.entries = new ArrayList<ChunkRenderer>(initialCapacity);
    }

    public void add(ChunkRenderer renderer) {
        if (!this.entries.contains(renderer)) {
            this.entries.add(renderer);
        }
    }

    public void remove(ChunkRenderer renderer) {
        this.entries.remove(renderer);
    }

    public int updateVisibleEntries() {
        this.visibleEntries = 0;
        for (ChunkRenderer renderer : this.entries) {
            if (renderer.visible && renderer.occlusionVisible) {
                this.visibleEntries++;
            }
        }
        return this.visibleEntries;
    }

    public int size() {
        return this.entries.size();
    }

    public int visibleEntryCount() {
        return this.visibleEntries;
    }
}
