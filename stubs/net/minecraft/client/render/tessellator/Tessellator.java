// Stand-in for Better Than Adventure (the game is not served by any registry): the tessellator; it counts the quads of a display list instead of uploading them.
package net.minecraft.client.render.tessellator;

public class Tessellator {
    public static final Tessellator instance = new Tessellator();

    private int quads;
    public int lastDrawnQuads;

    public void addQuad() {
        this.quads++;
    }

    /**
     * There is no drawing-started check here; the game throws when nothing is being drawn.
     */
    public void draw() {
        this.lastDrawnQuads = this.quads;
        this.quads = 0;
    }
}
