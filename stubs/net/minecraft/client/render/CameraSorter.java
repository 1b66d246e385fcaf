// Stand-in for Better Than Adventure (the game is not served by any registry): orders chunk renderers near to far from the camera.
package net.minecraft.client.render;

import java.util.Comparator;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

public class CameraSorter implements Comparator<ChunkRenderer> {
    private final ICamera camera;

    public CameraSorter(ICamera camera) {
        this.camera = camera;
    }

    @Override
    public int compare(ChunkRenderer a, ChunkRenderer b) {
        return Float.compare(a.distanceToCameraSquared(this.camera), b.distanceToCameraSquared(this.camera));
    }
}
