// Stand-in for a library holder of an instance identifier.
package K3;

public class j_2 {
    public final long t;

    public j_2(long t) {
        this.t = t;
    }
}
