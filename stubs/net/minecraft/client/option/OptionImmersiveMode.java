// Stand-in for Better Than Adventure (the game is not served by any registry): the immersive mode option: 0 draws the overlays, higher modes hide them.
package net.minecraft.client.option;

public class OptionImmersiveMode extends OptionInteger {
    public OptionImmersiveMode(GameSettings gameSettings, String name, int value) {
        super(gameSettings, name, value);
    }

    public boolean drawOverlays() {
        return this.value == 0;
    }
}
