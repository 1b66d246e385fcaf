/*
 * Accessor interface for reading a multi-draw terrain renderer's draw-call array and terrain
 * vertex config.
 */
package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;
import net.minecraft.client.render.terrain.VertexConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TerrainRendererMultiDraw.class)
public interface TerrainRendererMultiDrawAccessor {
	/**
	 * Returns the field's array itself, not a copy.
	 */
	@Accessor("drawCalls")
	int[] chandlersoptimizations$getDrawCalls();

	@Accessor("terrainVertexConfig")
	VertexConfig chandlersoptimizations$getTerrainVertexConfig();
}
