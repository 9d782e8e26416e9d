/*
 * Plays a WAV track from the mod's resources through Java Sound on the client, driven by the stop,
 * play and fade-out commands of MusicControlPayload. A play command stops any previous playback
 * and starts a daemon thread that streams the file in 8 KB chunks to a SourceDataLine, applying
 * the current volume before each chunk. Fade-out runs a second daemon thread that lowers the
 * shared activeVolume, which the streaming loop picks up. A generation counter ties each worker to
 * one command: stopPlayback bumps it, and a worker whose captured value no longer matches stops
 * streaming and leaves the shared fields alone.
 */
package de.melvoro.startshow;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientMusicHandler {
    private static final String MUSIC_RESOURCE =
            "/assets/melvoro_startshow/music/cinematic_theme.wav";

    /**
     * Bumped by every play and stop; workers compare their captured value with it to learn they
     * have been replaced.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    private static volatile SourceDataLine activeLine;
    private static volatile Thread activeThread;
    private static volatile Thread fadeThread;
    /**
     * Linear volume in 0..1, written by handle, the fade thread and stopPlayback and read by the
     * streaming loop before each chunk.
     */
    private static volatile float activeVolume;

    private ClientMusicHandler() {
    }

    /**
     * Dispatches on the command code; unknown codes are only logged. The blocking audio work runs
     * on a separate thread, so a play command returns right after starting it.
     */
    public static void handle(MusicControlPayload payload, IPayloadContext context) {
        Minecraft minecraft = Minecraft.getInstance();

        if (payload.command() == MusicControlPayload.COMMAND_STOP) {
            stopPlayback();

            if (payload.diagnostic()) {
                show(
                        minecraft,
                        "Java-Audio wurde gestoppt.",
                        ChatFormatting.YELLOW);
            }

            return;
        }

        if (payload.command() == MusicControlPayload.COMMAND_FADE_OUT) {
            fadeOutPlayback(minecraft, payload.fadeMillis(), payload.diagnostic());
            return;
        }

        if (payload.command() != MusicControlPayload.COMMAND_PLAY) {
            System.err.println(
                    "[Melvoro Startshow] Unbekannter Musikbefehl: "
                            + payload.command());
            return;
        }

        float volume = Mth.clamp(payload.volume(), 0.0F, 1.0F);

        // Stopping first bumps the generation and closes any old line, so an older worker leaves
        // its loop; the new worker's generation comes from the increment below, after that stop.
        stopPlayback();
        activeVolume = volume;

        if (payload.diagnostic()) {
            show(
                    minecraft,
                    "Musiksignal empfangen. Java-Audio wird gestartet …",
                    ChatFormatting.AQUA);
        }

        long generation = GENERATION.incrementAndGet();
        Thread thread = new Thread(
                () -> streamAudio(
                        minecraft,
                        generation,
                        volume,
                        payload.diagnostic()),
                "Melvoro-Music-Player");

        // Daemon, so the playback thread does not keep the JVM alive on exit.
        thread.setDaemon(true);
        activeThread = thread;
        thread.start();
    }

    /**
     * Streams until end of file, a newer generation or an interrupt. It drains only when playback
     * ended naturally, so the tail of the track plays out; otherwise the line is stopped and
     * closed without draining. Errors are reported only while this worker is still current.
     */
    private static void streamAudio(
            Minecraft minecraft,
            long generation,
            float initialVolume,
            boolean diagnostic
    ) {
        try (
                InputStream raw = ClientMusicHandler.class.getResourceAsStream(
                        MUSIC_RESOURCE);
        ) {
            if (raw == null) {
                show(
                        minecraft,
                        "Musikdatei fehlt im Client-JAR: " + MUSIC_RESOURCE,
                        ChatFormatting.RED);

                return;
            }

            try (
                    BufferedInputStream buffered = new BufferedInputStream(raw);
                    AudioInputStream audio = AudioSystem.getAudioInputStream(buffered)
            ) {
                AudioFormat format = audio.getFormat();
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);

                // 32768 is the requested line buffer size in bytes.
                line.open(format, 32768);

                // A newer command arrived while the line was opening.
                if (generation != GENERATION.get()) {
                    line.close();
                    return;
                }

                activeLine = line;
                activeVolume = initialVolume;
                line.start();

                if (diagnostic) {
                    String channels = format.getChannels() == 1
                            ? "Mono"
                            : format.getChannels() + " Kanäle";

                    show(
                            minecraft,
                            "Audioausgabe läuft: "
                                    + Math.round(format.getSampleRate())
                                    + " Hz, "
                                    + channels
                                    + ", Lautstärke "
                                    + Math.round(initialVolume * 100.0F)
                                    + " %.",
                            ChatFormatting.GREEN);
                }

                boolean gainSupported = line.isControlSupported(
                        FloatControl.Type.MASTER_GAIN);
                FloatControl gain = gainSupported
                        ? (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN)
                        : null;
                // Without a gain control, scale 16-bit PCM samples directly.
                boolean softwareGain = !gainSupported && isPcm16(format);
                float lastAppliedVolume = -1.0F;
                byte[] buffer = new byte[8192];
                int read;

                // The generation and interrupt checks run before each read, so a stop or a newer
                // play ends the loop at the next chunk; read returns -1 at end of stream.
                while (generation == GENERATION.get()
                        && !Thread.currentThread().isInterrupted()
                        && (read = audio.read(buffer, 0, buffer.length)) >= 0) {
                    if (read <= 0) {
                        continue;
                    }

                    float volume = Mth.clamp(activeVolume, 0.0F, 1.0F);

                    // The hardware gain is updated only when the volume has moved by at least
                    // 0.002 since the last update; with software gain, every chunk is rescaled
                    // instead.
                    if (gain != null && Math.abs(volume - lastAppliedVolume) >= 0.002F) {
                        applyVolume(gain, volume);
                        lastAppliedVolume = volume;
                    } else if (softwareGain) {
                        applyPcm16Volume(
                                buffer,
                                read,
                                format.isBigEndian(),
                                volume);
                    }

                    line.write(buffer, 0, read);
                }

                if (generation == GENERATION.get()
                        && !Thread.currentThread().isInterrupted()) {
                    line.drain();
                }

                line.stop();
                line.close();
            }
        } catch (Exception exception) {
            // A replaced worker stays silent here, since stopPlayback may have closed its line
            // while it was writing.
            if (generation == GENERATION.get()) {
                String message = exception.getMessage() == null
                        ? exception.getClass().getSimpleName()
                        : exception.getClass().getSimpleName()
                        + ": "
                        + exception.getMessage();

                System.err.println(
                        "[Melvoro Startshow] Java-Audio konnte nicht gestartet werden: "
                                + message);

                show(
                        minecraft,
                        "Java-Audio-Fehler: " + message,
                        ChatFormatting.RED);
            }
        } finally {
            // Only the current worker clears the shared fields; a replaced one must not wipe the
            // line and thread of the playback that followed it.
            if (generation == GENERATION.get()) {
                activeLine = null;
                activeThread = null;
                activeVolume = 0.0F;
            }
        }
    }

    /**
     * Synchronized with stopPlayback, so a fade cannot start in the middle of a stop. Zero or
     * negative lengths stop at once, and with nothing playing it stops too, which still bumps the
     * generation. A running fade is interrupted and replaced.
     */
    private static synchronized void fadeOutPlayback(
            Minecraft minecraft,
            int requestedMillis,
            boolean diagnostic
    ) {
        int fadeMillis = Math.max(0, requestedMillis);

        if (fadeMillis == 0) {
            stopPlayback();
            return;
        }

        SourceDataLine line = activeLine;
        Thread playback = activeThread;

        if (line == null || playback == null || !line.isOpen()) {
            stopPlayback();

            if (diagnostic) {
                show(
                        minecraft,
                        "Keine laufende Musik zum Ausfaden gefunden.",
                        ChatFormatting.YELLOW);
            }

            return;
        }

        Thread previousFade = fadeThread;

        if (previousFade != null) {
            previousFade.interrupt();
        }

        long generation = GENERATION.get();
        // Floored so the fade starts from a positive value even when the volume is 0.
        float startVolume = Math.max(0.0001F, activeVolume);
        Thread thread = new Thread(() -> {
            long startedAt = System.nanoTime();
            long durationNanos = fadeMillis * 1_000_000L;

            try {
                while (generation == GENERATION.get()
                        && !Thread.currentThread().isInterrupted()) {
                    // Example: starting at 0.8 over 2000 ms, at 1000 ms progress is 0.5 and the
                    // volume is 0.8 × 0.5 × 0.5 = 0.2; it reaches 0 at 2000 ms, updated about
                    // every 40 ms.
                    long elapsed = System.nanoTime() - startedAt;
                    float progress = Math.min(1.0F, elapsed / (float) durationNanos);
                    float remaining = 1.0F - progress;

                    // Quadratic curve: volume drops quickly at first, then eases out.
                    activeVolume = startVolume * remaining * remaining;

                    if (progress >= 1.0F) {
                        break;
                    }

                    Thread.sleep(40L);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }

            // Stops only if no other command came in during the fade; stopPlayback skips
            // interrupting this thread because it is the caller.
            if (generation == GENERATION.get()
                    && !Thread.currentThread().isInterrupted()) {
                activeVolume = 0.0F;
                stopPlayback();
            }
        }, "Melvoro-Music-Fade");

        thread.setDaemon(true);
        fadeThread = thread;
        thread.start();

        if (diagnostic) {
            show(
                    minecraft,
                    "Musik wird über "
                            + String.format(Locale.ROOT, "%.1f", fadeMillis / 1000.0)
                            + " Sekunden ausgeblendet.",
                    ChatFormatting.GOLD);
        }
    }

    private static boolean isPcm16(AudioFormat format) {
        return AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())
                && format.getSampleSizeInBits() == 16;
    }

    /**
     * Scales signed 16-bit samples in place over the first length bytes, two bytes per sample; a
     * trailing odd byte is left as is. Example: little-endian bytes 0x00 0x80 are sample -32768,
     * which at volume 0.5 becomes -16384 and is written back as 0x00 0xC0.
     */
    private static void applyPcm16Volume(
            byte[] data,
            int length,
            boolean bigEndian,
            float volume
    ) {
        for (int i = 0; i + 1 < length; i += 2) {
            int sample;

            if (bigEndian) {
                sample = (short) (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));
            } else {
                // The cast to short sets the sign, so the sign extension of the shifted high byte
                // does not change the result.
                sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
            }

            int scaled = Math.round(sample * volume);
            scaled = Math.max(-32768, Math.min(32767, scaled));

            if (bigEndian) {
                data[i] = (byte) ((scaled >>> 8) & 0xFF);
                data[i + 1] = (byte) (scaled & 0xFF);
            } else {
                data[i] = (byte) (scaled & 0xFF);
                data[i + 1] = (byte) ((scaled >>> 8) & 0xFF);
            }
        }
    }

    // Converts a linear volume to decibels within the control's range.
    private static void applyVolume(FloatControl gain, float volume) {
        // Example: 0.5 gives 20 × log10(0.5) ≈ -6.02 dB; the 0.0001 floor turns a volume of 0 into
        // -80 dB instead of log10(0), then the value is clamped to the control's minimum.
        float clamped = Math.max(0.0001F, volume);
        float decibel = (float) (20.0D * Math.log10(clamped));

        gain.setValue(Math.max(
                gain.getMinimum(),
                Math.min(gain.getMaximum(), decibel)));
    }

    /**
     * Bumping the generation first marks every running worker as replaced before its line is
     * closed and its thread interrupted. The current thread is never interrupted, which matters
     * when the fade thread calls this at the end of a fade. Errors while closing the line are
     * ignored.
     */
    private static synchronized void stopPlayback() {
        GENERATION.incrementAndGet();

        Thread fade = fadeThread;
        fadeThread = null;

        if (fade != null && fade != Thread.currentThread()) {
            fade.interrupt();
        }

        SourceDataLine line = activeLine;
        activeLine = null;
        activeVolume = 0.0F;

        if (line != null) {
            try {
                line.stop();
                line.flush();
                line.close();
            } catch (Exception ignored) {
            }
        }

        Thread thread = activeThread;
        activeThread = null;

        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    private static void show(
            Minecraft minecraft,
            String text,
            ChatFormatting color
    ) {
        // The message is posted to the client's main thread through execute and dropped when no
        // player exists.
        minecraft.execute(() -> {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(
                        Component.literal("[Melvoro] ")
                                .withStyle(ChatFormatting.DARK_RED)
                                .append(Component.literal(text).withStyle(color)),
                        false);
            }
        });
    }
}
