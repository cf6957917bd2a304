// Stand-in for kotlin string helpers (isBlank and the version normaliser).
package H5;

import kotlin.text.StringsKt;

public final class e_2 {
    public static boolean R(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** A version name without its build suffix: "1.2.3+45" gives "1.2.3". */
    public static String T(String version) {
        return StringsKt.substringBefore(version, "+", version);
    }
}
