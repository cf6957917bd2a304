/*
 * Checks the Transcriber on the tiny model from TinyModel, and the AudioResampler on its own.
 * Audio reaches the Transcriber through ShadowMediaExtractor, which serves a raw PCM track
 * registered for a path. transcribe therefore reads two seconds of loud tone then silence and must
 * produce "ab". The samples built here are also used by SpeechChannelTest.
 */
package app;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import app.asr.AudioResampler;
import app.asr.Transcriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class TranscriberTest {
    /** One second of a loud 1 kHz tone, then one second of silence, as 16-bit PCM. */
    /** The same at 16 kHz mono, as samples. */
    public static short[] samples() {
        // Decodes the little-endian bytes of one channel at 16 kHz into 32000 shorts.
        java.nio.ShortBuffer pcm = ByteBuffer.wrap(loudThenQuiet(16000, 1)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] samples = new short[pcm.remaining()];
        pcm.get(samples);
        return samples;
    }

    static byte[] loudThenQuiet(int rate, int channels) {
        // Two seconds of frames at two bytes per sample per channel; 48000 Hz stereo gives 96000 ×
        // 2 × 2 = 384000 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(rate * 2 * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate * 2; i++) {
            // An amplitude of 16000 is about half of full scale, and every channel gets the same
            // sample.
            short value = i < rate ? (short) (16000 * Math.sin(2 * Math.PI * 1000 * i / rate)) : 0;
            for (int c = 0; c < channels; c++) {
                pcm.putShort(value);
            }
        }
        return pcm.array();
    }

    static void register(String path, int rate, int channels) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        // A duration of 2,000,000 µs (two seconds) is what the progress callback reports as total.
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, loudThenQuiet(rate, channels));
    }

    @Test
    public void transcribesLoudThenQuietAudioAsAb() throws Exception {
        File dir = TinyModel.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "model"));
        register("/speech.wav", 48000, 2);
        try (Transcriber transcriber = new Transcriber(dir)) {
            double[] reported = new double[1];
            // The cancel check returns false. The progress lambda returns kotlin.Unit.INSTANCE
            // because it implements a Kotlin function type.
            Map<String, Object> result = transcriber.transcribe(new File("/speech.wav"), () -> false, (elapsed, total, text) -> {
                reported[0] = total;
                return kotlin.Unit.INSTANCE;
            });
            assertEquals("ab", result.get("text"));
            assertEquals(2.0, (Double) result.get("duration"), 1e-3);
            assertEquals(2.0, reported[0], 1e-9);
        }
    }

    @Test
    public void refusesAnotherModelVersionAndStopsWhenCancelled() throws Exception {
        File dir = TinyModel.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "model"));
        register("/speech.wav", 16000, 1);
        try (Transcriber transcriber = new Transcriber(dir)) {
            // A cancel check that always returns true makes transcribe throw
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> transcriber.transcribe(new File("/speech.wav"), () -> true,
                    (elapsed, total, text) -> kotlin.Unit.INSTANCE));
        }
        String mobile = java.nio.file.Files.readString(new File(dir, "mobile.json").toPath());
        // Raising schemaVersion to 2, after the first Transcriber is closed, makes the constructor
        // refuse the folder.
        java.nio.file.Files.writeString(new File(dir, "mobile.json").toPath(), mobile.replace("\"schemaVersion\":1", "\"schemaVersion\":2"));
        assertThrows(IllegalArgumentException.class, () -> new Transcriber(dir));
    }

    @Test
    public void resamplerPassesSixteenKilohertzThroughAndConvertsFortyEight() {
        java.util.List<float[]> out = new java.util.ArrayList<>();
        float[] input = {0.1f, 0.2f, 0.3f};
        AudioResampler direct = new AudioResampler(16000, samples -> out.add((float[]) samples));
        direct.push(input);
        // At 16000 Hz the input array is passed on as the same object, in a single block.
        direct.resample(true);
        assertSame(input, out.get(0));
        assertEquals(1, out.size());
        out.clear();
        AudioResampler resampler = new AudioResampler(48000, samples -> out.add((float[]) samples));
        float[] constant = new float[4800];
        java.util.Arrays.fill(constant, 0.5f);
        resampler.push(constant);
        resampler.resample(true);
        int count = 0;
        for (float[] block : out) {
            for (float sample : block) {
                assertEquals(0.5f, sample, 1e-4f);
                count++;
            }
        }
        // A rate ratio of 3 turns 4800 inputs into 1600 outputs, and a constant 0.5 stays 0.5
        // within 1e-4.
        assertEquals(1600, count);
    }
}
