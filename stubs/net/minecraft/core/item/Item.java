// Stand-in for Better Than Adventure (the game is not served by any registry): an item type.
package net.minecraft.core.item;

public class Item {
    public final int id;

    public Item(int id) {
        this.id = id;
    }
}
