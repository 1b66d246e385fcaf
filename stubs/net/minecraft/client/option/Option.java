// Stand-in for Better Than Adventure (the game is not served by any registry): an option; it registers itself in GameSettings.options and calls its callbacks when its value changes.
package net.minecraft.client.option;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class Option<T> {
    public final GameSettings gameSettings;
    public final String name;
    public T value;
    private final List<Consumer<Option<T>>> callbacks = new ArrayList<Consumer<Option<T>>>();

    protected Option(GameSettings gameSettings, String name, T value) {
        this.gameSettings = gameSettings;
        this.name = name;
        this.value = value;
        GameSettings.options.add(this);
    }

    public Option<T> addCallback(Consumer<Option<T>> callback) {
        this.callbacks.add(callback);
        return this;
    }

    public void set(T value) {
        if (value.equals(this.value)) {
            return;
        }
        this.value = value;
        this.gameSettings.optionChanged(this);
        for (Consumer<Option<T>> callback : this.callbacks) {
            callback.accept(this);
        }
    }

    public abstract T parse(String text);

    public String getDisplayStringValue() {
        return String.valueOf(this.value);
    }
}
