/*
 * Checks the video options end to end. A fresh GameSettings has a render distance of 12 within
 * 2..64. The mod's category lists three toggles in a fixed order, and each toggle updates
 * ClientToggleState or switches the terrain renderer's class. Toggle values saved to the run
 * directory come back in a reloaded GameSettings, and the render distance slider changes the
 * option only when released.
 */
package com.example.chandlersoptimizations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.example.chandlersoptimizations.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.junit.jupiter.api.Test;

class OptionsTest {
    @Test
    void videoOptionsHoldTheModCategoryReachToggleStateAndPersist() throws Exception {
        Minecraft mc = TestGame.get();
        // A new temporary directory has no saved options, so the defaults show.
        GameSettings fresh = new GameSettings(mc, Files.createTempDirectory("options").toFile());
        assertEquals(12, fresh.renderDistance.value);
        assertEquals(2, fresh.renderDistance.min);
        assertEquals(64, fresh.renderDistance.max);

        List<String> listed = TestGame.run("world Options", "options");
        // The console indents categories by two spaces and elements by four. The three lines after
        // the mod's category must be its toggles, in this order.
        int category = listed.indexOf("  category mod.chandlersoptimizations.name");
        assertTrue(category >= 0, listed.toString());
        assertTrue(listed.get(category + 1).startsWith("    toggle enableMultiDrawRendering: "));
        assertTrue(listed.get(category + 2).startsWith("    toggle buildFrustumCulling: "));
        assertTrue(listed.get(category + 3).startsWith("    toggle holeFilling: "));
        assertTrue(listed.stream().anyMatch(line -> line.matches(" *slider renderDistance: \\d+ of 2\\.\\.64")));

        TestGame.run("toggle holeFilling", "toggle buildFrustumCulling");
        assertFalse(ClientToggleState.isHoleFillingEnabled());
        assertFalse(ClientToggleState.isBuildFrustumCullingEnabled());
        // The multi-draw toggle replaces mc.terrainRenderer right away, before the screen closes,
        // and toggling it again brings back the legacy renderer.
        TestGame.run("toggle enableMultiDrawRendering");
        assertInstanceOf(TerrainRendererMultiDraw.class, mc.terrainRenderer);
        TestGame.run("toggle enableMultiDrawRendering", "close");
        assertInstanceOf(TerrainRendererLegacy.class, mc.terrainRenderer);

        // The in-memory state is forced to true before the reload. The false read back on both
        // flags after the reload shows that loading the saved options also pushes them into
        // ClientToggleState.
        ClientToggleState.setHoleFillingEnabled(true);
        GameSettings reloaded = new GameSettings(mc, mc.runDirectory);
        assertFalse(((ChandlersOptimizationsOptionsAccess) reloaded).chandlersoptimizations$getHoleFillingOption().value);
        assertFalse(ClientToggleState.isHoleFillingEnabled());
        assertFalse(ClientToggleState.isBuildFrustumCullingEnabled());

        // Both toggles are switched back on and saved, since later tests share this game and its
        // run directory.
        TestGame.run("toggle holeFilling", "toggle buildFrustumCulling", "close");
        assertTrue(ClientToggleState.isHoleFillingEnabled());
        assertTrue(ClientToggleState.isBuildFrustumCullingEnabled());
    }

    @Test
    void renderDistanceSliderAppliesOnlyOnRelease() {
        Minecraft mc = TestGame.get();
        TestGame.run("world Options");
        int before = mc.gameSettings.renderDistance.value;
        // The slider is dragged through 20 and then 24 before release. The last three lines show
        // the label following the drag while the option keeps its old value, then the release that
        // sets 24.
        List<String> slid = TestGame.run("options", "slide renderDistance 20 24");
        assertEquals("slider label: 20 (option " + before + ")", slid.get(slid.size() - 3));
        assertEquals("slider label: 24 (option " + before + ")", slid.get(slid.size() - 2));
        assertEquals("released: renderDistance = 24", slid.get(slid.size() - 1));
        assertEquals(24, mc.gameSettings.renderDistance.value);
        TestGame.setRenderDistance(before);
    }
}
