// Stand-in for the printing library's end callback.
package printing;

public class RasterDoneTask implements Runnable {
    public final RasterJob job;
    public final String error;
    public final int kind;

    public RasterDoneTask(RasterJob job, String error, int kind) {
        this.job = job;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        job.error = error;
        job.done = true;
    }
}
