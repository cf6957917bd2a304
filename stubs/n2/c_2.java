// Stand-in for the logging transport's upload backend with its JSON encoder a and read timeout g.
package n2;

public class c_2 {
    public final Encoder a;
    public final int g;

    public c_2(Encoder a, int g) {
        this.a = a;
        this.g = g;
    }

    public static class Encoder {
        public final Object t;

        public Encoder(Object t) {
            this.t = t;
        }
    }
}
