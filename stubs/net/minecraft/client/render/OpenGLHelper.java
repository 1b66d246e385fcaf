// Stand-in for Better Than Adventure (the game is not served by any registry): the OpenGL capabilities found at start.
package net.minecraft.client.render;

public class OpenGLHelper {
    /**
     * Fixed here; the game detects this from the driver.
     */
    public static boolean gl20 = true;
}
