// The start command's host: runs MainActivity under Robolectric as the device, plays the Dart side
// (one method call on a named channel, then every event on the app's event channel) and prints it.
// Arguments: CHANNEL METHOD [JSON arguments] [media WAV paths, comma-separated].
package app.start;

import android.media.MediaFormat;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import zaltavia.kz.telegei.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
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
        if (args.length > 3) {
            for (String wav : args[3].split(",")) {
                registerWav(wav);
            }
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

    /** The device's part: the WAV file's PCM as an audio/raw track of its MediaExtractor. */
    private static void registerWav(String path) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 1;
            int rate = 16000;
            int at = 12;
            while (at + 8 <= bytes.length) {
                String id = new String(bytes, at, 4);
                int size = wav.getInt(at + 4);
                if (id.equals("fmt ")) {
                    channels = wav.getShort(at + 10);
                    rate = wav.getInt(at + 12);
                } else if (id.equals("data")) {
                    MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
                    format.setLong(MediaFormat.KEY_DURATION, size / 2L / channels * 1_000_000L / rate);
                    byte[] data = new byte[size];
                    System.arraycopy(bytes, at + 8, data, 0, size);
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
                    return;
                }
                at += 8 + size + (size & 1);
            }
        }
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
