// Stand-in for a game player (host stub, not the real Minecraft); ServerPlayer holds the state.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
}
