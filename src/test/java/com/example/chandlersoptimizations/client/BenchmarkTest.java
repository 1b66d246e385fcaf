/*
 * Runs benchmark mode in child JVMs started through the Fabric launcher, with short phase lengths
 * passed as system properties. The tests check that the benchmark stops the game by itself, the
 * header and sections of the results file, the yaw saved to level.dat, and the names and order of
 * the scenarios in mode=all. They also check how the benchmark handles missing or unusable saves
 * and a scenario filter that matches nothing, and which mixins each launch mode applies.
 */
package com.example.chandlersoptimizations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.example.chandlersoptimizations.TestGame;

import org.junit.jupiter.api.Test;

class BenchmarkTest {
    private static final String LAUNCHER = "net.fabricmc.loader.Launcher";
    /**
     * These properties set render distance 4, ten ticks for each of the four phases and a target
     * cap of 40 ticks, so each child run ends after a short benchmark.
     */
    private static final String[] SMALL_TICKS = {
        "-Dchandlersoptimizations.benchmark=true",
        "-Dchandlersoptimizations.benchmark.renderDistance=4",
        "-Dchandlersoptimizations.benchmark.initialHoldTicks=10",
        "-Dchandlersoptimizations.benchmark.rotateRightTicks=10",
        "-Dchandlersoptimizations.benchmark.rotateLeftTicks=10",
        "-Dchandlersoptimizations.benchmark.finalHoldTicks=10",
        "-Dchandlersoptimizations.benchmark.targetMaxTicks=40"
    };

    /**
     * Makes a save called name in a fresh directory by running a child that opens the world,
     * renders five frames and quits. The directory then serves as the working directory for later
     * runs.
     */
    private static File savedWorld(String name) throws Exception {
        File dir = Files.createTempDirectory("benchmark").toFile();
        TestGame.runChild(dir, "world " + name + "\nframes 5\nquit\n", LAUNCHER);
        return dir;
    }

    /**
     * Always starts from SMALL_TICKS and appends extra properties after it.
     */
    private static String[] options(String... extra) {
        List<String> all = new ArrayList<>(Arrays.asList(SMALL_TICKS));
        all.addAll(Arrays.asList(extra));
        return all.toArray(new String[0]);
    }

    private static List<String> results(File dir) throws Exception {
        // This is the results file that the benchmark writes under the run directory inside the
        // child's working directory.
        return Files.readAllLines(new File(dir, "run/benchmark-results/latest.txt").toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void benchmarkMeasuresTheLatestSaveWritesResultsAndStops() throws Exception {
        File dir = savedWorld("Bench");
        // The child is asked for 100000 frames, and the test asserts they were never all rendered.
        // That shows the benchmark ended the process on its own.
        String output = TestGame.runChild(dir, "frames 100000\n", LAUNCHER, options());
        assertTrue(output.contains("Benchmark complete"), output);
        assertFalse(output.contains("rendered 100000 frames"));
        List<String> lines = results(dir);
        // The first line is the header (target mode, modded renderer, latest save), and the second
        // lists the scenarios run.
        assertTrue(lines.get(0).startsWith("benchmark mode=target rendererMode=modded save=latest"));
        assertEquals("scenarios=current", lines.get(1));
        String report = String.join("\n", lines);
        // Each label must begin a line of the report, since the search looks for it right after a
        // newline.
        for (String line : new String[] {"scenario current terrain=legacy frames=", "toggles renderer=modded", "target result reached=",
                "frame times avg=", "summary fps=", "visibility estimate avg", "benchmark notes ", "last profiler frame:"}) {
            assertTrue(report.contains("\n" + line), line);
        }
        // level.dat is read as a Java properties file, and its playerYaw must equal 240 + 90 - 45
        // = 285.0.
        Properties level = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "run/saves/Bench/level.dat"))) {
            level.load(in);
        }
        assertEquals(240.0F + 90.0F - 45.0F, Float.parseFloat(level.getProperty("playerYaw")));

