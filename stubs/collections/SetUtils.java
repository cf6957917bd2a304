// Stand-in for kotlin listOf(vararg).
package collections;

import java.util.Arrays;
import java.util.List;

public final class SetUtils {
    public static List<Object> asList(Object[] elements) {
        return Arrays.asList(elements);
    }
}
