// Stand-in for Better Than Adventure (the game is not served by any registry): a screen drawn over the world.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Screen {
    protected final Minecraft mc;

    public Screen(Minecraft mc) {
        this.mc = mc;
    }

    /**
     * Draws nothing here; the game draws the screen's buttons.
     */
    public void render(int mouseX, int mouseY, float partialTick) {
    }

    public void onClose() {
    }
}
