// Stand-in for Better Than Adventure (the game is not served by any registry): the GUI-scaled screen size.
package net.minecraft.client.render;

public class ScaledResolution {
    private final int width;
    private final int height;
    private final int scale;

    public ScaledResolution(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public int getScaledWidthScreenCoords() {
        return this.width / this.scale;
    }

    public int getScaledHeightScreenCoords() {
        return this.height / this.scale;
    }
}
