package com.example.chandlersoptimizations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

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
}
