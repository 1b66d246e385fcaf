/*
 * Times each runTick with System.nanoTime, reports the elapsed time to ClientProfilerState and
 * then advances ClientBenchmarkRunner. It also takes a profiler frame snapshot at the start of
 * screenshotListener.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientBenchmarkRunner;
import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
	/**
	 * Written at the head of runTick and read at its tail. A return before the tail injection
	 * leaves the old start time, which the next head overwrites.
	 */
	@Unique
	private long chandlersoptimizations$runTickStartNanos;

	@Inject(method = "runTick", at = @At("HEAD"))
	private void chandlersoptimizations$startRunTickTimer(CallbackInfo ci) {
		this.chandlersoptimizations$runTickStartNanos = System.nanoTime();
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void chandlersoptimizations$stopRunTickTimer(CallbackInfo ci) {
		ClientProfilerState.recordTickTime(System.nanoTime() - this.chandlersoptimizations$runTickStartNanos);
		ClientBenchmarkRunner.tick((Minecraft) (Object) this);
	}

	@Inject(method = "screenshotListener", at = @At("HEAD"))
	private void chandlersoptimizations$captureProfilerSnapshot(CallbackInfo ci) {
		ClientProfilerState.captureFrameSnapshot((Minecraft) (Object) this);
	}
}
