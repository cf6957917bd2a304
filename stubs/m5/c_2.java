// Stand-in for kotlin Pair (first s, second t).
package m5;

public final class c_2 {
    public final Object s;
    public final Object t;

    public c_2(Object s, Object t) {
        this.s = s;
        this.t = t;
    }
}
