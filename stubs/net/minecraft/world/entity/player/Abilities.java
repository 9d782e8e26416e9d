// Stand-in for a player's abilities (host stub, not the real Minecraft).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
    public boolean flying;
}
