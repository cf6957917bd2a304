/*
 * Holds one shared constant: a base Uri set to the empty Uri.
 */
package config;

import android.net.Uri;

public final class Constants {
    public static final Uri BASE_URI = Uri.EMPTY;
}
