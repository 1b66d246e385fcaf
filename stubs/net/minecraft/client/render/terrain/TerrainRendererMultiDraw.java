// Stand-in for Better Than Adventure (the game is not served by any registry): the multi-draw terrain renderer: one draw call per region render list that has visible sections.
package net.minecraft.client.render.terrain;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.helper.MathHelper;
import net.minecraft.core.world.World;

public class TerrainRendererMultiDraw extends TerrainRenderer {
    public static final int REGION_CHUNKS = 8;

    public VertexBuffer vertexBuffer = new VertexBuffer();
    public RegionBuffer regionBuffer = new RegionBuffer();
    private final int[] drawCalls = new int[2];
    private VertexConfig terrainVertexConfig;
    private double lastPositionX = Double.NaN;
    private double lastPositionY;
    private double lastPositionZ;

    public TerrainRendererMultiDraw(Minecraft mc) {
        super(mc);
    }

    @Override
    public ChunkRenderer createChunkRenderer(World world, List<TileEntity> tileEntities, int x, int y, int z, int size, int lists) {
        return new ChunkRendererMultiDraw(this, world, tileEntities, x, y, z, size, lists);
    }

    public RenderList getOrCreateRenderList(int sectionX, int sectionZ, int pass) {
        RenderRegion region = this.regionBuffer.getOrCreate(Math.floorDiv(sectionX, REGION_CHUNKS), 0, Math.floorDiv(sectionZ, REGION_CHUNKS));
        if (region.renderLists[pass] == null) {
            region.renderLists[pass] = new RenderList(2048);
        }
        return region.renderLists[pass];
    }

    void upload(ChunkRenderer renderer) {
        remove(renderer);
        if (this.terrainVertexConfig == null) {
            this.terrainVertexConfig = new VertexConfig(28);
        }
        for (int pass = 0; pass < 2; ++pass) {
            if (!renderer.empty[pass]) {
                this.vertexBuffer.put(renderer, pass);
                getOrCreateRenderList(renderer.posX >> 4, renderer.posZ >> 4, pass).add(renderer);
            }
        }
    }

    void remove(ChunkRenderer renderer) {
        for (RenderRegion region : this.regionBuffer.getAllRegions()) {
            for (int pass = 0; pass < 2; ++pass) {
                if (region.renderLists[pass] != null) {
                    region.renderLists[pass].remove(renderer);
                }
            }
        }
        this.vertexBuffer.remove(renderer, 0);
        this.vertexBuffer.remove(renderer, 1);
    }

    @Override
    public void renderSolidTerrain(float partialTick) {
        ICamera camera = this.mc.activeCamera;
        double dx = camera.getX(partialTick) - this.lastPositionX;
        double dy = camera.getY(partialTick) - this.lastPositionY;
        double dz = camera.getZ(partialTick) - this.lastPositionZ;
        if (Double.isNaN(dx) || dx * dx + dy * dy + dz * dz > 16.0D) {
            this.lastPositionX = camera.getX(partialTick);
            this.lastPositionY = camera.getY(partialTick);
            this.lastPositionZ = camera.getZ(partialTick);
            this.mc.renderGlobal.markRenderersForNewPosition(MathHelper.floor(this.lastPositionX), MathHelper.floor(this.lastPositionY), MathHelper.floor(this.lastPositionZ));
        }
        drawPass(0);
    }

    @Override
    public void renderTranslucentTerrain(float partialTick) {
        drawPass(1);
    }

    /**
     * Only counts the region lists with visible sections; the game issues one multi-draw call for
     * each, so nothing is drawn here.
     */
    private void drawPass(int pass) {
        this.drawCalls[pass] = 0;
        for (RenderRegion region : this.regionBuffer.getAllRegions()) {
            RenderList list = region.renderLists[pass];
            if (list != null && list.updateVisibleEntries() > 0) {
                this.drawCalls[pass]++;
            }
        }
    }
}
