// Stand-in for Better Than Adventure (the game is not served by any registry): the client's world: its chunks come from a ChunkProviderStatic, and block changes mark the renderers dirty.
package net.minecraft.client.world;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.world.chunk.provider.ChunkProviderStatic;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.ChunkLoaderFile;
import net.minecraft.core.world.generate.chunk.ChunkGenerator;

public class WorldClient extends World {
    public final ChunkProviderStatic chunkProviderStatic;
    private final Minecraft mc;

    public WorldClient(Minecraft mc, File saveDirectory, String displayName, long seed) {
        super(saveDirectory, displayName, seed);
        this.mc = mc;
        this.chunkProviderStatic = new ChunkProviderStatic(this, new ChunkLoaderFile(saveDirectory), new ChunkGenerator(this, this.seed));
        this.chunkProvider = this.chunkProviderStatic;
    }

    @Override
    protected void onBlockChanged(int x, int y, int z) {
        if (this.mc.renderGlobal != null && this.mc.currentWorld == this) {
            this.mc.renderGlobal.markDirty(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
        }
    }
}
