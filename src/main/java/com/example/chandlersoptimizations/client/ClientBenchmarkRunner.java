/*
 * Runs an automated client-side rendering benchmark that is switched on and tuned entirely through
 * JVM system properties and driven by repeated calls to tick. On the first call it registers a
 * frame-sample listener with ClientProfilerState, turns the profiler on, records header lines, and
 * either starts in the loaded world or opens the first usable save. Each scenario then resets and
 * sets ClientToggleState flags, pins the camera at a fixed spot, and moves through SETTLING,
 * WARMING_UP and MEASURING. Profiler frames are folded into a ScenarioMetrics only while
 * measuring. After the last scenario the collected report lines are written to
 * run/benchmark-results/latest.txt and the client is told to stop. All state is static and shared
 * between tick and the profiler callback.
 */
package com.example.chandlersoptimizations.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.controller.PlayerControllerSP;
import net.minecraft.core.world.save.ISaveFormat;
import net.minecraft.core.world.save.SaveFile;
import net.minecraft.core.world.weather.Weathers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientBenchmarkRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger("chandlersoptimizations.benchmark");
    /**
     * Boolean.getBoolean is true only when the property exists and equals "true" ignoring case;
     * otherwise tick returns at once and nothing else here runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean("chandlersoptimizations.benchmark");
    /**
     * These four segment lengths define the yaw schedule used while measuring;
     * getBenchmarkYawForTick consumes them in this order.
     */
    private static final int INITIAL_HOLD_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.initialHoldTicks", 300);
    private static final int ROTATE_RIGHT_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.rotateRightTicks", 600);
    private static final int ROTATE_LEFT_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.rotateLeftTicks", 300);
    private static final int FINAL_HOLD_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.finalHoldTicks", 1200);
    /**
     * With the defaults this is 300 + 600 + 300 + 1200 = 2400 ticks, so a fixed-length run covers
     * the whole yaw path exactly once.
     */
    private static final int DEFAULT_MEASURE_TICKS = INITIAL_HOLD_TICKS + ROTATE_RIGHT_TICKS + ROTATE_LEFT_TICKS + FINAL_HOLD_TICKS;
    /**
     * Integer.getInteger falls back to the default when the property is missing or not a valid
     * integer, so a bad value silently becomes the default.
     */
    private static final int WARMUP_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.warmupTicks", 0);
    private static final int MEASURE_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.measureTicks", DEFAULT_MEASURE_TICKS);
    private static final int SETTLE_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.settleTicks", 0);
    /**
     * The default "target" makes the run stop per scenario when enough sections are renderable,
     * rather than after a fixed tick count.
     */
    private static final String BENCHMARK_MODE = System.getProperty("chandlersoptimizations.benchmark.mode", "target").trim();
    /**
     * Only written into the header line; whether a scenario uses the vanilla renderer comes from
     * Scenario.vanillaRenderer instead.
     */
    private static final String RENDERER_MODE = System.getProperty("chandlersoptimizations.benchmark.rendererMode", "modded").trim();
    /**
     * True for "target", "loadTarget" or "load" in any letter case; any other mode uses the fixed
     * MEASURE_TICKS length.
     */
    private static final boolean TARGET_MODE = isTargetMode(BENCHMARK_MODE);
    /**
     * In target mode a scenario ends on the first measured frame whose sections_renderable is at
     * least this value, or at TARGET_MAX_TICKS, whichever comes first.
     */
    private static final int TARGET_RENDERABLE_SECTIONS = Integer.getInteger("chandlersoptimizations.benchmark.targetRenderableSections", 12000);
    private static final int TARGET_MAX_TICKS = Integer.getInteger("chandlersoptimizations.benchmark.targetMaxTicks", 2400);
    /**
     * Double.parseDouble throws NumberFormatException on a malformed value, which fails class
     * initialization, unlike the Integer.getInteger properties that fall back.
     */
    private static final double TARGET_LAST_WINDOW_SECONDS = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.lastWindowSeconds", "5.0"));
    /**
     * Clamped to at least half a second before conversion, e.g. 5.0 gives 5_000_000_000 ns and 0.1
     * gives 500_000_000 ns.
     */
    private static final long TARGET_LAST_WINDOW_NANOS = (long) (Math.max(0.5, TARGET_LAST_WINDOW_SECONDS) * 1_000_000_000.0);
    /**
     * Empty keeps the game option; otherwise Boolean.parseBoolean is applied, so any text other
     * than "true" in some letter case turns multidraw off.
     */
    private static final String MULTIDRAW_OVERRIDE = System.getProperty("chandlersoptimizations.benchmark.multidraw", "").trim();
    /**
     * Any value of zero or below leaves the game's own render distance setting alone.
     */
    private static final int RENDER_DISTANCE_OVERRIDE = Integer.getInteger("chandlersoptimizations.benchmark.renderDistance", -1);
    private static final long FIXED_WORLD_TIME = Long.getLong("chandlersoptimizations.benchmark.time", 6000L);
    /**
     * The X and Z here fix the camera column; BENCHMARK_Y below is only a minimum height, raised
     * when the terrain is tall.
     */
    private static final double BENCHMARK_X = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.x", "19.5"));
    private static final double BENCHMARK_Z = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.z", "-17.5"));
    private static final double BENCHMARK_Y = Double.parseDouble(System.getProperty("chandlersoptimizations.benchmark.y", "198.0"));
    /**
     * START_YAW is held through settling and warmup; the turn amounts are relative to it and are
     * added and subtracted without wrapping.
     */
    private static final float START_YAW = Float.parseFloat(System.getProperty("chandlersoptimizations.benchmark.startYaw", "240.0"));
    private static final float RIGHT_TURN_DEGREES = Float.parseFloat(System.getProperty("chandlersoptimizations.benchmark.rightTurnDegrees", "90.0"));
    private static final float LEFT_TURN_DEGREES = Float.parseFloat(System.getProperty("chandlersoptimizations.benchmark.leftTurnDegrees", "45.0"));
    private static final float BENCHMARK_PITCH = Float.parseFloat(System.getProperty("chandlersoptimizations.benchmark.pitch", "0.0"));
    /**
     * Every ScenarioMetrics creates one MetricSample per key here and reads each key from every
     * frame sample; report helpers asking for a key not in this list get 0.0.
     */
    private static final String[] SUMMARY_KEYS = new String[] {
            "frame_ms",
            "fps",
            "world_ms",
            "frustum_ms",
            "chunks_ms",
            "terrain_ms",
            "terrain_active_sort_ms",
            "terrain_scan_ms",
            "terrain_submit_ms",
            "water_ms",
            "queued_chunks",
            "rebuilt_chunks",
            "sections_renderable",
            "sections_onscreen",
            "sections_onscreen_below_y128",
            "farthest_rendered_chunks",
            "sections_rendered_per_second",
            "solid_draws",
            "translucent_draws",
            "holes_filled_normal",
            "holes_filled_catchup",
            "holes_filled_reason_grid_reposition",
            "holes_filled_reason_frustum_pruned",
            "holes_filled_reason_frustum_rejected",
            "holes_filled_reason_frontier_delay",
            "normal_discovery_queued",
            "catchup_discovery_queued",
            "normal_frustum_rejected",
            "catchup_frustum_rejected",
            "dirty_backlog_total",
            "dirty_backlog_visible",
            "rebuild_budget_delayed",
            "async_planner_snapshot_ms",
            "async_planner_worker_ms",
            "async_planner_submitted",
            "async_planner_skipped",
            "async_planner_completed",
            "async_planner_matches",
            "async_planner_mismatches",
            "async_planner_stale",
            "async_planner_async_candidates",
            "async_planner_main_candidates",
            "async_planner_consumed_candidates",
            "async_planner_invalid_candidates",
            "async_planner_fallbacks"
    };
    /**
     * A comma-separated list of scenario names; each entry is trimmed and matched
     * case-sensitively.
     */
    private static final String SCENARIO_FILTER = System.getProperty("chandlersoptimizations.benchmark.scenarios", "").trim();
    /**
     * Must stay below SCENARIO_FILTER and TARGET_MODE, because static initializers run in textual
     * order and createScenarios reads both; declared earlier, the filter would still be null.
     */
    private static final Scenario[] SCENARIOS = createScenarios();

    /**
     * Set on the first tick call and never cleared, so initialize runs at most once per JVM even
     * after the benchmark stops.
     */
    private static boolean initialized = false;
    private static BenchmarkPhase phase = BenchmarkPhase.IDLE;
    /**
     * Counts ticks within the current phase and is reset to 0 on every phase change; during
     * MEASURING it also drives the yaw schedule and the recorded target tick.
     */
    private static int phaseTicks = 0;
    private static int scenarioIndex = -1;
    /**
     * Recomputed by teleportBenchmarkPlayer for each scenario and then reused every tick by
     * updateBenchmarkPlayer.
     */
    private static double benchmarkBaseY = BENCHMARK_Y;
    private static SaveFile selectedSave = null;
    /**
     * Non-null only between the start of MEASURING and finishScenario, which is what lets
     * handleFrameSample discard frames from other phases.
     */
    private static ScenarioMetrics activeMetrics = null;
    /**
     * Holds the header lines plus every finished scenario report; written out once in
     * writeResultsFile.
     */
    private static final List<String> resultLines = new ArrayList<>();

    private ClientBenchmarkRunner() {
    }

    private static boolean isTargetMode(String mode) {
        return "target".equalsIgnoreCase(mode)
                || "loadTarget".equalsIgnoreCase(mode)
                || "load".equalsIgnoreCase(mode);
    }

    /**
     * Three cases: target mode with no filter runs only "current"; any filter runs the named
     * scenarios in filter order, dropping unknown names and keeping duplicates, so
     * "current,current" runs twice; otherwise all ten scenarios are built.
     */
    private static Scenario[] createScenarios() {
        ArrayList<Scenario> scenarios = new ArrayList<>();
        if (TARGET_MODE && SCENARIO_FILTER.length() == 0) {
            scenarios.add(new Scenario("current"));
            return scenarios.toArray(new Scenario[scenarios.size()]);
        }

        if (SCENARIO_FILTER.length() != 0) {
            String[] selectedNames = SCENARIO_FILTER.split(",");
            for (String selectedName : selectedNames) {
                Scenario scenario = createScenarioByName(selectedName.trim());
                if (scenario != null) {
                    scenarios.add(scenario);
                }
            }
            return scenarios.toArray(new Scenario[scenarios.size()]);
        }

        // The filter is empty on this path, so isScenarioSelected accepts every name and the full
        // set is added in this order.
        addScenario(scenarios, new Scenario("current"));
        addScenario(scenarios, new Scenario("vanilla").asVanillaRenderer());
        addScenario(scenarios, new Scenario("hole_fill_off").withoutHoleFilling());
        addScenario(scenarios, new Scenario("frustum_priority_off").withBuildFrustumCulling(false));
        addScenario(scenarios, new Scenario("frustum_priority_off_hole_fill_off")
                .withBuildFrustumCulling(false)
                .withoutHoleFilling());
        addScenario(scenarios, new Scenario("no_terrain_candidate_cache").withoutTerrainCandidateCache());
        addScenario(scenarios, new Scenario("no_catchup_cursor").withoutCatchupCursor());
        addScenario(scenarios, new Scenario("no_catchup_queue_guard").withoutCatchupQueueGuard());
        addScenario(scenarios, new Scenario("no_eager_near_queue").withoutEagerNearQueue());
        addScenario(scenarios, new Scenario("no_adaptive_rebuild_budget").withoutAdaptiveRebuildBudget());
        return scenarios.toArray(new Scenario[scenarios.size()]);
    }

    /**
     * Exact, case-sensitive name lookup; an unknown name returns null and createScenarios drops it
     * without logging.
     */
    private static Scenario createScenarioByName(String name) {
        if ("current".equals(name)) {
            return new Scenario("current");
        }
        if ("vanilla".equals(name)) {
            return new Scenario("vanilla").asVanillaRenderer();
        }
        if ("frustum_priority_off".equals(name)) {
            return new Scenario("frustum_priority_off").withBuildFrustumCulling(false);
        }
        if ("hole_fill_off".equals(name)) {
            return new Scenario("hole_fill_off").withoutHoleFilling();
        }
        if ("frustum_priority_off_hole_fill_off".equals(name)) {
            return new Scenario("frustum_priority_off_hole_fill_off")
                    .withBuildFrustumCulling(false)
                    .withoutHoleFilling();
        }
        if ("no_terrain_candidate_cache".equals(name)) {
            return new Scenario("no_terrain_candidate_cache").withoutTerrainCandidateCache();
        }
        if ("no_catchup_cursor".equals(name)) {
            return new Scenario("no_catchup_cursor").withoutCatchupCursor();
        }
        if ("no_catchup_queue_guard".equals(name)) {
            return new Scenario("no_catchup_queue_guard").withoutCatchupQueueGuard();
        }
        if ("no_eager_near_queue".equals(name)) {
            return new Scenario("no_eager_near_queue").withoutEagerNearQueue();
        }
        if ("no_adaptive_rebuild_budget".equals(name)) {
            return new Scenario("no_adaptive_rebuild_budget").withoutAdaptiveRebuildBudget();
        }
        return null;
    }

    private static void addScenario(List<Scenario> scenarios, Scenario scenario) {
        if (isScenarioSelected(scenario.name)) {
            scenarios.add(scenario);
        }
    }

    /**
     * An empty filter selects everything; otherwise the name must equal one trimmed entry, e.g.
     * filter "vanilla, hole_fill_off" selects "hole_fill_off".
     */
    private static boolean isScenarioSelected(String name) {
        if (SCENARIO_FILTER.length() == 0) {
            return true;
        }
        String[] selectedNames = SCENARIO_FILTER.split(",");
        for (String selectedName : selectedNames) {
            if (name.equals(selectedName.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the benchmark state machine by one step per call; after stopBenchmark the phase is
     * DONE and the switch falls to default, so later calls do nothing.
     */
    public static void tick(Minecraft minecraft) {
        if (!ENABLED || minecraft == null) {
            return;
        }
        if (!initialized) {
            // initialize may already start the first scenario and set SETTLING, in which case the
            // switch below runs that phase in the same call.
            initialize(minecraft);
        }

        switch (phase) {
            case LOADING_WORLD:
                // World loading started by loadLatestWorld finishes over later ticks; the scenario
                // starts only once world, player and renderer all exist.
                if (minecraft.currentWorld != null && minecraft.thePlayer != null && minecraft.renderGlobal != null) {
                    startNextScenario(minecraft);
                }
                break;
            case SETTLING:
                updateBenchmarkPlayer(minecraft);
                phaseTicks++;
                // With the default SETTLE_TICKS of 0 the counter reaches 1 on the first tick, so
                // settling lasts exactly one tick; warmup behaves the same way.
                if (phaseTicks >= SETTLE_TICKS) {
                    phase = BenchmarkPhase.WARMING_UP;
                    phaseTicks = 0;
                    LOGGER.info("Benchmark warmup started for scenario {}", SCENARIOS[scenarioIndex].name);
                }
                break;
            case WARMING_UP:
                updateBenchmarkPlayer(minecraft);
                phaseTicks++;
                if (phaseTicks >= WARMUP_TICKS) {
                    phase = BenchmarkPhase.MEASURING;
                    phaseTicks = 0;
                    // A fresh metrics object is created only here, so frames from settling, warmup
                    // and earlier scenarios never reach the report.
                    activeMetrics = new ScenarioMetrics(SCENARIOS[scenarioIndex].name);
                    LOGGER.info("Benchmark measurement started for scenario {}", SCENARIOS[scenarioIndex].name);
                }
                break;
            case MEASURING:
                updateBenchmarkPlayer(minecraft);
                phaseTicks++;
                // The target check comes first so a scenario that reaches its target stops on the
                // next tick; hasReachedTarget can only become true in target mode.
                if (TARGET_MODE && activeMetrics != null && activeMetrics.hasReachedTarget()) {
                    finishScenario(minecraft);
                } else if (phaseTicks >= getMeasurementLimitTicks()) {
                    finishScenario(minecraft);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up listener, profiler and header once, then either starts a scenario, loads a save, or
     * stops when no scenario was selected.
     */
    private static void initialize(Minecraft minecraft) {
        // Set before anything can fail or stop, so the lazy check in tick never re-enters
        // initialization.
        initialized = true;
        // The listener is installed before the profiler is enabled so no sample emitted by the
        // profiler is missed, though handleFrameSample ignores samples until MEASURING.
        ClientProfilerState.setFrameSampleListener(ClientBenchmarkRunner::handleFrameSample);
        // toggleProfiler is called only while the profiler reports disabled, so an already running
        // profiler is left as it is.
        if (!ClientProfilerState.isProfilerEnabled()) {
            ClientProfilerState.toggleProfiler(minecraft);
        }

        resultLines.clear();
        // Locale.US keeps decimals printed with a dot whatever the default locale; measureTicks
        // shows getMeasurementLimitTicks, which is TARGET_MAX_TICKS in target mode.
        resultLines.add(String.format(Locale.US,
                "benchmark mode=%s rendererMode=%s save=latest x=%.1f y=%.1f z=%.1f settleTicks=%d warmupTicks=%d measureTicks=%d targetRenderableSections=%d targetMaxTicks=%d lastWindowSeconds=%.1f multidraw=%s renderDistance=%s startYaw=%.1f rightTurn=%.1f leftTurn=%.1f pitch=%.1f",
                TARGET_MODE ? "target" : BENCHMARK_MODE,
                RENDERER_MODE.length() == 0 ? "modded" : RENDERER_MODE,
                BENCHMARK_X,
                BENCHMARK_Y,
                BENCHMARK_Z,
                SETTLE_TICKS,
                WARMUP_TICKS,
                getMeasurementLimitTicks(),
                TARGET_RENDERABLE_SECTIONS,
                TARGET_MAX_TICKS,
                TARGET_LAST_WINDOW_SECONDS,
                MULTIDRAW_OVERRIDE.length() == 0 ? "options" : MULTIDRAW_OVERRIDE,
                RENDER_DISTANCE_OVERRIDE > 0 ? Integer.toString(RENDER_DISTANCE_OVERRIDE) : "options",
                START_YAW,
                RIGHT_TURN_DEGREES,
                LEFT_TURN_DEGREES,
                BENCHMARK_PITCH));
        resultLines.add("scenarios=" + describeScenarios());

        // Happens when a filter names only unknown scenarios; the client stops without writing any
        // results file.
        if (SCENARIOS.length == 0) {
            LOGGER.error("Benchmark selected no scenarios from filter '{}'", SCENARIO_FILTER);
            stopBenchmark(minecraft);
            return;
        }

        // When a world is already open the benchmark uses it as is and skips choosing a save.
        if (minecraft.currentWorld != null && minecraft.thePlayer != null) {
            LOGGER.info("Benchmark starting in already-loaded world");
            startNextScenario(minecraft);
            return;
        }

        loadLatestWorld(minecraft);
    }

    /**
     * Opens the first usable save and switches to LOADING_WORLD; any failure here stops the client
     * instead.
     */
    private static void loadLatestWorld(Minecraft minecraft) {
        ISaveFormat saveFormat = minecraft.getSaveFormat();
        if (saveFormat == null) {
            LOGGER.error("Benchmark could not access save format");
            stopBenchmark(minecraft);
            return;
        }

        // Copied into a new list because Collections.sort works in place and the returned list is
        // not ours to reorder.
        List<SaveFile> saves = new ArrayList<>(saveFormat.getSaveFileList());
        // Sorted by SaveFile's natural ordering; the first entry that is non-null, not corrupted
        // and not flagged for conversion is used.
        Collections.sort(saves);
        for (SaveFile save : saves) {
            if (save == null || save.isCorrupted() || save.getNeedsConversion()) {
                continue;
            }
            selectedSave = save;
            break;
        }

        if (selectedSave == null) {
            LOGGER.error("Benchmark found no usable save");
            stopBenchmark(minecraft);
            return;
        }

        LOGGER.info("Benchmark loading latest world {}", selectedSave.getFileName());
        // Clears the current screen and installs a single-player controller before starting the
        // world, with the same display name fallback the header describes.
        minecraft.displayScreen(null);
        minecraft.playerController = new PlayerControllerSP(minecraft);
        minecraft.startWorld(selectedSave.getFileName(), getSaveDisplayName(selectedSave), 0L);
        // tick now waits in LOADING_WORLD until the world, player and renderer are ready.
        phase = BenchmarkPhase.LOADING_WORLD;
        phaseTicks = 0;
    }

    /**
     * Falls back to the file name when the display name is null, empty or only whitespace.
     */
    private static String getSaveDisplayName(SaveFile save) {
        String displayName = save.getDisplayName();
        return displayName == null || displayName.trim().isEmpty() ? save.getFileName() : displayName;
    }

    /**
     * Called both after the world loads and after each scenario ends, so all scenarios run back to
     * back in the same world without reloading it.
     */
    private static void startNextScenario(Minecraft minecraft) {
        scenarioIndex++;
        if (scenarioIndex >= SCENARIOS.length) {
            finishBenchmark(minecraft);
            return;
        }

        Scenario scenario = SCENARIOS[scenarioIndex];
        applyScenario(minecraft, scenario);
        phase = BenchmarkPhase.SETTLING;
        phaseTicks = 0;
        LOGGER.info("Benchmark scenario {} applied ({})", scenario.name, scenario.describe());
    }

    private static void applyScenario(Minecraft minecraft, Scenario scenario) {
        // Toggles are reset first so no setting from the previous scenario leaks into the next one
        // before the explicit values below are applied.
        ClientToggleState.resetDiagnosticToggles();
        ClientToggleState.setVanillaRendererBenchmarkMode(scenario.vanillaRenderer);
        ClientToggleState.setBuildFrustumCullingEnabled(scenario.buildFrustumCullingEnabled);
        ClientToggleState.setHoleFillingEnabled(scenario.holeFillingEnabled);
        ClientToggleState.setTerrainCandidateCacheEnabled(scenario.terrainCandidateCacheEnabled);
        ClientToggleState.setCatchupCursorEnabled(scenario.catchupCursorEnabled);
        ClientToggleState.setCatchupQueueGuardEnabled(scenario.catchupQueueGuardEnabled);
        ClientToggleState.setEagerNearQueueEnabled(scenario.eagerNearQueueEnabled);
        ClientToggleState.setAdaptiveRebuildBudgetEnabled(scenario.adaptiveRebuildBudgetEnabled);
        // The overrides are reapplied for every scenario, undoing any change made to these options
        // in between.
        if (MULTIDRAW_OVERRIDE.length() > 0 && minecraft.gameSettings != null) {
            minecraft.gameSettings.enableMultiDrawRendering.value = Boolean.parseBoolean(MULTIDRAW_OVERRIDE);
        }
        if (RENDER_DISTANCE_OVERRIDE > 0 && minecraft.gameSettings != null) {
            minecraft.gameSettings.renderDistance.value = RENDER_DISTANCE_OVERRIDE;
        }
        // Runs after all toggles and option overrides are set, so the renderer choice reflects the
        // new scenario.
        ClientToggleState.ensureSelectedTerrainRenderer(minecraft);
        if (minecraft.currentWorld != null) {
            // A fixed time and clear weather keep lighting and sky identical between scenarios.
            minecraft.currentWorld.setWorldTime(FIXED_WORLD_TIME);
            minecraft.currentWorld.weatherManager.overrideWeather(Weathers.OVERWORLD_CLEAR, 24000L, 1.0F);
        }
        if (minecraft.thePlayer != null) {
            // Noclip and no physics keep the player from falling or colliding while it hangs in
            // the air at the benchmark spot.
            minecraft.thePlayer.setNoclip(true);
            minecraft.thePlayer.noPhysics = true;
            minecraft.thePlayer.xd = 0.0;
            minecraft.thePlayer.yd = 0.0;
            minecraft.thePlayer.zd = 0.0;
        }
        teleportBenchmarkPlayer(minecraft, BENCHMARK_X, BENCHMARK_Z);
        // The renderer reload comes last, after toggles, options and camera position are all in
        // place for this scenario.
        if (minecraft.renderGlobal != null) {
            minecraft.renderGlobal.loadRenderers();
        }
    }

    /**
     * Places the player at the benchmark column and records the camera height that later ticks
     * reuse.
     */
    private static void teleportBenchmarkPlayer(Minecraft minecraft, double x, double z) {
        if (minecraft.currentWorld == null || minecraft.thePlayer == null) {
            return;
        }

        // Keep the camera well above the terrain at the benchmark position.
        int blockX = (int) Math.floor(x);
        // Math.floor before the cast rounds negative coordinates down, e.g. -17.5 becomes block
        // -18 where a plain cast would give -17.
        int blockZ = (int) Math.floor(z);
        // E.g. with a surface height of 180 the camera goes to max(198, 212) = 212; with 100 it
        // stays at 198.
        benchmarkBaseY = Math.max(BENCHMARK_Y, minecraft.currentWorld.getHeightValue(blockX, blockZ) + 32.0);
        minecraft.thePlayer.moveTo(x, benchmarkBaseY, z, START_YAW, BENCHMARK_PITCH);
        minecraft.thePlayer.xd = 0.0;
        minecraft.thePlayer.yd = 0.0;
        minecraft.thePlayer.zd = 0.0;
    }

    /**
     * Runs every settle, warmup and measure tick to pin position and zero velocity so the camera
     * never drifts.
     */
    private static void updateBenchmarkPlayer(Minecraft minecraft) {
        if (minecraft.currentWorld == null || minecraft.thePlayer == null) {
            return;
        }

        // Called before phaseTicks is incremented, so the first measuring tick uses tick 0 of the
        // yaw schedule.
        float yaw = phase == BenchmarkPhase.MEASURING ? getBenchmarkYawForTick(phaseTicks) : START_YAW;
        minecraft.thePlayer.moveTo(BENCHMARK_X, benchmarkBaseY, BENCHMARK_Z, yaw, BENCHMARK_PITCH);
        minecraft.thePlayer.xd = 0.0;
        minecraft.thePlayer.yd = 0.0;
        minecraft.thePlayer.zd = 0.0;
    }

    // Yaw path: hold, turn right, turn partly back left, then hold.
    private static float getBenchmarkYawForTick(int measureTick) {
        int clampedTick = Math.max(measureTick, 0);
        if (clampedTick < INITIAL_HOLD_TICKS) {
            return START_YAW;
        }

        clampedTick -= INITIAL_HOLD_TICKS;
        // With defaults, tick 600 is 300 ticks into the right turn, progress 0.5, giving 240 + 90
        // × 0.5 = 285; a zero-length segment is skipped, which also avoids dividing by zero.
        if (clampedTick < ROTATE_RIGHT_TICKS && ROTATE_RIGHT_TICKS > 0) {
            float progress = (float) clampedTick / ROTATE_RIGHT_TICKS;
            return START_YAW + RIGHT_TURN_DEGREES * progress;
        }

        clampedTick -= ROTATE_RIGHT_TICKS;
        // With defaults, tick 1050 is 150 ticks into the left turn, giving 240 + 90 − 45 × 0.5 =
        // 307.5; from tick 1200 on the yaw stays at 285.
        if (clampedTick < ROTATE_LEFT_TICKS && ROTATE_LEFT_TICKS > 0) {
            float progress = (float) clampedTick / ROTATE_LEFT_TICKS;
            return START_YAW + RIGHT_TURN_DEGREES - LEFT_TURN_DEGREES * progress;
        }

        return START_YAW + RIGHT_TURN_DEGREES - LEFT_TURN_DEGREES;
    }

    /**
     * Hard tick cap for MEASURING: TARGET_MAX_TICKS in target mode, MEASURE_TICKS otherwise.
     */
    private static int getMeasurementLimitTicks() {
        return TARGET_MODE ? TARGET_MAX_TICKS : MEASURE_TICKS;
    }

    /**
     * Profiler callback; frames outside MEASURING or without a loaded world are dropped, and the
     * current phaseTicks is passed so a target hit records its tick.
     */
    private static void handleFrameSample(ClientProfilerState.FrameSample sample) {
        if (phase != BenchmarkPhase.MEASURING || activeMetrics == null || !sample.isWorldLoaded()) {
            return;
        }
        activeMetrics.add(sample, phaseTicks);
    }

    /**
     * Appends and logs the report, then starts the next scenario in the same call, so the next
     * scenario's settling begins on the following tick.
     */
    private static void finishScenario(Minecraft minecraft) {
        if (activeMetrics != null) {
            List<String> scenarioReport = activeMetrics.buildReport();
            resultLines.addAll(scenarioReport);
            LOGGER.info(String.join(System.lineSeparator(), scenarioReport));
        }

        activeMetrics = null;
        phase = BenchmarkPhase.IDLE;
        phaseTicks = 0;
        startNextScenario(minecraft);
    }

    private static void finishBenchmark(Minecraft minecraft) {
        writeResultsFile();
        LOGGER.info("Benchmark complete");
        stopBenchmark(minecraft);
    }

    /**
     * Overwrites latest.txt in run/benchmark-results relative to the working directory; a failure
     * to create the directory or write the file is logged and the client still stops.
     */
    private static void writeResultsFile() {
        File outputDir = new File("run/benchmark-results");
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            LOGGER.warn("Benchmark could not create output directory {}", outputDir.getAbsolutePath());
            return;
        }

        File latestFile = new File(outputDir, "latest.txt");
        try {
            Files.write(latestFile.toPath(), resultLines, StandardCharsets.UTF_8);
            LOGGER.info("Benchmark results written to {}", latestFile.getAbsolutePath());
        } catch (IOException exception) {
            LOGGER.error("Benchmark could not write results file", exception);
        }
    }

    /**
     * Joins scenario names with ", " for the header line; an empty list yields an empty string.
     */
    private static String describeScenarios() {
        if (SCENARIOS.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < SCENARIOS.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(SCENARIOS[i].name);
        }
        return builder.toString();
    }

    /**
     * Setting DONE makes tick inert; the listener is removed and vanilla benchmark mode is turned
     * back off before the client is asked to exit.
     */
    private static void stopBenchmark(Minecraft minecraft) {
        phase = BenchmarkPhase.DONE;
        ClientProfilerState.setFrameSampleListener(null);
        ClientToggleState.setVanillaRendererBenchmarkMode(false);
        if (minecraft != null) {
            minecraft.running = false;
        }
    }

    /**
     * IDLE holds before initialization and briefly inside finishScenario; LOADING_WORLD, SETTLING,
     * WARMING_UP and MEASURING follow in order per scenario; DONE is terminal.
     */
    private enum BenchmarkPhase {
        IDLE,
        LOADING_WORLD,
        SETTLING,
        WARMING_UP,
        MEASURING,
        DONE
    }

    /**
     * One benchmark configuration: all optimizations on with the modded renderer by default,
     * narrowed by chained builder calls that mutate and return this.
     */
    private static final class Scenario {
        private final String name;
        private boolean buildFrustumCullingEnabled = true;
        private boolean holeFillingEnabled = true;
        private boolean terrainCandidateCacheEnabled = true;
        private boolean catchupCursorEnabled = true;
        private boolean catchupQueueGuardEnabled = true;
        private boolean eagerNearQueueEnabled = true;
        private boolean adaptiveRebuildBudgetEnabled = true;
        private boolean vanillaRenderer = false;

        private Scenario(String name) {
            this.name = name;
        }

        private Scenario withBuildFrustumCulling(boolean enabled) {
            buildFrustumCullingEnabled = enabled;
            return this;
        }

        private Scenario withoutHoleFilling() {
            holeFillingEnabled = false;
            return this;
        }

        private Scenario asVanillaRenderer() {
            vanillaRenderer = true;
            return this;
        }

        private Scenario withoutTerrainCandidateCache() {
            terrainCandidateCacheEnabled = false;
            return this;
        }

        private Scenario withoutCatchupCursor() {
            catchupCursorEnabled = false;
            return this;
        }

        private Scenario withoutCatchupQueueGuard() {
            catchupQueueGuardEnabled = false;
            return this;
        }

        private Scenario withoutEagerNearQueue() {
            eagerNearQueueEnabled = false;
            return this;
        }

        private Scenario withoutAdaptiveRebuildBudget() {
            adaptiveRebuildBudgetEnabled = false;
            return this;
        }

        /**
         * Used both in the log when a scenario is applied and in the "toggles" line of its report.
         */
        private String describe() {
            return String.format(Locale.US,
                    "renderer=%s frustumPriority=%s holeFill=%s terrainCandidateCache=%s catchupCursor=%s catchupQueueGuard=%s eagerNearQueue=%s adaptiveRebuildBudget=%s",
                    vanillaRenderer ? "vanilla" : "modded",
                    buildFrustumCullingEnabled,
                    holeFillingEnabled,
                    terrainCandidateCacheEnabled,
                    catchupCursorEnabled,
                    catchupQueueGuardEnabled,
                    eagerNearQueueEnabled,
                    adaptiveRebuildBudgetEnabled);
        }
    }

    /**
     * Linear search by name; when a filter repeats a name the first match is returned, which
     * carries the same toggles since names map to one configuration.
     */
    private static Scenario findScenario(String name) {
        for (Scenario scenario : SCENARIOS) {
            if (scenario.name.equals(name)) {
                return scenario;
            }
        }
        return null;
    }

    /**
     * Per-scenario accumulator. frameSampleTimesNanos and frameTimesMs are parallel lists indexed
     * by frame order, one entry each per add, and the target fields snapshot the first frame that
     * meets the target.
     */
    private static final class ScenarioMetrics {
        private final String scenarioName;
        private final List<MetricSample> samples = new ArrayList<>();
        private final List<Long> frameSampleTimesNanos = new ArrayList<>();
        private final List<Double> frameTimesMs = new ArrayList<>();
        private int frames = 0;
        private String terrainPath = "unknown";
        private ClientProfilerState.FrameSample lastSample = null;
        /**
         * -1 marks that no frame has been recorded yet.
         */
        private long firstSampleNanos = -1L;
        private long lastSampleNanos = -1L;
        private boolean targetReached = false;
        /**
         * These stay -1 until a target hit, and report helpers test targetReached or
         * targetReachedFrame > 0 before using them.
         */
        private int targetReachedTick = -1;
        private int targetReachedFrame = -1;
        private long targetReachedNanos = -1L;
        private double targetReachedRenderableSections = 0.0;
        private double targetReachedOnscreenSections = 0.0;
        private double targetReachedFarthestChunks = 0.0;

        private ScenarioMetrics(String scenarioName) {
            this.scenarioName = scenarioName;
            for (String key : SUMMARY_KEYS) {
                samples.add(new MetricSample(key));
            }
        }

        /**
         * Frames keep arriving after a target hit until the next tick ends the scenario, so the
         * lists can run past the hit; the report helpers trim back to targetReachedFrame.
         */
        private void add(ClientProfilerState.FrameSample sample, int measurementTick) {
            // Incremented first, so targetReachedFrame is a 1-based count that includes the hit
            // frame, and the hit frame sits at list index targetReachedFrame - 1.
            frames++;
            terrainPath = sample.getTerrainPath();
            lastSample = sample;
            lastSampleNanos = sample.getCaptureTimeNanos();
            if (firstSampleNanos < 0L) {
                firstSampleNanos = lastSampleNanos;
            }
            frameSampleTimesNanos.add(lastSampleNanos);
            frameTimesMs.add(sample.get("frame_ms"));
            for (MetricSample metric : samples) {
                metric.add(sample.get(metric.key));
            }
            double renderableSections = sample.get("sections_renderable");
            // Only the first qualifying frame is recorded; outside target mode the target fields
            // are never set.
            if (TARGET_MODE && !targetReached && renderableSections >= TARGET_RENDERABLE_SECTIONS) {
                targetReached = true;
                targetReachedTick = measurementTick;
                targetReachedFrame = frames;
                targetReachedNanos = lastSampleNanos;
                targetReachedRenderableSections = renderableSections;
                targetReachedOnscreenSections = sample.get("sections_onscreen");
                targetReachedFarthestChunks = sample.get("farthest_rendered_chunks");
            }
        }

        private boolean hasReachedTarget() {
            return targetReached;
        }

        /**
         * Builds a blank separator line, the scenario header, an optional target line, frame-time
         * percentiles, averages and maxima, visibility figures, and the last profiler frame.
         */
        private List<String> buildReport() {
            ArrayList<String> lines = new ArrayList<>();
            lines.add("");
            lines.add(String.format(Locale.US, "scenario %s terrain=%s frames=%d", scenarioName, terrainPath, frames));
            Scenario scenario = findScenario(scenarioName);
            if (scenario != null) {
                lines.add("toggles " + scenario.describe());
            }
            if (TARGET_MODE) {
                lines.add(String.format(Locale.US,
                        "target result reached=%s targetRenderable=%d elapsed=%.1fs ticks=%d frames=%d avgFps=%.1f last%.1fsFps=%.1f finalRenderable=%.0f finalVisibleEstimate=%.0f targetRenderableAtHit=%.0f targetVisibleEstimateAtHit=%.0f targetFarthestAtHit=%.1fc",
                        targetReached,
                        TARGET_RENDERABLE_SECTIONS,
                        targetElapsedSeconds(),
                        targetReached ? targetReachedTick : getMeasurementLimitTicks(),
                        targetReached ? targetReachedFrame : frames,
                        measuredFps(),
                        TARGET_LAST_WINDOW_SECONDS,
                        lastWindowFps(),
                        last("sections_renderable"),
                        last("sections_onscreen"),
                        targetReachedRenderableSections,
                        targetReachedOnscreenSections,
                        targetReachedFarthestChunks));
            }
            // Percentiles stop at the target frame when one was hit, while the max comes from
            // MetricSample and covers every recorded frame.
            lines.add(String.format(Locale.US,
                    "frame times avg=%.2fms worst1pct(p99)=%.2fms worst0.1pct(p99.9)=%.2fms max=%.2fms last%.1fsAvg=%.2fms last%.1fsP99=%.2fms last%.1fsP99.9=%.2fms",
                    average("frame_ms"),
                    framePercentileMs(0.99),
                    framePercentileMs(0.999),
                    max("frame_ms"),
                    TARGET_LAST_WINDOW_SECONDS,
                    lastWindowAverageFrameMs(),
                    TARGET_LAST_WINDOW_SECONDS,
                    lastWindowFramePercentileMs(0.99),
                    TARGET_LAST_WINDOW_SECONDS,
                    lastWindowFramePercentileMs(0.999)));
            lines.add(String.format(Locale.US,
                    "summary fps=%.1f/%.1f world=%.1f/%.1fms chunks=%.1f/%.1fms terrain=%.1f/%.1fms scan=%.1f/%.1fms submit=%.1f/%.1fms",
                    average("fps"),
                    max("fps"),
                    average("world_ms"),
                    max("world_ms"),
                    average("chunks_ms"),
                    max("chunks_ms"),
                    average("terrain_ms"),
                    max("terrain_ms"),
                    average("terrain_scan_ms"),
                    max("terrain_scan_ms"),
                    average("terrain_submit_ms"),
                    max("terrain_submit_ms")));
            lines.add(String.format(Locale.US,
                    "visibility estimate avg visibleSections=%.0f underY128=%.0f farthestRendered=%.1fc renderedPerSecond=%.0f/s",
                    average("sections_onscreen"),
                    average("sections_onscreen_below_y128"),
                    average("farthest_rendered_chunks"),
                    average("sections_rendered_per_second")));
            // last reads the final recorded frame, which may come a few frames after a target hit.
            lines.add(String.format(Locale.US,
                    "benchmark notes lastVisibleEstimate=%.0f lastUnderY128=%.0f lastFarthestRendered=%.1fc lastRenderedPerSecond=%.0f/s solid=%.0f trans=%.0f",
                    last("sections_onscreen"),
                    last("sections_onscreen_below_y128"),
                    last("farthest_rendered_chunks"),
                    last("sections_rendered_per_second"),
                    last("solid_draws"),
                    last("translucent_draws")));
            if (lastSample != null) {
                lines.add("last profiler frame:");
                for (String line : ClientProfilerState.formatProfilerLines(lastSample)) {
                    lines.add("  " + line);
                }
            }
            return lines;
        }

        /**
         * Returns 0.0 both for a key missing from SUMMARY_KEYS and for a metric with no samples.
         */
        private double average(String key) {
            MetricSample sample = find(key);
            return sample == null ? 0.0 : sample.average();
        }

        private double max(String key) {
            MetricSample sample = find(key);
            // A metric with no samples reports 0.0 rather than the initial negative infinity.
            return sample == null || sample.count == 0 ? 0.0 : sample.max;
        }

        private double last(String key) {
            return lastSample == null ? 0.0 : lastSample.get(key);
        }

        /**
         * Time from the first measured frame to the hit frame or to the last frame, e.g. a first
         * frame at 1.0 s and a hit at 13.5 s give 12.5.
         */
        private double targetElapsedSeconds() {
            if (firstSampleNanos < 0L || lastSampleNanos <= firstSampleNanos) {
                return 0.0;
            }
            long endNanos = targetReached ? targetReachedNanos : lastSampleNanos;
            return (endNanos - firstSampleNanos) / 1_000_000_000.0;
        }

        /**
         * Counts intervals, not frames, across the span: e.g. 601 frames over 10 s give 600 / 10 =
         * 60 fps; fewer than two frames or a zero span fall back to the profiler's averaged fps.
         */
        private double measuredFps() {
            if (frameSampleTimesNanos.size() < 2 || lastSampleNanos <= firstSampleNanos) {
                return average("fps");
            }
            long endNanos = targetReached ? targetReachedNanos : lastSampleNanos;
            int frameCount = targetReached ? targetReachedFrame : frames;
            long spanNanos = endNanos - firstSampleNanos;
            return spanNanos > 0L ? Math.max(frameCount - 1, 0) * 1_000_000_000.0 / spanNanos : average("fps");
        }

        /**
         * FPS over the trailing window ending at the hit frame or the last frame, e.g. with a 5 s
         * window and end at 20.0 s, frames stamped from 15.0 s on count; 301 such frames over
         * exactly 5 s give 60 fps.
         */
        private double lastWindowFps() {
            int count = frameSampleTimesNanos.size();
            if (count < 2) {
                return average("fps");
            }

            long endNanos = targetReached ? targetReachedNanos : lastSampleNanos;
            long cutoffNanos = endNanos - TARGET_LAST_WINDOW_NANOS;
            int endIndex = count - 1;
            // targetReachedFrame is 1-based, so subtracting one turns it into the list index of
            // the hit frame.
            if (targetReachedFrame > 0) {
                endIndex = Math.min(targetReachedFrame - 1, count - 1);
            }
            // Walk back to the earliest frame still inside the trailing window.
            int startIndex = endIndex;
            while (startIndex > 0 && frameSampleTimesNanos.get(startIndex - 1) >= cutoffNanos) {
                startIndex--;
            }

            long startNanos = frameSampleTimesNanos.get(startIndex);
            long spanNanos = endNanos - startNanos;
            int framesInWindow = endIndex - startIndex + 1;
            return spanNanos > 0L ? Math.max(framesInWindow - 1, 0) * 1_000_000_000.0 / spanNanos : average("fps");
        }

        /**
         * The copy from frameTimesUpToEnd is what percentile sorts, so the time-ordered
         * frameTimesMs stays aligned with frameSampleTimesNanos.
         */
        private double framePercentileMs(double percentile) {
            return percentile(frameTimesUpToEnd(), percentile);
        }

        /**
         * Plain mean of the trailing window's frame times; an empty window falls back to the
         * whole-run average.
         */
        private double lastWindowAverageFrameMs() {
            ArrayList<Double> window = lastWindowFrameTimes();
            if (window.isEmpty()) {
                return average("frame_ms");
            }
            double total = 0.0;
            for (Double value : window) {
                total += value;
            }
            return total / window.size();
        }

        private double lastWindowFramePercentileMs(double percentile) {
            return percentile(lastWindowFrameTimes(), percentile);
        }

        /**
         * Returns a fresh copy of frame times up to the hit frame or all frames; the copy matters
         * because percentile sorts its argument in place.
         */
        private ArrayList<Double> frameTimesUpToEnd() {
            int frameCount = targetReached ? targetReachedFrame : frames;
            int endExclusive = Math.min(frameCount, frameTimesMs.size());
            ArrayList<Double> values = new ArrayList<>(endExclusive);
            for (int i = 0; i < endExclusive; i++) {
                values.add(frameTimesMs.get(i));
            }
            return values;
        }

        /**
         * Uses the same end point and walk-back as lastWindowFps so the frame-time window matches
         * the FPS window frame for frame.
         */
        private ArrayList<Double> lastWindowFrameTimes() {
            int count = frameSampleTimesNanos.size();
            if (count == 0) {
                return new ArrayList<>();
            }

            long endNanos = targetReached ? targetReachedNanos : lastSampleNanos;
            long cutoffNanos = endNanos - TARGET_LAST_WINDOW_NANOS;
            int endIndex = count - 1;
            if (targetReachedFrame > 0) {
                endIndex = Math.min(targetReachedFrame - 1, count - 1);
            }
            // Walk back to the earliest frame still inside the trailing window.
            int startIndex = endIndex;
            while (startIndex > 0 && frameSampleTimesNanos.get(startIndex - 1) >= cutoffNanos) {
                startIndex--;
            }

            ArrayList<Double> values = new ArrayList<>(Math.max(endIndex - startIndex + 1, 0));
            // The size check keeps the index inside frameTimesMs even if the two parallel lists
            // ever differ in length.
            for (int i = startIndex; i <= endIndex && i < frameTimesMs.size(); i++) {
                values.add(frameTimesMs.get(i));
            }
            return values;
        }

        // Nearest-rank percentile; sorts the given list in place.
        private static double percentile(ArrayList<Double> values, double percentile) {
            if (values.isEmpty()) {
                return 0.0;
            }

            Collections.sort(values);
            // E.g. with 150 values, p99 gives ceil(148.5) - 1 = 148, the second largest, and p99.9
            // gives ceil(149.85) - 1 = 149, the largest.
            int index = (int) Math.ceil(percentile * values.size()) - 1;
            // Clamps so a percentile of 0 (index -1) returns the smallest value and one above 1
            // returns the largest.
            index = Math.max(0, Math.min(index, values.size() - 1));
            return values.get(index);
        }

        /**
         * Linear scan over the SUMMARY_KEYS-sized list; returns null for a key that was not
         * registered.
         */
        private MetricSample find(String key) {
            for (MetricSample sample : samples) {
                if (sample.key.equals(key)) {
                    return sample;
                }
            }
            return null;
        }
    }

    /**
     * Running sum, maximum and count for one metric; max starts at negative infinity so the first
     * value always replaces it, and callers check count before using it.
     */
    private static final class MetricSample {
        private final String key;
        private double sum = 0.0;
        private double max = Double.NEGATIVE_INFINITY;
        private int count = 0;

        private MetricSample(String key) {
            this.key = key;
        }

        private void add(double value) {
            sum += value;
            max = Math.max(max, value);
            count++;
        }

        private double average() {
            return count == 0 ? 0.0 : sum / count;
        }
    }
}
