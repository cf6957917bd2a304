// Stand-in for a library item with its key n.
package a0;

public class m_2 {
    public Object n;
}
