/*
 * Extends the client's game settings: it swaps the render distance option for a new range option
 * under the same name and adds two boolean options, build frustum culling and hole filling, that
 * mirror ClientToggleState. The first hook runs in the constructor just before its loadOptions
 * call, so the new option objects exist by the time that call runs. The second runs just before
 * the constructor's saveOptions call and copies the options' current values into
 * ClientToggleState, then re-selects the terrain renderer. Both getters hand the added options to
 * the options page through the access interface.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ChandlersOptimizationsOptionsAccess;
import com.example.chandlersoptimizations.client.ClientToggleState;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.option.OptionBoolean;
import net.minecraft.client.option.OptionRange;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameSettings.class)
public abstract class GameSettingsMixin implements ChandlersOptimizationsOptionsAccess {
	@Shadow
	public OptionRange renderDistance;
	@Shadow
	public OptionBoolean enableMultiDrawRendering;

	/**
	 * Set only by the constructor hook; before it runs, the getters below return null.
	 */
	@Unique
	private OptionBoolean chandlersoptimizations$buildFrustumCulling;
	@Unique
	private OptionBoolean chandlersoptimizations$holeFilling;

	@Inject(
		method = "<init>",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/option/GameSettings;loadOptions()V"
		)
	)
	private void chandlersoptimizations$configureOptions(Minecraft minecraft, File runDirectory, CallbackInfo ci) {
		// The old render distance object is taken out of the shared static options list before the
		// field is pointed at a new instance.
		GameSettings.options.remove(this.renderDistance);
		GameSettings self = (GameSettings) (Object) this;
		// The name "renderDistance" must stay as it is: IntegerSliderElementMixin finds this
		// slider by that exact name to defer its changes until release.
		this.renderDistance = new OptionRange(self, "renderDistance", 12, 2, 64);
		// Starts from the value ClientToggleState already holds, and the callback writes every
		// later change back, so the option and the state agree.
		this.chandlersoptimizations$buildFrustumCulling = new OptionBoolean(
			self,
			"buildFrustumCulling",
			ClientToggleState.isBuildFrustumCullingEnabled()
		);
		this.chandlersoptimizations$buildFrustumCulling.addCallback(option ->
			ClientToggleState.setBuildFrustumCullingEnabled(option.value));
		this.chandlersoptimizations$holeFilling = new OptionBoolean(
			self,
			"holeFilling",
			ClientToggleState.isHoleFillingEnabled()
		);
		this.chandlersoptimizations$holeFilling.addCallback(option ->
			ClientToggleState.setHoleFillingEnabled(option.value));
		// Turning multi-draw rendering on or off re-selects the terrain renderer, using the
		// Minecraft instance passed to the constructor.
		this.enableMultiDrawRendering.addCallback(option ->
			ClientToggleState.ensureSelectedTerrainRenderer(minecraft));
	}

	@Inject(
		method = "<init>",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/option/GameSettings;saveOptions()V"
		)
	)
	private void chandlersoptimizations$syncTerrainBackendState(Minecraft minecraft, File runDirectory, CallbackInfo ci) {
		// Pushes the option values into ClientToggleState and then re-selects the terrain
		// renderer.
		ClientToggleState.setBuildFrustumCullingEnabled(this.chandlersoptimizations$buildFrustumCulling.value);
		ClientToggleState.setHoleFillingEnabled(this.chandlersoptimizations$holeFilling.value);
		ClientToggleState.ensureSelectedTerrainRenderer(minecraft);
	}

	@Override
	public OptionBoolean chandlersoptimizations$getBuildFrustumCullingOption() {
		return this.chandlersoptimizations$buildFrustumCulling;
	}

	@Override
	public OptionBoolean chandlersoptimizations$getHoleFillingOption() {
		return this.chandlersoptimizations$holeFilling;
	}
}
