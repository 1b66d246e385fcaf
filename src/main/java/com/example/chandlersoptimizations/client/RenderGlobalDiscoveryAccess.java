/*
 * Declares one hook that runs a terrain discovery pass for a camera and partial tick.
 */
package com.example.chandlersoptimizations.client;

import net.minecraft.client.render.camera.ICamera;

public interface RenderGlobalDiscoveryAccess {
    void chandlersoptimizations$runDiscoveryPassForTerrain(ICamera camera, double partialTicks);
}
