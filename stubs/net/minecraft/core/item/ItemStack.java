// Stand-in for Better Than Adventure (the game is not served by any registry): a stack of items or blocks (ids below 256 are blocks).
package net.minecraft.core.item;

public class ItemStack {
    public final int itemID;
    public int stackSize;

    public ItemStack(int itemID, int stackSize) {
        this.itemID = itemID;
        this.stackSize = stackSize;
    }
}
