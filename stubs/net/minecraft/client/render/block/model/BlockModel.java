// Stand-in for Better Than Adventure (the game is not served by any registry): the model of a block type, with the render pass it draws in (0 solid, 1 translucent).
package net.minecraft.client.render.block.model;

import net.minecraft.client.render.RenderBlocks;

public class BlockModel<T> {
    public static RenderBlocks renderBlocks;

    private static final BlockModel<?>[] MODELS = new BlockModel<?>[256];

    public final int blockId;
    public final int renderLayer;

    public BlockModel(int blockId, int renderLayer) {
        this.blockId = blockId;
        this.renderLayer = renderLayer;
    }

    public static void setRenderBlocks(RenderBlocks renderBlocks) {
        BlockModel.renderBlocks = renderBlocks;
    }

    public static BlockModel<?> forBlock(int blockId) {
        BlockModel<?> model = MODELS[blockId];
        if (model == null) {
            model = blockId == 9 ? new BlockModel<Object>(blockId, 1) : blockId == 18 ? new BlockModelLeaves(blockId) : new BlockModel<Object>(blockId, 0);
            MODELS[blockId] = model;
        }
        return model;
    }
}
