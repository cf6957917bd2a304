// Stand-in for the preferences store's file producer.
package K1;

import android.content.Context;

import app.audio.MicrophoneRecorder;

import java.io.File;

import kotlin.jvm.functions.Function0;

/** Kind 2 gives the store's file under the app's files: datastore/NAME.preferences_pb. */
public class i_2 implements Function0<Object> {
    public final Context context;
    public final MicrophoneRecorder delegate;
    public final int kind;

    public i_2(Context context, MicrophoneRecorder delegate, int kind) {
        this.context = context;
        this.delegate = delegate;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return new File(context.getFilesDir(), "datastore/" + delegate.outputFile + ".preferences_pb");
    }
}
