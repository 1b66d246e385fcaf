/*
 * Raises the initial capacity used when a render list is created from 2048 to 16384, eight times
 * larger, for every 2048 literal in getOrCreateRenderList.
 */
package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(TerrainRendererMultiDraw.class)
public abstract class TerrainRendererMultiDrawMixin {
	@ModifyConstant(
		method = "getOrCreateRenderList(III)Lnet/minecraft/client/render/terrain/RenderList;",
		constant = @Constant(intValue = 2048)
	)
	private int chandlersoptimizations$increaseRenderListInitialCapacity(int ignored) {
		return 16384;
	}
}
