// Stand-in for Better Than Adventure (the game is not served by any registry): an integer option within a range.
package net.minecraft.client.option;

public class OptionRange extends OptionToggleable<Integer> {
    public final int min;
    public final int max;

    public OptionRange(GameSettings gameSettings, String name, int value, int min, int max) {
        super(gameSettings, name, value);
        this.min = min;
        this.max = max;
    }

    public int getValueCount() {
        return this.max - this.min + 1;
    }

    @Override
    public void setValueWithIndex(int index) {
        set(this.min + Math.max(0, Math.min(index, this.max - this.min)));
    }

    @Override
    public Integer parse(String text) {
        return Math.max(this.min, Math.min(Integer.parseInt(text), this.max));
    }
}
