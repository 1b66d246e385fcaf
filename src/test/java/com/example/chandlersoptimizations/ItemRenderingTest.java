/*
 * Checks that the shared BlockModel.renderBlocks is bound to the current world once a world is
 * open and a frame has run, and that it follows a second world when it replaces the first.
 */
package com.example.chandlersoptimizations;

import static org.junit.jupiter.api.Assertions.assertSame;


import net.minecraft.client.Minecraft;
import net.minecraft.client.render.block.model.BlockModel;

import org.junit.jupiter.api.Test;

class ItemRenderingTest {
    @Test
    void itemRenderingBindsRenderBlocksToTheCurrentWorld() {
        Minecraft mc = TestGame.get();
        // Clearing the field first proves that loading the world and rendering a frame make the
        // binding, rather than a value left over from an earlier test.
        BlockModel.setRenderBlocks(null);
        TestGame.run("world ItemsFirst", "frames 1");
        assertSame(mc.currentWorld, BlockModel.renderBlocks.blockAccess);
        TestGame.run("world ItemsSecond", "frames 1");
        assertSame(mc.currentWorld, BlockModel.renderBlocks.blockAccess);
    }
}
