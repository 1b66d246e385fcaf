// Stand-in for Better Than Adventure (the game is not served by any registry): the display-list terrain renderer; it draws through RenderGlobal.sortAndRender, the translucent pass twice with fancy graphics.
package net.minecraft.client.render.terrain;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;

public class TerrainRendererLegacy extends TerrainRenderer {
    public TerrainRendererLegacy(Minecraft mc) {
        super(mc);
    }

    @Override
    public ChunkRenderer createChunkRenderer(World world, List<TileEntity> tileEntities, int x, int y, int z, int size, int lists) {
        return new ChunkRendererLegacy(world, tileEntities, x, y, z, size, lists);
    }

    @Override
    public void renderSolidTerrain(float partialTick) {
        this.mc.renderGlobal.sortAndRender(this.mc.activeCamera, 0, partialTick);
    }

    @Override
    public void renderTranslucentTerrain(float partialTick) {
        if (this.mc.gameSettings.fancyGraphics.value != 0) {
            if (this.mc.renderGlobal.sortAndRender(this.mc.activeCamera, 1, partialTick) > 0) {
                this.mc.renderGlobal.callAllDisplayLists(1, partialTick);
            }
        } else {
            this.mc.renderGlobal.sortAndRender(this.mc.activeCamera, 1, partialTick);
        }
    }
}
