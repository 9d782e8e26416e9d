/*
 * Client-only entry point. At construction it hands ClientMusicHandler::handle to
 * ClientMusicBridge, and it adds a mod-bus listener that registers one sprite-set provider for
 * each of the five glow particle types. Each provider is a MelvoroGlowParticle.Provider built with
 * its own fixed set of five parameters.
 */
package de.melvoro.startshow;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

// Client-Einstieg: verbindet den Musik-Handler und registriert die Partikel-Provider.
@Mod(value = MelvoroStartMod.MODID, dist = Dist.CLIENT)
public final class MelvoroStartClient {
    /**
     * The listener is added in the constructor, so it is on the mod bus before the
     * particle-provider event is posted.
     */
    public MelvoroStartClient(IEventBus modBus) {
        ClientMusicBridge.registerClientHandler(ClientMusicHandler::handle);
        modBus.addListener(MelvoroStartClient::registerParticleProviders);
    }

    private static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.LASER_CYAN.get(), sprites ->
            new MelvoroGlowParticle.Provider(sprites, 0.10F, 0.95F, 1.00F, 0.190F, 6));
        event.registerSpriteSet(ModParticles.LASER_GREEN.get(), sprites ->
            new MelvoroGlowParticle.Provider(sprites, 0.18F, 1.00F, 0.32F, 0.190F, 6));
        event.registerSpriteSet(ModParticles.LASER_GOLD.get(), sprites ->
            new MelvoroGlowParticle.Provider(sprites, 1.00F, 0.68F, 0.08F, 0.210F, 7));
        event.registerSpriteSet(ModParticles.LASER_PURPLE.get(), sprites ->
            new MelvoroGlowParticle.Provider(sprites, 0.72F, 0.28F, 1.00F, 0.190F, 6));
        event.registerSpriteSet(ModParticles.LAMP_GLOW.get(), sprites ->
            new MelvoroGlowParticle.Provider(sprites, 0.65F, 1.00F, 0.86F, 0.620F, 12));
    }
}
