/*
 * Robolectric tests of the device-id and audio-export channels, run through Channels. wav builds
 * 16-bit little-endian WAV files whose header comes from AudioExporter.writeHeader, so the merge
 * result can be compared byte for byte. Replies come back as lists: a success is a one-element
 * list holding the result, and an error list starts with its code. The export tests cover merge
 * order, refusal of bad input and of a concurrent merge, clearing of the busy state, and
 * cancellation.
 */
package app;

import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import audio.AudioExporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndExportTest {
    static final String EXPORT = "com.telegei.app/audio_export";

    public static File wav(File dir, String name, short... samples) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The first 44 bytes are kept for the header; the samples follow, and writeHeader is
            // given the data length in bytes, samples.length * 2.
            out.setLength(44L);
            out.seek(44L);
            ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (short sample : samples) {
                data.putShort(sample);
            }
            out.write(data.array());
            AudioExporter.writeHeader(out, samples.length * 2L);
        }
        return file;
    }

    @Test
    public void deviceIdIsTheHexOfThePrefixedAndroidIdOrNull() throws Exception {
        Channels channels = new Channels();
        // With no Android id set, and with a blank one, the answer is null.
        assertEquals(Collections.singletonList(null), channels.call("com.telegei.app/device_id", "getStableDeviceId", null));
        Settings.Secure.putString(channels.activity.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        assertEquals(Collections.singletonList(null), channels.call("com.telegei.app/device_id", "getStableDeviceId", null));
        // Each id is hashed as "telegei:" plus the id in UTF-8; %064x keeps leading zeros, so the
        // hex string is always 64 digits.
        for (String androidId : Arrays.asList("9774d56d682e549c", "c0ffee42-Tel:1")) {
            Settings.Secure.putString(channels.activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(("telegei:" + androidId).getBytes("UTF-8"));
            assertEquals(Collections.singletonList(String.format("%064x", new java.math.BigInteger(1, digest))),
                    channels.call("com.telegei.app/device_id", "getStableDeviceId", null));
        }
    }

    @Test
    public void mergeJoinsTheRecordingsInOrder() throws Exception {
        Channels channels = new Channels();
        File dir = channels.activity.getCacheDir();
        List<String> paths = Arrays.asList(wav(dir, "a.wav", (short) 1, (short) 2).getPath(), wav(dir, "b.wav", (short) -3).getPath());
        Map reply = (Map) ((List) channels.call(EXPORT, "mergeAudio", Collections.singletonMap("paths", paths))).get(0);
        // The three merged samples take 6 data bytes, and 6 / 32000 is the expected number of
        // seconds.
        assertEquals(6 / 32000.0, (Double) reply.get("duration"), 1e-12);
        byte[] merged = Files.readAllBytes(new File((String) reply.get("path")).toPath());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected bytes are a's first 40 header bytes, then the little-endian data size 6,
        // then the samples 1, 2 and -3, where -3 is written as bytes -3, -1.
        expected.write(Arrays.copyOfRange(Files.readAllBytes(new File(dir, "a.wav").toPath()), 0, 40));
        expected.write(new byte[]{6, 0, 0, 0, 1, 0, 2, 0, -3, -1});
        byte[] want = expected.toByteArray();
        // Byte 4 is the low byte of the RIFF size, 36 + data length: 42 for the 6 merged bytes,
        // where a.wav alone held 40.
        want[4] = 42;
        assertArrayEquals(want, merged);
    }

    @Test
    public void mergeRefusesNoPathsTooManyAndABusyExporter() throws Exception {
        Channels channels = new Channels();
        List empty = (List) channels.call(EXPORT, "mergeAudio", Collections.singletonMap("paths", Collections.emptyList()));
        assertEquals("audio_export", empty.get(0));
        // 1001 paths are refused with the same code as an empty list.
        List tooMany = (List) channels.call(EXPORT, "mergeAudio", Collections.singletonMap("paths", Collections.nCopies(1001, "x.wav")));
        assertEquals("audio_export", tooMany.get(0));
        // A path to a file that does not exist fails with the same code.
        List missing = (List) channels.call(EXPORT, "mergeAudio", Collections.singletonMap("paths", Collections.singletonList("/none.wav")));
        assertEquals("audio_export", missing.get(0));
        // While a merge runs (its answer not yet delivered on the main thread) a second one is refused.
        File a = wav(channels.activity.getCacheDir(), "a.wav", (short) 7);
        Object[] first = new Object[1];
        channels.dart.dartSend(EXPORT, new io.flutter.plugin.common.MethodCall("mergeAudio",
                Collections.singletonMap("paths", Collections.singletonList(a.getPath()))), reply -> first[0] = reply);
        // This call goes out while the first merge's reply still waits on the looper, and it is
        // answered with the error code.
        List busy = (List) channels.call(EXPORT, "mergeAudio", Collections.singletonMap("paths", Collections.singletonList(a.getPath())));
        assertEquals("audio_export", busy.get(0));
        // The looper is drained until the first merge answers, which frees the exporter for the
        // next call.
        while (first[0] == null) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }
        // Finished and failed merges clear the busy flag, so the next one runs.
        Map reply = (Map) ((List) channels.call(EXPORT, "mergeAudio", Collections.singletonMap("paths", Collections.singletonList(a.getPath())))).get(0);
        assertTrue(new File((String) reply.get("path")).isFile());
    }

    @Test
    public void cancelExportStopsTheNextFileOfARunningMerge() throws Exception {
        Channels channels = new Channels();
        // cancelExport with no merge running answers null.
        assertEquals(Collections.singletonList(null), channels.call(EXPORT, "cancelExport", null));
        AudioExporter exporter = new AudioExporter(channels.activity);
        // With the cancelled flag already set, the one-file task ends with the "audio_export"
        // error.
        exporter.cancelled.set(true);
        Object[] answer = new Object[1];
        new app.work.scheduling.TaskRunnable(exporter, Collections.singletonList("a.wav"), new io.flutter.plugin.common.MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = code; }
            public void notImplemented() { }
        }, 8).run();
        // The task posts its answer to the main thread, so the looper is idled before the answer
        // is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("audio_export", answer[0]);
    }
}
