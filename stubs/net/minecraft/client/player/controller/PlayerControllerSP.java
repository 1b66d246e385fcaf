// Stand-in for Better Than Adventure (the game is not served by any registry): the single-player controller.
package net.minecraft.client.player.controller;

import net.minecraft.client.Minecraft;

public class PlayerControllerSP extends PlayerController {
    public PlayerControllerSP(Minecraft mc) {
        super(mc);
    }
}
