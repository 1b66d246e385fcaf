// Stand-in for Better Than Adventure (the game is not served by any registry): the player's inventory; the first 9 slots are the hotbar.
package net.minecraft.core.player.inventory.container;

import net.minecraft.core.item.ItemStack;

public class ContainerInventory {
    public final ItemStack[] mainInventory = new ItemStack[36];

    /**
     * Only the 36 main slots; the game also counts four armour slots.
     */
    public int getContainerSize() {
        return this.mainInventory.length;
    }

    public ItemStack getItem(int slot) {
        return this.mainInventory[slot];
    }
}
