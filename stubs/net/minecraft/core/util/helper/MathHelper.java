// Stand-in for Better Than Adventure (the game is not served by any registry): math helpers.
package net.minecraft.core.util.helper;

public final class MathHelper {
    private MathHelper() {
    }

    public static int floor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
