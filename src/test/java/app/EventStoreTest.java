/*
 * Robolectric tests over an SQLite event database whose clock always reads 10_000 ms and whose
 * settings hold 3_000, and over an upload posted to a local HttpServer. event and single insert
 * rows and read one number directly from the database, so the assertions check the tables events,
 * log_event_dropped and global_log_event_state themselves. Each operation under test is reached
 * through a CallHandler built with a number. post starts a short-lived server on a free loopback
 * port that records the gzip-decoded request body and answers with the given status, body,
 * optional gzip and Location header.
 */
package app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.channel.CallHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    final w2.g_2 store = new w2.g_2(RuntimeEnvironment.getApplication(), "events.db", () -> 10_000L, new w2.g_2.Settings(3_000L));

    void event(String transport, long timestampMs) {
        store.a().execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", new Object[]{transport, timestampMs});
    }

    long single(String sql) {
        try (Cursor cursor = store.a().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void oldEventsAreCountedAsTooOldAndDeleted() {
        // With the clock at 10_000 and 3_000 in settings, 7_000 (age exactly 3_000) stays while
        // 6_999 (age 3_001), 1_000 and 5_000 go: three rows removed and one left.
        event("a", 6_999L);
        event("a", 1_000L);
        event("b", 5_000L);
        event("b", 7_000L);
        // The count for "a" ends at 3: 1 from this call plus its two removed events; "b" gets 1
        // for its one removed event.
        store.f(1, s2.c_2.MESSAGE_TOO_OLD, "a");
        assertEquals(3, new CallHandler(store, 18).e());
        assertEquals(1L, single("SELECT COUNT(*) FROM events"));
        // Rows recorded with MESSAGE_TOO_OLD are stored with reason 1.
        assertEquals(3L, single("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 'a' AND reason = 1"));
        assertEquals(1L, single("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 'b' AND reason = 1"));
    }

    @Test
    public void metricsAreLoadedThenClearedWithTheUploadTime() {
        store.f(2, s2.c_2.CACHE_FULL, "a");
        store.f(5, s2.c_2.MESSAGE_TOO_OLD, "a");
        // Counts of 2 and 5 for "a" under two different reasons add up to 7 in the loaded metrics.
        s2.a_2 metrics = (s2.a_2) new CallHandler(store, 17).e();
        assertEquals(7L, metrics.droppedBySource.get("a").stream().mapToLong(dropped -> dropped.count).sum());
        // After this call the drop table is empty and the stored upload time equals the fixed
        // clock, 10_000.
        assertNull(new CallHandler(new v2.h_2(store), 19).e());
        assertEquals(0L, single("SELECT COUNT(*) FROM log_event_dropped"));
        assertEquals(10_000L, single("SELECT last_metrics_upload_ms FROM global_log_event_state"));
    }

    @Test
    public void everyStoredEventIsHandedToTheScheduler() {
        event("a", 1L);
        event("b", 2L);
        List<String> scheduled = new ArrayList<>();
        // The lambda records the transport name plus the attempt number; both events arrive with
        // attempt 1, in the order they were inserted.
        new CallHandler(new v2.i_2(store, (event, attempt, force) -> scheduled.add(event.transportName + attempt)), 20).e();
        assertEquals(java.util.Arrays.asList("a1", "b1"), scheduled);
    }

    /** Posts {"k": body} to a server that answers with the code, the body and the headers given. */
    static n2.b_2 post(Object body, int code, String answer, boolean gzip, String location) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] received = new String[1];
        server.createContext("/", exchange -> {
            // The request body is read through GZIPInputStream, so the request has to arrive
            // gzip-compressed.
            received[0] = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes());
            if (location != null) {
                exchange.getResponseHeaders().add("Location", location);
            }
            byte[] bytes = answer.getBytes();
            if (gzip) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (OutputStream out = new GZIPOutputStream(packed)) {
                    out.write(bytes);
                }
                bytes = packed.toByteArray();
            }
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            n2.b_2 response = backend().postRequest(request(server.getAddress().getPort(), body));
            // The body is checked only for JSON answers; the other calls send a body that cannot
            // be encoded, or get no JSON back.
            if (answer.startsWith("{")) {
                assertEquals("{\"k\":\"v\"}", received[0]);
            }
            return response;
        } finally {
            server.stop(0);
        }
    }

    static CallHandler backend() {
        return new CallHandler(new n2.c_2(new n2.c_2.Encoder(new H3.d_2(null, null, null, false)), 5_000), 0);
    }

    static Z1.s_2 request(int port, Object body) throws Exception {
        return new Z1.s_2(new URL("http://127.0.0.1:" + port + "/upload"), new o2.i_2(body), "key");
    }

    @Test
    public void postRequestSendsGzipJsonAndMapsTheAnswers() throws Exception {
        Object body = Collections.singletonMap("k", "v");
        // The wait time in the JSON answer, 42, shows up in the reply whether or not the answer is
        // gzipped; the next call checks 7 without gzip.
        n2.b_2 zipped = post(body, 200, "{\"nextRequestWaitMillis\":42}", true, null);
        assertEquals(200, zipped.a);
        assertEquals(42L, zipped.c);
        assertEquals(7L, post(body, 200, "{\"nextRequestWaitMillis\":7}", false, null).c);
        // A 302 with a Location header comes back carrying that URL; a 404 keeps its code and has
        // null in the same place.
        n2.b_2 moved = post(body, 302, "", false, "http://127.0.0.1:1/next");
        assertEquals(new URL("http://127.0.0.1:1/next"), moved.b);
        n2.b_2 missing = post(body, 404, "", false, null);
        assertEquals(404, missing.a);
        assertNull(missing.b);
        // An anonymous Object body yields code 400.
        assertEquals(400, post(new Object() { }, 200, "", false, null).a);
        int closed;
        // The socket is closed once its port is read, so connecting to that port fails, and the
        // failure comes back as code 500.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        assertEquals(500, backend().postRequest(request(closed, body)).a);
    }
}
