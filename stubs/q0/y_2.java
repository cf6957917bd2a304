// Stand-in for a library key helper.
package q0;

public final class y_2 {
    /** The key derived from an item: its key's text. */
    public static Object b(a0.m_2 item) {
        return item.n == null ? null : item.n.toString();
    }
}
