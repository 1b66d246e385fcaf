// Stand-in for Better Than Adventure (the game is not served by any registry): the camera at the player's eyes, turned by the player's yaw and pitch.
package net.minecraft.client.render.camera;

import net.minecraft.client.entity.player.PlayerLocal;
import net.minecraft.core.util.phys.Vec3;

public class EntityCamera implements ICamera {
    private static final double EYE_HEIGHT = 1.62D;

    private final PlayerLocal player;

    public EntityCamera(PlayerLocal player) {
        this.player = player;
    }

    @Override
    public double getX() {
        return this.player.x;
    }

    @Override
    public double getY() {
        return this.player.y + EYE_HEIGHT;
    }

    @Override
    public double getZ() {
        return this.player.z;
    }

    /**
     * This stub ignores partialTick and returns the current position, unlike the game, which
     * blends the previous and current tick positions.
     */
    @Override
    public double getX(float partialTick) {
        return getX();
    }

    @Override
    public double getY(float partialTick) {
        return getY();
    }

    @Override
    public double getZ(float partialTick) {
        return getZ();
    }

    @Override
    public float getYaw() {
        return this.player.yRot;
    }

    @Override
    public float getPitch() {
        return this.player.xRot;
    }

    @Override
    public Vec3 getViewVector(float partialTick) {
        double yaw = Math.toRadians(this.player.yRot);
        double pitch = Math.toRadians(this.player.xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
}
