/*
 * Lets the Mixin framework ask, for each mixin, whether it should be applied, based on two JVM
 * system properties that are read again on every call. When the benchmark harness property is set,
 * the HUD and world renderer mixins are dropped. In vanilla renderer mode, only the four accessor
 * and Minecraft mixins in the first set are kept. In a normal launch, every mixin applies. The
 * remaining hooks do nothing, and returning null from the refmap and mixin-list methods leaves
 * those settings to the mixin config.
 */
package com.example.chandlersoptimizations.mixin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class ChandlersOptimizationsMixinPlugin implements IMixinConfigPlugin {
    private static final String RENDERER_MODE_PROPERTY = "chandlersoptimizations.benchmark.rendererMode";
    private static final String BENCHMARK_HARNESS_PROPERTY = "chandlersbenchmark.benchmark";
    private static final Set<String> VANILLA_BENCHMARK_MIXINS = new HashSet<String>(Arrays.asList(
            "com.example.chandlersoptimizations.mixin.ChunkRendererAccessor",
            "com.example.chandlersoptimizations.mixin.MinecraftMixin",
            "com.example.chandlersoptimizations.mixin.RenderGlobalAccessor",
            "com.example.chandlersoptimizations.mixin.TerrainRendererMultiDrawAccessor"));
    private static final Set<String> BENCHMARK_HARNESS_MIXINS = new HashSet<String>(Arrays.asList(
            "com.example.chandlersoptimizations.mixin.HudIngameMixin",
            "com.example.chandlersoptimizations.mixin.WorldRendererMixin"));

    private static boolean isVanillaBenchmarkLaunch() {
        // A missing property becomes an empty string, which is not vanilla mode, and the value
        // matches ignoring case and surrounding spaces, so " Vanilla " counts.
        return "vanilla".equalsIgnoreCase(System.getProperty(RENDERER_MODE_PROPERTY, "").trim());
    }

    private static boolean isBenchmarkHarnessLaunch() {
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case; any other value or absence means a normal launch.
        return Boolean.getBoolean(BENCHMARK_HARNESS_PROPERTY);
    }

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The harness check runs first, so a harness launch excludes HudIngameMixin even when
        // vanilla mode is off, while MinecraftMixin still passes to the later checks.
        if (isBenchmarkHarnessLaunch() && BENCHMARK_HARNESS_MIXINS.contains(mixinClassName)) {
            return false;
        }

        if (!isVanillaBenchmarkLaunch()) {
            return true;
        }

        // Vanilla mode is an allow-list: for example ChunkRendererAccessor returns true, and any
        // mixin not named in the set returns false.
        return VANILLA_BENCHMARK_MIXINS.contains(mixinClassName);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
