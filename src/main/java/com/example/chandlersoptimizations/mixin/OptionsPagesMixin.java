/*
 * After OptionsPages.init, adds a category named by the mod's translation key to the video page,
 * holding three toggles: vanilla multi-draw rendering and the two options that GameSettingsMixin
 * adds. The cast works only because GameSettingsMixin makes GameSettings implement the access
 * interface. It also needs mc.gameSettings set before init runs.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ChandlersOptimizationsOptionsAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.gui.options.data.OptionsPages;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsPages.class)
public abstract class OptionsPagesMixin {
	@Shadow
	@Final
	private static Minecraft mc;
	@Shadow
	public static OptionsPage VIDEO;

	@Inject(method = "init", at = @At("TAIL"))
	private static void chandlersoptimizations$addOptions(CallbackInfo ci) {
		ChandlersOptimizationsOptionsAccess access = (ChandlersOptimizationsOptionsAccess) mc.gameSettings;
		VIDEO.withComponent(
			new OptionsCategory("mod.chandlersoptimizations.name")
				.withComponent(new BooleanOptionComponent(mc.gameSettings.enableMultiDrawRendering))
				.withComponent(new BooleanOptionComponent(access.chandlersoptimizations$getBuildFrustumCullingOption()))
				.withComponent(new BooleanOptionComponent(access.chandlersoptimizations$getHoleFillingOption()))
		);
	}
}
