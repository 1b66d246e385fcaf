// Stand-in for Better Than Adventure (the game is not served by any registry): the game's options, read from and written to options.txt as name:value lines.
package net.minecraft.client.option;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.ScreenOptions;

public class GameSettings {
    public static final List<Option<?>> options = new ArrayList<Option<?>>();

    private final File optionsFile;
    public OptionRange renderDistance = new OptionRange(this, "renderDistance", 8, 2, 32);
    public OptionBoolean enableMultiDrawRendering = new OptionBoolean(this, "enableMultiDrawRendering", false);
    public OptionBoolean advancedOpenGL = new OptionBoolean(this, "advancedOpenGL", false);
    public OptionBoolean fog = new OptionBoolean(this, "fog", true);
    public OptionInteger fancyGraphics = new OptionInteger(this, "fancyGraphics", 1);
    public OptionBoolean versionInOverlay = new OptionBoolean(this, "versionInOverlay", true);
    public OptionBoolean fpsInOverlay = new OptionBoolean(this, "fpsInOverlay", true);
    public OptionBoolean overlayShowCoords = new OptionBoolean(this, "overlayShowCoords", true);
    public OptionBoolean overlayShowDirection = new OptionBoolean(this, "overlayShowDirection", true);
    public OptionBoolean overlayShowTime = new OptionBoolean(this, "overlayShowTime", true);
    public OptionBoolean overlayShowSeason = new OptionBoolean(this, "overlayShowSeason", true);
    public OptionBoolean overlayShowWeather = new OptionBoolean(this, "overlayShowWeather", true);
    public OptionBoolean overlayShowBiome = new OptionBoolean(this, "overlayShowBiome", true);
    public OptionBoolean showDebugScreen = new OptionBoolean(this, "showDebugScreen", false);
    public OptionInteger overlayMode = new OptionInteger(this, "overlayMode", 0);
    public OptionFloat screenPadding = new OptionFloat(this, "screenPadding", 0.0F);
    public OptionImmersiveMode immersiveMode = new OptionImmersiveMode(this, "immersiveMode", 0);

    public GameSettings(Minecraft minecraft, File runDirectory) {
        this.optionsFile = new File(runDirectory, "options.txt");
        this.loadOptions();
        this.saveOptions();
    }

    public Option<?> getOption(String name) {
        for (Option<?> option : options) {
            if (option.gameSettings == this && option.name.equals(name)) {
                return option;
            }
        }
        return null;
    }

    void optionChanged(Option<?> option) {
        if (option == this.renderDistance || option == this.fancyGraphics) {
            ScreenOptions.queueReload = true;
        }
    }

    @SuppressWarnings("unchecked")
    public void loadOptions() {
        if (!this.optionsFile.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(this.optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                Option<Object> option = colon > 0 ? (Option<Object>) getOption(line.substring(0, colon)) : null;
                if (option != null) {
                    try {
                        option.value = option.parse(line.substring(colon + 1));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + this.optionsFile, e);
        }
    }

    public void saveOptions() {
        List<String> lines = new ArrayList<String>();
        for (Option<?> option : options) {
            if (option.gameSettings == this) {
                lines.add(option.name + ":" + option.value);
            }
        }
        try {
            File directory = this.optionsFile.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            Files.write(this.optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + this.optionsFile, e);
        }
    }
}
