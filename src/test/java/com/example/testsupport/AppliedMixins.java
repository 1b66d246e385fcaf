/*
 * Reports which mixin classes were merged into a fixed list of game classes. It does this by
 * reading the MixinMerged annotation that Mixin puts on each member it adds to a class. For each
 * target, of loads the class through the given loader, scans its declared methods and fields, and
 * gathers the short mixin names into a sorted set. main runs this against the loader from
 * Launcher.boot.
 */
package com.example.testsupport;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.loader.Launcher;

import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

// Lists the mixins merged into the game's mixin targets; as a program, in the JVM the loader boots with.
public final class AppliedMixins {
    /**
     * Each name must be loadable through the given loader, or of throws ClassNotFoundException.
     */
    private static final String[] TARGETS = {
        "net.minecraft.client.Minecraft",
        "net.minecraft.client.gui.IntegerSliderElement",
        "net.minecraft.client.gui.hud.HudIngame",
        "net.minecraft.client.gui.options.data.OptionsPages",
        "net.minecraft.client.option.GameSettings",
        "net.minecraft.client.render.RenderGlobal",
        "net.minecraft.client.render.WorldRenderer",
        "net.minecraft.client.render.culling.CameraFrustum",
        "net.minecraft.client.render.item.model.ItemModelBlock",
        "net.minecraft.client.render.terrain.ChunkRenderer",
        "net.minecraft.client.render.terrain.ChunkRendererLegacy",
        "net.minecraft.client.render.terrain.TerrainRendererMultiDraw",
        "net.minecraft.client.world.chunk.provider.ChunkProviderStatic"
    };

    private AppliedMixins() {
    }

    public static Set<String> of(ClassLoader loader) throws ClassNotFoundException {
        Set<String> applied = new TreeSet<>();
        for (String target : TARGETS) {
            // Passing false loads the class without running its static initializer.
            Class<?> type = Class.forName(target, false, loader);
            // Constructors are not among getDeclaredMethods, so members merged there are not
            // scanned.
            List<AnnotatedElement> members = new ArrayList<>(Arrays.asList(type.getDeclaredMethods()));
            members.addAll(Arrays.asList(type.getDeclaredFields()));
            for (AnnotatedElement member : members) {
                MixinMerged merged = member.getAnnotation(MixinMerged.class);
                if (merged != null) {
                    // Keeps the text after the last dot, so "a.b.FooMixin" gives "FooMixin". A
                    // name with no dot is kept whole, since lastIndexOf returns -1. The TreeSet
                    // keeps one copy of a mixin that adds several members.
                    applied.add(merged.mixin().substring(merged.mixin().lastIndexOf('.') + 1));
                }
            }
        }
        return applied;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("applied " + of(Launcher.boot()));
    }
}
