package app.dispatch;

import app.asr.SpeechRecorder;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/** Kind 4 sends an event map to the recorder's sink, if any; kind 5 answers a call with the failure. */
public final class ReplyRunnable implements Runnable {
    public final Object target;
    public final Object value;
    public final int kind;

    public ReplyRunnable(Object target, Object value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4) {
            EventChannel.EventSink sink = ((SpeechRecorder) target).eventSink;
            if (sink != null) {
                sink.success(value);
            }
        } else {
            Exception error = (Exception) value;
            ((MethodChannel.Result) target).error("speech_failed", String.valueOf(error.getMessage()), null);
        }
    }
}
