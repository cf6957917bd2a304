/*
 * Tests jobs run through TaskRunnable2, which is built with a different argument list and trailing
 * integer for each job: rasterising PDF pages, releasing audio tracks and answering method-channel
 * errors. It also tests several CallHandler kinds. Robolectric has no PDF renderer, so two shadows
 * supply PdfRenderer and its Page, reading page sizes from the static Renderer.sizes that each
 * test sets. Runnables run on the test thread, and results posted to the main looper become
 * visible only after idling it.
 */
package app;

import android.graphics.pdf.PdfRenderer;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import io.flutter.plugin.common.MethodChannel;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import app.channel.CallHandler;
import app.work.scheduling.TaskRunnable2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TaskPiecesTest.Renderer.class, TaskPiecesTest.Page.class})
public class TaskPiecesTest {
    /** The device's PDF renderer, which Robolectric lacks: a file starting %PDF has pages of the sizes given. */
    @Implements(PdfRenderer.class)
    public static class Renderer {
        /**
         * Holds a {width, height} pair per page index. It is static because Robolectric creates
         * shadow instances itself, so a test must set it before any renderer is opened.
         */
        static int[][] sizes;
        @RealObject
        PdfRenderer real;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor descriptor) throws IOException {
            byte[] header = new byte[4];
            if (new FileInputStream(descriptor.getFileDescriptor()).read(header) < 4 || !new String(header).equals("%PDF")) {
                throw new IOException("file not in PDF format or corrupted");
            }
        }

        @Implementation
        protected int getPageCount() {
            return sizes.length;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            if (index < 0 || index >= sizes.length) {
                throw new IllegalArgumentException("Invalid page index");
            }
            // Builds a real Page through its constructor, so the Page shadow receives the index.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real), ReflectionHelpers.ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        /**
         * Index into Renderer.sizes, set by the shadowed constructor.
         */
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            return Renderer.sizes[index][0];
        }

        @Implementation
        protected int getHeight() {
            return Renderer.sizes[index][1];
        }

