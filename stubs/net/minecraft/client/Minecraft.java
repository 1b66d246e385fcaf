// Stand-in for Better Than Adventure (the game is not served by any registry): the game client: its start, its frame loop and its worlds.
// The loop runs the frames asked for by the typed commands of CommandConsole, read between frames.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.entity.player.PlayerLocal;
import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.gui.options.data.OptionsPages;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.player.controller.PlayerController;
import net.minecraft.client.player.controller.PlayerControllerSP;
import net.minecraft.client.render.Font;
import net.minecraft.client.render.OpenGLHelper;
import net.minecraft.client.render.ParticleEngine;
import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.ScaledResolution;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.camera.EntityCamera;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.TerrainRenderer;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.world.save.ISaveFormat;
import net.minecraft.core.world.save.SaveFormat;

import org.lwjgl.input.Keyboard;

public class Minecraft {
    private static Minecraft instance;

    public final File runDirectory;
    public GameSettings gameSettings;
    public WorldClient currentWorld;
    public PlayerLocal thePlayer;
    public ICamera activeCamera;
    public Screen currentScreen;
    public Font font;
    public HudIngame hudIngame;
    public ParticleEngine particleEngine = new ParticleEngine();
    public PlayerController playerController;
    public RenderGlobal renderGlobal;
    public WorldRenderer worldRenderer;
    /**
     * This stub fixes the resolution at 854 by 480 at scale 2, unlike the game, which works it out
     * from the window size and the GUI scale option.
     */
    public ScaledResolution resolution = new ScaledResolution(854, 480, 2);
    public TerrainRenderer terrainRenderer;
    public boolean running = true;
    public int fps;
    private final SaveFormat saveFormat;
    private int framesThisSecond;
    private long secondStartMillis = System.currentTimeMillis();

    public Minecraft(File runDirectory) {
        instance = this;
        this.runDirectory = runDirectory;
        this.saveFormat = new SaveFormat(new File(runDirectory, "saves"));
    }

    public static Minecraft getMinecraft() {
        return instance;
    }

    public static void main(String[] args) throws IOException {
        Minecraft minecraft = new Minecraft(new File("run"));
        minecraft.startGame();
        new CommandConsole(minecraft, new PrintStream(System.out, true, "UTF-8"))
            .run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        minecraft.shutdown();
        System.exit(0);
    }

    public void startGame() {
        Keyboard.create();
        this.font = new Font();
        this.gameSettings = new GameSettings(this, this.runDirectory);
        if (this.terrainRenderer == null) {
            this.terrainRenderer = this.gameSettings.enableMultiDrawRendering.value && OpenGLHelper.gl20
                ? new TerrainRendererMultiDraw(this)
                : new TerrainRendererLegacy(this);
        }
        this.hudIngame = new HudIngame(this);
        this.renderGlobal = new RenderGlobal(this);
        this.worldRenderer = new WorldRenderer(this);
        this.playerController = new PlayerControllerSP(this);
        BlockModel.setRenderBlocks(new RenderBlocks());
        OptionsPages.init();
    }

    public void runFrame() {
        // This stub runs exactly one tick per frame, so world time advances by one each frame. The
        // game runs as many ticks as its timer allows, about 20 a second.
        this.runTick();
        // This stub always passes a partial tick of 1, unlike the game, which passes its timer's
        // partial tick.
        this.worldRenderer.updateCameraAndRender(1.0F);
        this.screenshotListener();
        this.framesThisSecond++;
        long now = System.currentTimeMillis();
        if (now - this.secondStartMillis >= 1000L) {
            this.fps = this.framesThisSecond;
            this.framesThisSecond = 0;
            this.secondStartMillis = now;
        }
    }

    public void runTick() {
        if (this.currentWorld != null && this.thePlayer != null) {
            this.currentWorld.setWorldTime(this.currentWorld.getWorldTime() + 1L);
            this.thePlayer.tick();
            this.currentWorld.chunkProviderStatic.setCurrentChunkOver((int) Math.floor(this.thePlayer.x) >> 4, (int) Math.floor(this.thePlayer.z) >> 4);
        }
    }

    /**
     * An empty body in this stub, unlike the game, which saves a screenshot here when the
     * screenshot key is pressed.
     */
    public void screenshotListener() {
    }

    public void displayScreen(Screen screen) {
        if (this.currentScreen != null && this.currentScreen != screen) {
            this.currentScreen.onClose();
        }
        this.currentScreen = screen;
    }

    public ISaveFormat getSaveFormat() {
        return this.saveFormat;
    }

    public void startWorld(String fileName, String displayName, long seed) {
        if (this.currentWorld != null) {
            leaveWorld();
        }
        WorldClient world = new WorldClient(this, this.saveFormat.getSaveDirectory(fileName), displayName, seed != 0L ? seed : fileName.hashCode());
        PlayerLocal player = new PlayerLocal();
        if (world.levelData.containsKey("playerX")) {
            player.moveTo(Double.parseDouble(world.levelData.getProperty("playerX")), Double.parseDouble(world.levelData.getProperty("playerY")),
                Double.parseDouble(world.levelData.getProperty("playerZ")), Float.parseFloat(world.levelData.getProperty("playerYaw")),
                Float.parseFloat(world.levelData.getProperty("playerPitch")));
        } else {
            player.moveTo(8.5D, world.getHeightValue(8, 8) + 2.0D, 8.5D, 0.0F, 20.0F);
        }
        this.currentWorld = world;
        this.thePlayer = player;
        this.activeCamera = new EntityCamera(player);
        world.chunkProviderStatic.setCurrentChunkOver((int) Math.floor(player.x) >> 4, (int) Math.floor(player.z) >> 4);
        this.renderGlobal.changeWorld(world);
        saveWorld();
    }

    public void saveWorld() {
        if (this.currentWorld == null) {
            return;
        }
        this.currentWorld.levelData.setProperty("playerX", Double.toString(this.thePlayer.x));
        this.currentWorld.levelData.setProperty("playerY", Double.toString(this.thePlayer.y));
        this.currentWorld.levelData.setProperty("playerZ", Double.toString(this.thePlayer.z));
        this.currentWorld.levelData.setProperty("playerYaw", Float.toString(this.thePlayer.yRot));
        this.currentWorld.levelData.setProperty("playerPitch", Float.toString(this.thePlayer.xRot));
        try {
            this.currentWorld.saveWorld(null);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save the world", e);
        }
    }

    public void leaveWorld() {
        saveWorld();
        this.currentWorld.chunkProviderStatic.unloadAllChunks();
        this.currentWorld = null;
        this.thePlayer = null;
        this.activeCamera = null;
        this.renderGlobal.changeWorld(null);
    }

    public void shutdown() {
        displayScreen(null);
        if (this.currentWorld != null) {
            leaveWorld();
        }
        this.gameSettings.saveOptions();
        Keyboard.destroy();
    }
}
