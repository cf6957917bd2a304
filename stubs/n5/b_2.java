// Stand-in for kotlin AbstractMutableSet.
package n5;

import java.util.AbstractSet;

public abstract class b_2 extends AbstractSet {
    public b_2(int unused) {
    }

    public abstract int d();

    @Override
    public int size() {
        return d();
    }
}
