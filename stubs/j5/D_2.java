// Stand-in for the logging transport's event loader.
package j5;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

/** Kind 27 loads every stored event. */
public class D_2 implements Function1<Object, Object> {
    public final int kind;

    public D_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object database) {
        List<p2.i_2> events = new ArrayList<>();
        try (Cursor cursor = ((SQLiteDatabase) database).rawQuery("SELECT _id, transport_name, timestamp_ms FROM events ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                events.add(new p2.i_2(cursor.getLong(0), cursor.getString(1), cursor.getLong(2)));
            }
        }
        return events;
    }
}
