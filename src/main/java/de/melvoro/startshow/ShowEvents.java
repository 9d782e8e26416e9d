/*
 * Connects NeoForge events to the show: after each server tick, on login and on logout it calls
 * into ShowController. It cancels attacks and block breaks by server players when the matching
 * config flag is on and ShowController.shouldBlockPlayer agrees. The handlers are instance
 * methods, so an instance of the class is what must be registered.
 */
package de.melvoro.startshow;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class ShowEvents {
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        ShowController.tick(event.getServer());
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        // Read on each event, so a config replaced by load() applies to the next attack.
        if (!ShowConfig.get().blockCombatDuringShow) {
            return;
        }
        // Only server-side players are checked; cancelling the event stops the attack.
        if (event.getEntity() instanceof ServerPlayer player && ShowController.shouldBlockPlayer(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        if (!ShowConfig.get().blockBreakingDuringShow) {
            return;
        }
        if (event.getPlayer() instanceof ServerPlayer player && ShowController.shouldBlockPlayer(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ShowController.onPlayerLogout(player);
        }
    }

    /**
     * Meldet neu beitretende Spieler beim ShowController an.
     */
    @SubscribeEvent
    public void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ShowController.addLateJoiner(player);
        }
    }
}
