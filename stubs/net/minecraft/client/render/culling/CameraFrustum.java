// Stand-in for Better Than Adventure (the game is not served by any registry): the view frustum of a camera, computed from its position, yaw and pitch.
package net.minecraft.client.render.culling;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.core.util.phys.Vec3;

public class CameraFrustum {
    /**
     * Fixed values in this stub, unlike the game, whose view follows the window's aspect ratio and
     * the field of view setting.
     */
    private static final double FOV_Y_DEGREES = 70.0D;
    private static final double ASPECT = 854.0D / 480.0D;

    private final ICamera camera;
    private final FrustumData frustum = new FrustumData();

    public CameraFrustum(ICamera camera, double farDistance) {
        this.camera = camera;
        Vec3 forward = camera.getViewVector(1.0F);
        double yaw = Math.toRadians(camera.getYaw());
        double[] f = {forward.x, forward.y, forward.z};
        double[] r = {-Math.cos(yaw), 0.0D, -Math.sin(yaw)};
        double[] u = {r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1] - r[1] * f[0]};
        double halfY = Math.toRadians(FOV_Y_DEGREES / 2.0D);
        double halfX = Math.atan(Math.tan(halfY) * ASPECT);
        setPlane(0, combine(r, Math.cos(halfX), f, Math.sin(halfX)), 0.0D);
        setPlane(1, combine(r, -Math.cos(halfX), f, Math.sin(halfX)), 0.0D);
        setPlane(2, combine(u, Math.cos(halfY), f, Math.sin(halfY)), 0.0D);
        setPlane(3, combine(u, -Math.cos(halfY), f, Math.sin(halfY)), 0.0D);
        setPlane(4, f, -0.05D);
        setPlane(5, combine(f, -1.0D, f, 0.0D), farDistance);
    }

    private static double[] combine(double[] a, double scaleA, double[] b, double scaleB) {
        return new double[] {a[0] * scaleA + b[0] * scaleB, a[1] * scaleA + b[1] * scaleB, a[2] * scaleA + b[2] * scaleB};
    }

    private void setPlane(int index, double[] normal, double d) {
        float[] plane = this.frustum.frustumData[index];
        plane[0] = (float) normal[0];
        plane[1] = (float) normal[1];
        plane[2] = (float) normal[2];
        plane[3] = (float) d;
    }

    public boolean isBoxInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, float partialTick) {
        minX -= this.camera.getX(partialTick);
        maxX -= this.camera.getX(partialTick);
        minY -= this.camera.getY(partialTick);
        maxY -= this.camera.getY(partialTick);
        minZ -= this.camera.getZ(partialTick);
        maxZ -= this.camera.getZ(partialTick);
        for (float[] p : this.frustum.frustumData) {
            if (p[0] * (p[0] > 0 ? maxX : minX) + p[1] * (p[1] > 0 ? maxY : minY) + p[2] * (p[2] > 0 ? maxZ : minZ) + p[3] <= 0.0F) {
                return false;
            }
        }
        return true;
    }
}
