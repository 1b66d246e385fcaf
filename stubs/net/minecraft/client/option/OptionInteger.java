// Stand-in for Better Than Adventure (the game is not served by any registry): an integer option.
package net.minecraft.client.option;

public class OptionInteger extends Option<Integer> {
    public OptionInteger(GameSettings gameSettings, String name, int value) {
        super(gameSettings, name, value);
    }

    @Override
    public Integer parse(String text) {
        return Integer.parseInt(text);
    }
}
