// Stand-in for the preferences store's file source.
package G1;

import kotlin.jvm.functions.Function0;

public class a_2 {
    public final Function0 fileProducer;
    public final int kind;

    public a_2(Function0 fileProducer, int kind) {
        this.fileProducer = fileProducer;
        this.kind = kind;
    }
}
