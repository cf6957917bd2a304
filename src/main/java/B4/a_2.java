package B4;

import app.audio.MicrophoneRecorder;

import java.io.File;
import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Kind 2 gives a new iterator over a list; kind 5 stops a recording and gives its WAV file; kind 6
 * gives the file at a path.
 */
public final class a_2 implements Function0<Object> {
    public final Object value;
    public final int kind;

    public a_2(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 2:
                return ((List) value).iterator();
            case 5:
                return ((MicrophoneRecorder) value).stopRecording();
            default:
                return new File((String) value);
        }
    }
}
