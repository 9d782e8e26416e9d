/*
 * Maps a playback time in milliseconds onto the beat grid of a music track, read once from a JSON
 * resource into a shared snapshot. stateAtMillis binary-searches the sorted beat timestamps for
 * the beat at or before the given time. It reports that beat's index, timestamp, normalized
 * intensity and how far playback has moved toward the next beat. Loading is lazy and runs at most
 * once; if the resource is missing, unreadable or holds no beats, a generated grid at a fixed
 * tempo takes its place.
 */
package de.melvoro.startshow;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class BeatMap {
    private static final String RESOURCE =
            "/assets/melvoro_startshow/music/beatmap.json";

    private static final Gson GSON = new Gson();

    /**
     * Written once under the class lock in getData; volatile so the unsynchronized first read in
     * getData sees a fully loaded snapshot.
     */
    private static volatile Data data;

    private BeatMap() {
    }

    /**
     * Returns State.EMPTY for negative times or times before the first beat. Example with beats 0,
     * 500 and 1000 ms and a time of 700: upperBound returns 2, so index is 1, the current beat is
     * 500, the next is 1000 and phase is 200 / 500 = 0.4.
     */
    public static State stateAtMillis(long milliseconds) {
        Data value = getData();

        if (value.beatMillis == null || value.beatMillis.length == 0
                || milliseconds < 0) {
            return State.EMPTY;
        }

        // Beat times are ints, so a larger time is clamped to Integer.MAX_VALUE and then lands on
        // the last beat.
        int searchValue = milliseconds > Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : (int) milliseconds;
        // Index of the last beat at or before the given time.
        int index = upperBound(value.beatMillis, searchValue) - 1;

        if (index < 0) {
            return State.EMPTY;
        }

        int currentBeat = value.beatMillis[index];
        int nextBeat;

        if (index + 1 < value.beatMillis.length) {
            nextBeat = value.beatMillis[index + 1];
        } else {
            // After the last beat, assume one more beat at the estimated tempo.
            int fallbackInterval = Math.max(
                    1,
                    Math.round((float) (60000.0 / Math.max(1.0, value.estimatedBpm))));

            // At 120 BPM the assumed interval is 60000 / 120 = 500 ms; a BPM below 1 counts as 1,
            // and the interval is never below 1 ms.
            nextBeat = currentBeat + fallbackInterval;
        }

        // Clamped to 0..1, so times past the assumed next beat stay at 1; the divisor is at least
        // 1, so two beats with the same timestamp do not divide by zero.
        float phase = Math.max(
                0.0F,
                Math.min(
                        1.0F,
                        (float) (milliseconds - currentBeat)
                                / Math.max(1, nextBeat - currentBeat)));

        // Intensities are stored on a 0..100 scale, one per beat; a missing or shorter array gives
        // 50, which normalizes to 0.5.
        int intensity = value.intensity == null || index >= value.intensity.length
                ? 50
                : value.intensity[index];

        float normalizedIntensity = Math.max(
                0.0F,
                Math.min(1.0F, intensity / 100.0F));

        return new State(index, currentBeat, normalizedIntensity, phase);
    }

    public static int beatCount() {
        return getData().beatMillis == null ? 0 : getData().beatMillis.length;
    }

    public static double estimatedBpm() {
        return getData().estimatedBpm;
    }

    /**
     * The fast path reads the volatile field once; only early callers take the class lock, where
     * the null check is repeated so load runs once.
     */
    private static Data getData() {
        Data value = data;

        if (value != null) {
            return value;
        }

        synchronized (BeatMap.class) {
            if (data == null) {
                data = load();
            }

            return data;
        }
    }

    /**
     * Any failure, including an empty beat list, is logged to standard error and answered with the
     * fallback grid, so this never returns null.
     */
    private static Data load() {
        try (InputStream input = BeatMap.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IllegalStateException(
                        "Beatmap-Ressource fehlt: " + RESOURCE);
            }

            Data loaded = GSON.fromJson(
                    new InputStreamReader(input, StandardCharsets.UTF_8),
                    Data.class);

            if (loaded == null || loaded.beatMillis == null
                    || loaded.beatMillis.length == 0) {
                throw new IllegalStateException("Beatmap ist leer.");
            }

            return loaded;
        } catch (Exception exception) {
            System.err.println(
                    "[Melvoro Startshow] Beatmap konnte nicht geladen werden: "
                            + exception.getMessage());

            return fallback();
        }
    }

    // Evenly spaced beats at a fixed tempo, accenting every fourth beat.
    private static Data fallback() {
        Data fallback = new Data();
        // Each interval is about 580.5 ms: beat 1 falls at 581 ms and beat 242, the last, at
        // 140481 ms, inside the stated 141899 ms duration.
        fallback.estimatedBpm = 103.359;
        fallback.durationMillis = 141899;
        fallback.beatMillis = new int[243];
        fallback.intensity = new int[243];

        double interval = 60000.0 / fallback.estimatedBpm;

        for (int index = 0; index < fallback.beatMillis.length; index++) {
            fallback.beatMillis[index] = (int) Math.round(index * interval);
            fallback.intensity[index] = index % 4 == 0 ? 80 : 45;
        }

        return fallback;
    }

    // Returns the first index whose value is greater than the target.
    private static int upperBound(int[] values, int target) {
        int low = 0;
        int high = values.length;

        while (low < high) {
            int middle = (low + high) >>> 1;

            if (values[middle] <= target) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }

        return low;
    }

    /**
     * EMPTY uses index -1, which valid() reports as false; intensity and phase lie in 0..1.
     */
    public record State(
            int index,
            int beatMillis,
            float intensity,
            float phase
    ) {
        public static final State EMPTY = new State(-1, 0, 0.0F, 0.0F);

        public boolean valid() {
            return index >= 0;
        }
    }

    /**
     * Gson fills these fields by matching JSON keys to field names; a key absent from the file
     * leaves its field at the default, such as null for the arrays.
     */
    private static final class Data {
        int version;
        String source;
        String sourceSha256;
        int durationMillis;
        double estimatedBpm;
        int analysisSampleRate;
        int[] beatMillis;
        int[] intensity;
    }
}
