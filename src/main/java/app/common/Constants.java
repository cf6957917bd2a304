/*
 * A shared default Uri, the platform's empty Uri.
 */
package app.common;

import android.net.Uri;

public final class Constants {
    public static final Uri DEFAULT_URI = Uri.EMPTY;
}