        // mode=all with measureTicks=3 runs every scenario briefly. The list below fixes their
        // names and their order.
        TestGame.runChild(dir, "frames 100000\n", LAUNCHER, options("-Dchandlersoptimizations.benchmark.mode=all",
            "-Dchandlersoptimizations.benchmark.measureTicks=3"));
        List<String> scenarios = new ArrayList<>();
        for (String line : results(dir)) {
            if (line.startsWith("scenario ")) {
                // The second space-separated token is the scenario name. For example, "scenario
                // current terrain=legacy frames=..." gives "current".
                scenarios.add(line.split(" ")[1]);
            }
        }
        assertEquals(Arrays.asList("current", "vanilla", "hole_fill_off", "frustum_priority_off", "frustum_priority_off_hole_fill_off",
            "no_terrain_candidate_cache", "no_catchup_cursor", "no_catchup_queue_guard", "no_eager_near_queue", "no_adaptive_rebuild_budget"), scenarios);
    }

    @Test
    void benchmarkSkipsUnusableSavesAndStopsCleanlyWithoutOne() throws Exception {
        // A fresh empty directory holds no saves, so the benchmark must report that and stop
        // instead of playing.
        File empty = Files.createTempDirectory("benchmark").toFile();
        String output = TestGame.runChild(empty, "frames 100000\n", LAUNCHER, options());
        assertTrue(output.contains("Benchmark found no usable save"), output);
        assertFalse(output.contains("rendered 100000 frames"));

        File dir = savedWorld("Usable");
        // Setting lastPlayed one minute ahead makes both hand-made saves newer than Usable.
        // Corrupted has only lastPlayed, and Old has seed=1 and version=1. Loading Usable shows
        // that both newer saves were skipped.
        long future = System.currentTimeMillis() + 60_000L;
        File corrupted = new File(dir, "run/saves/Corrupted");
        File old = new File(dir, "run/saves/Old");
        corrupted.mkdirs();
        old.mkdirs();
        Files.write(new File(corrupted, "level.dat").toPath(), ("lastPlayed=" + future + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(old, "level.dat").toPath(), ("seed=1\nversion=1\nlastPlayed=" + future + "\n").getBytes(StandardCharsets.UTF_8));
        output = TestGame.runChild(dir, "frames 100000\n", LAUNCHER, options());
        assertTrue(output.contains("Benchmark loading latest world Usable"), output);

        // A filter that selects no scenario must end the run with a message rather than rendering
        // the requested frames.
        output = TestGame.runChild(dir, "frames 100000\n", LAUNCHER, options("-Dchandlersoptimizations.benchmark.scenarios=nothing"));
        assertTrue(output.contains("Benchmark selected no scenarios from filter 'nothing'"), output);
        assertFalse(output.contains("rendered 100000 frames"));
    }

    @Test
    void launchModesLeaveOutTheirMixins() throws Exception {
        File dir = savedWorld("Modes");
        // With AppliedMixins as the main class, the child prints the mixins applied in that
        // launch. Vanilla renderer mode expects only four: three accessors and MinecraftMixin.
        String vanilla = TestGame.runChild(dir, "", "com.example.testsupport.AppliedMixins",
            "-Dchandlersoptimizations.benchmark.rendererMode=vanilla");
        assertTrue(vanilla.contains("applied [ChunkRendererAccessor, MinecraftMixin, RenderGlobalAccessor, TerrainRendererMultiDrawAccessor]"), vanilla);
        // With this property the child expects thirteen mixins applied, two fewer than the fifteen
        // the config declares.
        String harness = TestGame.runChild(dir, "", "com.example.testsupport.AppliedMixins", "-Dchandlersbenchmark.benchmark=true");
        assertTrue(harness.contains("applied [CameraFrustumAccessor, ChunkProviderStaticMixin, ChunkRendererAccessor, ChunkRendererLegacyMixin, "
            + "GameSettingsMixin, IntegerSliderElementMixin, ItemModelBlockMixin, MinecraftMixin, OptionsPagesMixin, RenderGlobalAccessor, "
            + "RenderGlobalMixin, TerrainRendererMultiDrawAccessor, TerrainRendererMultiDrawMixin]"), harness);

        // A benchmark with the vanilla renderer still completes and records rendererMode=vanilla
        // in its header.
        String output = TestGame.runChild(dir, "frames 100000\n", LAUNCHER, options("-Dchandlersoptimizations.benchmark.rendererMode=vanilla"));
        assertTrue(output.contains("Benchmark complete"), output);
        assertTrue(results(dir).get(0).startsWith("benchmark mode=target rendererMode=vanilla"));
    }
}
