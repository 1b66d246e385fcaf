// Stand-in for LWJGL 2's ARBOcclusionQuery: hands out query ids, as the driver would.
package org.lwjgl.opengl;

import java.nio.IntBuffer;

public final class ARBOcclusionQuery {
    private static int nextQueryId = 1;

    private ARBOcclusionQuery() {
    }

    public static void glGenQueriesARB(IntBuffer ids) {
        for (int i = ids.position(); i < ids.limit(); ++i) {
            ids.put(i, nextQueryId++);
        }
    }

    /**
     * Empty here, unlike LWJGL, which frees the query ids.
     */
    public static void glDeleteQueriesARB(IntBuffer ids) {
    }
}
