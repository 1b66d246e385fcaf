// Stand-in for Better Than Adventure (the game is not served by any registry): read access to the blocks of a world.
package net.minecraft.core.world;

public interface WorldSource {
    int getBlockId(int x, int y, int z);
}
