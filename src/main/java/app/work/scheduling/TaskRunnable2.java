/*
 * Packs a deferred action into a runnable: the constructor stores four untyped arguments and an
 * integer, and run casts the arguments to the types that integer selects. Type 0 cancels and
 * reschedules work, type 1 rasterizes PDF pages and posts them to the main looper, type 3 releases
 * an audio track, and types 4 to 7 forward web view client events over a Flutter message channel.
 * Type 9 loads a speech model, types 8 and 10 complete method-channel calls, and type 2 and any
 * unlisted value report an error through a held result. A mismatch between the type and the
 * argument types surfaces as ClassCastException when run executes.
 */
package app.work.scheduling;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.work.impl.WorkDatabase;

import app.asr.ResultReply;
import app.asr.SpeechRecorder;
import app.asr.Transcriber;

import webview.ReplyHandler;
import webview.WebViewClientApi;
import webview.WebViewClientImpl;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import video.dub.ErrorReportTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one of several deferred tasks; {@code type} selects the task and the meaning of the four arguments.
 */
public final class TaskRunnable2 implements Runnable {

    /**
     * Selects the branch in run; values outside 0 to 10 fall to the default branch, which behaves
     * like type 2.
     */
    public final int type;

    /**
     * The four arguments have no meaning until run casts them for one branch, and their order must
     * match the order that branch reads them in.
     */
    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    /**
     * Arguments are stored as given, and nothing ties them to the type, so callers must pass the
     * types the selected branch casts to.
     */
    public TaskRunnable2(Object first, Object second, Object third, Object fourth, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                List list = (List) this.first;
                common.WorkGenerationalId workGenerationalId = (common.WorkGenerationalId) this.second;
                work.Configuration configuration = (work.Configuration) this.third;
                WorkDatabase workDatabase = (WorkDatabase) this.fourth;
                // Cancels the id on every scheduler in list order; Schedulers.schedule then
                // re-reads the database and dispatches eligible work to the same list.
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ((Scheduler) it.next()).cancel(workGenerationalId.workSpecId);
                }
                Schedulers.schedule(configuration, workDatabase, list);
                return;
            case 1:
                printing.RasterJob rasterJob = (printing.RasterJob) this.first;
                byte[] pdfData = (byte[]) this.second;
                ArrayList pages = (ArrayList) this.third;
                Double scale = (Double) this.fourth;
                String error = null;
                try {
                    // The PDF bytes are written to a cache-dir temp file because PdfRenderer takes
                    // a file descriptor rather than a byte array.
                    File createTempFile = File.createTempFile("printing", null, rasterJob.context.getCacheDir());
                    FileOutputStream fileOutputStream = new FileOutputStream(createTempFile);
                    fileOutputStream.write(pdfData);
                    fileOutputStream.close();
                    FileInputStream fileInputStream = new FileInputStream(createTempFile);
                    // The file is deleted while the input stream is still open, and its data stays
                    // readable through that open descriptor, so a failed delete is only logged.
                    if (!createTempFile.delete()) {
                        Log.e("PDF", "Unable to delete temporary file");
                    }
                    // dup gives the renderer its own descriptor; the input stream is closed
                    // separately after rendering.
                    PdfRenderer pdfRenderer = new PdfRenderer(ParcelFileDescriptor.dup(fileInputStream.getFD()));
                    // With null pages, every page is rendered in order. Otherwise only the listed
                    // page indices are rendered, in list order, and an index out of range throws,
                    // which ends the job with that error.
                    int size = pages != null ? pages.size() : pdfRenderer.getPageCount();
                    int i = 0;
                    while (i < size) {
                        PdfRenderer.Page openPage = pdfRenderer.openPage(pages == null ? i : ((Integer) pages.get(i)).intValue());
                        // Pixel size is the page size times scale, truncated toward zero: a 595 by
                        // 842 page at scale 1.5 gives 892 by 1263.
                        int intValue = Double.valueOf(openPage.getWidth() * scale.doubleValue()).intValue();
                        int intValue2 = Double.valueOf(openPage.getHeight() * scale.doubleValue()).intValue();
                        Matrix matrix = new Matrix();
                        // The matrix uses the same scale so the rendered page fills the bitmap
                        // just computed.
                        matrix.setScale(scale.floatValue(), scale.floatValue());
                        Bitmap createBitmap = Bitmap.createBitmap(intValue, intValue2, Bitmap.Config.ARGB_8888);
                        openPage.render(createBitmap, null, matrix, 1);
                        openPage.close();
                        // Four bytes per pixel matches ARGB_8888, so the buffer holds exactly the
                        // bitmap's pixels; the 892 by 1263 example needs 4,506,384 bytes.
                        ByteBuffer allocate = ByteBuffer.allocate((intValue * 4 * intValue2) + 0);
                        createBitmap.copyPixelsToBuffer(allocate);
                        // The bitmap is recycled once its pixels are copied, so only the buffer
                        // and the dimensions travel to the main thread.
                        createBitmap.recycle();
                        new Handler(Looper.getMainLooper()).post(new printing.PageReadyTask(rasterJob, allocate, intValue, intValue2));
                        i++;
                    }
                    pdfRenderer.close();
                    fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e.getMessage();
                }
                String errorMessage = error;
                // This is posted on success and after any exception, with error null on success. It
                // goes through the same main looper after all page posts, so it arrives after them.
                new Handler(Looper.getMainLooper()).post(new printing.RasterDoneTask(rasterJob, errorMessage, 0));
                return;
            case 2:
                // Reports an error through the held result with the three given values.
                bridge.ResultHolder holder = (bridge.ResultHolder) this.first;
                String code = (String) this.second;
                String text = (String) this.third;
                Object details = this.fourth;
                holder.result.error(code, text, details);
                return;
            case 3:
                AudioTrack audioTrack = (AudioTrack) this.first;
                audio.AudioListener audioListener = (audio.AudioListener) this.second;
                Handler handler = (Handler) this.third;
                media.TrackConfig trackConfig = (media.TrackConfig) this.fourth;
                // The return inside try still runs the finally block, so the listener notification
                // and the release count update happen whether release succeeds or throws.
                try {
                    audioTrack.flush();
                    audioTrack.release();
                    return;
                } finally {
                    // The listener is notified only when it is present and the handler's thread is
                    // still alive, so nothing is posted to a finished looper thread.
                    if (audioListener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new tasks.CallbackTask(audioListener, trackConfig, 27));
                    }
                    // The shared pending count is changed under the shared lock; the release that
                    // brings it to zero shuts down the shared executor and clears the field.
                    synchronized (playback.AudioSink.releaseLock) {
                        try {
                            int remaining = playback.AudioSink.pendingReleaseCount - 1;
                            playback.AudioSink.pendingReleaseCount = remaining;
                            if (remaining == 0) {
                                playback.AudioSink.releaseExecutor.shutdown();
                                playback.AudioSink.releaseExecutor = null;
                            }
                        } catch (Throwable failure) {
                            throw failure;
                        }
                    }
                }
            case 4:
                WebViewClientImpl client = (WebViewClientImpl) this.first;
                WebView webView = (WebView) this.second;
                Message message = (Message) this.third;
                Message message2 = (Message) this.fourth;
                // Types 4 to 7 follow one pattern: they null-check the arguments, then send a
                // four-element list of client, view and two event values on a named channel, with
                // a reply object wrapping a new transform.
                WebViewClientApi api = client.api;
                functions.JoinTransform joinTransform = new functions.JoinTransform(7);
                // getClass is called only for its side effect of throwing NullPointerException
                // when api is null.
                api.getClass();
                Intrinsics.checkNotNullParameter(webView, "viewArg");
                Intrinsics.checkNotNullParameter(message, "dontResendArg");
                Intrinsics.checkNotNullParameter(message2, "resendArg");
                // The client itself leads the list, followed by the arguments in the order they
                // were checked.
                new BasicMessageChannel((BinaryMessenger) api.registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", api.registrar.getCodec(), null).send(CollectionsKt.listOf(client, webView, message, message2), new replies.ReplyAdapter(13, joinTransform));
                return;
            case 5:
                WebViewClientImpl client2 = (WebViewClientImpl) this.first;
                WebView webView2 = (WebView) this.second;
                SslErrorHandler sslErrorHandler = (SslErrorHandler) this.third;
                SslError sslError = (SslError) this.fourth;
                WebViewClientApi api2 = client2.api;
                functions.JoinTransform joinTransform2 = new functions.JoinTransform(7);
                api2.getClass();
                Intrinsics.checkNotNullParameter(webView2, "viewArg");
                Intrinsics.checkNotNullParameter(sslErrorHandler, "handlerArg");
                Intrinsics.checkNotNullParameter(sslError, "errorArg");
                // This branch only reports the SSL error over the channel; it neither proceeds nor
                // cancels the handler itself.
                new BasicMessageChannel((BinaryMessenger) api2.registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", api2.registrar.getCodec(), null).send(CollectionsKt.listOf(client2, webView2, sslErrorHandler, sslError), new replies.ReplyAdapter(14, joinTransform2));
                return;
            case 6:
                WebViewClientImpl client3 = (WebViewClientImpl) this.first;
                WebView webView3 = (WebView) this.second;
                WebResourceRequest webResourceRequest = (WebResourceRequest) this.third;
                WebResourceError webResourceError = (WebResourceError) this.fourth;
                WebViewClientApi api3 = client3.api;
                functions.JoinTransform joinTransform3 = new functions.JoinTransform(7);
                api3.getClass();
                Intrinsics.checkNotNullParameter(webView3, "webViewArg");
                Intrinsics.checkNotNullParameter(webResourceRequest, "requestArg");
                Intrinsics.checkNotNullParameter(webResourceError, "errorArg");
                // Unlike the other three web branches, this one replies through a ReplyHandler
                // rather than a ReplyAdapter.
                new BasicMessageChannel((BinaryMessenger) api3.registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", api3.registrar.getCodec(), null).send(CollectionsKt.listOf(client3, webView3, webResourceRequest, webResourceError), new ReplyHandler(joinTransform3, 5));
                return;
            case 7:
                WebViewClientImpl client4 = (WebViewClientImpl) this.first;
                WebView webView4 = (WebView) this.second;
                WebResourceRequest webResourceRequest2 = (WebResourceRequest) this.third;
                WebResourceResponse webResourceResponse = (WebResourceResponse) this.fourth;
                WebViewClientApi api4 = client4.api;
                functions.JoinTransform joinTransform4 = new functions.JoinTransform(7);
                api4.getClass();
                Intrinsics.checkNotNullParameter(webView4, "webViewArg");
                Intrinsics.checkNotNullParameter(webResourceRequest2, "requestArg");
                Intrinsics.checkNotNullParameter(webResourceResponse, "responseArg");
                new BasicMessageChannel((BinaryMessenger) api4.registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", api4.registrar.getCodec(), null).send(CollectionsKt.listOf(client4, webView4, webResourceRequest2, webResourceResponse), new replies.ReplyAdapter(3, joinTransform4));
                return;
            case 8:
                audio.AudioExporter recorderState = (audio.AudioExporter) this.first;
                MethodChannel.Result channelResult = (MethodChannel.Result) this.second;
                String path = (String) this.third;
                Ref.LongRef longRef = (Ref.LongRef) this.fourth;
                // The exporting flag is cleared first; the result map then carries the path and a
                // duration equal to the long value divided by 32000.0, so 64000 yields 2.0.
                recorderState.exporting = false;
                channelResult.success(MapsKt.mapOf(new Pair("path", path), new Pair("duration", Double.valueOf(longRef.element / 32000.0))));
                return;
            case 9:
                final String modelPath = (String) this.first;
                final SpeechRecorder speechRecorder = (SpeechRecorder) this.second;
                final String label = (String) this.third;
                final MethodChannel.Result modelResult = (MethodChannel.Result) this.fourth;
                try {
                    // Canonicalizing the path lets two spellings of the same directory compare
                    // equal, so an already loaded model is reused instead of reloaded.
                    final File canonicalFile = new File(modelPath).getCanonicalFile();
                    Transcriber transcriber = speechRecorder.pipeline;
                    // When no pipeline exists, the null model directory never equals the file, so
                    // the first call always loads.
                    if (!Intrinsics.areEqual(transcriber != null ? transcriber.modelDir : null, canonicalFile)) {
                        speechRecorder.sendStatus(label.concat(" жүктелуде…"));
                        Transcriber transcriber2 = speechRecorder.pipeline;
                        if (transcriber2 != null) {
                            // The old pipeline is closed and the field cleared before the new one
                            // is built, so if construction throws, no pipeline remains set.
                            transcriber2.close();
                        }
                        speechRecorder.pipeline = null;
                        Intrinsics.checkNotNull(canonicalFile);
                        speechRecorder.pipeline = new Transcriber(canonicalFile);
                    }
                    // The status text and the success reply are sent only after the right model is
                    // in place, and the reply goes through the recorder's handler.
                    speechRecorder.status = label;
                    speechRecorder.sendStatus(label.concat(" дайын · Қазақша тіл декодері қосулы"));
                    speechRecorder.handler.post(new ResultReply(modelResult, 0));
                    return;
                } catch (Exception e) {
                    // Any exception, including one from canonicalizing the path or creating the
                    // transcriber, is reported through the same handler instead of the success
                    // reply.
                    speechRecorder.handler.post(new ErrorReportTask(modelResult, e, 5));
                    return;
                }
            case 10:
                MethodChannel.Result errorResult = (MethodChannel.Result) this.first;
                String failureCode = (String) this.second;
                String failureMessage = (String) this.third;
                StringBuilder detailBuilder = (StringBuilder) this.fourth;
                Uri uri = config.Constants.BASE_URI;
                // The accumulated details become one string, sent as the error's details along
                // with the given code and message.
                errorResult.error(failureCode, failureMessage, detailBuilder.toString());
                return;
            default:
                bridge.ResultHolder holder2 = (bridge.ResultHolder) this.first;
                String code2 = (String) this.second;
                String text2 = (String) this.third;
                Object details2 = this.fourth;
                holder2.result.error(code2, text2, details2);
                return;
        }
    }
}
