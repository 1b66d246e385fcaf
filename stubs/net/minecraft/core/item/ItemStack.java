// Stand-in for Better Than Adventure (the game is not served by any registry): a stack of an item or block (ids below 256 are blocks).
package net.minecraft.core.item;

public class ItemStack {
    public final int itemID;

    public ItemStack(int itemID) {
        this.itemID = itemID;
    }
}