        @Implementation
        protected void render(android.graphics.Bitmap bitmap, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) {
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    public void pdfPagesArriveInOrderWithTruncatedSizesThenTheEnd() {
        Renderer.sizes = new int[][]{{595, 842}, {100, 50}};
        printing.RasterJob job = new printing.RasterJob(RuntimeEnvironment.getApplication());
        // Pages are requested as 1 then 0 at scale 1.5, and the sizes list follows request order.
        // Page 1 becomes 100×1.5=150 by 50×1.5=75. Page 0 becomes 892.5, truncated to 892, by
        // 842×1.5=1263.
        new TaskRunnable2(job, "%PDF-1.4".getBytes(), new ArrayList<>(Arrays.asList(1, 0)), 1.5, 1).run();
        // Results are posted to the main looper, so nothing is visible in job until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{150, 75}, job.sizes.get(0));
        assertArrayEquals(new int[]{892, 1263}, job.sizes.get(1));
        // The buffer holds four bytes per pixel: 892×1263×4 = 4,506,384 bytes.
        assertEquals(892 * 1263 * 4, job.pages.get(1).capacity());
        assertTrue(job.done);
        assertNull(job.error);
        printing.RasterJob broken = new printing.RasterJob(RuntimeEnvironment.getApplication());
        // Bytes that do not start with %PDF make the shadowed constructor throw. Its message
        // becomes the job's error, and no pages are produced.
        new TaskRunnable2(broken, "text".getBytes(), null, 1.0, 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file not in PDF format or corrupted", broken.error);
        assertTrue(broken.pages.isEmpty());
        printing.RasterJob missing = new printing.RasterJob(RuntimeEnvironment.getApplication());
        // Index 2 is past the two pages, so openPage throws. The job still ends done and carries
        // the message.
        new TaskRunnable2(missing, "%PDF-1.4".getBytes(), new ArrayList<>(Arrays.asList(0, 2)), 1.0, 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid page index", missing.error);
        assertTrue(missing.done);
    }

    @Test
    public void releasedTracksCallBackAndTheLastShutsTheExecutorDown() {
        List<Object> released = new ArrayList<>();
        media.TrackConfig config = new media.TrackConfig();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        playback.AudioSink.releaseExecutor = executor;
        // Two releases are pending, so the executor must shut down only when the second track is
        // released; the i == 1 check tests exactly that after each run.
        playback.AudioSink.pendingReleaseCount = 2;
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < 2; i++) {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM);
            // The listener receives the TrackConfig through the main handler, which is why
            // released is checked only after idling.
            new TaskRunnable2(track, (audio.AudioListener) released::add, main, config, 3).run();
            assertEquals(i == 1, executor.isShutdown());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(config, config), released);
        // After the last release, the shared executor field is cleared as well.
        assertNull(playback.AudioSink.releaseExecutor);
    }

    @Test
    public void errorTasksAnswerWithTheirCodeMessageAndDetails() {
        List<Object> errors = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object value) { }
            public void error(String code, String message, Object details) { errors.add(Arrays.asList(code, message, details)); }
            public void notImplemented() { }
        };
        // Kinds 2 and 11 answer through a ResultHolder, and kind 10 answers through the Result
        // directly. The StringBuilder details arrive as the string "g", while the Integer and the
        // null pass unchanged.
        new TaskRunnable2(new bridge.ResultHolder(result), "a", "b", 1, 2).run();
        new TaskRunnable2(new bridge.ResultHolder(result), "c", "d", null, 11).run();
        new TaskRunnable2(result, "e", "f", new StringBuilder("g"), 10).run();
        assertEquals(Arrays.asList(Arrays.asList("a", "b", 1), Arrays.asList("c", "d", null), Arrays.asList("e", "f", "g")), errors);
    }

    @Test
    public void callHandlerLibraryKinds() {
        h0.h_2 offset = new h0.h_2();
        offset.g = 2f;
        offset.e = 3f;
        app.channel.j_2 node = new app.channel.j_2();
        node.x = 1f;
        node.y = 1f;
        // Kind 0 with an h0.h_2 moves the node: x goes from 1 plus g 2 to 3, and y from 1 plus e 3
        // to 4.
        new CallHandler(offset, 0).a(node);
        assertEquals(3f, node.x, 0f);
        assertEquals(4f, node.y, 0f);
        a0.F_2 source = new a0.F_2();
        // Kind 1 stores the given object in node.n.
        new CallHandler(source, 1).a(node);
        assertEquals(source, node.n);
        // The five-argument form given u0.g_2(7) sets node.v to 7.
        new CallHandler(null, null, new u0.g_2(7), null, false).a(node);
        assertEquals(7, node.v);

        View text = new TextView(RuntimeEnvironment.getApplication());
        // b is true only when the view is an instance of a listed class. A TextView matches, a
        // plain View does not, and an empty array matches nothing.
        assertTrue(new CallHandler(new Class[]{TextView.class}, 0).b(text));
        assertEquals(false, new CallHandler(new Class[]{TextView.class}, 0).b(new View(RuntimeEnvironment.getApplication())));
        assertEquals(false, new CallHandler(new Class[0], 0).b(text));

        a0.m_2 item = new a0.m_2();
        item.n = 5;
        // c gives 1 only when the key matches item.n and the predicate returns true. The key "5"
        // also matches n = 5, and the first predicate is called with false as its flag.
        assertEquals(1, new CallHandler(item, 0).c(new q0.o_2(5, (it, flag) -> !flag)));
        assertEquals(1, new CallHandler(item, 0).c(new q0.o_2("5", (it, flag) -> true)));
        assertEquals(0, new CallHandler(item, 0).c(new q0.o_2(5, (it, flag) -> false)));
        assertEquals(0, new CallHandler(item, 0).c(new q0.o_2(6, (it, flag) -> true)));

        List<Long> ran = new ArrayList<>();
        d0.o_2 scope = new d0.o_2();
        F0.K_2[] tasks = {(value, given) -> ran.add(value), (value, given) -> ran.add(given == scope ? -value : 0)};
        // f runs every task in array order with the value and the scope. The second task therefore
        // sees the same scope and records -4.
        new CallHandler(new Z1.s_2(null, tasks, null), 0).f(4L, scope);
        assertEquals(Arrays.asList(4L, -4L), ran);
    }
}
