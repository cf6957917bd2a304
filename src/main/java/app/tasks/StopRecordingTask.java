package app.tasks;

import app.audio.MicrophoneRecorder;

import java.io.File;

/** Kind 23: ends a cancelled recording off the main thread and deletes its file. */
public final class StopRecordingTask implements Runnable {
    public final MicrophoneRecorder recorder;
    public final int kind;

    public StopRecordingTask(MicrophoneRecorder recorder, int kind) {
        this.recorder = recorder;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            recorder.stopRecording();
        } catch (Exception ignored) {
            // A failed recording has nothing more to keep.
        }
        ((File) recorder.outputFile).delete();
    }
}
