/*
 * Tests the work scheduling helpers against an in-memory database of three work specs, using
 * Recorder schedulers that log what they are handed. Schedulers.schedule splits the specs between
 * schedulers with and without limited slots. ExecutionNotifier cancels an executed id and then
 * schedules work again. A no-backup database factory and a store delegate shared across threads
 * are checked as well.
 */
package app;

import android.database.sqlite.SQLiteDatabase;

import androidx.work.impl.WorkDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.reflect.KProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audio.EmptyMigrationsProvider;
import app.audio.MicrophoneRecorder;
import app.work.scheduling.ExecutionNotifier;
import app.work.scheduling.NoBackupOpenHelperFactory;
import app.work.scheduling.Scheduler;
import app.work.scheduling.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkAndStoreTest {
    /** Records what it is given. */
    static final class Recorder implements Scheduler {
        /**
         * Returned by hasLimitedSchedulingSlots, which decides which specs this scheduler is
         * handed.
         */
        final boolean limited;
        /**
         * Scheduled ids and "cancel id" entries, in call order.
         */
        final List<String> log = new ArrayList<>();

        Recorder(boolean limited) {
            this.limited = limited;
        }

        @Override
        public void schedule(common.WorkSpec... workSpecs) {
            for (common.WorkSpec spec : workSpecs) {
                log.add(spec.id);
            }
        }

        @Override
        public void cancel(String workSpecId) {
            log.add("cancel " + workSpecId);
        }

        @Override
        public boolean hasLimitedSchedulingSlots() {
            return limited;
        }
    }

    static WorkDatabase database() {
        // SQLiteDatabase.create(null) makes a fresh in-memory database, so each call starts from
        // the same three rows.
        WorkDatabase database = new WorkDatabase(SQLiteDatabase.create(null));
        // 'new' has no schedule_requested_at, while 'running' (state 1) and 'waiting' (state 0)
        // were both requested at 5.
        database.database.execSQL("INSERT INTO workspec (id, state) VALUES ('new', 0)");
        database.database.execSQL("INSERT INTO workspec (id, state, schedule_requested_at) VALUES ('running', 1, 5)");
        database.database.execSQL("INSERT INTO workspec (id, state, schedule_requested_at) VALUES ('waiting', 0, 5)");
        return database;
    }

    @Test
    public void limitedAndUnlimitedSchedulersGetTheirOwnSpecs() {
        WorkDatabase database = database();
        Recorder limited = new Recorder(true);
        Recorder unlimited = new Recorder(false);
        // Worked: 'new' reaches both schedulers, 'running' only the limited one and 'waiting' only
        // the unlimited one.
        Schedulers.schedule(new work.Configuration(new work.SystemClock(), 20), database, Arrays.asList(limited, unlimited));
        assertEquals(Arrays.asList("new", "running"), limited.log);
        assertEquals(Arrays.asList("new", "waiting"), unlimited.log);
        WorkDatabase untouched = database();
        Schedulers.schedule(new work.Configuration(new work.SystemClock(), 20), untouched, Collections.emptyList());
        // With no schedulers nothing is handed out, and one spec is still eligible when asked with
        // 20.
        assertEquals(1, untouched.workSpecDao().getEligibleWorkSpecs(20).size());
    }

    @Test
    public void anExecutedIdIsCancelledEverywhereThenWorkIsScheduledAgain() {
        Recorder limited = new Recorder(true);
        // Runnable::run runs posted work on the calling thread, so the log is complete when
        // onExecuted returns.
        new ExecutionNotifier(Runnable::run, Collections.singletonList(limited), new work.Configuration(null, 20), database())
                .onExecuted(new common.WorkGenerationalId("running"), true);
        // The cancel comes first, then the limited scheduler gets the same specs as in the test
        // above.
        assertEquals(Arrays.asList("cancel running", "new", "running"), limited.log);
    }

    @Test
    public void theNoBackupFactoryNeedsANameAndOpensThere() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        NoBackupOpenHelperFactory factory = new NoBackupOpenHelperFactory(context);
        room.OpenCallback callback = new room.OpenCallback(1);
        // A null or empty database name is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.create(new dbconfig.OpenHelperConfig(null, callback)));
        assertThrows(IllegalArgumentException.class, () -> factory.create(new dbconfig.OpenHelperConfig("", callback)));
        factory.create(new dbconfig.OpenHelperConfig("work.db", callback)).getWritableDatabase();
        // Opening for writing creates work.db in the app's no-backup folder.
        assertTrue(new File(context.getNoBackupFilesDir(), "work.db").isFile());
    }

    @Test
    public void theStoreIsCreatedOnceAcrossThreads() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The provider gives an empty migration list.
        assertEquals(Collections.emptyList(), EmptyMigrationsProvider.INSTANCE.invoke(context));
        MicrophoneRecorder delegate = new MicrophoneRecorder("settings", null, EmptyMigrationsProvider.INSTANCE, null);
        ExecutorService threads = Executors.newFixedThreadPool(4);
        // A property reference, passed as getValue's property argument.
        KProperty property = new PropertyReference1Impl(android.content.Context.class, "settings",
                "getSettings(Landroid/content/Context;)Ljava/lang/Object;", 0);
        Callable<Object> get = () -> delegate.getValue(context, property);
        // Eight concurrent getValue calls on four threads must all get the very same store, and a
        // later call on the test thread gets it too.
        List<Future<Object>> stores = threads.invokeAll(Collections.nCopies(8, get));
        for (Future<Object> store : stores) {
            assertSame(stores.get(0).get(), store.get());
        }
        threads.shutdown();
        assertSame(stores.get(0).get(), delegate.getValue(context, property));
    }
}
