// The start command's host: runs MainActivity under Robolectric as the device, plays the Dart side
// (one method call on a named channel, then every event on the app's event channel) and prints it.
// Arguments: CHANNEL METHOD [JSON arguments] [PATH:DURATION_MS:SAMPLES, a video the device has],
// or --tiny-model DIR to write the tests' tiny model folder.
// WAV files on disk are read by the device's extractor as they are.
package app.start;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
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
        String[] args = System.getProperty("start.args").split("\u0000");
        if (args[0].equals("--tiny-model")) {
            System.out.println("model folder: " + app.TinyModel.write(new java.io.File(args[1])));
            return;
        }
        // The device's part: a phone with 8 GB of memory.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8_000_000_000L;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        if (args.length > 3) {
            addVideo(args[3]);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.dartSetMessageHandler("com.telegei.app/secretary_r4/events", (event, reply) -> System.out.println("event: " + event));
        dart.dartSend("com.telegei.app/secretary_r4/events", new MethodCall("listen", null), reply -> { });
        Object[] answer = new Object[1];
        Object arguments = args.length > 2 ? toJava(new JSONObject(args[2])) : null;
        dart.dartSend(args[0], new MethodCall(args[1], arguments), reply -> answer[0] = reply == null ? "notImplemented" : reply);
        long deadline = System.currentTimeMillis() + 600_000L;
        while (answer[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        System.out.println("reply: " + (answer[0] == null ? "none within 10 minutes" : answer[0]));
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
