// Stand-in for a logging library's tag and log helpers.
package android.support.v4.media.session;

import android.util.Log;

public final class m_2 {
    public static String y(String tag) {
        return "TRuntime." + tag;
    }

    public static void q(String tag, String message, Throwable error) {
        Log.e(y(tag), message, error);
    }

    public static void d(String tag, String format, Object argument) {
        Log.d(y(tag), String.format(format, argument));
    }
}
