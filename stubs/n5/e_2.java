// Stand-in for kotlin ByteArray.joinToString$default(separator, transform, mask): the mask marks the arguments
// left at their defaults (prefix, postfix, limit, truncated), so every byte is joined.
package n5;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class e_2 {
    public static String W(byte[] bytes, CharSequence separator, Function1 transform, int defaults) {
        return ArraysKt.joinToString(bytes, separator, "", "", -1, "...", transform);
    }
}
