// Stand-in for the web-view bridge's result callback.
package functions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Keeps the last result that a reply handed to it. */
public class JoinTransform implements Function1<Object, Object> {
    public final int kind;
    public Object last;

    public JoinTransform(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object result) {
        last = result;
        return Unit.INSTANCE;
    }
}
