// Stand-in for the preferences store's default corruption handler.
package K3;

public class e_2 implements L.c_2 {
    public final int kind;

    public e_2(int kind) {
        this.kind = kind;
    }
}
