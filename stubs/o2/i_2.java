// Stand-in for the logging transport's upload body.
package o2;

public class i_2 {
    public final Object a;

    public i_2(Object a) {
        this.a = a;
    }
}
