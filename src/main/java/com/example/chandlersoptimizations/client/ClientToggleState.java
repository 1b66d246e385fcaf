/*
 * Holds process-wide static flags that switch renderer optimizations on or off, plus a key binding
 * that is polled to toggle the profiler. A single benchmark-mode flag backs every are...Enabled
 * query, so turning it on reports all optimization groups as off at once. The finer diagnostic
 * flags are read and written one by one and restored together by resetDiagnosticToggles.
 * ensureSelectedTerrainRenderer picks the multi-draw or legacy terrain renderer from the game
 * setting, GL 2.0 support and benchmark mode. It replaces the renderer only when the current one
 * is of another type, then reloads the world renderers.
 */
package com.example.chandlersoptimizations.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.InputDevice;
import net.minecraft.client.option.KeyBinding;
import net.minecraft.client.render.OpenGLHelper;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.lwjgl.input.Keyboard;

public final class ClientToggleState {
    /**
     * Bound to P by default; pollToggle reads it, and getProfilerKeyBinding hands the same
     * instance to other code.
     */
    private static final KeyBinding PROFILER_KEY = new KeyBinding("key.chandlersoptimizations.profiler").setDefault(InputDevice.keyboard, Keyboard.KEY_P);

    /**
     * Key state from the previous poll, kept so the profiler toggles once per press rather than
     * every poll while the key is held.
     */
    private static boolean profilerToggleKeyWasDown = false;
    private static boolean buildFrustumCullingEnabled = true;
    private static boolean holeFillingEnabled = true;
    private static boolean terrainCandidateCacheEnabled = true;
    private static boolean catchupCursorEnabled = true;
    private static boolean catchupQueueGuardEnabled = true;
    private static boolean eagerNearQueueEnabled = true;
    private static boolean adaptiveRebuildBudgetEnabled = true;
    /**
     * Starts false, so every optimization query reports enabled until benchmark mode is switched
     * on.
     */
    private static boolean vanillaRendererBenchmarkMode = false;

    private ClientToggleState() {
    }

    /**
     * This query and the four below read only the benchmark flag and return the same value; they
     * differ in name alone.
     */
    public static boolean areRendererOptimizationsEnabled() {
        return !vanillaRendererBenchmarkMode;
    }

    public static boolean areQueueOptimizationsEnabled() {
        return !vanillaRendererBenchmarkMode;
    }

    public static boolean areTerrainOptimizationsEnabled() {
        return !vanillaRendererBenchmarkMode;
    }

    public static boolean areMultiDrawBackendEnabled() {
        return !vanillaRendererBenchmarkMode;
    }

    public static boolean areFrustumOptimizationsEnabled() {
        return !vanillaRendererBenchmarkMode;
    }

    public static KeyBinding getProfilerKeyBinding() {
        return PROFILER_KEY;
    }

    /**
     * Not combined with benchmark mode here, so this can return true while
     * areFrustumOptimizationsEnabled returns false.
     */
    public static boolean isBuildFrustumCullingEnabled() {
        return buildFrustumCullingEnabled;
    }

    public static boolean isVanillaRendererBenchmarkMode() {
        return vanillaRendererBenchmarkMode;
    }

    public static void setVanillaRendererBenchmarkMode(boolean enabled) {
        vanillaRendererBenchmarkMode = enabled;
    }

    public static void setBuildFrustumCullingEnabled(boolean enabled) {
        buildFrustumCullingEnabled = enabled;
    }

    public static boolean isHoleFillingEnabled() {
        return holeFillingEnabled;
    }

    public static void setHoleFillingEnabled(boolean enabled) {
        holeFillingEnabled = enabled;
    }

    /**
     * Has no flag of its own; it reads holeFillingEnabled, so setHoleFillingEnabled changes both
     * answers.
     */
    public static boolean isInnerRingCatchupEnabled() {
        return holeFillingEnabled;
    }

    /**
     * Sets six diagnostic flags back to true; buildFrustumCullingEnabled and benchmark mode keep
     * their current values.
     */
    public static void resetDiagnosticToggles() {
        holeFillingEnabled = true;
        terrainCandidateCacheEnabled = true;
        catchupCursorEnabled = true;
        catchupQueueGuardEnabled = true;
        eagerNearQueueEnabled = true;
        adaptiveRebuildBudgetEnabled = true;
    }

