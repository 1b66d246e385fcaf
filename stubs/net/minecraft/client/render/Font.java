// Stand-in for Better Than Adventure (the game is not served by any registry): the font renderer; it records each string drawn in a frame with its position.
package net.minecraft.client.render;

import java.util.ArrayList;
import java.util.List;

public class Font {
    private final List<String> frame = new ArrayList<String>();

    public void beginFrame() {
        this.frame.clear();
    }

    public List<String> getLastFrame() {
        return this.frame;
    }

    /**
     * Each character counts as 6 wide here; the game measures each glyph.
     */
    public int drawStringWithShadow(String text, int x, int y, int color) {
        this.frame.add("y=" + y + " " + text);
        return x + text.length() * 6;
    }
}
