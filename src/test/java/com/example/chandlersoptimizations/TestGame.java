/*
 * Holds one Minecraft instance for the whole JVM, created on first use in a temporary run
 * directory and driven through a CommandConsole whose printed output is captured in memory. run
 * executes commands and returns only the lines they printed. setRenderDistance, drainChunkUpdates
 * and sampleFrames are built on run. startChild and runChild instead launch a separate JVM on the
 * same classpath, for tests that need a fresh process or startup properties. get and run
 * synchronize on the class, so the shared fields are set up once and calls to run do not
 * interleave.
 */
package com.example.chandlersoptimizations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.CommandConsole;
import net.minecraft.client.Minecraft;

// One stand-in game for the test JVM, driven by the typed commands a player would use.
public final class TestGame {
    /**
     * Null until the first call to get, then reused by every later test in the JVM.
     */
    private static Minecraft minecraft;
    private static CommandConsole console;
    /**
     * Reset at the start of each run call, so a call returns only what its own commands printed.
     */
    private static ByteArrayOutputStream output;

    private TestGame() {
    }

    public static synchronized Minecraft get() {
        if (minecraft == null) {
            try {
                minecraft = new Minecraft(Files.createTempDirectory("run").toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The game is started before the console is built on it, and output is created here so
            // run can reset it.
            minecraft.startGame();
            output = new ByteArrayOutputStream();
            console = new CommandConsole(minecraft, new PrintStream(output, true));
        }
        return minecraft;
    }

    public static synchronized List<String> run(String... commands) {
        get();
        output.reset();
        for (String command : commands) {
            console.execute(command);
        }
        // \R matches any line-break sequence, and String.split drops trailing empty strings. So
        // "a\nb\n" gives [a, b], while no output at all gives [""].
        return Arrays.asList(output.toString(StandardCharsets.UTF_8).split("\\R"));
    }

    public static void setRenderDistance(int chunks) {
        // This uses the options screen's slider as a player would. The slide command applies the
        // value on release, and close leaves the screen.
        run("options", "slide renderDistance " + chunks, "close");
    }

    // Runs frames until the rebuild queue is empty; fails after maxFrames.
    public static int drainChunkUpdates(int maxFrames) {
        // Returns how many frames it needed, which is 0 if the queue is already empty. The check
        // runs before each frame.
        for (int frames = 0; frames < maxFrames; frames++) {
            if (get().renderGlobal.chunkRenderersToUpdate.isEmpty()) {
                return frames;
            }
            run("frames 1");
        }
        throw new AssertionError("rebuild queue not empty after " + maxFrames + " frames");
    }

    // Starts the program in a child JVM, as the README starts it, in workDir with the given options.
    public static Process startChild(File workDir, String mainClass, String... jvmOptions) throws IOException {
        List<String> command = new ArrayList<>();
        // Uses the java binary of the JDK running the tests, so the child gets the same runtime.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // JVM options go before -cp and the main class so the JVM takes them, instead of the
        // program receiving them as arguments.
        command.addAll(Arrays.asList(jvmOptions));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        // Standard error is merged into standard output, so a single stream carries everything and
        // callers read only one pipe.
        return new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
    }

    // Runs a child JVM to its end with the given input and returns what it printed.
    public static String runChild(File workDir, String input, String mainClass, String... jvmOptions) throws Exception {
        Process process = startChild(workDir, mainClass, jvmOptions);
        // Closing stdin after writing gives the child end-of-input once it has read the last
        // command.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes returns only when the child closes its output. Draining the output before
        // waitFor keeps the child from stalling on a full pipe.
        byte[] output = process.getInputStream().readAllBytes();
        // The 120-second limit applies after output has ended. On timeout the child is killed and
        // the test fails.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("child game did not end");
        }
        return new String(output, StandardCharsets.UTF_8);
    }

    // Runs frames with the profiler on and returns the samples it took.
    public static List<ClientProfilerState.FrameSample> sampleFrames(int frames) {
        List<ClientProfilerState.FrameSample> samples = new ArrayList<>();
        // Remembers the starting state so the profiler is left as it was found. toggleProfiler
        // flips the state, so it is called only when the profiler was off.
        boolean wasEnabled = ClientProfilerState.isProfilerEnabled();
        if (!wasEnabled) {
            ClientProfilerState.toggleProfiler(null);
        }
        ClientProfilerState.setFrameSampleListener(samples::add);
        try {
            run("frames " + frames);
        } finally {
            // Running this in finally means a failing frames command still detaches the listener
            // and restores the profiler state.
            ClientProfilerState.setFrameSampleListener(null);
            if (!wasEnabled) {
                ClientProfilerState.toggleProfiler(null);
            }
        }
        return samples;
    }
}
