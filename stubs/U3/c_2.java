// Stand-in for the preferences store's wrapper.
package U3;

public class c_2 {
    public final Object delegate;
    public final int kind;

    public c_2(Object delegate, int kind) {
        this.delegate = delegate;
        this.kind = kind;
    }
}
