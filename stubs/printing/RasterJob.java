// Stand-in for the printing library's raster job.
package printing;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** A PDF raster request: the pages it received and its end. */
public class RasterJob {
    public final Context context;
    public final List<ByteBuffer> pages = new ArrayList<>();
    public final List<int[]> sizes = new ArrayList<>();
    public String error;
    public boolean done;

    public RasterJob(Context context) {
        this.context = context;
    }
}
