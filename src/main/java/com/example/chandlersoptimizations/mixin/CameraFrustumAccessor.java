/*
 * Exposes CameraFrustum's private camera and frustum data fields as Mixin-generated getter
 * methods, so other code can read them without changing the class.
 */
package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.culling.FrustumData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CameraFrustum.class)
public interface CameraFrustumAccessor {
    @Accessor("camera")
    ICamera chandlersoptimizations$getCamera();

    @Accessor("frustum")
    FrustumData chandlersoptimizations$getFrustumData();
}
