// Stand-in for Better Than Adventure (the game is not served by any registry): a season.
package net.minecraft.core.world.season;

public class Season {
    public final String name;

    public Season(String name) {
        this.name = name;
    }
}
