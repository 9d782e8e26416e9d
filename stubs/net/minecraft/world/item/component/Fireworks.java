// Stand-in for a firework rocket's data (host stub, not the real Minecraft).
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
}
