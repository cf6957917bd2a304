// Stand-in for a library priority holder.
package u0;

public class g_2 {
    public int s;

    public g_2(int s) {
        this.s = s;
    }
}
