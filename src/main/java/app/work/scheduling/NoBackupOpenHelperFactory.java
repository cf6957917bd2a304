/*
 * Builds the database open helper from a configuration, requiring a non-empty name and a callback
 * before delegating to the framework helper with the stored context.
 */
package app.work.scheduling;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class NoBackupOpenHelperFactory implements sqlite.OpenHelperFactory {

    public final Context context;
    public NoBackupOpenHelperFactory(Context context) {
        this.context = context;
    }

    @Override
    public sqlite.OpenHelper create(dbconfig.OpenHelperConfig configuration) {
        String name = (String) configuration.name;
        room.OpenCallback helperCallback = (room.OpenCallback) configuration.callback;
        Intrinsics.checkNotNullParameter(helperCallback, "callback");
        // A null or empty name is rejected with IllegalArgumentException; the callback check runs
        // first, so a missing callback fails before the name is looked at.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a "
                    + "configuration that uses the no backup directory.");
        } else {
            return new framework.FrameworkOpenHelper(context, name, helperCallback, true, true);
        }
    }
}
