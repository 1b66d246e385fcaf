/*
 * Integration tests of chunk rebuild scheduling in the shared game, run at render distance 4.
 * Every section holding blocks must get built, with visible sections finishing before hidden ones.
 * Building must still finish with hole filling or build frustum culling off, and a block edit must
 * rebuild its section within three frames. Moving the camera must recentre the section grid. The
 * async planner's shadow plan is checked against the main-thread plan in a child process. The
 * range and both toggles are restored after all tests.
 */
package com.example.chandlersoptimizations.client.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.example.chandlersoptimizations.TestGame;
import com.example.chandlersoptimizations.client.ClientToggleState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChunkUpdatesTest {
    private static int renderDistanceBefore;

    @BeforeAll
    static void smallRange() {
        renderDistanceBefore = TestGame.get().gameSettings.renderDistance.value;
        // A range of 4 keeps the section grid small, so each buildAll finishes in far fewer
        // frames.
        TestGame.setRenderDistance(4);
    }

    @AfterAll
    static void restoreRange() {
        ClientToggleState.setHoleFillingEnabled(true);
        ClientToggleState.setBuildFrustumCullingEnabled(true);
        TestGame.setRenderDistance(renderDistanceBefore);
    }

    private static boolean holdsBlocks(ChunkRenderer renderer) {
        // Scans up to all 4096 positions of the section and stops at the first nonzero block id.
        for (int y = renderer.posY; y < renderer.posY + 16; y++) {
            for (int z = renderer.posZ; z < renderer.posZ + 16; z++) {
                for (int x = renderer.posX; x < renderer.posX + 16; x++) {
                    if (renderer.worldObj.getBlockId(x, y, z) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Runs frames until every section holding blocks is built; returns the frame each section was first seen built.
    private static Map<ChunkRenderer, Integer> buildAll(int maxFrames) {
        Minecraft mc = TestGame.get();
        Map<ChunkRenderer, Integer> builtAt = new IdentityHashMap<>();
        for (int frame = 0; frame < maxFrames; frame++) {
            TestGame.run("frames 1");
            boolean unbuilt = false;
            for (ChunkRenderer renderer : mc.renderGlobal.getChunkRenderers()) {
                if (!renderer.dirty) {
                    // putIfAbsent keeps the first frame a section was seen clean, even if it later
                    // turns dirty again.
                    builtAt.putIfAbsent(renderer, frame);
                } else if (frame % 50 == 49 && holdsBlocks(renderer)) {
                    unbuilt = true;
                }
            }
            // Returns only on a checking frame where no dirty section holds blocks.
            if (frame % 50 == 49 && !unbuilt) {
                return builtAt;
            }
        }
        throw new AssertionError("sections holding blocks still unbuilt after " + maxFrames + " frames");
    }

    @Test
    void everySectionWithBlocksGetsBuiltVisibleOnesFirst() {
        TestGame.run("world Updates", "move 8 90 8", "look 0 30");
        Map<ChunkRenderer, Integer> builtAt = buildAll(2000);
        int lastVisible = -1;
        int lastHidden = -1;
        for (ChunkRenderer renderer : TestGame.get().renderGlobal.getChunkRenderers()) {
            // Only built, non-empty sections count. Visibility is each renderer's flag after the
            // build, not at the frame it was built.
            if (!renderer.dirty && !renderer.isEmpty()) {
                if (renderer.visible) {
                    lastVisible = Math.max(lastVisible, builtAt.get(renderer));
                } else {
                    lastHidden = Math.max(lastHidden, builtAt.get(renderer));
                }
            }
        }
        // At least one visible section must have been built, and the last one must finish strictly
        // before the last hidden section.
        assertTrue(lastVisible >= 0 && lastVisible < lastHidden, "visible done at " + lastVisible + ", hidden at " + lastHidden);
    }

    @Test
    void sectionsStillGetBuiltWithHoleFillingOrFrustumPriorityOff() {
        // The first pass builds with hole filling off. The move from z 8 to z 200 (section 0 to
        // section 12) leaves the range of 4, so a second pass must build new sections with hole
        // filling back on and culling off. The final command turns culling back on.
        TestGame.run("world UpdatesToggles", "move 8 90 8", "look 90 30", "options", "toggle holeFilling", "close");
        buildAll(2000);
        TestGame.run("move 8 90 200", "options", "toggle holeFilling", "toggle buildFrustumCulling", "close");
        buildAll(2000);
        TestGame.run("options", "toggle buildFrustumCulling", "close");
    }

    @Test
    void blockChangeRebuildsItsSectionWithinAFewFrames() {
        Minecraft mc = TestGame.get();
        TestGame.run("world UpdatesBlock", "move 8 90 8", "look 0 30");
        buildAll(2000);
        // Draining the queue after the build means any later change to the section can come only
        // from the block edit.
        TestGame.drainChunkUpdates(3000);
        ChunkRenderer section = null;
        for (ChunkRenderer renderer : mc.renderGlobal.getChunkRenderers()) {
            // The section with origin (0, 112, 16) contains block (8, 120, 24): 8 is in 0..15, 120
            // in 112..127 and 24 in 16..31.
            if (renderer.posX == 0 && renderer.posY == 112 && renderer.posZ == 16) {
                section = renderer;
            }
        }
        assertTrue(section.isEmpty());
        // Placing the block and clearing it again must each show up in the section's emptiness
        // within three frames.
        TestGame.run("block 8 120 24 1", "frames 3");
        assertFalse(section.isEmpty());
        TestGame.run("block 8 120 24 0", "frames 3");
        assertTrue(section.isEmpty());
    }

    @Test
    void gridMoveRecentresAndLeavesNoHoles() {
        Minecraft mc = TestGame.get();
        TestGame.run("world UpdatesMove", "move 8 90 8", "look 0 30");
        buildAll(2000);
        // Moving from x 8 to x 120 moves the camera's section from 0 to 7 (120 >> 4). Every
        // renderer must then lie within 4 sections of x 7 and z 0.
        TestGame.run("move 120 90 8");
        buildAll(2000);
        for (ChunkRenderer renderer : mc.renderGlobal.getChunkRenderers()) {
            assertTrue(Math.abs((renderer.posX >> 4) - 7) <= 4 && Math.abs(renderer.posZ >> 4) <= 4,
                "section at " + renderer.posX + "," + renderer.posZ + " outside the range around the camera");
        }
    }

    @Test
    void asyncPlannerShadowPlanAgreesWithTheMainThreadPlan() throws Exception {
        // A separate JVM is used so the system property is in place from startup.
        Process game = TestGame.startChild(Files.createTempDirectory("shadow").toFile(), "net.fabricmc.loader.Launcher",
            "-Dchandlersoptimizations.asyncPlannerConsume=false");
        int compared = 0;
        try (Writer input = new OutputStreamWriter(game.getOutputStream(), StandardCharsets.UTF_8);
             BufferedReader output = new BufferedReader(new InputStreamReader(game.getInputStream(), StandardCharsets.UTF_8))) {
            // Sets range 4 through the slider, then presses P to turn the profiler on, whose
            // output is parsed below.
            input.write("world Shadow\noptions\nslide renderDistance 4\nclose\nkey P\n");
            long deadline = System.nanoTime() + 60_000_000_000L;
            // Each step moves the camera 40 blocks further along x and renders 300 frames. Steps
            // repeat until a comparison has been counted or 60 seconds pass.
            for (int step = 1; compared == 0 && System.nanoTime() < deadline; step++) {
                input.write("move " + step * 40 + " 90 8\nframes 300\n");
                input.flush();
                // Reads up to the "rendered" line that ends each frames command, so reading stays
                // in step with each batch of input. A null line ends the loop.
                for (String line = output.readLine(); line != null && !line.startsWith("rendered"); line = output.readLine()) {
                    assertFalse(line.contains("shadow mismatch"), line);
                    // Group 1 is the number after the slash in matches=, and group 2 the one after
                    // the slash in mismatch=. For example, "matches=5/5 mismatch=0/0" passes and
                    // adds 5 to compared.
                    Matcher matches = Pattern.compile("matches=[0-9.]+/(\\d+) mismatch=[0-9.]+/(\\d+)").matcher(line);
                    if (matches.find()) {
                        assertEquals("0", matches.group(2), line);
                        compared += Integer.parseInt(matches.group(1));
                    }
                }
            }
            // quit is written before the writer closes, so the child ends its game. The wait
            // afterwards is capped at 60 seconds.
            input.write("quit\n");
        }
        game.waitFor(60, TimeUnit.SECONDS);
        // At least one shadow comparison must have been reported, or the test proved nothing.
        assertTrue(compared > 0);
    }
}
