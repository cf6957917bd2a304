/*
 * Runs off the main thread to take the recorder's Transcriber out of the recorder and close it if
 * one was loaded. It then posts a ResultReply carrying 0 to the recorder's handler.
 */
package o0;

import app.asr.ResultReply;
import app.asr.SpeechRecorder;
import app.asr.Transcriber;

import io.flutter.plugin.common.MethodChannel;

/** Dispose: closes the loaded model and answers on the main thread. */
public final class DisposeTask implements Runnable {
    public final SpeechRecorder recorder;
    public final MethodChannel.Result result;

    public DisposeTask(SpeechRecorder recorder, MethodChannel.Result result) {
        this.recorder = recorder;
        this.result = result;
    }

    @Override
    public void run() {
        Transcriber pipeline = recorder.pipeline;
        // The field is cleared before close, so a second dispose finds null and only replies.
        recorder.pipeline = null;
        if (pipeline != null) {
            pipeline.close();
        }
        recorder.handler.post(new ResultReply(result, 0));
    }
}
