// Stand-in for Better Than Adventure (the game is not served by any registry): the item registry, with the tools the HUD looks for.
package net.minecraft.core.item;

public final class Items {
    public static final Item TOOL_COMPASS = new Item(16641);
    public static final Item TOOL_CLOCK = new Item(16665);
    public static final Item TOOL_CALENDAR = new Item(16666);

    private Items() {
    }
}
