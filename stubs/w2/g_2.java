// Stand-in for the logging transport's SQLite event store, with its clock and event time-to-live.
package w2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.functions.Function1;

public class g_2 extends SQLiteOpenHelper {
    public interface Clock {
        long n();
    }

    public static class Settings {
        /** How long an event lives, in milliseconds. */
        public final long d;

        public Settings(long d) {
            this.d = d;
        }
    }

    public final Clock t;
    public final Settings v;

    public g_2(Context context, String name, Clock t, Settings v) {
        super(context, name, null, 1);
        this.t = t;
        this.v = v;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload TEXT)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
        db.execSQL("INSERT INTO global_log_event_state VALUES (0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase a() {
        return getWritableDatabase();
    }

    /** Maps the cursor and closes it. */
    public static Object j(Cursor cursor, Function1 mapper) {
        try {
            return mapper.invoke(cursor);
        } finally {
            cursor.close();
        }
    }

    /** Adds count to the dropped events of the source for the reason. */
    public void f(int count, s2.c_2 reason, String logSource) {
        a().execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT(log_source, reason) "
                + "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
                new Object[]{logSource, reason.ordinal(), count});
    }

    /** Runs the work on the database in one transaction. */
    public Object c(Function1 work) {
        SQLiteDatabase database = a();
        database.beginTransaction();
        try {
            Object result = work.invoke(database);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }
}
