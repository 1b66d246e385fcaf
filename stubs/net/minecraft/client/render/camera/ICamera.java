// Stand-in for Better Than Adventure (the game is not served by any registry): the point the world is viewed from.
package net.minecraft.client.render.camera;

import net.minecraft.core.util.phys.Vec3;

public interface ICamera {
    double getX();

    double getY();

    double getZ();

    double getX(float partialTick);

    double getY(float partialTick);

    double getZ(float partialTick);

    float getYaw();

    float getPitch();

    Vec3 getViewVector(float partialTick);
}
