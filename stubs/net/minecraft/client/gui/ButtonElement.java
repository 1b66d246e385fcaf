// Stand-in for Better Than Adventure (the game is not served by any registry): a button with a label.
package net.minecraft.client.gui;

public class ButtonElement {
    public int xPosition;
    public int yPosition;
    public int width;
    public String displayString;

    public ButtonElement(int xPosition, int yPosition, int width, String displayString) {
        this.xPosition = xPosition;
        this.yPosition = yPosition;
        this.width = width;
        this.displayString = displayString;
    }

    public boolean isInside(int x, int y) {
        return x >= this.xPosition && x < this.xPosition + this.width && y >= this.yPosition && y < this.yPosition + 20;
    }
}
