// Stand-in for Better Than Adventure (the game is not served by any registry): the particle engine; the stand-in world makes no particles.
package net.minecraft.client.render;

import net.minecraft.client.render.camera.ICamera;

public class ParticleEngine {
    public void renderLitParticles(ICamera camera, float partialTick) {
    }

    public void renderParticles(ICamera camera, float partialTick) {
    }

    public int countParticles() {
        return 0;
    }
}
