// Stand-in for the logging transport's dropped-event row mapper.
package S3;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/** Reads log_event_dropped rows into the metrics: per log source, its reasons and counts. */
public class q_2 implements Function1<Object, Object> {
    public final w2.g_2 store;
    public final HashMap droppedEvents;
    public final z_2 builder;
    public final int kind;

    public q_2(w2.g_2 store, HashMap droppedEvents, z_2 builder, int kind) {
        this.store = store;
        this.droppedEvents = droppedEvents;
        this.builder = builder;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        Cursor cursor = (Cursor) value;
        while (cursor.moveToNext()) {
            List<s2.a_2.Dropped> list = (List<s2.a_2.Dropped>) droppedEvents.computeIfAbsent(cursor.getString(0), k -> new ArrayList<>());
            list.add(new s2.a_2.Dropped(s2.c_2.values()[cursor.getInt(1)], cursor.getLong(2)));
        }
        for (Object entry : droppedEvents.entrySet()) {
            builder.u.add(entry);
        }
        return new s2.a_2(builder.s, (Map) droppedEvents);
    }
}
