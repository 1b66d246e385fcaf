// Stand-in for Better Than Adventure (the game is not served by any registry): the vertex layout of uploaded terrain.
package net.minecraft.client.render.terrain;

public class VertexConfig {
    public final int bytesPerVertex;

    public VertexConfig(int bytesPerVertex) {
        this.bytesPerVertex = bytesPerVertex;
    }
}
