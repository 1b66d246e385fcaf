/*
 * Starts the game through the shared instance and renders twenty frames. It then reads the client
 * mixin list from the mixin config resource and compares it with the set of mixins the context
 * class loader actually applied.
 */
package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

import com.example.testsupport.AppliedMixins;

import org.junit.jupiter.api.Test;
import org.spongepowered.include.com.google.gson.Gson;

class LoadTest {
    /**
     * Gson fills only the "client" array and ignores any other keys in the JSON.
     */
    static final class MixinConfigJson {
        String[] client;
    }

    @Test
    void gameStartsThroughTheLoaderAndEveryMixinApplies() throws Exception {
        assertTrue(TestGame.run("world LoadTest", "frames 20").contains("rendered 20 frames"));

        MixinConfigJson config;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/chandlersoptimizations.mixins.json"), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, MixinConfigJson.class);
        }
        // The count is pinned at 15 separately because turning the array into a TreeSet would
        // merge duplicate names. The set comparison that follows ignores order.
        assertEquals(15, config.client.length);
        assertEquals(new TreeSet<>(Arrays.asList(config.client)), AppliedMixins.of(Thread.currentThread().getContextClassLoader()));
    }
}
