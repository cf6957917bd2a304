/*
 * Test helper that starts MainActivity under Robolectric and talks to its method channels the way
 * Dart would, through the engine's DartExecutor. The constructor subscribes to the secretary
 * events channel and stores every event it receives in events. call sends one MethodCall and keeps
 * running the main looper until the reply arrives, so work that answers through a main-thread
 * handler can finish.
 */
package app;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import zaltavia.kz.telegei.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The Dart side of MainActivity's channels, for the tests. */
public final class Channels {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    public final List<Object> events = new ArrayList<>();

    public Channels() {
        // The device's extractor keeps its files across tests.
        app.start.DeviceExtractor.reset();
        dart.dartSetMessageHandler("com.telegei.app/secretary_r4/events", (event, reply) -> events.add(event));
        // The "listen" call opens the event stream, so events start reaching the handler above.
        dart.dartSend("com.telegei.app/secretary_r4/events", new MethodCall("listen", null), reply -> { });
    }

    /** Sends the call and idles the main looper until the answer comes (at most 60 s). */
    public Object call(String channel, String method, Object arguments) throws InterruptedException {
        // One-element arrays let the reply lambda write results that the waiting loop can see.
        Object[] answer = new Object[1];
        boolean[] answered = new boolean[1];
        dart.dartSend(channel, new MethodCall(method, arguments), reply -> {
            answer[0] = reply;
            answered[0] = true;
        });
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!answered[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }
        if (!answered[0]) {
            throw new AssertionError("no answer to " + method);
        }
        return answer[0];
    }
}
