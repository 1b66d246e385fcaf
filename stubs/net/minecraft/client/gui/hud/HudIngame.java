// Stand-in for Better Than Adventure (the game is not served by any registry): the in-game HUD: the hotbar, the overlay lines chosen by the options, and the chat.
package net.minecraft.client.gui.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.PlayerLocal;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.render.Font;
import net.minecraft.client.render.item.model.ItemModelBlock;
import net.minecraft.core.item.ItemStack;
import net.minecraft.core.item.Items;
import net.minecraft.core.player.gamemode.Gamemode;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.weather.Weather;

public class HudIngame {
    private static final String[] DIRECTIONS = {"south", "west", "north", "east"};

    protected Minecraft mc;
    protected Font font;
    public final List<String> chatLines = new ArrayList<String>();
    private final ItemModelBlock itemModel = new ItemModelBlock();

    public HudIngame(Minecraft mc) {
        this.mc = mc;
        this.font = mc.font;
    }

    /**
     * Messages are kept forever and all of them are drawn here, whereas the game's chat caps its
     * history and fades old lines.
     */
    public void addChatMessage(String message) {
        this.chatLines.add(message);
    }

    public void renderGameOverlay(float partialTicks, boolean hasScreen, int mouseX, int mouseY) {
        PlayerLocal player = this.mc.thePlayer;
        if (player == null || this.mc.currentWorld == null) {
            return;
        }
        int height = this.mc.resolution.getScaledHeightScreenCoords();
        int width = this.mc.resolution.getScaledWidthScreenCoords();
        for (int slot = 0; slot < 9; ++slot) {
            ItemStack stack = player.inventory.getItem(slot);
            if (stack != null) {
                this.itemModel.renderItemIntoGui(this.font, stack, width / 2 - 90 + slot * 20, height - 19);
            }
        }
        GameSettings settings = this.mc.gameSettings;
        if (settings.immersiveMode.drawOverlays()) {
            drawOverlayLines(settings, player, 2 + (int) (settings.screenPadding.value * height / 8.0F));
        }
        for (int i = 0; i < this.chatLines.size(); ++i) {
            this.font.drawStringWithShadow(this.chatLines.get(i), 2, height - 40 - (this.chatLines.size() - 1 - i) * 10, 0xFFFFFF);
        }
    }

    private void drawOverlayLines(GameSettings settings, PlayerLocal player, int x) {
        boolean creative = player.getGamemode() == Gamemode.creative;
        boolean clock = creative || holds(player, Items.TOOL_CLOCK.id);
        boolean compass = creative || holds(player, Items.TOOL_COMPASS.id);
        boolean calendar = creative || holds(player, Items.TOOL_CALENDAR.id);
        boolean detailed = settings.overlayMode.value != 0;
        List<String> lines = new ArrayList<String>();
        if (settings.versionInOverlay.value) {
            lines.add("Better than Adventure! (stand-in)");
        }
        if (settings.fpsInOverlay.value) {
            lines.add(this.mc.fps + " fps");
        }
        if (compass && settings.overlayShowCoords.value) {
            if (detailed) {
                lines.add(String.format("X: %.1f", player.x));
                lines.add(String.format("Y: %.1f", player.y));
                lines.add(String.format("Z: %.1f", player.z));
            } else {
                lines.add(String.format("X: %.0f Y: %.0f Z: %.0f", player.x, player.y, player.z));
            }
        }
        if (compass && settings.overlayShowDirection.value) {
            lines.add("Facing: " + DIRECTIONS[Math.floorMod(Math.round(player.yRot / 90.0F), 4)]);
        }
        long time = this.mc.currentWorld.getWorldTime();
        if (clock && settings.overlayShowTime.value) {
            String clockTime = String.format("%02d:%02d", (time / 1000L + 6L) % 24L, time % 1000L * 60L / 1000L);
            if (detailed) {
                lines.add("Day " + (time / 24000L + 1L));
                lines.add(clockTime);
            } else {
                lines.add("Time: " + clockTime);
            }
        }
        if (calendar) {
            Season season = this.mc.currentWorld.getSeasonManager().getCurrentSeason();
            if (settings.overlayShowSeason.value && season != null) {
                lines.add("Season: " + season.name);
            }
            Weather weather = this.mc.currentWorld.getCurrentWeather();
            if (settings.overlayShowWeather.value && weather != null && weather != this.mc.currentWorld.worldType.getDefaultWeather()) {
                lines.add("Weather: " + weather.name);
            }
            if (settings.overlayShowBiome.value) {
                // The biome is always Plains in this stub, unlike the game, which shows the biome
                // at the player's position.
                lines.add("Biome: Plains");
            }
        }
        for (int i = 0; i < lines.size(); ++i) {
            this.font.drawStringWithShadow(lines.get(i), x, x + i * 10, 0xFFFFFF);
        }
    }

    private static boolean holds(PlayerLocal player, int itemId) {
        for (int slot = 0; slot < player.inventory.getContainerSize(); ++slot) {
            ItemStack stack = player.inventory.getItem(slot);
            if (stack != null && stack.itemID == itemId) {
                return true;
            }
        }
        return false;
    }
}
