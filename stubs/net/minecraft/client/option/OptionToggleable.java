// Stand-in for Better Than Adventure (the game is not served by any registry): an option whose values can be stepped through by index.
package net.minecraft.client.option;

public abstract class OptionToggleable<T> extends Option<T> {
    protected OptionToggleable(GameSettings gameSettings, String name, T value) {
        super(gameSettings, name, value);
    }

    public abstract void setValueWithIndex(int index);
}