    public static boolean isTerrainCandidateCacheEnabled() {
        return terrainCandidateCacheEnabled;
    }

    public static void setTerrainCandidateCacheEnabled(boolean enabled) {
        terrainCandidateCacheEnabled = enabled;
    }

    public static boolean isCatchupCursorEnabled() {
        return catchupCursorEnabled;
    }

    public static void setCatchupCursorEnabled(boolean enabled) {
        catchupCursorEnabled = enabled;
    }

    public static boolean isCatchupQueueGuardEnabled() {
        return catchupQueueGuardEnabled;
    }

    public static void setCatchupQueueGuardEnabled(boolean enabled) {
        catchupQueueGuardEnabled = enabled;
    }

    public static boolean isEagerNearQueueEnabled() {
        return eagerNearQueueEnabled;
    }

    public static void setEagerNearQueueEnabled(boolean enabled) {
        eagerNearQueueEnabled = enabled;
    }

    public static boolean isAdaptiveRebuildBudgetEnabled() {
        return adaptiveRebuildBudgetEnabled;
    }

    public static void setAdaptiveRebuildBudgetEnabled(boolean enabled) {
        adaptiveRebuildBudgetEnabled = enabled;
    }

    /**
     * Reads the same benchmark flag as the group queries above; areOptimizationsEnabled just
     * forwards here.
     */
    public static boolean areAnyOptimizationsEnabled() {
        return !vanillaRendererBenchmarkMode;
    }

    public static boolean areOptimizationsEnabled() {
        return areAnyOptimizationsEnabled();
    }

    /**
     * Returns early until LWJGL's keyboard has been created, because key state can't be read
     * before then.
     */
    public static void pollToggle(Minecraft minecraft) {
        if (minecraft == null || !Keyboard.isCreated()) {
            return;
        }

        // Toggle only on the press edge, and only while no screen is open
        boolean profilerToggleKeyDown = PROFILER_KEY.isPressed();
        if (profilerToggleKeyDown && !profilerToggleKeyWasDown && minecraft.currentScreen == null) {
            ClientProfilerState.toggleProfiler(minecraft);
        }
        // Stored even when an open screen blocked the toggle, so closing the screen with the key
        // still held does not fire it.
        profilerToggleKeyWasDown = profilerToggleKeyDown;
    }

    /**
     * With no world or render global yet, only the terrainRenderer field is replaced and nothing
     * is reloaded.
     */
    private static void reloadRenderersIfNeeded(Minecraft minecraft) {
        if (minecraft == null || minecraft.currentWorld == null || minecraft.renderGlobal == null) {
            return;
        }
        minecraft.renderGlobal.loadRenderers();
    }

    /**
     * Returns true only when the renderer was replaced. Example: setting on and GL 2.0 present but
     * benchmark mode on gives the legacy path, which returns false if a legacy renderer is already
     * installed.
     */
    public static boolean ensureSelectedTerrainRenderer(Minecraft minecraft) {
        if (minecraft == null || minecraft.gameSettings == null) {
            return false;
        }

        boolean multiDrawEnabled = minecraft.gameSettings.enableMultiDrawRendering.value
            && OpenGLHelper.gl20
            && areMultiDrawBackendEnabled();
        if (multiDrawEnabled) {
            return ensureMultiDrawTerrainRenderer(minecraft);
        }
        return ensureLegacyTerrainRenderer(minecraft);
    }

    public static boolean ensureMultiDrawTerrainRenderer(Minecraft minecraft) {
        if (minecraft == null) {
            return false;
        }
        // The type check keeps repeated calls from building a new renderer and reloading the world
        // when nothing would change.
        if (minecraft.terrainRenderer instanceof TerrainRendererMultiDraw) {
            return false;
        }
        minecraft.terrainRenderer = new TerrainRendererMultiDraw(minecraft);
        reloadRenderersIfNeeded(minecraft);
        return true;
    }

    public static boolean ensureLegacyTerrainRenderer(Minecraft minecraft) {
        if (minecraft == null) {
            return false;
        }
        // Same guard as the multi-draw path: an existing legacy renderer means no swap and no
        // reload.
        if (minecraft.terrainRenderer instanceof TerrainRendererLegacy) {
            return false;
        }
        minecraft.terrainRenderer = new TerrainRendererLegacy(minecraft);
        reloadRenderersIfNeeded(minecraft);
        return true;
    }
}
