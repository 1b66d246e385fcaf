/*
 * After the vanilla in-game overlay has drawn, draws the profiler's lines from ClientProfilerState
 * below it. To find the first free row, it recounts the lines vanilla shows, using the same
 * settings and whether the player has a clock, compass or calendar. Creative mode counts as having
 * all three. Nothing is drawn when there is no player or world, when overlays are hidden, when the
 * debug screen is on, when the profiler is off, or when it has no lines.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.render.Font;
import net.minecraft.core.item.ItemStack;
import net.minecraft.core.item.Items;
import net.minecraft.core.player.gamemode.Gamemode;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.weather.Weather;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HudIngame.class)
public abstract class HudIngameMixin {
	@Shadow
	protected Minecraft mc;
	@Shadow
	protected Font font;

	@Inject(method = "renderGameOverlay", at = @At("TAIL"))
	private void chandlersoptimizations$renderOverlayMarker(float partialTicks, boolean hasScreen, int mouseX, int mouseY, CallbackInfo ci) {
		if (this.mc == null || this.mc.thePlayer == null || this.mc.currentWorld == null) {
			return;
		}

		if (!this.mc.gameSettings.immersiveMode.drawOverlays()) {
			return;
		}

		int height = this.mc.resolution.getScaledHeightScreenCoords();
		// Screen padding is a fraction of one eighth of the scaled height: padding 0.5 at height
		// 240 gives 0.5*240/8 = 15, so text starts at x and y 17.
		int sp = (int)(this.mc.gameSettings.screenPadding.value * height / 8.0F);
		int tsp = 2 + sp;

		// Count the vanilla overlay lines so the profiler lines start below them
		int line = 0;
		int lineHeight = 10;
		boolean clock = false;
		boolean compass = false;
		boolean rotary = false;

		if (this.mc.thePlayer.getGamemode() == Gamemode.creative) {
			clock = true;
			compass = true;
			rotary = true;
		} else {
			// Scans every inventory slot; one matching item anywhere is enough to set its flag,
			// and extra copies change nothing.
			for (int i = 0; i < this.mc.thePlayer.inventory.getContainerSize(); ++i) {
				ItemStack itemstack = this.mc.thePlayer.inventory.getItem(i);
				if (itemstack != null) {
					if (itemstack.itemID == Items.TOOL_CLOCK.id) {
						clock = true;
					}
					if (itemstack.itemID == Items.TOOL_COMPASS.id) {
						compass = true;
					}
					if (itemstack.itemID == Items.TOOL_CALENDAR.id) {
						rotary = true;
					}
				}
			}
		}

		if (this.mc.gameSettings.versionInOverlay.value) {
			line++;
		}
		if (this.mc.gameSettings.fpsInOverlay.value) {
			line++;
		}
		// Coordinates take one line in overlay mode 0 and three in any other mode.
		if (compass && this.mc.gameSettings.overlayShowCoords.value) {
			int overlayMode = this.mc.gameSettings.overlayMode.value;
			if (overlayMode == 0) {
				line++;
			} else {
				line += 3;
			}
		}
		if (compass && this.mc.gameSettings.overlayShowDirection.value) {
			line++;
		}
		// Time takes one line in mode 0 and two otherwise.
		if (clock && this.mc.gameSettings.overlayShowTime.value) {
			int overlayMode = this.mc.gameSettings.overlayMode.value;
			if (overlayMode == 0) {
				line++;
			} else {
				line += 2;
			}
		}

		if (rotary) {
			if (this.mc.gameSettings.overlayShowSeason.value) {
				Season currentSeason = this.mc.currentWorld.getSeasonManager().getCurrentSeason();
				if (currentSeason != null) {
					line++;
				}
			}
			if (this.mc.gameSettings.overlayShowWeather.value) {
				Weather currentWeather = this.mc.currentWorld.getCurrentWeather();
				// Weather adds a line only when it is set and differs from the world type's
				// default weather.
				if (currentWeather != null && currentWeather != this.mc.currentWorld.worldType.getDefaultWeather()) {
					line++;
				}
			}
			if (this.mc.gameSettings.overlayShowBiome.value) {
				line++;
			}
		}

		if (this.mc.gameSettings.showDebugScreen.value || !ClientProfilerState.isProfilerEnabled()) {
			return;
		}

		String[] lines = ClientProfilerState.getOverlayLines();
		if (lines.length == 0) {
			return;
		}

		// Example: version and FPS shown, padding 0, so line = 2 and tsp = 2, giving baseY = 2 +
		// 2*10 = 22; each profiler line then sits 10 pixels below the one before.
		int baseY = tsp + line * lineHeight;
		for (int i = 0; i < lines.length; i++) {
			this.font.drawStringWithShadow(lines[i], tsp, baseY + i * lineHeight, 0xFFE0A0);
		}
	}
}
