// The start command's host: runs MainActivity under Robolectric as the device, plays the Dart side
// (method calls on named channels, each sent once the one before is answered, and every event on the
// app's event channel) and prints it.
// Arguments: [--android-id ID] [--microphone WAV] CHANNEL METHOD JSON [CHANNEL METHOD JSON ...]
// [PATH:DURATION_MS:SAMPLES, a video the device has], or --tiny-model DIR to write the tests' tiny
// model folder and a recording it reads as "ab".
// WAV files on disk are read by the device's extractor as they are.
package app.start;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import zaltavia.kz.telegei.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {DeviceExtractor.class, DeviceMuxer.class})
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\u0000", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("start.args").split("\u0000")));
        if (args.get(0).equals("--tiny-model")) {
            java.io.File dir = app.TinyModel.write(new java.io.File(args.get(1)));
            System.out.println("model folder: " + dir + ", recording: " + app.DeviceAndExportTest.wav(dir, "speech.wav", app.TranscriberTest.samples()));
            return;
        }
        // The device's part: a phone with 8 GB of memory, an Android id, and a microphone when a WAV is given.
        Application application = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8_000_000_000L;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        String androidId = "5f2b1c3a9e8d7f60";
        ShortBuffer microphone = null;
        while (args.get(0).startsWith("--")) {
            String option = args.remove(0);
            if (option.equals("--android-id")) {
                androidId = args.remove(0);
            } else {
                microphone = microphone(args.remove(0));
                shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
            }
        }
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        if (args.size() % 3 == 1) {
            addVideo(args.remove(args.size() - 1));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.dartSetMessageHandler("com.telegei.app/secretary_r4/events", (event, reply) -> System.out.println("event: " + event));
        dart.dartSend("com.telegei.app/secretary_r4/events", new MethodCall("listen", null), reply -> { });
        for (int i = 0; i + 2 < args.size(); i += 3) {
            Object[] answer = new Object[1];
            String method = args.get(i + 1);
            dart.dartSend(args.get(i), new MethodCall(method, toJava(new JSONObject(args.get(i + 2)))),
                    reply -> answer[0] = reply == null ? "notImplemented" : reply);
            idleUntil(() -> answer[0] != null);
            System.out.println("reply to " + method + ": " + (answer[0] == null ? "none within 10 minutes" : answer[0]));
            ShortBuffer played = microphone;
            if (played != null && method.equals("startRecording")) {
                idleUntil(() -> !played.hasRemaining());
            }
        }
    }

    /** Runs the main looper, as a device does, until the condition holds (at most 10 minutes). */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 600_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    /** The device's microphone: plays the WAV's samples in real time, a block as it is read, then silence. */
    private static ShortBuffer microphone(String wav) throws java.io.IOException {
        java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
        for (byte[] sample : DeviceExtractor.wavTrack(Files.readAllBytes(Paths.get(wav))).samples) {
            pcm.write(sample);
        }
        ShortBuffer given = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = given.hasRemaining() ? given.get() : 0;
                }
                return size;
            }
        });
        return given;
    }

    /**
     * The device's part for a video: PATH:DURATION_MS:SAMPLES registers a video/avc track and a
     * 16-bit mono audio/raw track of that many evenly timed samples, and the file's duration.
     */
    private static void addVideo(String description) {
        String[] parts = description.split(":");
        long durationUs = Long.parseLong(parts[1]) * 1000L;
        int count = Integer.parseInt(parts[2]);
        List<byte[]> samples = new ArrayList<>();
        long[] times = new long[count];
        int[] flags = new int[count];
        for (int i = 0; i < count; i++) {
            samples.add(new byte[]{(byte) i, (byte) (i >> 8)});
            times[i] = durationUs * i / count;
            flags[i] = 1;
        }
        DeviceExtractor.addTrack(parts[0], MediaFormat.createVideoFormat("video/avc", 16, 16), samples, times, flags);
        DeviceExtractor.addTrack(parts[0], MediaFormat.createAudioFormat("audio/raw", 16000, 1), samples, times, flags);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(parts[0]), 9, parts[1]);
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = ((JSONObject) json).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
