// Stand-in for kotlin listOf(vararg).
package n5;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class g_2 {
    public static List d0(Object[] elements) {
        return ArraysKt.asList(elements);
    }
}
