// Stand-in for Better Than Adventure (the game is not served by any registry): the leaves model, drawn fancy or fast.
package net.minecraft.client.render.block.model;

public class BlockModelLeaves extends BlockModel<Object> {
    public static boolean fancyGraphics = true;

    public BlockModelLeaves(int blockId) {
        super(blockId, 0);
    }

    public static void setGraphicsLevel(boolean fancy) {
        fancyGraphics = fancy;
    }
}
