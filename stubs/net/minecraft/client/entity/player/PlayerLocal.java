// Stand-in for Better Than Adventure (the game is not served by any registry): the local player.
package net.minecraft.client.entity.player;

import net.minecraft.core.item.ItemStack;
import net.minecraft.core.item.Items;
import net.minecraft.core.player.gamemode.Gamemode;
import net.minecraft.core.player.inventory.container.ContainerInventory;

public class PlayerLocal {
    public double x;
    public double y;
    public double z;
    public float yRot;
    public float xRot;
    public double xd;
    public double yd;
    public double zd;
    public boolean noPhysics;
    public boolean noclip;
    public Gamemode gamemode = Gamemode.creative;
    public final ContainerInventory inventory = new ContainerInventory();

    public PlayerLocal() {
        int[] hotbar = {1, 2, 3, 9, Items.TOOL_COMPASS.id, Items.TOOL_CLOCK.id, Items.TOOL_CALENDAR.id};
        for (int slot = 0; slot < hotbar.length; ++slot) {
            this.inventory.mainInventory[slot] = new ItemStack(hotbar[slot]);
        }
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setNoclip(boolean noclip) {
        this.noclip = noclip;
    }

    public Gamemode getGamemode() {
        return this.gamemode;
    }

    /**
     * Unlike the game's tick, which also runs gravity, collision and input, this one only adds
     * velocity to position.
     */
    public void tick() {
        this.x += this.xd;
        this.y += this.yd;
        this.z += this.zd;
    }
}
