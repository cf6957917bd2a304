package app.events;

import app.asr.SpeechRecorder;

import io.flutter.plugin.common.EventChannel;

/** Kind 10: keeps the speech event channel's sink on its SpeechRecorder while Dart listens. */
public final class EventStreamHandler implements EventChannel.StreamHandler {
    public final SpeechRecorder recorder;
    public final int kind;

    public EventStreamHandler(SpeechRecorder recorder, int kind) {
        this.recorder = recorder;
        this.kind = kind;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        recorder.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        recorder.eventSink = null;
    }
}
