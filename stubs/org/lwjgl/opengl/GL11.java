// Stand-in for LWJGL 2's GL11: no GL context here, so capabilities are only remembered.
package org.lwjgl.opengl;

import java.util.HashSet;
import java.util.Set;

public final class GL11 {
    public static final int GL_FOG = 2912;

    private static final Set<Integer> ENABLED = new HashSet<Integer>();

    private GL11() {
    }

    public static void glEnable(int cap) {
        ENABLED.add(cap);
    }

    public static void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }
}
