// Stand-in for Better Than Adventure (the game is not served by any registry): the multi-draw chunk renderer: its meshes go to the vertex buffer and its region's render lists.
package net.minecraft.client.render.terrain;

import java.util.List;

import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;

public class ChunkRendererMultiDraw extends ChunkRendererLegacy {
    private final TerrainRendererMultiDraw terrainRenderer;

    public ChunkRendererMultiDraw(TerrainRendererMultiDraw terrainRenderer, World world, List<TileEntity> tileEntities, int x, int y, int z, int size, int lists) {
        super(world, tileEntities, x, y, z, size, lists);
        this.terrainRenderer = terrainRenderer;
    }

    @Override
    public void setPosition(int x, int y, int z) {
        if (this.terrainRenderer != null) {
            this.terrainRenderer.remove(this);
        }
        super.setPosition(x, y, z);
    }

    @Override
    public void rebuild() {
        super.rebuild();
        this.terrainRenderer.upload(this);
    }

    @Override
    public void delete() {
        super.delete();
        this.terrainRenderer.remove(this);
    }
}
