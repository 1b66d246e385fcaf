// Stand-in for Better Than Adventure (the game is not served by any registry): a region of the multi-draw renderer, with a render list per pass.
package net.minecraft.client.render.terrain;

public class RenderRegion {
    public final int regionX;
    public final int regionY;
    public final int regionZ;
    public final RenderList[] renderLists = new RenderList[2];

    public RenderRegion(int regionX, int regionY, int regionZ) {
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionZ = regionZ;
    }
}
