// Stand-in for Better Than Adventure (the game is not served by any registry): the save folders under the run directory's saves/.
package net.minecraft.core.world.save;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.minecraft.core.world.World;

public class SaveFormat implements ISaveFormat {
    private final File savesDirectory;

    public SaveFormat(File savesDirectory) {
        this.savesDirectory = savesDirectory;
    }

    public File getSaveDirectory(String fileName) {
        return new File(this.savesDirectory, fileName);
    }

    @Override
    public List<SaveFile> getSaveFileList() {
        List<SaveFile> saves = new ArrayList<SaveFile>();
        File[] directories = this.savesDirectory.listFiles(File::isDirectory);
        if (directories == null) {
            return saves;
        }
        for (File directory : directories) {
            Properties level = new Properties();
            boolean corrupted = false;
            // This stub reads level.dat as Java properties text; the game stores level.dat as
            // gzip-compressed NBT, so a real save's level.dat would come out corrupted here.
            try (InputStream in = new FileInputStream(new File(directory, "level.dat"))) {
                level.load(in);
                Long.parseLong(level.getProperty("seed"));
            } catch (IOException | RuntimeException e) {
                corrupted = true;
            }
            long lastPlayed = Long.parseLong(level.getProperty("lastPlayed", "0"));
            int version = Integer.parseInt(level.getProperty("version", Integer.toString(World.SAVE_VERSION)));
            saves.add(new SaveFile(directory.getName(), level.getProperty("name"), lastPlayed, corrupted, version < World.SAVE_VERSION));
        }
        return saves;
    }
}
