/*
 * Changes only the slider whose option is named "renderDistance". Clicks and drags no longer write
 * that option; the slider's index is committed only when the mouse is released. Until then, the
 * label shows the pending value. Other sliders keep the vanilla behavior, because each redirect
 * passes their calls through unchanged.
 */
package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ButtonElement;
import net.minecraft.client.gui.IntegerSliderElement;
import net.minecraft.client.option.OptionToggleable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IntegerSliderElement.class, remap = false)
public abstract class IntegerSliderElementMixin {
	@Shadow
	private OptionToggleable<?> option;
	@Shadow
	public int sliderValue;

	@Redirect(
		method = "mouseClicked",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/option/OptionToggleable;setValueWithIndex(I)V"
		)
	)
	private void chandlersoptimizations$deferRenderDistanceValueOnClick(OptionToggleable<?> option, int valueIndex) {
		// Other sliders set their value right away, as they would without this redirect.
		if (!this.chandlersoptimizations$isRenderDistanceSlider()) {
			option.setValueWithIndex(valueIndex);
		}
	}

	@Redirect(
		method = "mouseDragged",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/option/OptionToggleable;setValueWithIndex(I)V"
		)
	)
	private void chandlersoptimizations$deferRenderDistanceValueOnDrag(OptionToggleable<?> option, int valueIndex) {
		if (!this.chandlersoptimizations$isRenderDistanceSlider()) {
			option.setValueWithIndex(valueIndex);
		}
	}

	/**
	 * Runs at the start of release and commits the index the slider holds at that moment.
	 */
	@Inject(method = "mouseReleased", at = @At("HEAD"))
	private void chandlersoptimizations$applyRenderDistanceValueOnRelease(int x, int y, CallbackInfo ci) {
		if (this.chandlersoptimizations$isRenderDistanceSlider()) {
			this.option.setValueWithIndex(this.sliderValue);
		}
	}

	@Inject(method = "mouseClicked", at = @At("TAIL"))
	private void chandlersoptimizations$refreshPendingRenderDistanceLabelOnClick(Minecraft mc, int x, int y, CallbackInfoReturnable<Boolean> cir) {
		// Only a click that mouseClicked reports as handled updates the label.
		if (cir.getReturnValueZ() && this.chandlersoptimizations$isRenderDistanceSlider()) {
			this.chandlersoptimizations$refreshPendingDisplayString();
		}
	}

	@Inject(method = "mouseDragged", at = @At("TAIL"))
	private void chandlersoptimizations$refreshPendingRenderDistanceLabelOnDrag(Minecraft mc, int x, int y, CallbackInfo ci) {
		if (this.chandlersoptimizations$isRenderDistanceSlider()) {
			this.chandlersoptimizations$refreshPendingDisplayString();
		}
	}

	private boolean chandlersoptimizations$isRenderDistanceSlider() {
		// Identifies the slider by its option name, as set in GameSettingsMixin, not by object
		// identity.
		return "renderDistance".equals(this.option.name);
	}

	// Shows the slider's pending value in the label, then restores the committed option value
	private void chandlersoptimizations$refreshPendingDisplayString() {
		// The value is set only briefly, to build the display string, and the committed value is
		// put back afterwards. As a result, the label shows the pending index while the option
		// keeps its committed value until release.
		Object committedValue = this.option.value;
		this.option.setValueWithIndex(this.sliderValue);
		((ButtonElement) (Object) this).displayString = this.option.getDisplayStringValue();
		((OptionToggleable) this.option).set(committedValue);
	}
}
