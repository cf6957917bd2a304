package o0;

import app.asr.ResultReply;
import app.asr.SpeechRecorder;
import app.asr.Transcriber;

import io.flutter.plugin.common.MethodChannel;

/** Kind 6, dispose: closes the loaded model and answers on the main thread. */
public final class DisposeTask implements Runnable {
    public final SpeechRecorder recorder;
    public final MethodChannel.Result result;
    public final int kind;

    public DisposeTask(SpeechRecorder recorder, MethodChannel.Result result, int kind) {
        this.recorder = recorder;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        Transcriber pipeline = recorder.pipeline;
        recorder.pipeline = null;
        if (pipeline != null) {
            pipeline.close();
        }
        recorder.handler.post(new ResultReply(result, 0));
    }
}
