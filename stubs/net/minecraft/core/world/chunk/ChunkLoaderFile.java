// Stand-in for Better Than Adventure (the game is not served by any registry): the chunk loader that keeps each chunk as a file in the save folder.
package net.minecraft.core.world.chunk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.world.World;

public class ChunkLoaderFile implements IChunkLoader {
    private static final int MAGIC = 0x43484B31;

    private final File directory;

    public ChunkLoaderFile(File saveDirectory) {
        this.directory = new File(saveDirectory, "chunks");
    }

    public File chunkFile(int x, int z) {
        return new File(this.directory, "c." + x + "." + z + ".dat");
    }

    @Override
    public Chunk loadChunk(World world, int x, int z) throws IOException {
        File file = chunkFile(x, z);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC || in.readInt() != x || in.readInt() != z) {
                throw new IOException("Chunk file " + file + " is not chunk " + x + "," + z);
            }
            boolean populated = in.readBoolean();
            byte[] blocks = new byte[16 * 16 * Chunk.HEIGHT];
            in.readFully(blocks);
            Chunk chunk = new Chunk(world, blocks, x, z);
            chunk.isTerrainPopulated = populated;
            return chunk;
        }
    }

    @Override
    public void saveChunk(World world, Chunk chunk) throws IOException {
        if (!this.directory.isDirectory() && !this.directory.mkdirs()) {
            throw new IOException("Cannot create " + this.directory);
        }
        File file = chunkFile(chunk.xPosition, chunk.zPosition);
        File temp = new File(this.directory, file.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(MAGIC);
            out.writeInt(chunk.xPosition);
            out.writeInt(chunk.zPosition);
            out.writeBoolean(chunk.isTerrainPopulated);
            out.write(chunk.blocks);
        }
        if (file.exists() && !file.delete() || !temp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }
}
