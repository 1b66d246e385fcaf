// Stand-in for Better Than Adventure (the game is not served by any registry): the world renderer's grid of chunk renderers around the camera, with the game's own
// bodies for loading, repositioning, culling, rebuilding and drawing them.
package net.minecraft.client.render;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.GLAllocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.render.block.model.BlockModelLeaves;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.helper.MathHelper;

import org.lwjgl.opengl.GL11;

public class RenderGlobal {
    public List<TileEntity> tileEntities = new ArrayList<TileEntity>();
    private WorldClient worldObj;
    private ChunkRenderer[] sortedChunkRenderers;
    private ChunkRenderer[] chunkRenderers;
    private int renderChunksWide;
    private int renderChunksTall;
    private int renderChunksDeep;
    private int glRenderListBase;
    private final Minecraft mc;
    private boolean occlusionEnabled;
    private IntBuffer glOcclusionQueryBase;
    private int minBlockX;
    private int minBlockY;
    private int minBlockZ;
    private int maxBlockX;
    private int maxBlockY;
    private int maxBlockZ;
    private Integer renderDistance = -1;
    private int renderEntitiesStartupCounter = 2;
    private int renderersLoaded;
    private int renderersBeingClipped;
    private int renderersBeingOccluded;
    private int renderersBeingRendered;
    private int renderersSkippingRenderPass;
    private int countEntitiesTotal;
    private int countEntitiesRendered;
    private int countEntitiesHidden;
    private int frustumCheckOffset;
    private int renderersChecked;
    private double prevSortX = -9999.0D;
    private double prevSortY = -9999.0D;
    private double prevSortZ = -9999.0D;
    private final List<ChunkRenderer> glRenderLists = new ArrayList<ChunkRenderer>();
    private final DisplayList[] allDisplayLists = new DisplayList[16];
    public final List<ChunkRenderer> chunkRenderersToUpdate = new ArrayList<ChunkRenderer>();

    public RenderGlobal(Minecraft mc) {
        this.mc = mc;
        for (int i = 0; i < this.allDisplayLists.length; ++i) {
            this.allDisplayLists[i] = new DisplayList();
        }
    }

    public ChunkRenderer[] getChunkRenderers() {
        return this.chunkRenderers;
    }

    public void changeWorld(WorldClient world) {
        this.worldObj = world;
        this.prevSortX = -9999.0D;
        if (world != null) {
            this.loadRenderers();
        } else if (this.chunkRenderers != null) {
            for (ChunkRenderer renderer : this.chunkRenderers) {
                renderer.delete();
            }
            this.chunkRenderers = null;
            this.sortedChunkRenderers = null;
            this.chunkRenderersToUpdate.clear();
        }
    }

    /**
     * Empty in this stub, so nothing is drawn or counted for the sky, unlike the game, which draws
     * the sky here.
     */
    public void updateStars() {
    }

    public void deleteRenderListBase() {
    }

    public void drawSky(float partialTick) {
    }

    /**
     * Empty in this stub, unlike the game, which draws the clouds here.
     */
    public void renderClouds(float partialTick) {
    }

    /**
     * This stub draws no entities and only counts down the startup counter, then sets a fixed
     * total of 1 with none rendered or hidden, unlike the game, which draws the world's entities
     * and tile entities and counts them.
     */
    public void renderEntities(ICamera camera, float partialTick) {
        if (this.renderEntitiesStartupCounter > 0) {
            --this.renderEntitiesStartupCounter;
        }
        this.countEntitiesTotal = 1;
        this.countEntitiesRendered = 0;
        this.countEntitiesHidden = 0;
    }

