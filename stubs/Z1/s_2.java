// Stand-in for a library triple (the upload request: URL s, body t, API key u; or tasks t).
package Z1;

public class s_2 {
    public final Object s;
    public final Object t;
    public final Object u;

    public s_2(Object s, Object t, Object u) {
        this.s = s;
        this.t = t;
        this.u = u;
    }
}
