// Stand-in for the database library's framework open helper.
package framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/** Opens the named database, in the no-backup folder when asked. */
public class FrameworkOpenHelper implements sqlite.OpenHelper {
    public final SQLiteOpenHelper helper;
    public final File file;

    /**
     * allowDataLossOnRecovery is never read in this stub, so nothing is deleted or recovered when
     * the file cannot be opened.
     */
    public FrameworkOpenHelper(Context context, String name, room.OpenCallback callback, boolean useNoBackupDirectory,
            boolean allowDataLossOnRecovery) {
        file = useNoBackupDirectory ? new File(context.getNoBackupFilesDir(), name) : context.getDatabasePath(name);
        helper = new SQLiteOpenHelper(context, file.getPath(), null, callback.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(db);
            }

            // Upgrades do nothing in this stub, while the library's helper passes them on to its
            // callback.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }
}
