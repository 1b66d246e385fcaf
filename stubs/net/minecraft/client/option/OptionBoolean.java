// Stand-in for Better Than Adventure (the game is not served by any registry): an on/off option.
package net.minecraft.client.option;

public class OptionBoolean extends OptionToggleable<Boolean> {
    public OptionBoolean(GameSettings gameSettings, String name, boolean value) {
        super(gameSettings, name, value);
    }

    public void toggle() {
        set(!this.value);
    }

    @Override
    public void setValueWithIndex(int index) {
        set(index != 0);
    }

    @Override
    public Boolean parse(String text) {
        return Boolean.parseBoolean(text);
    }
}
