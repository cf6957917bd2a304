// Stand-in for WorkManager's WorkDatabase, on a real SQLite database.
package androidx.work.impl;

import android.database.sqlite.SQLiteDatabase;

import common.WorkSpecDao;

/**
 * The workspec table made here has only four columns, while WorkManager's table also holds the
 * worker class, its input and many other fields.
 */
public class WorkDatabase {
    public final SQLiteDatabase database;

    public WorkDatabase(SQLiteDatabase database) {
        this.database = database;
        database.execSQL("CREATE TABLE IF NOT EXISTS workspec (id TEXT PRIMARY KEY, state INTEGER NOT NULL, "
                + "schedule_requested_at INTEGER NOT NULL DEFAULT -1, last_enqueue_time INTEGER NOT NULL DEFAULT 0)");
    }

    public WorkSpecDao workSpecDao() {
        return new WorkSpecDao(database);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }
}
