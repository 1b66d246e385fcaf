/*
 * Profiles each rebuild of a legacy chunk renderer and splits its time into three parts: block
 * meshing, display list finalizing, and everything else. The HEAD injection records the start time
 * and resets both accumulators for this renderer instance. The two redirects wrap every
 * renderBlock and Tessellator.draw call inside rebuild and add their elapsed nanoseconds. The
 * RETURN injection then reports all three parts to ClientProfilerState, so the reset must come
 * before any wrapped call for the totals to belong to the current rebuild.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.terrain.ChunkRendererLegacy;
import net.minecraft.client.render.tessellator.Tessellator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkRendererLegacy.class)
public abstract class ChunkRendererLegacyMixin {
    @Unique
    private long chandlersoptimizations$rebuildStartNanos;

    @Unique
    private long chandlersoptimizations$rebuildMeshTimeNanos;

    @Unique
    private long chandlersoptimizations$rebuildFinalizeTimeNanos;

    @Inject(method = "rebuild", at = @At("HEAD"))
    private void chandlersoptimizations$startRebuildPhaseProfiling(final CallbackInfo ci) {
        this.chandlersoptimizations$rebuildStartNanos = System.nanoTime();
        this.chandlersoptimizations$rebuildMeshTimeNanos = 0L;
        this.chandlersoptimizations$rebuildFinalizeTimeNanos = 0L;
    }

    @Inject(method = "rebuild", at = @At("RETURN"))
    private void chandlersoptimizations$finishRebuildPhaseProfiling(final CallbackInfo ci) {
        // Each value is clamped at zero. The remainder is total minus the two measured parts; for
        // example, 5,000,000 total with 3,000,000 mesh and 1,500,000 finalize leaves 500,000
        // other.
        final long totalNanos = Math.max(0L, System.nanoTime() - this.chandlersoptimizations$rebuildStartNanos);
        final long meshNanos = Math.max(0L, this.chandlersoptimizations$rebuildMeshTimeNanos);
        final long finalizeNanos = Math.max(0L, this.chandlersoptimizations$rebuildFinalizeTimeNanos);
        final long otherNanos = Math.max(0L, totalNanos - meshNanos - finalizeNanos);
        // This runs before each return instruction in rebuild, so a rebuild that throws records
        // nothing.
        ClientProfilerState.recordChunkMeshTime(meshNanos);
        ClientProfilerState.recordChunkFinalizeTime(finalizeNanos);
        ClientProfilerState.recordChunkOtherTime(otherNanos);
    }

    /**
     * Replaces each renderBlock call in rebuild with a timed call on the same renderer, using the
     * same arguments and returning the same result.
     */
    @Redirect(
            method = "rebuild",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/terrain/ChunkRendererLegacy;renderBlock("
                            + "Lnet/minecraft/client/render/tessellator/Tessellator;"
                            + "Lnet/minecraft/client/render/RenderBlocks;"
                            + "Lnet/minecraft/client/render/block/model/BlockModel;III)Z"
            )
    )
    private boolean chandlersoptimizations$timeChunkMeshBlockRender(
            final ChunkRendererLegacy renderer,
            final Tessellator tessellator,
            final RenderBlocks renderBlocks,
            final BlockModel<?> blockModel,
            final int x,
            final int y,
            final int z
    ) {
        final long startNanos = System.nanoTime();
        final boolean rendered = renderer.renderBlock(tessellator, renderBlocks, blockModel, x, y, z);
        // Time is added across all blocks in the rebuild, not just the last one.
        this.chandlersoptimizations$rebuildMeshTimeNanos += Math.max(0L, System.nanoTime() - startNanos);
        return rendered;
    }

    /**
     * Wraps every Tessellator.draw call made during rebuild; the total covers all of those calls.
     */
    @Redirect(
            method = "rebuild",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/tessellator/Tessellator;draw()V"
            )
    )
    private void chandlersoptimizations$timeChunkDisplayListFinalize(final Tessellator tessellator) {
        final long startNanos = System.nanoTime();
        tessellator.draw();
        this.chandlersoptimizations$rebuildFinalizeTimeNanos += Math.max(0L, System.nanoTime() - startNanos);
    }
}
