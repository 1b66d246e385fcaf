/*
 * Holds an immutable capture of a camera position, a partial tick and six frustum planes, used to
 * cull chunk candidates. Each plane is four coefficients (a, b, c, d) in one flat array of 24
 * values, evaluated on camera-relative points. unavailable builds a snapshot with no planes, which
 * treats every box as visible. of copies the supplied planes, so later changes to the caller's
 * array do not reach the snapshot.
 */
package com.example.chandlersoptimizations.client.chunk;

import java.util.Arrays;

public final class FrustumSnapshot {
    public static final int PLANE_COUNT = 6;
    public static final int VALUES_PER_PLANE = 4;
    public static final int PLANE_VALUE_COUNT = PLANE_COUNT * VALUES_PER_PLANE;

    /**
     * Shared empty array marking a snapshot without planes; hasPlanes checks the length, not
     * identity.
     */
    private static final double[] NO_PLANES = new double[0];

    private final double cameraX;
    private final double cameraY;
    private final double cameraZ;
    private final float partialTick;
    private final double[] planes;

    private FrustumSnapshot(double cameraX, double cameraY, double cameraZ, float partialTick, double[] planes) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        this.partialTick = partialTick;
        this.planes = planes;
    }

    public static FrustumSnapshot unavailable(double cameraX, double cameraY, double cameraZ, float partialTick) {
        return new FrustumSnapshot(cameraX, cameraY, cameraZ, partialTick, NO_PLANES);
    }

    public static FrustumSnapshot of(double cameraX, double cameraY, double cameraZ, float partialTick, double[] planes) {
        if (planes == null || planes.length != PLANE_VALUE_COUNT) {
            throw new IllegalArgumentException("planes must contain 24 values");
        }
        return new FrustumSnapshot(cameraX, cameraY, cameraZ, partialTick, Arrays.copyOf(planes, planes.length));
    }

    public double cameraX() {
        return this.cameraX;
    }

    public double cameraY() {
        return this.cameraY;
    }

    public double cameraZ() {
        return this.cameraZ;
    }

    public float partialTick() {
        return this.partialTick;
    }

    public boolean hasPlanes() {
        return this.planes.length == PLANE_VALUE_COUNT;
    }

    public double[] planes() {
        // Returns a copy so callers cannot alter the stored planes.
        return Arrays.copyOf(this.planes, this.planes.length);
    }

    public double planeValue(int planeIndex, int valueIndex) {
        if (planeIndex < 0 || planeIndex >= PLANE_COUNT) {
            throw new IndexOutOfBoundsException("planeIndex");
        }
        if (valueIndex < 0 || valueIndex >= VALUES_PER_PLANE) {
            throw new IndexOutOfBoundsException("valueIndex");
        }
        // Plane p occupies indexes p * 4 to p * 4 + 3; for example, plane 2, value 3 is index 11.
        return this.planes[(planeIndex * VALUES_PER_PLANE) + valueIndex];
    }

    public boolean intersectsChunk(CandidateKey key) {
        if (key == null) {
            return false;
        }

        // Tests a 28-block cube spanning from 6 blocks below to 22 blocks above the key's block
        // coordinates on each axis.
        double minX = key.blockX() - 6.0D;
        double minY = key.blockY() - 6.0D;
        double minZ = key.blockZ() - 6.0D;
        return this.intersectsAab(minX, minY, minZ, minX + 28.0D, minY + 28.0D, minZ + 28.0D);
    }

    public boolean intersectsAab(
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ
    ) {
        if (!this.hasPlanes()) {
            return true;
        }

        // The plane equations are evaluated on camera-relative corners.
        double x0 = minX - this.cameraX;
        double y0 = minY - this.cameraY;
        double z0 = minZ - this.cameraZ;
        double x1 = maxX - this.cameraX;
        double y1 = maxY - this.cameraY;
        double z1 = maxZ - this.cameraZ;

        for (int planeIndex = 0; planeIndex < PLANE_COUNT; planeIndex++) {
            int offset = planeIndex * VALUES_PER_PLANE;
            double a = this.planes[offset];
            double b = this.planes[offset + 1];
            double c = this.planes[offset + 2];
            double d = this.planes[offset + 3];

            // If all eight corners give a*x + b*y + c*z + d <= 0, the box lies wholly on the outer
            // side of this plane and is culled; a corner exactly on the plane counts as outside. A
            // box that passes all six planes is kept.
            if (a * x0 + b * y0 + c * z0 + d <= 0.0D
                && a * x1 + b * y0 + c * z0 + d <= 0.0D
                && a * x0 + b * y1 + c * z0 + d <= 0.0D
                && a * x1 + b * y1 + c * z0 + d <= 0.0D
                && a * x0 + b * y0 + c * z1 + d <= 0.0D
                && a * x1 + b * y0 + c * z1 + d <= 0.0D
                && a * x0 + b * y1 + c * z1 + d <= 0.0D
                && a * x1 + b * y1 + c * z1 + d <= 0.0D) {
                return false;
            }
        }

        return true;
    }
}
