// Stand-in for the preferences store.
package L;

import java.util.List;

/**
 * Keeps its four arguments and nothing more, unlike a real preferences store, which reads, writes
 * and migrates its data.
 */
public class O_2 {
    public final T_2 storage;
    public final List initializers;
    public final c_2 corruptionHandler;
    public final kotlinx.coroutines.CoroutineScope scope;

    public O_2(T_2 storage, List initializers, c_2 corruptionHandler, kotlinx.coroutines.CoroutineScope scope) {
        this.storage = storage;
        this.initializers = initializers;
        this.corruptionHandler = corruptionHandler;
        this.scope = scope;
    }
}
