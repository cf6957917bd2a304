// Stand-in for the work scheduler's work spec queries.
package common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/** Queries the workspec table (id, state, schedule_requested_at, last_enqueue_time). */
public class WorkSpecDao {
    public static final int ENQUEUED = 0;
    public static final int RUNNING = 1;

    public final SQLiteDatabase database;

    public WorkSpecDao(SQLiteDatabase database) {
        this.database = database;
    }

    public ArrayList<WorkSpec> getPendingWorkSpecs() {
        return query("SELECT id FROM workspec WHERE state = ? AND schedule_requested_at <> -1", String.valueOf(RUNNING));
    }

    public ArrayList<WorkSpec> getEligibleWorkSpecs(int limit) {
        return query("SELECT id FROM workspec WHERE state = ? AND schedule_requested_at = -1 ORDER BY last_enqueue_time LIMIT ?",
                String.valueOf(ENQUEUED), String.valueOf(limit));
    }

    public ArrayList<WorkSpec> getScheduledWorkSpecs() {
        return query("SELECT id FROM workspec WHERE state = ? AND schedule_requested_at <> -1", String.valueOf(ENQUEUED));
    }

    public void setLastScheduledTime(String id, long time) {
        database.execSQL("UPDATE workspec SET schedule_requested_at = ? WHERE id = ?", new Object[]{time, id});
    }

    private ArrayList<WorkSpec> query(String sql, String... args) {
        ArrayList<WorkSpec> specs = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                // Only the id column is read, so each WorkSpec carries nothing but its id, while
                // WorkManager's queries fill in every field of the spec.
                specs.add(new WorkSpec(cursor.getString(0)));
            }
        }
        return specs;
    }
}
