/*
 * Records microphone audio on a worker thread, or lazily builds and caches a store, depending on
 * the constructor used. For recording, startRecording opens an AudioRecord, prepares the file and
 * starts a thread running RecordingTask. stopRecording must follow: it clears the run flag, waits
 * for the thread and releases the recorder, then returns the file or rethrows a stored failure.
 * For the store role, getValue uses double-checked locking on a plain lock object that the second
 * constructor puts in recordingThread. The fields are typed Object so that each role can store its
 * own kinds of value.
 */
package app.audio;

import L.O_2;
import L.T_2;

import app.asr.LevelListener;
import app.tasks.RecordingTask;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

import kotlinx.coroutines.CoroutineScope;

/**
 * Records 16 kHz, 16-bit mono microphone audio into a file whose first
 * 44 bytes are reserved. Built with the second constructor, the same fields
 * instead back a lazily created, cached store instance.
 */
public final class MicrophoneRecorder {
    // Recording failure, or the cached store instance.
    public volatile Object result;
    /**
     * A File when recording, or the store name otherwise.
     */
    public final Object outputFile;
    /**
     * A LevelListener when recording, or an optional corruption handler otherwise.
     */
    public final Object levelListener;
    /**
     * An AtomicBoolean run flag when recording, or the function that produces migrations
     * otherwise.
     */
    public final Object recordingFlag;
    /**
     * The live AudioRecord while recording, or the coroutine scope for the store.
     */
    public Object audioRecord;
    /**
     * The worker thread while recording, or the lock object for getValue.
     */
    public Object recordingThread;

    public MicrophoneRecorder(File outputFile, LevelListener levelListener) {
        this.outputFile = outputFile;
        this.levelListener = levelListener;
        recordingFlag = new AtomicBoolean(false);
    }

    /**
     * Clears the flag and stops capture first, then waits for the worker. The file is returned
     * only if the worker ended and no failure was stored.
     */
    public File stopRecording() {
        try {
            ((AtomicBoolean) recordingFlag).set(false);
            try {
                AudioRecord record = (AudioRecord) audioRecord;
                if (record != null) {
                    record.stop();
                }
            } catch (IllegalStateException ignored) {
                // stop() fails on a recorder that is not initialized; that is ignored.
            }
            Thread thread = (Thread) recordingThread;
            if (thread != null) {
                // The wait is bounded at 5 seconds, so a stuck worker leads to the exception below
                // rather than a hang.
                thread.join(5000L);
            }
            Thread runningThread = (Thread) recordingThread;
            if (runningThread != null && runningThread.isAlive()) {
                throw new IllegalStateException("Дыбыс жазу тоқтамады.");
            }
            // The release comes after the join, because the worker holds this same record.
            AudioRecord record = (AudioRecord) audioRecord;
            if (record != null) {
                record.release();
            }
            audioRecord = null;
            Exception failure = (Exception) result;
            // The partial file is deleted before its failure is rethrown, so callers never get a
            // half-written file.
            if (failure != null) {
                ((File) outputFile).delete();
                throw failure;
            }
            return (File) outputFile;
        } catch (Throwable throwable) {
            // Checked exceptions such as InterruptedException from join propagate unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    /** Creates the store once, on first access, under a lock. */
    public U3.c_2 getValue(Context thisRef, KProperty property) {
        Intrinsics.checkNotNullParameter(thisRef, "thisRef");
        Intrinsics.checkNotNullParameter(property, "property");
        // Unsynchronized fast path that relies on result being volatile.
        U3.c_2 instance = (U3.c_2) result;
        if (instance == null) {
            U3.c_2 created;
            // Only valid on an instance from the second constructor, whose recordingThread is the
            // lock object.
            synchronized (recordingThread) {
                // A second check under the lock, so concurrent first callers build only one store.
                if ((U3.c_2) result == null) {
                    Context applicationContext = thisRef.getApplicationContext();
                    L.c_2 corruptionHandler = (B3.h_2) levelListener;
                    Function1 produceMigrations = (Function1) recordingFlag;
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
                    List migrations = (List) produceMigrations.invoke(applicationContext);
                    CoroutineScope scope = (CoroutineScope) audioRecord;
                    K1.i_2 fileProducer = new K1.i_2(applicationContext, this, 2);
                    Intrinsics.checkNotNullParameter(migrations, "migrations");
                    T_2 storage = new T_2(new G1.a_2(fileProducer, 3));
                    // A null corruption handler gets a default replacement.
                    L.c_2 handler = corruptionHandler == null ? new K3.e_2(20) : corruptionHandler;
                    // All migrations run through a single initializer.
                    List initializers = CollectionsKt.listOf(new L.e_2(migrations, null));
                    O_2 store = new O_2(storage, initializers, handler, scope);
                    U3.c_2 wrapped = new U3.c_2(store, 12);
                    // The field is written only once fully built, so readers on the fast path
                    // never see a partly built value.
                    result = new U3.c_2(wrapped, 12);
                }
                created = (U3.c_2) result;
                Intrinsics.checkNotNull(created);
            }
            return created;
        }
        return instance;
    }

    public void startRecording() throws IOException {
        final File outputFile = (File) this.outputFile;
        final int minimumBufferSize = AudioRecord.getMinBufferSize(
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );

        // A non-positive value is an error code, meaning this format is unsupported.
        if (minimumBufferSize <= 0) {
            throw new IllegalStateException("Микрофонның 16 кГц пішімі қолдау таппады.");
        }

        // The buffer is twice the minimum, but at least 8192 bytes. For example, a minimum of 1280
        // gives 8192, and 6000 gives 12000.
        final AudioRecord record = new AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            Math.max(minimumBufferSize * 2, 8_192)
        );
        // The record is stored before the checks so that stopRecording can reach it once recording
        // runs.
        audioRecord = record;

        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Микрофон ашылмады.");
            }

            // Reserve the first 44 bytes of the file.
            final RandomAccessFile randomAccessFile = new RandomAccessFile(outputFile, "rw");
            try {
                // Truncates or extends any existing file to exactly 44 bytes, so old audio from a
                // reused path is dropped.
                randomAccessFile.setLength(44L);
            } catch (final Throwable throwable) {
                // Closes the file and attaches any close failure as suppressed to the original
                // throwable.
                CloseableKt.closeFinally(randomAccessFile, throwable);
                throw throwable;
            }
            randomAccessFile.close();

            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Дыбыс жазу басталмады.");
            }

            ((AtomicBoolean) recordingFlag).set(true);
            // The run flag is raised before the worker starts, and the thread is stored only after
            // start returns.
            final Thread thread = new Thread(
                new RecordingTask(this, record, 7),
                "telegei-microphone"
            );
            thread.start();
            recordingThread = thread;
        } catch (final Exception exception) {
            // Any failure undoes setup by releasing the recorder, clearing the field and removing
            // the file.
            record.release();
            audioRecord = null;
            outputFile.delete();
            throw exception;
        }
    }

    public MicrophoneRecorder(String name, B3.h_2 corruptionHandler, Function1 produceMigrations, CoroutineScope scope) {
        Intrinsics.checkNotNullParameter(name, "name");
        // The name is stored without being opened as a file.
        outputFile = name;
        levelListener = corruptionHandler;
        recordingFlag = produceMigrations;
        audioRecord = scope;
        // A fresh object used only as the monitor in getValue.
        recordingThread = new Object();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so any Throwable passes through, and the return type
        // lets callers write throw.
        throw (T) thrown;
    }
}
