package com.example.chandlersoptimizations.client.chunk;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.core.util.phys.Vec3;

/**
 * Small deterministic helpers for chunk build priority.
 */
public final class ChunkPriority {
    /** Camera position change beyond this counts as movement for discovery. */
    public static final double DISCOVERY_CAMERA_MOVE_EPSILON = 0.125D;

    /** View direction change beyond this counts as movement for discovery. */
    public static final double DISCOVERY_VIEW_MOVE_EPSILON = 0.01D;

    /** Floor the catchup scan limit is reduced toward as the view turns vertical. */
    public static final int MIN_CATCHUP_SCAN_LIMIT = 256;

    /** Maximum catchup scan budget while build-frustum priority is enabled. */
    public static final int FRUSTUM_CATCHUP_SCAN_LIMIT = 768;

    /** Rings at or below this always scan for catchup candidates, whatever the view direction. */
    public static final int CATCHUP_FRONT_BIAS_ALWAYS_SCAN_RADIUS = 2;

    /**
     * Minimum dot(columnDir, viewDir) for catchup scan eligibility. Negative values
     * keep mild side peripheral columns; columns directly behind at -1 are skipped.
     */
    public static final double CATCHUP_FRONT_BIAS_MIN_DOT = -0.15D;

    /** Horizontal view magnitude squared at or above which the full catchup scan limit applies. */
    public static final double FULL_CATCHUP_HORIZONTAL_VIEW_SQ = 0.64D;
    /**
     * 16 blocks squared, that is 256, compared against the squared camera distance.
     */
    private static final float NEAR_QUEUE_DISTANCE_SQ = 16.0F * 16.0F;

    private ChunkPriority() {
    }

    /**
     * Orders by tier, then squared distance, then id, with null sorting last. Distinct non-null
     * renderers never compare equal. A NaN distance fails both distance checks and falls through
     * to the id tiebreak.
     */
    public static int compareQueuedRenderers(ChunkRenderer left, ChunkRenderer right, ICamera camera) {
        if (left == right) {
            return 0;
        }
        if (left == null) {
            return 1;
        }
        if (right == null) {
            return -1;
        }

        int leftPriority = getQueuePriority(left, camera);
        int rightPriority = getQueuePriority(right, camera);
        if (leftPriority != rightPriority) {
            // Subtraction cannot overflow, since tiers are only 0, 1 or 2.
            return leftPriority - rightPriority;
        }

        float leftDistance = left.distanceToCameraSquared(camera);
        float rightDistance = right.distanceToCameraSquared(camera);
        if (leftDistance < rightDistance) {
            return -1;
        }
        if (leftDistance > rightDistance) {
            return 1;
        }
        return left.id < right.id ? -1 : 1;
    }

    /**
     * Visible renderers are tier 0 whatever their distance. Hidden ones within 16 blocks are tier
     * 1, and everything else is tier 2.
     */
    public static int getQueuePriority(ChunkRenderer renderer, ICamera camera) {
        if (renderer.visible) {
            return 0;
        }
        if (renderer.distanceToCameraSquared(camera) <= NEAR_QUEUE_DISTANCE_SQ) {
            return 1;
        }
        return 2;
    }

    /**
     * Caps the catchup scan limit while build-frustum priority is enabled.
     *
     * - a null view vector keeps the (capped) default limit;
     * - a sufficiently horizontal view keeps the (capped) default limit;
     * - otherwise the limit is smoothly reduced toward MIN_CATCHUP_SCAN_LIMIT
     *   as the view turns vertical.
     */
    public static int getCatchupScanLimit(boolean buildFrustumPriorityEnabled, Vec3 viewVector, int defaultLimit) {
        int effectiveDefault = defaultLimit;
        if (buildFrustumPriorityEnabled) {
            effectiveDefault = Math.min(effectiveDefault, FRUSTUM_CATCHUP_SCAN_LIMIT);
        }
        if (viewVector == null) {
            return effectiveDefault;
        }

        final double horizontalViewSq = viewVector.x * viewVector.x + viewVector.z * viewVector.z;
        if (horizontalViewSq >= FULL_CATCHUP_HORIZONTAL_VIEW_SQ) {
            return effectiveDefault;
        }

        // Example: a default of 1000 is capped to 768. A horizontal view squared of 0.32 gives
        // ratio 0.5, which smoothstep keeps at 0.5, so the result is 256 + round(512 * 0.5) = 512.
        // Looking straight down gives 256.
        double scanRatio = horizontalViewSq / FULL_CATCHUP_HORIZONTAL_VIEW_SQ;
        if (scanRatio < 0.0D) {
            scanRatio = 0.0D;
        } else if (scanRatio > 1.0D) {
            scanRatio = 1.0D;
        }
        // Smoothstep, 3r² - 2r³, so the limit changes slowly near vertical and near fully
        // horizontal.
        scanRatio *= scanRatio * (3.0D - 2.0D * scanRatio);

        // A default below 256 leaves no range, so the default is returned unchanged. NaN view
        // components reach here as a NaN ratio, which Math.round turns into 0, giving the minimum.
        final int minimumUsefulScanLimit = Math.min(effectiveDefault, MIN_CATCHUP_SCAN_LIMIT);
        final int limitRange = effectiveDefault - minimumUsefulScanLimit;
        return minimumUsefulScanLimit + (int)Math.round(limitRange * scanRatio);
    }

