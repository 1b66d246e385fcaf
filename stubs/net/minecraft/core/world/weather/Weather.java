// Stand-in for Better Than Adventure (the game is not served by any registry): a kind of weather.
package net.minecraft.core.world.weather;

import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;

public class Weather {
    public final String name;

    public Weather(String name) {
        this.name = name;
    }

    public void doChunkLoadEffect(World world, Chunk chunk) {
    }
}
