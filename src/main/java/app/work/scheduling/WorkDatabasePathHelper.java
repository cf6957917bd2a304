/*
 * Holds a log tag and the suffixes SQLite uses for a database's journal, shared-memory and
 * write-ahead-log side files.
 */
package app.work.scheduling;

public abstract class WorkDatabasePathHelper {
    public static final String TAG = work.Logger.tagWithPrefix("WrkDbPathHelper");
    public static final String[] DATABASE_SUFFIXES = new String[]{
            "-journal",
            "-shm",
            "-wal",
    };
}
