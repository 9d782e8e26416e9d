/*
 * Registers the music-control payload as a server-to-client message under protocol version "3",
 * decoded with its stream codec and handed to ClientMusicBridge.handle.
 */
package de.melvoro.startshow;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModPayloads {

    private ModPayloads() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("3");

        registrar.playToClient(
                MusicControlPayload.TYPE,
                MusicControlPayload.STREAM_CODEC,
                ClientMusicBridge::handle);
    }
}
