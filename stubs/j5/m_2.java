// Stand-in for the web-view bridge's API holder, whose registrar a holds the instance manager u.
package j5;

public class m_2 {
    public final Registrar a;

    public m_2(Registrar a) {
        this.a = a;
    }

    public static class Registrar {
        public final Object u;

        public Registrar(Object u) {
            this.u = u;
        }
    }
}
