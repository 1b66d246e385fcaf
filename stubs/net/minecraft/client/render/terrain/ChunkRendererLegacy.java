// Stand-in for Better Than Adventure (the game is not served by any registry): the display-list chunk renderer: rebuild() meshes every block of its section, pass by pass.
package net.minecraft.client.render.terrain;

import java.util.List;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;

public class ChunkRendererLegacy extends ChunkRenderer {
    public ChunkRendererLegacy(World world, List<TileEntity> tileEntities, int x, int y, int z, int size, int lists) {
        super(world, tileEntities, x, y, z, size, lists);
    }

    @Override
    public void rebuild() {
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
        Tessellator tessellator = Tessellator.instance;
        RenderBlocks renderBlocks = new RenderBlocks(this.worldObj);
        boolean[] drawn = new boolean[2];
        for (int pass = 0; pass < 2; ++pass) {
            for (int y = this.posY; y < this.posY + this.sizeY; ++y) {
                for (int z = this.posZ; z < this.posZ + this.sizeZ; ++z) {
                    for (int x = this.posX; x < this.posX + this.sizeX; ++x) {
                        // Tile entities are not gathered into tileEntities here, unlike the game,
                        // which collects those with special renderers.
                        int blockId = this.worldObj.getBlockId(x, y, z);
                        if (blockId == 0) {
                            continue;
                        }
                        BlockModel<?> model = BlockModel.forBlock(blockId);
                        if (model.renderLayer == pass && this.renderBlock(tessellator, renderBlocks, model, x, y, z)) {
                            drawn[pass] = true;
                        }
                    }
                }
            }
            tessellator.draw();
        }
        setCompiled(drawn[0], drawn[1]);
    }

    public boolean renderBlock(Tessellator tessellator, RenderBlocks renderBlocks, BlockModel<?> model, int x, int y, int z) {
        return renderBlocks.renderBlock(tessellator, model, x, y, z);
    }
}
