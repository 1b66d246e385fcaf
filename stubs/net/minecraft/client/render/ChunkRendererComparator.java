// Stand-in for Better Than Adventure (the game is not served by any registry): the rebuild order of chunk renderers: visible ones and nearer ones compare greater.
package net.minecraft.client.render;

import java.util.Comparator;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

public class ChunkRendererComparator implements Comparator<ChunkRenderer> {
    private final ICamera camera;

    public ChunkRendererComparator(ICamera camera) {
        this.camera = camera;
    }

    @Override
    public int compare(ChunkRenderer a, ChunkRenderer b) {
        if (a.visible != b.visible) {
            return a.visible ? 1 : -1;
        }
        float distanceA = a.distanceToCameraSquared(this.camera);
        float distanceB = b.distanceToCameraSquared(this.camera);
        if (distanceA != distanceB) {
            return distanceA < distanceB ? 1 : -1;
        }
        return a.id < b.id ? 1 : -1;
    }
}
