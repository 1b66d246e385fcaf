package com.example.chandlersoptimizations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.CommandConsole;
import net.minecraft.client.Minecraft;

// One stand-in game for the test JVM, driven by the typed commands a player would use.
public final class TestGame {
    private static Minecraft minecraft;
    private static CommandConsole console;
    private static ByteArrayOutputStream output;

    private TestGame() {
    }

    public static synchronized Minecraft get() {
        if (minecraft == null) {
            minecraft = new Minecraft(new File("run"));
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
        return Arrays.asList(output.toString(StandardCharsets.UTF_8).split("\\R"));
    }

    public static void setRenderDistance(int chunks) {
        run("options", "slide renderDistance " + chunks, "close");
    }

    // Runs frames until the rebuild queue is empty; fails after maxFrames.
    public static int drainChunkUpdates(int maxFrames) {
        for (int frames = 0; frames < maxFrames; frames++) {
            if (get().renderGlobal.chunkRenderersToUpdate.isEmpty()) {
                return frames;
            }
            run("frames 1");
        }
        throw new AssertionError("rebuild queue not empty after " + maxFrames + " frames");
    }

    // Runs frames with the profiler on and returns the samples it took.
    public static List<ClientProfilerState.FrameSample> sampleFrames(int frames) {
        List<ClientProfilerState.FrameSample> samples = new ArrayList<>();
        boolean wasEnabled = ClientProfilerState.isProfilerEnabled();
        if (!wasEnabled) {
            ClientProfilerState.toggleProfiler(null);
        }
        ClientProfilerState.setFrameSampleListener(samples::add);
        try {
            run("frames " + frames);
        } finally {
            ClientProfilerState.setFrameSampleListener(null);
            if (!wasEnabled) {
                ClientProfilerState.toggleProfiler(null);
            }
        }
        return samples;
    }
}
