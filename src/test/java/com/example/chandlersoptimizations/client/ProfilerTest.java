/*
 * Tests the profiler key and overlay. Pressing P toggles profiling and posts a chat message, and
 * the overlay starts one 10-pixel line below the last vanilla debug line. The overlay shows the
 * solid pass, mesh timing and positive draw counts. P is ignored while a screen is open, and
 * holding it toggles only once. After each test P is released, screens are closed and the profiler
 * is turned off, so no state carries into the next test.
 */
package com.example.chandlersoptimizations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.chandlersoptimizations.TestGame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class ProfilerTest {
    @AfterEach
    void profilerOff() {
        // P is released before the frame runs, so the held key cannot toggle the profiler again
        // during cleanup.
        Keyboard.setKeyDown(Keyboard.KEY_P, false);
        TestGame.run("close", "frames 1");
        if (ClientProfilerState.isProfilerEnabled()) {
            ClientProfilerState.toggleProfiler(null);
        }
    }

    private static List<String> screenWithOverlay() {
        // Renders 50 frames at a time, for up to ten seconds of wall time, until the overlay has
        // more than one line. It then renders one more frame and returns the drawn screen.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (ClientProfilerState.getOverlayLines().length <= 1 && System.nanoTime() < deadline) {
            TestGame.run("frames 50");
        }
        return TestGame.run("frames 1", "screen");
    }

    private static int y(String drawn) {
        // Drawn lines have the form "y=<number> <text>", so the characters from index 2 up to the
        // first space are the y coordinate. For example, "y=52 frame" gives 52.
        return Integer.parseInt(drawn.substring(2, drawn.indexOf(' ')));
    }

    @Test
    void pressingPTogglesTheOverlayBelowTheVanillaLines() {
        TestGame.run("world Profiler", "key P", "frames 1");
        assertTrue(ClientProfilerState.isProfilerEnabled());
        List<String> screen = screenWithOverlay();
        assertTrue(screen.contains("chat: Profiler overlay/logging enabled"));
        String lastVanilla = screen.stream().filter(line -> line.contains("Biome: ")).findFirst().orElseThrow();
        String firstProfiler = screen.stream().filter(line -> line.endsWith(" frame")).findFirst().orElseThrow();
        // The first profiler line must sit exactly 10 below the vanilla line containing "Biome: ".
        assertEquals(y(lastVanilla) + 10, y(firstProfiler));

        screen = TestGame.run("key P", "frames 1", "screen");
        assertFalse(ClientProfilerState.isProfilerEnabled());
        assertTrue(screen.contains("chat: Profiler overlay/logging disabled"));
        assertFalse(screen.stream().anyMatch(line -> line.endsWith(" frame")));
    }

    @Test
    void overlayShowsTheSolidPassAndDrawCounts() {
        TestGame.run("world Profiler", "key P");
        List<String> screen = screenWithOverlay();
        assertTrue(screen.stream().anyMatch(line -> line.endsWith(" solid pass")), screen.toString());
        assertTrue(screen.stream().anyMatch(line -> line.endsWith(" mesh")), screen.toString());
        String draws = screen.stream().filter(line -> line.contains(" solid ") && line.contains(" trans ")).findFirst().orElseThrow();
        // The solid and translucent draw counts must both be positive integers with no leading
        // zero.
        assertTrue(draws.matches("y=\\d+ solid [1-9]\\d*  trans [1-9]\\d*  .*"), draws);
    }

    @Test
    void pWithAScreenOpenOrHeldDownDoesNotToggleAgain() {
        List<String> chat = TestGame.get().hudIngame.chatLines;
        int messages = chat.size();
        // P is pressed while the options screen is open, so no chat message may appear even after
        // the screen closes.
        TestGame.run("world Profiler", "options", "key P", "frames 1", "close", "frames 1");
        assertEquals(messages, chat.size());
        // P held down for four frames must toggle exactly once: one new message, with the profiler
        // on.
        Keyboard.setKeyDown(Keyboard.KEY_P, true);
        TestGame.run("frames 4");
        assertEquals(messages + 1, chat.size());
        assertTrue(ClientProfilerState.isProfilerEnabled());
    }
}
