/*
 * Runs a job on a background thread and posts its outcome to a main-thread handler, so each
 * MethodChannel result is answered from that handler's thread. Every branch posts either a success
 * or an error, never both. Video errors carry code 0 for IOException and 2 otherwise. The
 * transcription branch also posts progress events through the recorder's handler while it runs.
 */
package app.work.scheduling;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import app.asr.SpeechRecorder;
import app.asr.Transcriber;
import app.dispatch.ReplyRunnable;

import audio.AudioExporter;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import video.dub.ErrorReportTask;
import video.dub.ValueNotifyTask;
import video.dub.VideoTranslatePlugin;

/**
 * Runs one background job; kind selects it and the meaning of the three objects. Kind 2 measures a
 * video, kind 3 runs a video task, kind 8 merges WAV recordings, kind 10 transcribes a file.
 */
public final class TaskRunnable implements Runnable {
    /**
     * The meaning of the three objects depends on kind: 2 is plugin, path, result; 3 is task,
     * plugin, result; 8 is exporter, path list, result; any other kind is file source, recorder,
     * result.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public TaskRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                VideoTranslatePlugin plugin = (VideoTranslatePlugin) first;
                MethodChannel.Result result = (MethodChannel.Result) third;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource((String) second);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Missing duration metadata is turned into an IOException so it is reported
                    // with code 0.
                    if (duration == null) {
                        throw new IOException("Видео ұзақтығы белгісіз");
                    }
                    plugin.mainHandler.post(new ValueNotifyTask(result, Long.parseLong(duration)));
                } catch (Exception e) {
                    plugin.mainHandler.post(new ErrorReportTask(result, e, e instanceof IOException ? 0 : 2));
                } finally {
                    // Release is in finally so the retriever is freed on failure too. Its own
                    // IOException is dropped because the reply is already posted.
                    try {
                        retriever.release();
                    } catch (IOException ignored) {
                    }
                }
                return;
            }
            case 3: {
                VideoTranslatePlugin plugin = (VideoTranslatePlugin) second;
                MethodChannel.Result result = (MethodChannel.Result) third;
                try {
                    // The task may throw. Whatever it returns becomes the success value.
                    Object path = ((Function0) first).invoke();
                    plugin.mainHandler.post(() -> result.success(path));
                } catch (Exception e) {
                    // The tasks raise IOException for the failures they check themselves.
                    plugin.mainHandler.post(new ErrorReportTask(result, e, e instanceof IOException ? 0 : 2));
                }
                return;
            }
            case 8:
                merge((AudioExporter) first, (List) second, (MethodChannel.Result) third);
                return;
            default: {
                SpeechRecorder recorder = (SpeechRecorder) second;
                MethodChannel.Result result = (MethodChannel.Result) third;
                try {
                    File file = (File) ((Function0) first).invoke();
                    Transcriber pipeline = recorder.pipeline;
                    if (pipeline == null) {
                        throw new IllegalStateException("Тану моделі жүктелмеген.");
                    }
                    // The supplier lets transcribe poll the recorder's running flag to stop early.
                    // Each progress callback is posted as a kind-4 event map holding seconds,
                    // duration and text.
                    Map transcript = pipeline.transcribe(file, () -> recorder.running.get(), (elapsed, total, text) -> {
                        recorder.handler.post(new ReplyRunnable(recorder, MapsKt.mapOf(new Pair("event", "progress"),
                                new Pair("seconds", elapsed), new Pair("duration", total), new Pair("text", text)), 4));
                        return Unit.INSTANCE;
                    });
                    recorder.handler.post(() -> result.success(transcript));
                } catch (Exception e) {
                    recorder.handler.post(new ReplyRunnable(result, e, 5));
                }
            }
        }
    }

    /** Joins the recordings' PCM data, in order, into one 16 kHz 16-bit mono WAV in the cache folder. */
    private static void merge(AudioExporter exporter, List paths, MethodChannel.Result result) {
        Handler main = new Handler(Looper.getMainLooper());
        // A LongRef holds the byte count so the same holder can be passed on to TaskRunnable2
        // after the loop.
        Ref.LongRef dataBytes = new Ref.LongRef();
        File output = new File(exporter.context.getCacheDir(), "telegei-export-" + System.currentTimeMillis() + ".wav");
        try (RandomAccessFile out = new RandomAccessFile(output, "rw")) {
            // Reserves the 44 header bytes, which are written once the data size is known. With an
            // empty path list the file stays 44 bytes with a zero-size header.
            out.setLength(44L);
            out.seek(44L);
            for (Object path : paths) {
                // Cancellation is checked before each input, so it takes effect between files, not
                // inside one.
                if (exporter.cancelled.get()) {
                    throw new IOException("Шығару тоқтатылды.");
                }
                byte[] data = readWavData((String) path);
                out.write(data);
                dataBytes.element += data.length;
            }
            // For example, two inputs of 32000 bytes each give a data size of 64000.
            AudioExporter.writeHeader(out, dataBytes.element);
        } catch (Exception e) {
            // A failed export deletes its partial file and clears the exporting flag on the main
            // thread together with the error reply.
            output.delete();
            main.post(() -> {
                exporter.exporting = false;
                result.error("audio_export", String.valueOf(e.getMessage()), null);
            });
            return;
        }
        main.post(new TaskRunnable2(exporter, result, output.getPath(), dataBytes, 8));
    }

    /** The data chunk of a 16 kHz 16-bit mono PCM WAV file. */
    private static byte[] readWavData(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[12];
            file.readFully(header);
            // Only the RIFF and WAVE tags are checked here.
            if (!new String(header, 0, 4).equals("RIFF") || !new String(header, 8, 4).equals("WAVE")) {
                throw new IOException("WAV емес: " + path);
            }
            byte[] chunk = new byte[8];
            while (true) {
                file.readFully(chunk);
                String id = new String(chunk, 0, 4);
                int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] body = new byte[size];
                file.readFully(body);
                if (id.equals("fmt ")) {
                    ByteBuffer format = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    // Requires audio format 1 (PCM), one channel, 16000 Hz and 16 bits per sample,
                    // read at body offsets 0, 2, 4 and 14.
                    if (format.getShort(0) != 1 || format.getShort(2) != 1 || format.getInt(4) != 16000
                            || format.getShort(14) != 16) {
                        throw new IOException("WAV пішімі 16 кГц 16 бит моно емес: " + path);
                    }
                } else if (id.equals("data")) {
                    // Returns the first data chunk. A file without one runs readFully past its end
                    // and fails with an IOException.
                    return body;
                }
                // Chunks are padded to an even size.
                file.skipBytes(size & 1);
            }
        }
    }
}
