// Stand-in for Better Than Adventure (the game is not served by any registry): draws the terrain of the render grid.
package net.minecraft.client.render.terrain;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;

public abstract class TerrainRenderer {
    protected final Minecraft mc;

    protected TerrainRenderer(Minecraft mc) {
        this.mc = mc;
    }

    public abstract ChunkRenderer createChunkRenderer(World world, List<TileEntity> tileEntities, int x, int y, int z, int size, int lists);

    public abstract void renderSolidTerrain(float partialTick);

    public abstract void renderTranslucentTerrain(float partialTick);
}
