// Stand-in for Better Than Adventure (the game is not served by any registry): the game modes.
package net.minecraft.core.player.gamemode;

public final class Gamemode {
    public static final Gamemode survival = new Gamemode("survival");
    public static final Gamemode creative = new Gamemode("creative");

    public final String name;

    private Gamemode(String name) {
        this.name = name;
    }
}
