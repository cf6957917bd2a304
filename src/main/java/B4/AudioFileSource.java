package B4;

import app.audio.MicrophoneRecorder;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * Kind 5 stops a recording and gives its WAV file; kind 6 gives the file at a path.
 */
public final class AudioFileSource implements Function0<Object> {
    public final Object value;
    public final int kind;

    public AudioFileSource(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 5:
                return ((MicrophoneRecorder) value).stopRecording();
            default:
                return new File((String) value);
        }
    }
}
