// Stand-in for kotlin Result helpers.
package Z1;

import kotlin.ResultKt;

public final class f_2 {
    /** Wraps the error as a failed kotlin Result. */
    public static Object m(Throwable error) {
        return ResultKt.createFailure(error);
    }

    public static void I(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
