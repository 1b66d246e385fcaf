// Stand-in for Better Than Adventure (the game is not served by any registry): the world's weather, which may be overridden for a time.
package net.minecraft.core.world.weather;

public class WeatherManager {
    public Weather currentWeather = Weathers.OVERWORLD_RAIN;
    public long overrideTicks;
    public float intensity = 1.0F;

    public void overrideWeather(Weather weather, long ticks, float intensity) {
        this.currentWeather = weather;
        this.overrideTicks = ticks;
        this.intensity = intensity;
    }
}
