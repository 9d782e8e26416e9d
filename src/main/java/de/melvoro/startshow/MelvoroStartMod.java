/*
 * Common entry point. It attaches payload and particle registration to the mod bus and loads
 * ShowConfig. It then registers itself and a ShowEvents instance on the game bus, where
 * onRegisterCommands passes the dispatcher to MelvoroCommands.
 */
package de.melvoro.startshow;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod(MelvoroStartMod.MODID)
public class MelvoroStartMod {
    public static final String MODID = "melvoro_startshow";

    public MelvoroStartMod(IEventBus modBus) {
        modBus.addListener(ModPayloads::register);
        ModParticles.register(modBus);
        ShowConfig.load();
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(new ShowEvents());
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        MelvoroCommands.register(event.getDispatcher());
    }
}
