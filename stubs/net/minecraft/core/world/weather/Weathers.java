// Stand-in for Better Than Adventure (the game is not served by any registry): the weather registry.
package net.minecraft.core.world.weather;

public final class Weathers {
    public static final Weather OVERWORLD_CLEAR = new Weather("Clear");
    public static final Weather OVERWORLD_RAIN = new Weather("Rain");

    private Weathers() {
    }
}
