// Stand-in for the JSON encoder's configuration.
package H3;

/**
 * Keeps its four constructor arguments unchanged.
 */
public class d_2 {
    public final Object a;
    public final Object b;
    public final Object c;
    public final boolean d;

    public d_2(Object a, Object b, Object c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
