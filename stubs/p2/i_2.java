// Stand-in for the logging transport's stored event.
package p2;

public class i_2 {
    public final long id;
    public final String transportName;
    public final long timestampMs;

    public i_2(long id, String transportName, long timestampMs) {
        this.id = id;
        this.transportName = transportName;
        this.timestampMs = timestampMs;
    }
}
