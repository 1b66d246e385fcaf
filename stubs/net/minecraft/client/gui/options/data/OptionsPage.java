// Stand-in for Better Than Adventure (the game is not served by any registry): a page of the options screen.
package net.minecraft.client.gui.options.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.components.OptionsComponent;

public class OptionsPage {
    public final String translationKey;
    public final List<OptionsComponent> components = new ArrayList<OptionsComponent>();

    public OptionsPage(String translationKey) {
        this.translationKey = translationKey;
    }

    public OptionsPage withComponent(OptionsComponent component) {
        this.components.add(component);
        return this;
    }

    public void describe(List<String> lines) {
        lines.add("page " + this.translationKey);
        for (OptionsComponent component : this.components) {
            component.describe(lines, "  ");
        }
    }

    public <T extends OptionsComponent> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(this.components, type, found);
        return found;
    }

    private static <T extends OptionsComponent> void collect(List<OptionsComponent> components, Class<T> type, List<T> found) {
        for (OptionsComponent component : components) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof OptionsCategory) {
                collect(((OptionsCategory) component).components, type, found);
            }
        }
    }
}
