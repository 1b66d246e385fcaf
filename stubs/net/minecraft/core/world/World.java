// Stand-in for Better Than Adventure (the game is not served by any registry): a world: its blocks come from its chunk provider, its level data from the save folder.
package net.minecraft.core.world;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.chunk.provider.IChunkProvider;
import net.minecraft.core.world.season.SeasonManager;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.WeatherManager;

public class World implements WorldSource {
    public static final int SAVE_VERSION = 19134;

    public final File saveDirectory;
    public final Properties levelData = new Properties();
    public final long seed;
    public boolean findingSpawnPoint;
    public final WeatherManager weatherManager = new WeatherManager();
    public final WorldType worldType = WorldType.OVERWORLD;
    public IChunkProvider chunkProvider;
    private long worldTime;
    private final SeasonManager seasonManager = new SeasonManager(this);
    private final List<TileEntity> loadedTileEntityList = new ArrayList<TileEntity>();

    public World(File saveDirectory, String displayName, long seed) {
        this.saveDirectory = saveDirectory;
        File levelFile = new File(saveDirectory, "level.dat");
        if (levelFile.exists()) {
            // level.dat is read as a Java properties file in this stub, while the game stores
            // level data as compressed NBT.
            try (InputStream in = new FileInputStream(levelFile)) {
                this.levelData.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + levelFile, e);
            }
        } else {
            this.levelData.setProperty("name", displayName);
            this.levelData.setProperty("seed", Long.toString(seed));
        }
        this.seed = Long.parseLong(this.levelData.getProperty("seed"));
        this.worldTime = Long.parseLong(this.levelData.getProperty("time", "0"));
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        // Only y is range-checked in this stub; the game also returns 0 beyond its horizontal
        // world limit.
        if (y < 0 || y >= getHeightBlocks()) {
            return 0;
        }
        return this.chunkProvider.provideChunk(x >> 4, z >> 4).getBlockId(x & 15, y, z & 15);
    }

    public void setBlockId(int x, int y, int z, int id) {
        if (y < 0 || y >= getHeightBlocks()) {
            return;
        }
        this.chunkProvider.provideChunk(x >> 4, z >> 4).setBlockId(x & 15, y, z & 15, id);
        onBlockChanged(x, y, z);
    }

    protected void onBlockChanged(int x, int y, int z) {
    }

    public int getHeightValue(int x, int z) {
        return this.chunkProvider.provideChunk(x >> 4, z >> 4).getHeightValue(x & 15, z & 15);
    }

    public int getHeightBlocks() {
        return 256;
    }

    public long getWorldTime() {
        return this.worldTime;
    }

    public void setWorldTime(long worldTime) {
        this.worldTime = worldTime;
    }

    public Weather getCurrentWeather() {
        return this.weatherManager.currentWeather;
    }

    public SeasonManager getSeasonManager() {
        return this.seasonManager;
    }

    public List<TileEntity> getLoadedTileEntityList() {
        return this.loadedTileEntityList;
    }

    public void saveWorld(ProgressListener listener) throws IOException {
        this.chunkProvider.saveChunks(true, listener);
        this.levelData.setProperty("time", Long.toString(this.worldTime));
        this.levelData.setProperty("lastPlayed", Long.toString(System.currentTimeMillis()));
        this.levelData.setProperty("version", Integer.toString(SAVE_VERSION));
        if (!this.saveDirectory.isDirectory() && !this.saveDirectory.mkdirs()) {
            throw new IOException("Cannot create " + this.saveDirectory);
        }
        // Written back as properties text, not as the game's compressed NBT.
        try (OutputStream out = new FileOutputStream(new File(this.saveDirectory, "level.dat"))) {
            this.levelData.store(out, null);
        }
    }
}
