// Stand-in for Better Than Adventure (the game is not served by any registry): a titled group of options.
package net.minecraft.client.gui.options.components;

import java.util.ArrayList;
import java.util.List;

public class OptionsCategory implements OptionsComponent {
    public final String translationKey;
    public final List<OptionsComponent> components = new ArrayList<OptionsComponent>();

    public OptionsCategory(String translationKey) {
        this.translationKey = translationKey;
    }

    public OptionsCategory withComponent(OptionsComponent component) {
        this.components.add(component);
        return this;
    }

    @Override
    public void describe(List<String> lines, String indent) {
        lines.add(indent + "category " + this.translationKey);
        for (OptionsComponent component : this.components) {
            component.describe(lines, indent + "  ");
        }
    }
}
