/*
 * Times the client's per-frame rendering and passes each duration to ClientProfilerState, and also
 * polls an optimization toggle at the start of each renderer update. HEAD and TAIL injections
 * bracket updateCameraAndRender and renderWorld. Redirects wrap the HUD and screen draws and each
 * world sub-step: sky, chunk updates, frustum culling, solid terrain, entities, particles,
 * translucent terrain, weather and clouds. The world steps share three fields (pass start, end of
 * the last timed segment, and a segment counter), so the time before the first step, between steps
 * and after the last step is each reported under its own bucket.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.render.ParticleEngine;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.TerrainRenderer;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldRenderer.class)
public abstract class WorldRendererMixin {
    /**
     * Used for the toggle calls and, in the terrain helper, to reach renderGlobal and
     * activeCamera.
     */
    @Shadow
    public Minecraft mc;

    @Unique
    private long chandlersoptimizations$updateCameraAndRenderStartNanos;
    /**
     * Set at the HEAD of renderWorld and read at its TAIL to give the whole world-pass duration.
     */
    @Unique
    private long chandlersoptimizations$renderWorldStartNanos;
    /**
     * End time of the most recent timed world segment. Zero means no segment chain is open; the
     * TAIL of renderWorld resets it to zero.
     */
    @Unique
    private long chandlersoptimizations$lastWorldProfileSegmentNanos;
    /**
     * Number of world steps started in the current renderWorld pass; while it is zero, the next
     * gap counts as setup rather than overhead.
     */
    @Unique
    private int chandlersoptimizations$worldProfileSegmentIndex;

    /**
     * Shadowed so the weather redirect can call the real method on this instance.
     */
    @Shadow
    protected abstract void renderRainSnow(float partialTick);

    @Inject(method = "updateRenderer", at = @At("HEAD"))
    private void chandlersoptimizations$pollOptimizationToggle(CallbackInfo ci) {
        // Polling runs first, so the terrain-renderer check sees whatever state the poll updated
        // during this same call.
        ClientToggleState.pollToggle(this.mc);
        ClientToggleState.ensureSelectedTerrainRenderer(this.mc);
    }

    @Inject(method = "updateCameraAndRender", at = @At("HEAD"))
    private void chandlersoptimizations$startRenderTimer(float partialTick, CallbackInfo ci) {
        this.chandlersoptimizations$updateCameraAndRenderStartNanos = System.nanoTime();
    }

    /**
     * The measured span includes the HUD and screen draws, whose own times the redirects below
     * also record.
     */
    @Inject(method = "updateCameraAndRender", at = @At("TAIL"))
    private void chandlersoptimizations$stopRenderTimer(float partialTick, CallbackInfo ci) {
        ClientProfilerState.recordRenderTime(System.nanoTime() - this.chandlersoptimizations$updateCameraAndRenderStartNanos);
    }

    @Inject(method = "renderWorld", at = @At("HEAD"))
    private void chandlersoptimizations$startWorldTimer(float partialTicks, long updateRenderersUntil, CallbackInfo ci) {
        this.chandlersoptimizations$renderWorldStartNanos = System.nanoTime();
        // Seeding the chain with the pass start means the first step's gap is measured from the
        // start of renderWorld.
        this.chandlersoptimizations$lastWorldProfileSegmentNanos = this.chandlersoptimizations$renderWorldStartNanos;
        // The counter is reset so that gap is classed as setup.
        this.chandlersoptimizations$worldProfileSegmentIndex = 0;
    }

    @Inject(method = "renderWorld", at = @At("TAIL"))
    private void chandlersoptimizations$stopWorldTimer(float partialTicks, long updateRenderersUntil, CallbackInfo ci) {
        long stopNanos = System.nanoTime();
        // Tail time runs from the end of the last timed step to the end of the pass. For example,
        // a HEAD at 1000, clouds finishing at 9000 and a stop at 9500 give a tail of 500 and a
        // world time of 8500.
        if (this.chandlersoptimizations$lastWorldProfileSegmentNanos > 0L) {
            ClientProfilerState.recordWorldTailTime(stopNanos - this.chandlersoptimizations$lastWorldProfileSegmentNanos);
        }
        ClientProfilerState.recordWorldTime(stopNanos - this.chandlersoptimizations$renderWorldStartNanos);
        // Closes the chain. The next HEAD reseeds it before any step reads it.
        this.chandlersoptimizations$lastWorldProfileSegmentNanos = 0L;
    }

    /**
     * Arguments are forwarded unchanged, so the overlay draws exactly as before; only its duration
     * is added.
     */
    @Redirect(
            method = "updateCameraAndRender",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/hud/HudIngame;renderGameOverlay(FZII)V")
    )
    private void chandlersoptimizations$timeHud(HudIngame hudIngame, float partialTicks, boolean hasScreen, int mouseX, int mouseY) {
        long startNanos = System.nanoTime();
        hudIngame.renderGameOverlay(partialTicks, hasScreen, mouseX, mouseY);
        ClientProfilerState.recordHudTime(System.nanoTime() - startNanos);
    }

    /**
     * Same pattern as the HUD redirect, applied to the open screen's render call.
     */
    @Redirect(
            method = "updateCameraAndRender",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Screen;render(IIF)V")
    )
    private void chandlersoptimizations$timeGui(Screen screen, int mouseX, int mouseY, float partialTick) {
        long startNanos = System.nanoTime();
        screen.render(mouseX, mouseY, partialTick);
        ClientProfilerState.recordGuiTime(System.nanoTime() - startNanos);
    }

    /**
     * Every world-step redirect follows this shape: open a step (reporting the preceding gap), run
     * the original call in try, then in finally record the duration and advance the chain. Because
     * of the finally, a throwing call still reports its time and moves the segment end forward.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;drawSky(F)V")
    )
    private void chandlersoptimizations$timeSky(RenderGlobal renderGlobal, float partialTicks) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            renderGlobal.drawSky(partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordSkyTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * The original boolean result is returned as is, so renderWorld's use of it is unchanged.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;updateRenderers(Lnet/minecraft/client/render/camera/ICamera;)Z")
    )
    private boolean chandlersoptimizations$timeChunkUpdates(RenderGlobal renderGlobal, ICamera camera) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            return renderGlobal.updateRenderers(camera);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordChunksTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;clipRenderersByFrustum(Lnet/minecraft/client/render/culling/CameraFrustum;F)V")
    )
    private void chandlersoptimizations$timeFrustumCull(RenderGlobal renderGlobal, CameraFrustum frustum, float partialTicks) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            renderGlobal.clipRenderersByFrustum(frustum, partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordFrustumTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Delegates to the terrain helper, so this terrain time also includes any discovery pass run
     * after the solid draw.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/terrain/TerrainRenderer;renderSolidTerrain(F)V")
    )
    private void chandlersoptimizations$timeSolidTerrain(TerrainRenderer terrainRenderer, float partialTicks) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            this.chandlersoptimizations$renderTerrainPass(terrainRenderer, partialTicks, true);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordTerrainTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;renderEntities(Lnet/minecraft/client/render/camera/ICamera;F)V")
    )
    private void chandlersoptimizations$timeEntities(RenderGlobal renderGlobal, ICamera camera, float partialTicks) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            renderGlobal.renderEntities(camera, partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordEntitiesTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Lit and regular particle calls both report to recordParticlesTime, so a pass that runs both
     * sends two particle samples.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/ParticleEngine;renderLitParticles(Lnet/minecraft/client/render/camera/ICamera;F)V")
    )
    private void chandlersoptimizations$timeLitParticles(ParticleEngine particleEngine, ICamera camera, float partialTicks) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            particleEngine.renderLitParticles(camera, partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordParticlesTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/ParticleEngine;renderParticles(Lnet/minecraft/client/render/camera/ICamera;F)V")
    )
    private void chandlersoptimizations$timeParticles(ParticleEngine particleEngine, ICamera camera, float partialTicks) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            particleEngine.renderParticles(camera, partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordParticlesTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * The translucent terrain pass is reported under the water bucket.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/terrain/TerrainRenderer;renderTranslucentTerrain(F)V")
    )
    private void chandlersoptimizations$timeWater(TerrainRenderer terrainRenderer, float partialTicks) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            this.chandlersoptimizations$renderTerrainPass(terrainRenderer, partialTicks, false);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordWaterTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * The worldRenderer argument is not used; the shadowed method is called on this instance
     * instead.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/WorldRenderer;renderRainSnow(F)V")
    )
    private void chandlersoptimizations$timeWeather(WorldRenderer worldRenderer, float partialTick) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            this.renderRainSnow(partialTick);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordWeatherTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    @Redirect(
            method = "renderWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;renderClouds(F)V")
    )
    private void chandlersoptimizations$timeClouds(RenderGlobal renderGlobal, float partialTicks) {
        long startNanos = this.chandlersoptimizations$startWorldProfileStep();
        try {
            renderGlobal.renderClouds(partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordCloudsTime(stopNanos - startNanos);
            this.chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    // Records the time since the previous segment: setup before the first step, overhead between later steps.
    @Unique
    private long chandlersoptimizations$startWorldProfileStep() {
        // Example: HEAD at 100 and sky starting at 130 give a setup gap of 30. If sky then ends at
        // 200 and chunk updates start at 210, the overhead gap is 10.
        long startNanos = System.nanoTime();
        // Only measures a gap while a chain is open; the reset value of zero skips it.
        if (this.chandlersoptimizations$lastWorldProfileSegmentNanos > 0L) {
            long gapNanos = startNanos - this.chandlersoptimizations$lastWorldProfileSegmentNanos;
            if (this.chandlersoptimizations$worldProfileSegmentIndex == 0) {
                ClientProfilerState.recordWorldSetupTime(gapNanos);
            } else {
                ClientProfilerState.recordWorldPhaseOverheadTime(gapNanos);
            }
        }
        // The counter advances even when no gap was recorded, so only the first step of a pass can
        // produce setup time.
        this.chandlersoptimizations$worldProfileSegmentIndex++;
        return startNanos;
    }

    @Unique
    private void chandlersoptimizations$finishWorldProfileStep(long stopNanos) {
        // The next step's gap, or the tail time at the end of the pass, is measured from this
        // value.
        this.chandlersoptimizations$lastWorldProfileSegmentNanos = stopNanos;
    }

    // After the solid pass of the multi-draw renderer, runs the discovery pass when the render global supports it.
    @Unique
    private void chandlersoptimizations$renderTerrainPass(TerrainRenderer terrainRenderer, float partialTicks, boolean solidPass) {
        // The solid flag selects between the two terrain draw calls that the redirects replaced.
        if (solidPass) {
            // Taken here so the legacy solid time covers both the solid draw and any discovery
            // pass.
            long solidPassStartNanos = System.nanoTime();
            terrainRenderer.renderSolidTerrain(partialTicks);
            // The discovery pass needs both the multi-draw renderer and a render global that
            // implements the discovery interface; otherwise only the solid draw runs.
            if (terrainRenderer instanceof TerrainRendererMultiDraw
                    && this.mc.renderGlobal instanceof RenderGlobalDiscoveryAccess) {
                ((RenderGlobalDiscoveryAccess) this.mc.renderGlobal).chandlersoptimizations$runDiscoveryPassForTerrain(this.mc.activeCamera, partialTicks);
            }
            // Reported in addition to the terrain time that the calling redirect records.
            ClientProfilerState.recordLegacySolidPassTime(System.nanoTime() - solidPassStartNanos);
            return;
        }
        // The translucent path adds no timing of its own; the water redirect measures it.
        terrainRenderer.renderTranslucentTerrain(partialTicks);
    }
}
