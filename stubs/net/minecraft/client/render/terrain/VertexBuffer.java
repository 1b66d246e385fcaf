// Stand-in for Better Than Adventure (the game is not served by any registry): the shared vertex buffer of the multi-draw renderer; one entry per uploaded section and pass.
package net.minecraft.client.render.terrain;

import java.util.HashSet;
import java.util.Set;

public class VertexBuffer {
    private final Set<Long> entries = new HashSet<Long>();

    private static long key(ChunkRenderer renderer, int pass) {
        return ((long) renderer.id << 1) | pass;
    }

    public void put(ChunkRenderer renderer, int pass) {
        this.entries.add(key(renderer, pass));
    }

    public void remove(ChunkRenderer renderer, int pass) {
        this.entries.remove(key(renderer, pass));
    }

    public int entryCount() {
        return this.entries.size();
    }
}
