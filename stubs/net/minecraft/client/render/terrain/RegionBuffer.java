// Stand-in for Better Than Adventure (the game is not served by any registry): the regions of the multi-draw renderer.
package net.minecraft.client.render.terrain;

import java.util.ArrayList;
import java.util.List;

public class RegionBuffer {
    private final List<RenderRegion> regions = new ArrayList<RenderRegion>();

    public RenderRegion getOrCreate(int regionX, int regionY, int regionZ) {
        for (RenderRegion region : this.regions) {
            if (region.regionX == regionX && region.regionY == regionY && region.regionZ == regionZ) {
                return region;
            }
        }
        RenderRegion region = new RenderRegion(regionX, regionY, regionZ);
        this.regions.add(region);
        return region;
    }

    public List<RenderRegion> getAllRegions() {
        return this.regions;
    }
}
