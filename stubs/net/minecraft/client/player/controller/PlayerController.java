// Stand-in for Better Than Adventure (the game is not served by any registry): the player's controller.
package net.minecraft.client.player.controller;

import net.minecraft.client.Minecraft;

public class PlayerController {
    protected final Minecraft mc;

    public PlayerController(Minecraft mc) {
        this.mc = mc;
    }
}