    /**
     * Returns false for columns outside the always-scan radius that lie behind the
     * horizontal view direction, when build-frustum priority is enabled. The check
     * uses only the view direction.
     */
    public static boolean shouldScanCatchupColumn(boolean buildFrustumPriorityEnabled,
                                                  int relX,
                                                  int relZ,
                                                  double viewX,
                                                  double viewZ) {
        if (!buildFrustumPriorityEnabled) {
            return true;
        }

        // Chebyshev ring, so the 5 by 5 columns around the origin are always scanned.
        final int ring = Math.max(Math.abs(relX), Math.abs(relZ));
        if (ring <= CATCHUP_FRONT_BIAS_ALWAYS_SCAN_RADIUS) {
            return true;
        }

        final double viewL2 = viewX * viewX + viewZ * viewZ;
        final double dirL2 = (double)relX * (double)relX + (double)relZ * (double)relZ;
        // A nearly vertical view has no usable horizontal direction, so no column is skipped.
        if (viewL2 <= 1.0e-6D || dirL2 <= 1.0e-6D) {
            return true;
        }

        // Cosine between column offset and view. Example: with view (1, 0), column (-3, 3) gives
        // -0.707 and is skipped, while column (0, 3) gives 0 and is scanned.
        final double dot = (relX * viewX + relZ * viewZ) / Math.sqrt(viewL2 * dirL2);
        return dot >= CATCHUP_FRONT_BIAS_MIN_DOT;
    }

    public static boolean hasDiscoveryCameraMoved(ICamera camera,
                                                  double partialTick,
                                                  Vec3 viewVector,
                                                  double lastCameraX,
                                                  double lastCameraY,
                                                  double lastCameraZ,
                                                  double lastViewX,
                                                  double lastViewY,
                                                  double lastViewZ) {
        // NaN marks that there is no previous sample, and that case reports no movement. Only the
        // X values are tested.
        if (Double.isNaN(lastCameraX) || Double.isNaN(lastViewX)) {
            return false;
        }

        final float pt = (float)partialTick;
        return Math.abs(camera.getX(pt) - lastCameraX) > DISCOVERY_CAMERA_MOVE_EPSILON
            || Math.abs(camera.getY(pt) - lastCameraY) > DISCOVERY_CAMERA_MOVE_EPSILON
            || Math.abs(camera.getZ(pt) - lastCameraZ) > DISCOVERY_CAMERA_MOVE_EPSILON
            || Math.abs(viewVector.x - lastViewX) > DISCOVERY_VIEW_MOVE_EPSILON
            || Math.abs(viewVector.y - lastViewY) > DISCOVERY_VIEW_MOVE_EPSILON
            || Math.abs(viewVector.z - lastViewZ) > DISCOVERY_VIEW_MOVE_EPSILON;
    }

    /**
     * NaN selects the fallback component. With a null fallback, the NaN is returned unchanged.
     */
    public static double getPriorityViewX(double priorityViewX, Vec3 fallbackViewVector) {
        return Double.isNaN(priorityViewX) && fallbackViewVector != null
            ? fallbackViewVector.x
            : priorityViewX;
    }

    public static double getPriorityViewZ(double priorityViewZ, Vec3 fallbackViewVector) {
        return Double.isNaN(priorityViewZ) && fallbackViewVector != null
            ? fallbackViewVector.z
            : priorityViewZ;
    }
}
