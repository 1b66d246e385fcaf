/*
 * Checks, in a running game driven by TestGame commands, how many display lists the terrain
 * renderer calls in one frame. openWorld opens a world at render distance 4 and runs 600 frames
 * before any test counts. Each test zeroes DisplayList's static counters, draws one frame, and
 * compares the counts with the visible sections that have geometry in each pass. The legacy
 * renderer is expected to call each solid list once and each translucent list twice. The tests
 * share one game and its settings, so the multi-draw test switches its renderer back in finally,
 * and restore resets fog, fancy graphics and render distance at the end.
 */
package com.example.chandlersoptimizations.client.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.chandlersoptimizations.TestGame;
import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.DisplayList;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.RenderList;
import net.minecraft.client.render.terrain.RenderRegion;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TerrainDrawingTest {
    /**
     * Saved by openWorld before it changes the render distance, and set back by restore after all
     * tests.
     */
    private static int renderDistanceBefore;

    @BeforeAll
    static void openWorld() {
        renderDistanceBefore = TestGame.get().gameSettings.renderDistance.value;
        TestGame.setRenderDistance(4);
        // The 600 frames run before any test takes a count.
        TestGame.run("world Terrain", "move 8 100 8", "look 45 40", "frames 600");
    }

    @AfterAll
    static void restore() {
        Minecraft mc = TestGame.get();
        // The fog test resets these settings only at its end, which a failed assertion skips, so
        // they are reset again here.
        mc.gameSettings.fog.value = true;
        mc.gameSettings.fancyGraphics.value = 1;
        TestGame.setRenderDistance(renderDistanceBefore);
    }

    // Visible sections with geometry in each pass: {solid, translucent}.
    private static int[] visibleWithGeometry() {
        int[] counts = new int[2];
        for (ChunkRenderer renderer : TestGame.get().renderGlobal.getChunkRenderers()) {
            for (int pass = 0; pass < 2; pass++) {
                // A negative id from getList means the section has no geometry in that pass. For
                // example, a visible section with solid list 5 and translucent list -1 adds one to
                // counts[0] only.
                if (renderer.visible && renderer.getList(pass) >= 0) {
                    counts[pass]++;
                }
            }
        }
        return counts;
    }

    // Draws one frame and returns {lists called, lists called with fog off}.
    private static int[] drawFrame() {
        // The counters are static and keep growing, so they are zeroed first and the result covers
        // only this one frame.
        DisplayList.listsCalled = 0;
        DisplayList.listsCalledWithoutFog = 0;
        TestGame.run("frames 1");
        return new int[] {DisplayList.listsCalled, DisplayList.listsCalledWithoutFog};
    }

    @Test
    void legacyPathDrawsEveryVisibleSectionAndReplaysTranslucent() {
        assertInstanceOf(TerrainRendererLegacy.class, TestGame.get().terrainRenderer);
        int[] drawn = drawFrame();
        int[] expected = visibleWithGeometry();
        // Both passes must have sections, or the doubled translucent term would not be tested.
        assertTrue(expected[0] > 0 && expected[1] > 0, "solid " + expected[0] + " translucent " + expected[1]);
        // For example, 30 solid and 4 translucent sections give an expected 30 + 2 * 4 = 38 lists
        // called.
        assertEquals(expected[0] + 2 * expected[1], drawn[0]);
    }

    @Test
    void multiDrawPathDrawsRegionListsAndRunsDiscoveryAfterSolidTerrain() {
        Minecraft mc = TestGame.get();
        // Clicking the toggle on the options screen must also replace mc.terrainRenderer, which
        // the next line checks.
        TestGame.run("options", "toggle enableMultiDrawRendering", "close");
        try {
            TerrainRendererMultiDraw multiDraw = assertInstanceOf(TerrainRendererMultiDraw.class, mc.terrainRenderer);
            List<ClientProfilerState.FrameSample> samples = TestGame.sampleFrames(600);
            // At least one of the 600 sampled frames must record discovery time.
            assertTrue(samples.stream().anyMatch(sample -> sample.get("legacy_discovery_ms") > 0.0D));
            ClientProfilerState.FrameSample last = samples.get(samples.size() - 1);
            assertEquals("multidraw", last.getTerrainPath());
            assertTrue(last.get("solid_draws") > 0.0D);

            int entries = 0;
            for (RenderRegion region : multiDraw.regionBuffer.getAllRegions()) {
                for (RenderList list : region.renderLists) {
                    if (list != null) {
                        // Each non-null render list of each region must have been created with an
                        // initial capacity of 16384.
                        assertEquals(16384, list.initialCapacity);
                    }
                }
                // Only pass 0, the solid lists, is counted here.
                entries += region.renderLists[0] != null ? region.renderLists[0].size() : 0;
            }
            int solidSections = 0;
            for (ChunkRenderer renderer : mc.renderGlobal.getChunkRenderers()) {
                // All renderers are counted here, not only visible ones, so the region entries
                // must cover every section that has solid geometry.
                solidSections += renderer.getList(0) >= 0 ? 1 : 0;
            }
            assertEquals(solidSections, entries);
            assertEquals(entries, (int) last.get("multidraw_solid_entries"));
        } finally {
            // Switches back even when an assertion fails, and runs 600 frames so that the later
            // checks and tests run with the legacy renderer again.
            TestGame.run("options", "toggle enableMultiDrawRendering", "close", "frames 600");
        }
        assertInstanceOf(TerrainRendererLegacy.class, mc.terrainRenderer);
        int[] drawn = drawFrame();
        int[] expected = visibleWithGeometry();
        assertEquals(expected[0] + 2 * expected[1], drawn[0]);
    }

    @Test
    void translucentReplayFollowsFogAndFancyGraphics() {
        Minecraft mc = TestGame.get();
        mc.gameSettings.fog.value = false;
        int[] drawn = drawFrame();
        int[] expected = visibleWithGeometry();
        assertEquals(expected[0] + 2 * expected[1], drawn[0]);
        // With fog off, the calls made without fog cover the solid lists and one of the two
        // translucent draws. For example, 30 solid and 4 translucent sections give 38 calls in
        // all, 34 of them without fog.
        assertEquals(expected[0] + expected[1], drawn[1]);

        mc.gameSettings.fog.value = true;
        mc.gameSettings.fancyGraphics.value = 0;
        drawn = drawFrame();
        expected = visibleWithGeometry();
        // With fancy graphics off, each translucent list is called once, not twice: 30 + 4 = 34 in
        // the same example.
        assertEquals(expected[0] + expected[1], drawn[0]);
        // Fog is back on, so no call counts as fog-free.
        assertEquals(0, drawn[1]);
        mc.gameSettings.fancyGraphics.value = 1;
    }
}
