/*
 * Routes incoming music-control payloads to a replaceable static handler, so the network
 * registration can point at handle while the handler that does the work is installed separately.
 * Until registerClientHandler is called, each payload only logs a warning to standard error; the
 * volatile field lets a handler set on one thread be seen by whichever thread delivers payloads.
 */
package de.melvoro.startshow;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientMusicBridge {
    private static volatile BiConsumer<MusicControlPayload, IPayloadContext>
            clientHandler = ClientMusicBridge::missingClientHandler;

    private ClientMusicBridge() {
    }

    public static void registerClientHandler(
            BiConsumer<MusicControlPayload, IPayloadContext> handler
    ) {
        clientHandler = Objects.requireNonNull(handler, "handler");
    }

    public static void handle(MusicControlPayload payload, IPayloadContext context) {
        clientHandler.accept(payload, context);
    }

    private static void missingClientHandler(
            MusicControlPayload payload,
            IPayloadContext context
    ) {
        System.err.println(
                "[Melvoro Startshow] Client-Musikhandler wurde nicht registriert.");
    }
}
