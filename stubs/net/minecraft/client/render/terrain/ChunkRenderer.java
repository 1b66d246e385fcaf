// Stand-in for Better Than Adventure (the game is not served by any registry): one 16x16x16 section of the render grid, with a display list for each pass that has geometry.
package net.minecraft.client.render.terrain;

import java.util.List;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;

public abstract class ChunkRenderer {
    public static final int REGION_SIZE = 1024;

    public final World worldObj;
    public final List<TileEntity> tileEntities;
    public int posX;
    public int posY;
    public int posZ;
    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;
    public int xRender;
    public int yRender;
    public int zRender;
    public final boolean[] empty = {true, true};
    public boolean dirty;
    public boolean visible = true;
    public boolean occlusionVisible = true;
    public boolean occlusionQuerying;
    public int occlusionId;
    public int id;
    private boolean compiled;
    private int lists;

    protected ChunkRenderer(World world, List<TileEntity> tileEntities, int x, int y, int z, int size, int lists) {
        this.worldObj = world;
        this.tileEntities = tileEntities;
        this.sizeX = size;
        this.sizeY = size;
        this.sizeZ = size;
        this.lists = lists;
        this.posX = x + 1;
        setPosition(x, y, z);
    }

    public void setPosition(int x, int y, int z) {
        if (x == this.posX && y == this.posY && z == this.posZ) {
            return;
        }
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.xRender = Math.floorDiv(x, REGION_SIZE) * REGION_SIZE;
        this.yRender = Math.floorDiv(y, REGION_SIZE) * REGION_SIZE;
        this.zRender = Math.floorDiv(z, REGION_SIZE) * REGION_SIZE;
        setDirty();
    }

    public void setDirty() {
        this.dirty = true;
    }

    protected void setCompiled(boolean solid, boolean translucent) {
        this.empty[0] = !solid;
        this.empty[1] = !translucent;
        this.compiled = true;
    }

    public abstract void rebuild();

    public int getList(int pass) {
        return this.compiled && !this.empty[pass] ? this.lists + pass : -1;
    }

    public boolean isEmpty() {
        return this.compiled && this.empty[0] && this.empty[1];
    }

    public float distanceToCameraSquared(ICamera camera) {
        float dx = (float) (camera.getX() - (this.posX + this.sizeX / 2));
        float dy = (float) (camera.getY() - (this.posY + this.sizeY / 2));
        float dz = (float) (camera.getZ() - (this.posZ + this.sizeZ / 2));
        return dx * dx + dy * dy + dz * dz;
    }

    public void cull(CameraFrustum frustum, float partialTick) {
        this.visible = frustum.isBoxInFrustum(this.posX - 6.0D, this.posY - 6.0D, this.posZ - 6.0D,
            this.posX + this.sizeX + 6.0D, this.posY + this.sizeY + 6.0D, this.posZ + this.sizeZ + 6.0D, partialTick);
    }

    public void delete() {
        this.compiled = false;
        this.empty[0] = true;
        this.empty[1] = true;
    }
}
