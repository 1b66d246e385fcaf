// Stand-in for Better Than Adventure (the game is not served by any registry): the typed commands that stand in for keyboard, mouse and screens, one a line:
// world NAME, frames N, key K, move X Y Z, look YAW PITCH, block X Y Z ID, options, toggle NAME,
// slide NAME V1 V2 ..., close, screen, quit.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.IntegerSliderElement;
import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.RangeOptionComponent;
import net.minecraft.client.gui.options.data.OptionsPages;

import org.lwjgl.input.Keyboard;

public class CommandConsole {
    private static final int SLIDER_Y = 50;

    private final Minecraft mc;
    private final PrintStream out;
    private int heldKey = -1;

    public CommandConsole(Minecraft mc, PrintStream out) {
        this.mc = mc;
        this.out = out;
    }

    public void run(BufferedReader in) throws IOException {
        String line;
        while (this.mc.running && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (!execute(line)) {
                    return;
                }
            } catch (RuntimeException e) {
                this.out.println("error: " + e);
            }
        }
    }

    public boolean execute(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "world":
                this.mc.startWorld(words[1], words[1], 0L);
                this.out.println("entered world " + words[1]);
                return true;
            case "frames":
                int frames = runFrames(Integer.parseInt(words[1]));
                this.out.println("rendered " + frames + " frames");
                return true;
            case "key":
                this.heldKey = "P".equalsIgnoreCase(words[1]) ? Keyboard.KEY_P : Integer.parseInt(words[1]);
                return true;
            case "move":
                this.mc.thePlayer.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), this.mc.thePlayer.yRot, this.mc.thePlayer.xRot);
                this.out.println("moved to " + words[1] + " " + words[2] + " " + words[3]);
                return true;
            case "look":
                this.mc.thePlayer.moveTo(this.mc.thePlayer.x, this.mc.thePlayer.y, this.mc.thePlayer.z, Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                this.out.println("looking at yaw " + words[1] + " pitch " + words[2]);
                return true;
            case "block":
                this.mc.currentWorld.setBlockId(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                this.out.println("set block " + words[1] + " " + words[2] + " " + words[3] + " to " + words[4]);
                return true;
            case "options":
                ScreenOptions screen = new ScreenOptions(this.mc, OptionsPages.VIDEO);
                this.mc.displayScreen(screen);
                List<String> lines = new ArrayList<String>();
                screen.page.describe(lines);
                lines.forEach(this.out::println);
                return true;
            case "toggle":
                BooleanOptionComponent toggle = findToggle(words[1]);
                toggle.click();
                this.out.println("toggle " + toggle.option.name + ": " + toggle.option.value);
                return true;
            case "slide":
                slide(words);
                return true;
            case "close":
                this.mc.displayScreen(null);
                this.out.println("closed screen");
                return true;
            case "screen":
                for (String drawn : this.mc.font.getLastFrame()) {
                    this.out.println(drawn);
                }
                for (String chat : this.mc.hudIngame.chatLines) {
                    this.out.println("chat: " + chat);
                }
                if (this.mc.currentWorld != null) {
                    this.out.println("chunks: " + this.mc.currentWorld.chunkProvider.getInfoString());
                }
                return true;
            case "quit":
                this.out.println("saving and quitting");
                return false;
            default:
                this.out.println("unknown command: " + words[0]);
                return true;
        }
    }

    public int runFrames(int count) {
        int frames = 0;
        while (frames < count && this.mc.running) {
            if (this.heldKey >= 0) {
                Keyboard.setKeyDown(this.heldKey, true);
            }
            this.mc.runFrame();
            if (this.heldKey >= 0) {
                Keyboard.setKeyDown(this.heldKey, false);
                this.heldKey = -1;
            }
            frames++;
        }
        return frames;
    }

    private BooleanOptionComponent findToggle(String name) {
        for (BooleanOptionComponent component : OptionsPages.VIDEO.find(BooleanOptionComponent.class)) {
            if (component.option.name.equals(name)) {
                return component;
            }
        }
        throw new IllegalArgumentException("no toggle " + name + " in the video options");
    }

    private void slide(String[] words) {
        RangeOptionComponent component = null;
        for (RangeOptionComponent candidate : OptionsPages.VIDEO.find(RangeOptionComponent.class)) {
            if (candidate.option.name.equals(words[1])) {
                component = candidate;
            }
        }
        if (component == null) {
            throw new IllegalArgumentException("no slider " + words[1] + " in the video options");
        }
        IntegerSliderElement slider = component.slider;
        int x = 0;
        for (int i = 2; i < words.length; ++i) {
            x = slider.xForIndex(Integer.parseInt(words[i]) - component.option.min);
            if (i == 2) {
                slider.mouseClicked(this.mc, x, SLIDER_Y);
            } else {
                slider.mouseDragged(this.mc, x, SLIDER_Y);
            }
            this.out.println("slider label: " + slider.displayString + " (option " + component.option.value + ")");
        }
        slider.mouseReleased(x, SLIDER_Y);
        this.out.println("released: " + component.option.name + " = " + component.option.value);
    }
}
