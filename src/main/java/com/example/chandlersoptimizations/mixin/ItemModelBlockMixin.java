/*
 * Before any of four block item render methods runs, this makes sure BlockModel's shared
 * RenderBlocks exists and reads from the current world. If it is null, it is created, bound to the
 * world when one is loaded. If it exists but reads from another world, it is replaced. With no
 * world loaded, an existing instance is kept.
 */
package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.item.model.ItemModelBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemModelBlock.class)
public abstract class ItemModelBlockMixin {
	@Inject(
		method = {
			"renderItemIntoGui",
			"renderItem",
			"renderAsItemEntity",
			"renderItemInWorld"
		},
		at = @At("HEAD")
	)
	private void chandlersoptimizations$ensureRenderBlocksInitialized(CallbackInfo ci) {
		Minecraft minecraft = Minecraft.getMinecraft();
		if (minecraft == null) {
			return;
		}

		if (BlockModel.renderBlocks == null) {
			BlockModel.setRenderBlocks(minecraft.currentWorld != null
				? new RenderBlocks(minecraft.currentWorld)
				: new RenderBlocks());
			return;
		}

		if (minecraft.currentWorld != null && BlockModel.renderBlocks.blockAccess != minecraft.currentWorld) {
			BlockModel.setRenderBlocks(new RenderBlocks(minecraft.currentWorld));
		}
	}
}
