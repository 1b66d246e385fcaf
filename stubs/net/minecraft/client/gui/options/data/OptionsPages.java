// Stand-in for Better Than Adventure (the game is not served by any registry): the pages of the options screen, built once at start.
package net.minecraft.client.gui.options.data;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.components.RangeOptionComponent;

public class OptionsPages {
    private static final Minecraft mc = Minecraft.getMinecraft();
    public static OptionsPage VIDEO;

    /**
     * Only one short page here; the game builds more.
     */
    public static void init() {
        VIDEO = new OptionsPage("options.page.video")
            .withComponent(new OptionsCategory("options.category.quality")
                .withComponent(new RangeOptionComponent(mc.gameSettings.renderDistance))
                .withComponent(new BooleanOptionComponent(mc.gameSettings.fog))
                .withComponent(new BooleanOptionComponent(mc.gameSettings.advancedOpenGL)));
    }
}
