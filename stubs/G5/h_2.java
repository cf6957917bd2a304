// Stand-in for kotlin IndexingIterable (withIndex).
package G5;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;

public final class h_2 implements Iterable {
    public final Function0 iteratorFactory;
    public final int kind;

    public h_2(Function0 iteratorFactory, int kind) {
        this.iteratorFactory = iteratorFactory;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        return new A5.a_2((Iterator) iteratorFactory.invoke());
    }
}
