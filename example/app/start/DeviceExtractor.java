// The device's media extractor for the start command and the tests (Robolectric's own reads by
// buffer size and gives every sample the time 0): tracks of whole samples with their own times,
// and any WAV file on disk read as one audio/raw track.
package app.start;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MediaExtractor.class)
public class DeviceExtractor {
    /**
     * One track's format, with three parallel per-sample collections: samples.get(i), timesUs[i]
     * and flags[i] describe the same sample. The reads index the time and flag arrays with the
     * sample index, so those two arrays must be at least as long as samples.
     */
    public static final class Track {
        final MediaFormat format;
        final List<byte[]> samples;
        final long[] timesUs;
        final int[] flags;

        Track(MediaFormat format, List<byte[]> samples, long[] timesUs, int[] flags) {
            this.format = format;
            this.samples = samples;
            this.timesUs = timesUs;
            this.flags = flags;
        }
    }

    /**
     * Tracks registered per path, shared by every extractor and filled by addTrack; reset empties
     * it.
     */
    static final Map<String, List<Track>> FILES = new HashMap<>();

    /**
     * Stays null until setDataSource succeeds.
     */
    private List<Track> tracks;
    private Track selected;
    /**
     * Cursor into the selected track's samples. It starts at 0 and only advance moves it.
     */
    private int index;

    public static void addTrack(String path, MediaFormat format, List<byte[]> samples, long[] timesUs, int[] flags) {
        // Appends, so two calls for one path give two tracks in call order, and that order is the
        // index used by getTrackFormat and selectTrack.
        FILES.computeIfAbsent(path, key -> new ArrayList<>()).add(new Track(format, samples, timesUs, flags));
    }

    /** The tracks at the path, as a list of [format, samples, times, flags]. */
    public static List<Object[]> tracks(String path) {
        List<Object[]> tracks = new ArrayList<>();
        // The path must have been registered, since FILES.get gives null for an unknown path and
        // the loop then fails.
        for (Track track : FILES.get(path)) {
            tracks.add(new Object[]{track.format, track.samples, track.timesUs, track.flags});
        }
        return tracks;
    }

    @Resetter
    public static void reset() {
        FILES.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // A registered path is served from memory even if a WAV file exists at the same place on
        // disk.
        tracks = FILES.get(path);
        if (tracks == null && path.endsWith(".wav") && new File(path).isFile()) {
            tracks = List.of(wavTrack(Files.readAllBytes(new File(path).toPath())));
        }
        // Anything unregistered that is not an existing .wav file is refused here, before any
        // track can be read.
        if (tracks == null) {
            throw new IOException("Failed to instantiate extractor.");
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = tracks.get(index);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (selected == null || index >= selected.samples.size()) {
            return -1;
        }
        byte[] sample = selected.samples.get(index);
        // clear sets position 0 and limit to capacity so the put lands at offset. The limit and
        // position set after it leave exactly the sample readable, e.g. offset 0 and a 512-byte
        // sample give position 0, limit 512.
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + sample.length);
        buffer.position(offset);
        return sample.length;
    }

    @Implementation
    protected long getSampleTime() {
        // Uses the same bound as readSampleData, so past the last sample both report -1.
        return selected != null && index < selected.samples.size() ? selected.timesUs[index] : -1L;
    }

    @Implementation
    protected int getSampleFlags() {
        return selected != null && index < selected.samples.size() ? selected.flags[index] : -1;
    }

    @Implementation
    protected boolean advance() {
        // Moves the cursor even past the end. With 3 samples it returns true, true, then false.
        index++;
        return selected != null && index < selected.samples.size();
    }

    @Implementation
    protected void release() {
    }

    /** A 16-bit PCM WAV file as an audio/raw track of 512-byte samples. */
    static Track wavTrack(byte[] bytes) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Defaults used when the data chunk comes before any fmt chunk.
        int channels = 1;
        int rate = 16000;
        // Chunks start at byte 12, after the 12-byte RIFF header, whose tags are not checked. The
        // loop stops once fewer than 8 bytes are left for a chunk header.
        for (int at = 12; at + 8 <= bytes.length; ) {
            String id = new String(bytes, at, 4);
            int size = wav.getInt(at + 4);
            if (id.equals("fmt ")) {
                // Channel count and rate sit at offsets 2 and 4 of the fmt chunk's body, which
                // starts at at + 8.
                channels = wav.getShort(at + 10);
                rate = wav.getInt(at + 12);
            } else if (id.equals("data")) {
                MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
                // Two bytes per 16-bit value, split across channels. For example, 32000 mono bytes
                // at 16000 Hz give 16000 frames and a duration of 1,000,000 µs.
                long frames = size / 2L / channels;
                format.setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / rate);
                List<byte[]> samples = new ArrayList<>();
                List<Long> times = new ArrayList<>();
                // Slices the data into 512-byte samples, the last one shorter. A size of 1300
                // gives 512, 512 and 276.
                for (int from = 0; from < size; from += 512) {
                    byte[] sample = new byte[Math.min(512, size - from)];
                    System.arraycopy(bytes, at + 8 + from, sample, 0, sample.length);
                    samples.add(sample);
                    // Each sample's time comes from its byte offset. Offset 512, mono at 16000 Hz,
                    // is 256 frames, or 16000 µs.
                    times.add(from / 2L / channels * 1_000_000L / rate);
                }
                return new Track(format, samples, times.stream().mapToLong(Long::longValue).toArray(), new int[samples.size()]);
            }
            // An odd size skips one pad byte, so a 3-byte chunk advances the cursor by 12.
            at += 8 + size + (size & 1);
        }
        throw new IOException("No data chunk");
    }
}
