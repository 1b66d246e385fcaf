// Stand-in for Better Than Adventure (the game is not served by any registry): the season cycle, a quarter of a 4-day year each.
package net.minecraft.core.world.season;

import net.minecraft.core.world.World;

public class SeasonManager {
    private static final Season[] SEASONS = {
        new Season("Spring"), new Season("Summer"), new Season("Fall"), new Season("Winter")
    };

    private final World world;

    public SeasonManager(World world) {
        this.world = world;
    }

    public Season getCurrentSeason() {
        return SEASONS[(int) (this.world.getWorldTime() / 24000L % SEASONS.length)];
    }
}
