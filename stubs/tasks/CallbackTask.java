// Stand-in for the playback library's release callback.
package tasks;

public class CallbackTask implements Runnable {
    public final audio.AudioListener listener;
    public final media.TrackConfig config;
    public final int kind;

    public CallbackTask(audio.AudioListener listener, media.TrackConfig config, int kind) {
        this.listener = listener;
        this.config = config;
        this.kind = kind;
    }

    @Override
    public void run() {
        listener.onReleased(config);
    }
}
