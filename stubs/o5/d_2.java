// Stand-in for kotlin MapBuilder's iterators.
package o5;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Kind 0 iterates entries, 1 keys, 2 values. */
public class d_2 implements Iterator {
    public final f_2 map;
    public final int kind;
    private int index;
    private int last = -1;

    public d_2(f_2 map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return index < map.A;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        last = index++;
        return kind == 1 ? map.s[last] : kind == 2 ? map.t[last]
                : new AbstractMap.SimpleEntry(map.s[last], map.t[last]);
    }

    /**
     * Calling remove before next passes -1 on to the map in this stub, while Kotlin's MapBuilder
     * iterator throws IllegalStateException.
     */
    @Override
    public void remove() {
        map.c();
        map.m(last);
        index = last;
        last = -1;
    }
}
