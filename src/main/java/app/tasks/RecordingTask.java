/*
 * Runs on its own thread while the recorder's shared flag stays set, streaming AudioRecord blocks
 * into the recorder's output file. Any failure is stored in the recorder's result field rather
 * than thrown, and the header is then left unwritten.
 */
package app.tasks;

import android.media.AudioRecord;

import app.audio.MicrophoneRecorder;

import audio.AudioExporter;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function2;

/**
 * Kind 7, the recording thread: writes 16 kHz 16-bit mono PCM after the file's 44 reserved bytes,
 * reports each block's level, and writes the WAV header when the recording stops.
 */
public final class RecordingTask implements Runnable {
    public final MicrophoneRecorder recorder;
    public final AudioRecord record;
    public final int kind;

    public RecordingTask(MicrophoneRecorder recorder, AudioRecord record, int kind) {
        this.recorder = recorder;
        this.record = record;
        this.kind = kind;
    }

    @Override
    public void run() {
        try (RandomAccessFile file = new RandomAccessFile((File) recorder.outputFile, "rw")) {
            // The header's sizes are only known at stop, so PCM starts after its space.
            file.seek(44L);
            // 1600 samples are a tenth of a second.
            short[] samples = new short[1600];
            byte[] bytes = new byte[samples.length * 2];
            long total = 0L;
            while (((AtomicBoolean) recorder.recordingFlag).get()) {
                // A read may return fewer than 1600 values, and only count of them are written.
                int count = record.read(samples, 0, samples.length);
                if (count < 0) {
                    throw new IllegalStateException("Микрофоннан оқу сәтсіз: " + count);
                }
                double squares = 0.0;
                for (int i = 0; i < count; i++) {
                    squares += (double) samples[i] * samples[i];
                    // Little-endian split, e.g. 0x1234 is written as 0x34, 0x12.
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                file.write(bytes, 0, count * 2);
                total += count;
                // The level is the RMS scaled to full scale, e.g. every value 16384 gives 0.5. The
                // time is total / 16000, so after 1600 values it is 0.1 s.
                if (count > 0) {
                    ((Function2) recorder.levelListener).invoke(Math.sqrt(squares / count) / 32768.0, total / 16000.0);
                }
            }
            AudioExporter.writeHeader(file, total * 2);
        } catch (Exception e) {
            recorder.result = e;
        }
    }
}
