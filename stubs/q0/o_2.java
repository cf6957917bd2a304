// Stand-in for a library request: its key b and its decision c.
package q0;

import java.util.function.BiPredicate;

public class o_2 {
    public final Object b;
    public final BiPredicate<Object, Boolean> test;

    public o_2(Object b, BiPredicate<Object, Boolean> test) {
        this.b = b;
        this.test = test;
    }

    public boolean c(Object item, boolean flag) {
        return test.test(item, flag);
    }
}
