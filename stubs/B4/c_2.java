// Stand-in for the web-view bridge's error handler.
package B4;

public class c_2 {
    /** Wraps the error as a failed kotlin Result. */
    public static Object l(Throwable error) {
        return kotlin.ResultKt.createFailure(error);
    }
}
