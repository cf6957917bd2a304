// Stand-in for the web-view bridge's WebStorage API holder.
package j5;

public class f_2 {
    public final m_2.Registrar a;

    public f_2(m_2.Registrar a) {
        this.a = a;
    }
}
