// Stand-in for Better Than Adventure (the game is not served by any registry): draws blocks: a face is drawn where the neighbouring block does not hide it.
package net.minecraft.client.render;

import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.world.WorldSource;

public class RenderBlocks {
    private static final int[][] FACES = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    public final WorldSource blockAccess;

    public RenderBlocks() {
        this(null);
    }

    public RenderBlocks(WorldSource blockAccess) {
        this.blockAccess = blockAccess;
    }

    public boolean renderBlock(Tessellator tessellator, BlockModel<?> model, int x, int y, int z) {
        boolean drawn = false;
        for (int[] face : FACES) {
            int neighbour = this.blockAccess.getBlockId(x + face[0], y + face[1], z + face[2]);
            if (neighbour == 0 || neighbour != model.blockId && BlockModel.forBlock(neighbour).renderLayer > model.renderLayer) {
                // Each exposed face adds one bare quad; the game draws the block's own shape.
                tessellator.addQuad();
                drawn = true;
            }
        }
        return drawn;
    }

    public void renderBlockOnInventory(Tessellator tessellator, BlockModel<?> model) {
        for (int i = 0; i < FACES.length; ++i) {
            tessellator.addQuad();
        }
    }
}
