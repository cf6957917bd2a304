// Stand-in for kotlin IndexingIterator.
package A5;

import java.util.Iterator;

public final class a_2 implements Iterator {
    public final Iterator u;
    private int index;

    public a_2(Iterator u) {
        this.u = u;
    }

    @Override
    public boolean hasNext() {
        return u.hasNext();
    }

    @Override
    public Object next() {
        return new n5.q_2(index++, u.next());
    }
}
