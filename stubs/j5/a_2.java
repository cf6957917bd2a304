// Stand-in for the web-view bridge's error (code s, message t, details u).
package j5;

public class a_2 extends RuntimeException {
    public final String s;
    public final String t;
    public final Object u;

    public a_2(String s, String t, Object u) {
        super(t);
        this.s = s;
        this.t = t;
        this.u = u;
    }
}
