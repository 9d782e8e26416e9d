// Stand-in for a game entity (host stub, not the real Minecraft).
package net.minecraft.world.entity;

public abstract class Entity {
}
