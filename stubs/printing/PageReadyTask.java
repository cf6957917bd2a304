// Stand-in for the printing library's page callback.
package printing;

import java.nio.ByteBuffer;

public class PageReadyTask implements Runnable {
    public final RasterJob job;
    public final ByteBuffer pixels;
    public final int width;
    public final int height;

    public PageReadyTask(RasterJob job, ByteBuffer pixels, int width, int height) {
        this.job = job;
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        job.pages.add(pixels);
        job.sizes.add(new int[]{width, height});
    }
}
