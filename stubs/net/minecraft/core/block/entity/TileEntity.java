// Stand-in for Better Than Adventure (the game is not served by any registry): a block entity; the stand-in world holds none.
package net.minecraft.core.block.entity;

public class TileEntity {
}