    public void loadRenderers() {
        ScreenOptions.queueReload = false;
        this.updateStars();
        BlockModelLeaves.setGraphicsLevel(this.mc.gameSettings.fancyGraphics.value == 1);
        this.renderDistance = this.mc.gameSettings.renderDistance.value;
        if (this.worldObj == null) {
            return;
        }
        if (this.chunkRenderers != null) {
            for (ChunkRenderer renderer : this.chunkRenderers) {
                renderer.delete();
            }
        }
        this.renderChunksWide = this.renderDistance * 2 + 1;
        this.renderChunksTall = this.worldObj.getHeightBlocks() / 16;
        this.renderChunksDeep = this.renderDistance * 2 + 1;
        int count = this.renderChunksWide * this.renderChunksTall * this.renderChunksDeep;
        this.deleteRenderListBase();
        this.glRenderListBase = GLAllocation.generateDisplayLists(count * 3);
        this.chunkRenderers = new ChunkRenderer[count];
        this.sortedChunkRenderers = new ChunkRenderer[count];
        for (ChunkRenderer renderer : this.chunkRenderersToUpdate) {
            renderer.dirty = false;
        }
        this.chunkRenderersToUpdate.clear();
        this.tileEntities.clear();
        int id = 0;
        for (int x = 0; x < this.renderChunksWide; ++x) {
            for (int y = 0; y < this.renderChunksTall; ++y) {
                for (int z = 0; z < this.renderChunksDeep; ++z) {
                    int index = (z * this.renderChunksTall + y) * this.renderChunksWide + x;
                    ChunkRenderer renderer = this.mc.terrainRenderer.createChunkRenderer(this.worldObj, this.tileEntities, x * 16, y * 16, z * 16, 16, this.glRenderListBase + index * 3);
                    renderer.occlusionQuerying = false;
                    renderer.occlusionVisible = true;
                    renderer.visible = true;
                    renderer.id = id++;
                    renderer.setDirty();
                    this.chunkRenderers[index] = renderer;
                    this.sortedChunkRenderers[index] = renderer;
                    this.chunkRenderersToUpdate.add(renderer);
                }
            }
        }
        this.prevSortX = -9999.0D;
        if (this.mc.activeCamera != null) {
            this.markRenderersForNewPosition(MathHelper.floor(this.mc.activeCamera.getX()), MathHelper.floor(this.mc.activeCamera.getY()), MathHelper.floor(this.mc.activeCamera.getZ()));
            Arrays.sort(this.sortedChunkRenderers, new CameraSorter(this.mc.activeCamera));
        }
        this.renderEntitiesStartupCounter = 2;
    }

    public void markRenderersForNewPosition(int x, int y, int z) {
        x -= 8;
        z -= 8;
        this.minBlockX = Integer.MAX_VALUE;
        this.minBlockY = Integer.MAX_VALUE;
        this.minBlockZ = Integer.MAX_VALUE;
        this.maxBlockX = Integer.MIN_VALUE;
        this.maxBlockY = Integer.MIN_VALUE;
        this.maxBlockZ = Integer.MIN_VALUE;
        int spanX = this.renderChunksWide * 16;
        int spanZ = this.renderChunksDeep * 16;
        for (int gridX = 0; gridX < this.renderChunksWide; ++gridX) {
            int blockX = wrap(gridX * 16, x, spanX);
            this.minBlockX = Math.min(this.minBlockX, blockX);
            this.maxBlockX = Math.max(this.maxBlockX, blockX);
            for (int gridZ = 0; gridZ < this.renderChunksDeep; ++gridZ) {
                int blockZ = wrap(gridZ * 16, z, spanZ);
                this.minBlockZ = Math.min(this.minBlockZ, blockZ);
                this.maxBlockZ = Math.max(this.maxBlockZ, blockZ);
                for (int gridY = 0; gridY < this.renderChunksTall; ++gridY) {
                    int blockY = gridY * 16;
                    this.minBlockY = Math.min(this.minBlockY, blockY);
                    this.maxBlockY = Math.max(this.maxBlockY, blockY);
                    ChunkRenderer renderer = this.chunkRenderers[(gridZ * this.renderChunksTall + gridY) * this.renderChunksWide + gridX];
                    boolean wasDirty = renderer.dirty;
                    renderer.setPosition(blockX, blockY, blockZ);
                    if (!wasDirty && renderer.dirty) {
                        this.chunkRenderersToUpdate.add(renderer);
                    }
                }
            }
        }
    }

