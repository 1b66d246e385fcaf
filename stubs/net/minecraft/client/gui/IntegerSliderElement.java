// Stand-in for Better Than Adventure (the game is not served by any registry): a slider over the values of an option; a press or drag sets the option to the value under the mouse.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.option.OptionToggleable;

public class IntegerSliderElement extends ButtonElement {
    private static final int STEP_WIDTH = 4;

    private OptionToggleable<?> option;
    public int sliderValue;
    private final int valueCount;
    private boolean dragging;

    public IntegerSliderElement(int xPosition, int yPosition, OptionToggleable<?> option, int valueIndex, int valueCount) {
        super(xPosition, yPosition, valueCount * STEP_WIDTH, null);
        this.option = option;
        this.sliderValue = valueIndex;
        this.valueCount = valueCount;
        this.displayString = label();
    }

    public OptionToggleable<?> getOption() {
        return this.option;
    }

    private String label() {
        return this.option.name + ": " + this.option.getDisplayStringValue();
    }

    public int xForIndex(int index) {
        return this.xPosition + index * STEP_WIDTH + STEP_WIDTH / 2;
    }

    private int indexAt(int x) {
        return Math.max(0, Math.min((x - this.xPosition) / STEP_WIDTH, this.valueCount - 1));
    }

    public boolean mouseClicked(Minecraft mc, int x, int y) {
        if (!isInside(x, y)) {
            return false;
        }
        this.dragging = true;
        this.sliderValue = indexAt(x);
        this.option.setValueWithIndex(this.sliderValue);
        this.displayString = label();
        return true;
    }

    public void mouseDragged(Minecraft mc, int x, int y) {
        if (!this.dragging) {
            return;
        }
        this.sliderValue = indexAt(x);
        this.option.setValueWithIndex(this.sliderValue);
        this.displayString = label();
    }

    public void mouseReleased(int x, int y) {
        this.dragging = false;
        this.displayString = label();
    }
}
