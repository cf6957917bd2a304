// Stand-in for the web-view bridge's instance manager, keeping instances by identifier.
package j5;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    public final Map<Long, Object> instances = new HashMap<>();

    /** Keeps the instance under the identifier; an identifier already in use is refused. */
    public void a(long identifier, Object instance) {
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Instance identifier is already in use: " + identifier);
        }
        instances.put(identifier, instance);
    }
}
