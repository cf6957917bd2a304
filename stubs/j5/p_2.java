// Stand-in for a web-view bridge finalization listener.
package j5;

public class p_2 {
    public final String finalizationMessageKey;
    public final m_2 api;

    public p_2(String finalizationMessageKey, m_2 api) {
        this.finalizationMessageKey = finalizationMessageKey;
        this.api = api;
    }
}
