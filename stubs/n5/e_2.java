// Stand-in for kotlin ByteArray.joinToString(separator, limit, transform).
package n5;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class e_2 {
    public static String W(byte[] bytes, CharSequence separator, Function1 transform, int limit) {
        return ArraysKt.joinToString(bytes, separator, "", "", limit, "...", transform);
    }
}
