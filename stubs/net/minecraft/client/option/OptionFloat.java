// Stand-in for Better Than Adventure (the game is not served by any registry): a float option.
package net.minecraft.client.option;

public class OptionFloat extends Option<Float> {
    public OptionFloat(GameSettings gameSettings, String name, float value) {
        super(gameSettings, name, value);
    }

    @Override
    public Float parse(String text) {
        return Float.parseFloat(text);
    }
}
