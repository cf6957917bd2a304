// Stand-in for a web-view bridge object made for the Dart side.
package j5;

public class l_2 {
    public final m_2 api;

    public l_2(m_2 api) {
        this.api = api;
    }
}
