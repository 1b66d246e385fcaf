// Stand-in for Better Than Adventure (the game is not served by any registry): a world type.
package net.minecraft.core.world.type;

import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;

public class WorldType {
    public static final WorldType OVERWORLD = new WorldType();

    public Weather getDefaultWeather() {
        return Weathers.OVERWORLD_CLEAR;
    }
}
