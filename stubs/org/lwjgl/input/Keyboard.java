// Stand-in for LWJGL 2's Keyboard: the key state is set by the stand-in game's typed "key" command.
package org.lwjgl.input;

public final class Keyboard {
    public static final int KEY_P = 25;

    private static final boolean[] DOWN = new boolean[256];
    private static boolean created;

    private Keyboard() {
    }

    public static void create() {
        created = true;
    }

    public static void destroy() {
        created = false;
    }

    public static boolean isCreated() {
        return created;
    }

    /**
     * Unlike LWJGL 2, this never checks that create() ran.
     */
    public static boolean isKeyDown(int key) {
        return DOWN[key];
    }

    public static void setKeyDown(int key, boolean down) {
        DOWN[key] = down;
    }
}
