// Stand-in for the web-view bridge's chrome client holder.
package j5;

public class M {
    public final Api b;

    public M(Api b) {
        this.b = b;
    }

    public static class Api {
        public final B4.c_2 a;

        public Api(B4.c_2 a) {
            this.a = a;
        }
    }
}
