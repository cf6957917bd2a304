// Stand-in for the playback library's shared release state.
package playback;

import java.util.concurrent.ExecutorService;

public class AudioSink {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;
}
