// Stand-in for the preferences store's key-set sentinel.
package app.audio;

import java.util.Collections;
import java.util.Set;

public final class SetDefaults {
    /** The sentinel for "no keys given". */
    public static final Set EMPTY = Collections.unmodifiableSet(new java.util.HashSet<>());
}
