// Stand-in for Better Than Adventure (the game is not served by any registry): a 3D vector.
package net.minecraft.core.util.phys;

public class Vec3 {
    public double x;
    public double y;
    public double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
