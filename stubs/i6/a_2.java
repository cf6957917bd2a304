// Stand-in for kotlin listOf(element).
package i6;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class a_2 {
    public static List z(Object element) {
        return CollectionsKt.listOf(element);
    }
}
