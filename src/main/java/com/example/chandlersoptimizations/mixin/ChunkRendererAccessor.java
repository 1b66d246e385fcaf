/*
 * Exposes ChunkRenderer's private compiled flag and lists integer as Mixin accessor getters so
 * other code can read them.
 */
package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.render.terrain.ChunkRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkRenderer.class)
public interface ChunkRendererAccessor {
    @Accessor("compiled")
    boolean chandlersoptimizations$isCompiled();

    @Accessor("lists")
    int chandlersoptimizations$getLists();
}
