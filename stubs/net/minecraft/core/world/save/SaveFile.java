// Stand-in for Better Than Adventure (the game is not served by any registry): one entry of the save list; the natural order is most recently played first.
package net.minecraft.core.world.save;

public class SaveFile implements Comparable<SaveFile> {
    private final String fileName;
    private final String displayName;
    private final long lastPlayed;
    private final boolean corrupted;
    private final boolean needsConversion;

    public SaveFile(String fileName, String displayName, long lastPlayed, boolean corrupted, boolean needsConversion) {
        this.fileName = fileName;
        this.displayName = displayName;
        this.lastPlayed = lastPlayed;
        this.corrupted = corrupted;
        this.needsConversion = needsConversion;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public boolean isCorrupted() {
        return this.corrupted;
    }

    public boolean getNeedsConversion() {
        return this.needsConversion;
    }

    @Override
    public int compareTo(SaveFile other) {
        return Long.compare(other.lastPlayed, this.lastPlayed);
    }
}
