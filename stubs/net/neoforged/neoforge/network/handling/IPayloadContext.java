// Stand-in for the loader's payload context (host stub, not the real NeoForge): which player the payload is for.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
