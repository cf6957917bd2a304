// Stand-in for the web-view bridge's prompt result (value b, or error c when d).
package j5;

public class G_2 {
    public final Object b;
    public final Throwable c;
    public final boolean d;

    public G_2(Object b, Throwable c, boolean d) {
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