    private static int wrap(int gridBlock, int center, int span) {
        int offset = gridBlock + span / 2 - center;
        if (offset < 0) {
            offset -= span - 1;
        }
        return gridBlock - offset / span * span;
    }

    public void markDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (this.chunkRenderers == null) {
            return;
        }
        for (int chunkX = Math.floorDiv(minX, 16); chunkX <= Math.floorDiv(maxX, 16); ++chunkX) {
            for (int chunkY = Math.max(0, Math.floorDiv(minY, 16)); chunkY <= Math.min(this.renderChunksTall - 1, Math.floorDiv(maxY, 16)); ++chunkY) {
                for (int chunkZ = Math.floorDiv(minZ, 16); chunkZ <= Math.floorDiv(maxZ, 16); ++chunkZ) {
                    int gridX = Math.floorMod(chunkX, this.renderChunksWide);
                    int gridZ = Math.floorMod(chunkZ, this.renderChunksDeep);
                    ChunkRenderer renderer = this.chunkRenderers[(gridZ * this.renderChunksTall + chunkY) * this.renderChunksWide + gridX];
                    if (!renderer.dirty) {
                        this.chunkRenderersToUpdate.add(renderer);
                    }
                    renderer.setDirty();
                }
            }
        }
    }

    public void clipRenderersByFrustum(CameraFrustum frustum, float partialTick) {
        for (int i = 0; i < this.chunkRenderers.length; ++i) {
            ChunkRenderer renderer = this.chunkRenderers[i];
            if (!renderer.isEmpty() && (!renderer.visible || (i + this.frustumCheckOffset & 15) == 0)) {
                renderer.cull(frustum, partialTick);
            }
        }
        ++this.frustumCheckOffset;
    }

    public boolean updateRenderers(ICamera camera) {
        int wanted = 2;
        ChunkRendererComparator comparator = new ChunkRendererComparator(camera);
        ChunkRenderer[] best = new ChunkRenderer[wanted];
        List<ChunkRenderer> near = null;
        int queued = this.chunkRenderersToUpdate.size();
        int nearCount = 0;
        for (int i = 0; i < queued; ++i) {
            ChunkRenderer renderer = this.chunkRenderersToUpdate.get(i);
            if (renderer == null) {
                continue;
            }
            if (renderer.distanceToCameraSquared(camera) > 256.0F) {
                int layer = 0;
                while (layer < wanted && (best[layer] == null || comparator.compare(best[layer], renderer) <= 0)) {
                    ++layer;
                }
                if (--layer <= 0) {
                    continue;
                }
                for (int shift = layer; --shift != 0; ) {
                    best[shift - 1] = best[shift];
                }
                best[layer] = renderer;
                continue;
            }
            if (near == null) {
                near = new ArrayList<ChunkRenderer>();
            }
            ++nearCount;
            near.add(renderer);
            this.chunkRenderersToUpdate.set(i, null);
        }
        if (near != null) {
            near.sort(comparator);
            for (ChunkRenderer renderer : near) {
                renderer.rebuild();
                renderer.dirty = false;
            }
        }
        int rebuilt = 0;
        for (int layer = wanted - 1; layer >= 0; --layer) {
            ChunkRenderer renderer = best[layer];
            if (renderer == null) {
                continue;
            }
            if (!renderer.visible && layer != wanted - 1) {
                best[layer] = null;
                break;
            }
            renderer.rebuild();
            renderer.dirty = false;
            ++rebuilt;
        }
        int write = 0;
        int read;
        int size = this.chunkRenderersToUpdate.size();
        for (read = 0; read != size; ++read) {
            ChunkRenderer renderer = this.chunkRenderersToUpdate.get(read);
            if (renderer == null || renderer == best[0] || renderer == best[1]) {
                continue;
            }
            if (write != read) {
                this.chunkRenderersToUpdate.set(write, renderer);
            }
            ++write;
        }
        while (--read >= write) {
            this.chunkRenderersToUpdate.remove(read);
        }
        return queued == nearCount + rebuilt;
    }

    public int sortAndRender(ICamera camera, int pass, double partialTick) {
        if (this.chunkRenderers == null) {
            return 0;
        }
        for (int i = 0; i < 10; ++i) {
            this.renderersChecked = (this.renderersChecked + 1) % this.chunkRenderers.length;
            ChunkRenderer renderer = this.chunkRenderers[this.renderersChecked];
            if (renderer.dirty && !this.chunkRenderersToUpdate.contains(renderer)) {
                this.chunkRenderersToUpdate.add(renderer);
            }
        }
        if (pass == 0) {
            this.renderersLoaded = 0;
            this.renderersSkippingRenderPass = 0;
            this.renderersBeingClipped = 0;
            this.renderersBeingOccluded = 0;
            this.renderersBeingRendered = 0;
        }
        double x = camera.getX((float) partialTick);
        double y = camera.getY((float) partialTick);
        double z = camera.getZ((float) partialTick);
        double dx = x - this.prevSortX;
        double dy = y - this.prevSortY;
        double dz = z - this.prevSortZ;
        if (dx * dx + dy * dy + dz * dz > 16.0D) {
            this.prevSortX = x;
            this.prevSortY = y;
            this.prevSortZ = z;
            this.markRenderersForNewPosition(MathHelper.floor(x), MathHelper.floor(y), MathHelper.floor(z));
            Arrays.sort(this.sortedChunkRenderers, new CameraSorter(camera));
        }
        return this.renderSortedRenderers(0, this.sortedChunkRenderers.length, pass, partialTick);
    }

    private int renderSortedRenderers(int start, int end, int pass, double partialTick) {
        this.glRenderLists.clear();
        int rendered = 0;
        for (int i = start; i < end; ++i) {
            ChunkRenderer renderer = this.sortedChunkRenderers[i];
            if (pass == 0) {
                ++this.renderersLoaded;
                if (renderer.empty[pass]) {
                    ++this.renderersSkippingRenderPass;
                } else if (!renderer.visible) {
                    ++this.renderersBeingClipped;
                } else if (this.occlusionEnabled && !renderer.occlusionVisible) {
                    ++this.renderersBeingOccluded;
                } else {
                    ++this.renderersBeingRendered;
                }
            }
            if (renderer.empty[pass] || !renderer.visible || this.occlusionEnabled && !renderer.occlusionVisible || renderer.getList(pass) < 0) {
                continue;
            }
            this.glRenderLists.add(renderer);
            ++rendered;
        }
        double x = this.mc.activeCamera.getX((float) partialTick);
        double y = this.mc.activeCamera.getY((float) partialTick);
        double z = this.mc.activeCamera.getZ((float) partialTick);
        int used = 0;
        for (DisplayList displayList : this.allDisplayLists) {
            displayList.clear();
        }
        for (ChunkRenderer renderer : this.glRenderLists) {
            int index = -1;
            for (int i = 0; i < used; ++i) {
                if (this.allDisplayLists[i].isSetToPos(renderer.xRender, renderer.yRender, renderer.zRender)) {
                    index = i;
                }
            }
            if (index < 0) {
                index = used++;
                this.allDisplayLists[index].setToPos(renderer.xRender, renderer.yRender, renderer.zRender, x, y, z);
            }
            this.allDisplayLists[index].addCallToList(renderer.getList(pass));
        }
        if (!this.mc.gameSettings.fog.value) {
            GL11.glDisable(GL11.GL_FOG);
        }
        this.callAllDisplayLists(pass, partialTick);
        if (!this.mc.gameSettings.fog.value) {
            GL11.glEnable(GL11.GL_FOG);
        }
        return rendered;
    }

    public void callAllDisplayLists(int pass, double partialTick) {
        for (DisplayList displayList : this.allDisplayLists) {
            displayList.call();
        }
    }
}
