// Stand-in for Better Than Adventure (the game is not served by any registry): an on/off toggle for an option.
package net.minecraft.client.gui.options.components;

import java.util.List;

import net.minecraft.client.option.OptionBoolean;

public class BooleanOptionComponent implements OptionsComponent {
    public final OptionBoolean option;

    public BooleanOptionComponent(OptionBoolean option) {
        this.option = option;
    }

    public void click() {
        this.option.toggle();
    }

    @Override
    public void describe(List<String> lines, String indent) {
        lines.add(indent + "toggle " + this.option.name + ": " + this.option.value);
    }
}
