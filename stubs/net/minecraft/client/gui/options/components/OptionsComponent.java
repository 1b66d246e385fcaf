// Stand-in for Better Than Adventure (the game is not served by any registry): an entry of an options page.
package net.minecraft.client.gui.options.components;

import java.util.List;

public interface OptionsComponent {
    void describe(List<String> lines, String indent);
}
