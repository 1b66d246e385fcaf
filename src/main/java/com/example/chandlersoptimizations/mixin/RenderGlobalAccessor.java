/*
 * Mixin accessor interface: cast a RenderGlobal to it to read its queue of chunk renderers
 * awaiting update, and its renderer and entity counters, which are otherwise not visible.
 */
package com.example.chandlersoptimizations.mixin;

import java.util.List;

import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderGlobal.class)
public interface RenderGlobalAccessor {
	/**
	 * Returns the field's own list object, so changes made through it reach RenderGlobal directly.
	 */
	@Accessor("chunkRenderersToUpdate")
	List<ChunkRenderer> chandlersoptimizations$getChunkRenderersToUpdate();

	@Accessor("renderersLoaded")
	int chandlersoptimizations$getRenderersLoaded();

	@Accessor("renderersBeingClipped")
	int chandlersoptimizations$getRenderersBeingClipped();

	@Accessor("renderersBeingOccluded")
	int chandlersoptimizations$getRenderersBeingOccluded();

	@Accessor("renderersBeingRendered")
	int chandlersoptimizations$getRenderersBeingRendered();

	@Accessor("renderersSkippingRenderPass")
	int chandlersoptimizations$getRenderersSkippingRenderPass();

	@Accessor("countEntitiesTotal")
	int chandlersoptimizations$getCountEntitiesTotal();

	@Accessor("countEntitiesRendered")
	int chandlersoptimizations$getCountEntitiesRendered();

	@Accessor("countEntitiesHidden")
	int chandlersoptimizations$getCountEntitiesHidden();
}
