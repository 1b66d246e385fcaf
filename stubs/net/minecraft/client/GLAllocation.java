// Stand-in for Better Than Adventure (the game is not served by any registry): GL allocations; display list ids are handed out, buffers are direct.
package net.minecraft.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class GLAllocation {
    private static int nextDisplayList = 1;

    /**
     * Counts ids without GL, unlike the game, which asks OpenGL's glGenLists.
     */
    public static synchronized int generateDisplayLists(int count) {
        int base = nextDisplayList;
        nextDisplayList += count;
        return base;
    }

    public static IntBuffer createDirectIntBuffer(int capacity) {
        return ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }
}
