// Stand-in for Better Than Adventure (the game is not served by any registry): a batch of GL display lists drawn at one render origin; calls are counted, not drawn.
package net.minecraft.client.render;

import org.lwjgl.opengl.GL11;

public class DisplayList {
    public static int listsCalled;
    public static int listsCalledWithoutFog;

    private int x;
    private int y;
    private int z;
    private boolean set;
    private int[] lists = new int[64];
    private int count;

    /**
     * The camera coordinates are ignored here; the game uses them to offset the drawn lists.
     */
    public void setToPos(int x, int y, int z, double cameraX, double cameraY, double cameraZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.set = true;
        this.count = 0;
    }

    public boolean isSetToPos(int x, int y, int z) {
        return this.set && this.x == x && this.y == y && this.z == z;
    }

    public void addCallToList(int list) {
        if (this.count == this.lists.length) {
            this.lists = java.util.Arrays.copyOf(this.lists, this.count * 2);
        }
        this.lists[this.count++] = list;
    }

    public void call() {
        if (!this.set) {
            return;
        }
        listsCalled += this.count;
        if (!GL11.glIsEnabled(GL11.GL_FOG)) {
            listsCalledWithoutFog += this.count;
        }
    }

    public void clear() {
        this.set = false;
        this.count = 0;
    }
}
