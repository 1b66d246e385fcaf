// Stand-in for Better Than Adventure (the game is not served by any registry): a key binding; it reads the keyboard state of its own key.
package net.minecraft.client.option;

import net.minecraft.client.input.InputDevice;

import org.lwjgl.input.Keyboard;

public class KeyBinding {
    public final String name;
    private InputDevice device = InputDevice.keyboard;
    private int keyCode;

    public KeyBinding(String name) {
        this.name = name;
    }

    public KeyBinding setDefault(InputDevice device, int keyCode) {
        this.device = device;
        this.keyCode = keyCode;
        return this;
    }

    public boolean isPressed() {
        return this.device == InputDevice.keyboard && Keyboard.isKeyDown(this.keyCode);
    }
}
