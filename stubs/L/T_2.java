// Stand-in for the preferences store's file storage.
package L;

public class T_2 {
    public final G1.a_2 source;

    public T_2(G1.a_2 source) {
        this.source = source;
    }
}
