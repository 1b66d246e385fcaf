// Stand-in for Better Than Adventure (the game is not served by any registry): the terrain generator: deterministic hills from the seed, water below sea level.
package net.minecraft.core.world.generate.chunk;

import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;

public class ChunkGenerator {
    public static final int SEA_LEVEL = 64;
    public static final int STONE = 1;
    public static final int GRASS = 2;
    public static final int DIRT = 3;
    public static final int WATER = 9;

    private final World world;
    private final long seed;

    public ChunkGenerator(World world, long seed) {
        this.world = world;
        this.seed = seed;
    }

    public Chunk generate(int chunkX, int chunkZ) {
        byte[] blocks = new byte[16 * 16 * Chunk.HEIGHT];
        Chunk chunk = new Chunk(this.world, blocks, chunkX, chunkZ);
        for (int x = 0; x < 16; ++x) {
            for (int z = 0; z < 16; ++z) {
                int height = terrainHeight((chunkX << 4) + x, (chunkZ << 4) + z);
                for (int y = 0; y < Math.max(height, SEA_LEVEL); ++y) {
                    int id = y >= height ? WATER : (y == height - 1 ? (height > SEA_LEVEL ? GRASS : DIRT) : (y >= height - 4 ? DIRT : STONE));
                    blocks[(x << 12) | (z << 8) | y] = (byte) id;
                }
            }
        }
        return chunk;
    }

    public int terrainHeight(int x, int z) {
        return 52 + (int) (noise(x, z, 48) * 28.0D + noise(x, z, 12) * 6.0D);
    }

    private double noise(int x, int z, int cell) {
        int cellX = Math.floorDiv(x, cell);
        int cellZ = Math.floorDiv(z, cell);
        double fx = smooth((x - cellX * cell) / (double) cell);
        double fz = smooth((z - cellZ * cell) / (double) cell);
        double top = lerp(corner(cellX, cellZ, cell), corner(cellX + 1, cellZ, cell), fx);
        double bottom = lerp(corner(cellX, cellZ + 1, cell), corner(cellX + 1, cellZ + 1, cell), fx);
        return lerp(top, bottom, fz);
    }

    private double corner(int cellX, int cellZ, int cell) {
        long hash = this.seed ^ (cellX * 341873128712L) ^ (cellZ * 132897987541L) ^ (cell * 2654435761L);
        hash ^= hash >>> 33;
        hash *= 0xff51afd7ed558ccdL;
        hash ^= hash >>> 33;
        return (hash >>> 11) / (double) (1L << 53);
    }

    private static double smooth(double t) {
        return t * t * (3.0D - 2.0D * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
