// Stand-in for Better Than Adventure (the game is not served by any registry): the input devices a key binding may use.
package net.minecraft.client.input;

public enum InputDevice {
    keyboard,
    mouse
}
