package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.AnnotatedElement;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.include.com.google.gson.Gson;

class LoadTest {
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

    static final class MixinConfigJson {
        String mixinPackage;
        String[] client;
    }

    static Set<String> appliedMixins() throws Exception {
        Set<String> applied = new TreeSet<>();
        for (String target : TARGETS) {
            Class<?> type = Class.forName(target, true, Thread.currentThread().getContextClassLoader());
            List<AnnotatedElement> members = new ArrayList<>(Arrays.asList(type.getDeclaredMethods()));
            members.addAll(Arrays.asList(type.getDeclaredFields()));
            for (AnnotatedElement member : members) {
                MixinMerged merged = member.getAnnotation(MixinMerged.class);
                if (merged != null) {
                    applied.add(merged.mixin().substring(merged.mixin().lastIndexOf('.') + 1));
                }
            }
        }
        return applied;
    }

    @Test
    void gameStartsThroughTheLoaderAndEveryMixinApplies() throws Exception {
        assertTrue(TestGame.run("world LoadTest", "frames 20").contains("rendered 20 frames"));

        MixinConfigJson config;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/chandlersoptimizations.mixins.json"), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, MixinConfigJson.class);
        }
        assertEquals(15, config.client.length);
        assertEquals(new TreeSet<>(Arrays.asList(config.client)), appliedMixins());
    }
}
