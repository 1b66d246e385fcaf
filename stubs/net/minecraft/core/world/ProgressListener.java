// Stand-in for Better Than Adventure (the game is not served by any registry): a receiver of save progress.
package net.minecraft.core.world;

public interface ProgressListener {
    void progressStagePercentage(int percentage);
}
