// Stand-in for the database library's open callback.
package room;

import android.database.sqlite.SQLiteDatabase;

public class OpenCallback {
    public final int version;

    public OpenCallback(int version) {
        this.version = version;
    }

    public void onCreate(SQLiteDatabase db) {
    }
}
