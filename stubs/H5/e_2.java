// Stand-in for a kotlin string helper, the version normaliser.
package H5;

import kotlin.text.StringsKt;

public final class e_2 {
    /** A version name without its build suffix: "1.2.3+45" gives "1.2.3". */
    public static String T(String version) {
        return StringsKt.substringBefore(version, "+", version);
    }
}
