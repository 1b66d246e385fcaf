// Stand-in for Better Than Adventure (the game is not served by any registry): renders a frame: the world in the game's order, then the HUD and the open screen.
package net.minecraft.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;

import org.lwjgl.opengl.GL11;

public class WorldRenderer {
    public Minecraft mc;

    public WorldRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /**
     * Empty in this stub, unlike the game, which updates per-tick renderer state here.
     */
    public void updateRenderer() {
    }

    public void updateCameraAndRender(float partialTick) {
        this.mc.font.beginFrame();
        this.updateRenderer();
        if (this.mc.currentWorld != null) {
            this.renderWorld(partialTick, 0L);
            // The mouse position is passed as 0, 0 in this stub, unlike the game, which passes the
            // scaled mouse coordinates.
            this.mc.hudIngame.renderGameOverlay(partialTick, this.mc.currentScreen != null, 0, 0);
        }
        if (this.mc.currentScreen != null) {
            this.mc.currentScreen.render(0, 0, partialTick);
        }
    }

    /**
     * This stub ignores updateRenderersUntil and sets up no projection, unlike the game, which
     * uses that time as a deadline for rebuilding chunk renderers.
     */
    public void renderWorld(float partialTick, long updateRenderersUntil) {
        ICamera camera = this.mc.activeCamera;
        GL11.glEnable(GL11.GL_FOG);
        this.mc.renderGlobal.drawSky(partialTick);
        CameraFrustum frustum = new CameraFrustum(camera, (this.mc.gameSettings.renderDistance.value + 2) * 16.0D * Math.sqrt(2.0D));
        this.mc.renderGlobal.clipRenderersByFrustum(frustum, partialTick);
        this.mc.renderGlobal.updateRenderers(camera);
        this.mc.terrainRenderer.renderSolidTerrain(partialTick);
        this.mc.renderGlobal.renderEntities(camera, partialTick);
        this.mc.particleEngine.renderLitParticles(camera, partialTick);
        this.mc.particleEngine.renderParticles(camera, partialTick);
        this.mc.terrainRenderer.renderTranslucentTerrain(partialTick);
        this.renderRainSnow(partialTick);
        this.mc.renderGlobal.renderClouds(partialTick);
    }

    /**
     * Empty in this stub, unlike the game, which draws rain and snow here.
     */
    protected void renderRainSnow(float partialTick) {
    }
}
