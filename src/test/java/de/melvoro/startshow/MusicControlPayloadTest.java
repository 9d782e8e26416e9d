/*
 * Pins the byte layout of the MusicControlPayload stream codec and the clamping that fadeOut
 * applies.
 */
package de.melvoro.startshow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class MusicControlPayloadTest {
    @Test
    void wireOrderIsCommandVolumeFadeDiagnostic() {
        ByteBuf buffer = Unpooled.buffer();
        MusicControlPayload payload = new MusicControlPayload(MusicControlPayload.COMMAND_FADE_OUT, 0.5F, 300, true);
        MusicControlPayload.STREAM_CODEC.encode(buffer, payload);

        // The command byte sits at 0 and the float takes bytes 1 to 4, so the var-int starts at 5.
        // 300 is 0b1_0010_1100: its low seven bits are 0x2C, which becomes 0xAC with the
        // continuation bit, then 300 >> 7 = 2. The boolean lands at 7, eight bytes in all.
        assertEquals(2, buffer.getByte(0));
        assertEquals(0.5F, buffer.getFloat(1));
        // 300 as a var-int: the low seven bits with the continuation bit, then the rest.
        assertEquals((byte) 0xAC, buffer.getByte(5));
        assertEquals(0x02, buffer.getByte(6));
        assertTrue(buffer.getBoolean(7));
        assertEquals(8, buffer.readableBytes());
        assertEquals(payload, MusicControlPayload.STREAM_CODEC.decode(buffer));
    }

    @Test
    void negativeFadeBecomesAnImmediateStopWithoutDiagnostics() {
        assertEquals(new MusicControlPayload(MusicControlPayload.COMMAND_FADE_OUT, 0.0F, 0, false),
            MusicControlPayload.fadeOut(-5));
    }
}
