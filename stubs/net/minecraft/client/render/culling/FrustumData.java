// Stand-in for Better Than Adventure (the game is not served by any registry): the six planes (a, b, c, d) of the view frustum, camera-relative; a point is inside when a*x + b*y + c*z + d > 0.
package net.minecraft.client.render.culling;

public class FrustumData {
    public final float[][] frustumData = new float[6][4];
}
