// Stand-in for Better Than Adventure (the game is not served by any registry): the options screen; renderers are reloaded on close when an option asked for it.
package net.minecraft.client.gui.options;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.options.data.OptionsPage;

public class ScreenOptions extends Screen {
    public static boolean queueReload;

    public final OptionsPage page;

    public ScreenOptions(Minecraft mc, OptionsPage page) {
        super(mc);
        this.page = page;
    }

    /**
     * Lists the page as text; the game draws its widgets.
     */
    @Override
    public void render(int mouseX, int mouseY, float partialTick) {
        List<String> lines = new ArrayList<String>();
        this.page.describe(lines);
        for (int i = 0; i < lines.size(); ++i) {
            this.mc.font.drawStringWithShadow(lines.get(i), 20, 20 + i * 10, 0xFFFFFF);
        }
    }

    @Override
    public void onClose() {
        this.mc.gameSettings.saveOptions();
        if (queueReload && this.mc.renderGlobal != null) {
            this.mc.renderGlobal.loadRenderers();
        }
        queueReload = false;
    }
}
