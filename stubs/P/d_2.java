// Stand-in for the preferences store's key.
package P;

public class d_2 {
    public final String a;

    public d_2(String a) {
        this.a = a;
    }
}
