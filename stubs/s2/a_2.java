// Stand-in for the logging transport's client metrics.
package s2;

import java.util.List;
import java.util.Map;

public class a_2 {
    public static class Dropped {
        public final c_2 reason;
        public final long count;

        public Dropped(c_2 reason, long count) {
            this.reason = reason;
            this.count = count;
        }
    }

    public final String appNamespace;
    public final Map<String, List<Dropped>> droppedBySource;

    public a_2(String appNamespace, Map<String, List<Dropped>> droppedBySource) {
        this.appNamespace = appNamespace;
        this.droppedBySource = droppedBySource;
    }
}
