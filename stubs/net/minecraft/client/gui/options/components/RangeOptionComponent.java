// Stand-in for Better Than Adventure (the game is not served by any registry): a slider for a range option.
package net.minecraft.client.gui.options.components;

import java.util.List;

import net.minecraft.client.gui.IntegerSliderElement;
import net.minecraft.client.option.OptionRange;

public class RangeOptionComponent implements OptionsComponent {
    public final OptionRange option;
    public final IntegerSliderElement slider;

    public RangeOptionComponent(OptionRange option) {
        this.option = option;
        this.slider = new IntegerSliderElement(100, 40, option, option.value - option.min, option.getValueCount());
    }

    @Override
    public void describe(List<String> lines, String indent) {
        lines.add(indent + "slider " + this.option.name + ": " + this.option.value + " of " + this.option.min + ".." + this.option.max);
    }
}
