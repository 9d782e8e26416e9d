/*
 * Network message that tells the client to play, stop or fade out the music, carrying a volume, a
 * fade length and a flag that asks the client to report progress in chat. The factory methods fill
 * in the fields each command ignores.
 */
package de.melvoro.startshow;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MusicControlPayload(
        int command,
        float volume,
        int fadeMillis,
        boolean diagnostic
) implements CustomPacketPayload {
    /**
     * Command codes travel as plain ints; the client handler logs any other value as unknown.
     */
    public static final int COMMAND_STOP = 0;

    public static final int COMMAND_PLAY = 1;

    public static final int COMMAND_FADE_OUT = 2;

    public static final Type<MusicControlPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "melvoro_startshow",
                    "music_control_v3"));

    /**
     * Encodes and decodes the four fields in record order, so both sides must agree on that order;
     * VAR_INT spends fewer bytes on small values.
     */
    public static final StreamCodec<
            ByteBuf,
            MusicControlPayload
            > STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            MusicControlPayload::command,
            ByteBufCodecs.FLOAT,
            MusicControlPayload::volume,
            ByteBufCodecs.VAR_INT,
            MusicControlPayload::fadeMillis,
            ByteBufCodecs.BOOL,
            MusicControlPayload::diagnostic,
            MusicControlPayload::new);

    public static MusicControlPayload play(
            float volume,
            boolean diagnostic
    ) {
        return new MusicControlPayload(COMMAND_PLAY, volume, 0, diagnostic);
    }

    public static MusicControlPayload stop(boolean diagnostic) {
        return new MusicControlPayload(COMMAND_STOP, 0.0F, 0, diagnostic);
    }

    /**
     * Negative lengths become 0, which the client treats as an immediate stop; volume is unused
     * for fades and diagnostics are off.
     */
    public static MusicControlPayload fadeOut(int fadeMillis) {
        return new MusicControlPayload(
                COMMAND_FADE_OUT,
                0.0F,
                Math.max(0, fadeMillis),
                false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
