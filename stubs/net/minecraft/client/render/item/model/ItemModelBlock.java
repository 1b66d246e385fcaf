// Stand-in for Better Than Adventure (the game is not served by any registry): draws an item stack: blocks through BlockModel.renderBlocks, lit by the world it reads.
package net.minecraft.client.render.item.model;

import net.minecraft.client.render.Font;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.item.ItemStack;

public class ItemModelBlock {
    /**
     * font, x and y are ignored here; the game draws the stack at that screen position.
     */
    public void renderItemIntoGui(Font font, ItemStack stack, int x, int y) {
        drawBlock(stack);
    }

    public void renderItem(ItemStack stack) {
        drawBlock(stack);
    }

    public void renderAsItemEntity(ItemStack stack) {
        drawBlock(stack);
    }

    public void renderItemInWorld(ItemStack stack) {
        drawBlock(stack);
    }

    private void drawBlock(ItemStack stack) {
        if (stack.itemID >= 256) {
            return;
        }
        BlockModel.renderBlocks.renderBlockOnInventory(Tessellator.instance, BlockModel.forBlock(stack.itemID));
        Tessellator.instance.draw();
    }
}
