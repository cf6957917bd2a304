/*
 * Collects schedulable work from the database and hands it to a list of schedulers, split by
 * whether each scheduler reports limited slots. The reads and the timestamp writes run in one
 * transaction, and the schedulers are called only after that transaction has ended.
 */
package app.work.scheduling;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class Schedulers {
    public static final String TAG = work.Logger.tagWithPrefix("Schedulers");

    /**
     * Schedules eligible work.
     *
     * @param configuration The {@link work.Configuration}
     * @param workDatabase  The {@link WorkDatabase}
     * @param schedulers    The {@link List} of
     *                      {@link Scheduler}s
     */
    public static void schedule(
            work.Configuration configuration,
            WorkDatabase workDatabase,
            List<Scheduler> schedulers) {

        // A null or empty scheduler list returns before the database is touched, so no timestamps
        // are written.
        if (schedulers == null || schedulers.size() == 0) {
            return;
        }

        common.WorkSpecDao workSpecDao = workDatabase.workSpecDao();
        ArrayList<common.WorkSpec> eligibleWorkSpecsForLimitedSlots;
        ArrayList<common.WorkSpec> eligibleWorkSpecsForUnlimitedSlots;

        // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // writes back; the exception then propagates before any scheduler is called.
        workDatabase.beginTransaction();
        try {
            ArrayList<common.WorkSpec> pendingAndRunningWork = workSpecDao.getPendingWorkSpecs();
            setLastScheduledTime(workSpecDao, (work.SystemClock) configuration.clock, pendingAndRunningWork);

            // Enqueued workSpecs when scheduling limits are applicable.
            eligibleWorkSpecsForLimitedSlots =
                    workSpecDao.getEligibleWorkSpecs(configuration.maxSchedulerLimit);

            setLastScheduledTime(workSpecDao, (work.SystemClock) configuration.clock, eligibleWorkSpecsForLimitedSlots);

            // Pending and running work is appended after the newly eligible specs, so limited-slot
            // schedulers receive both groups in one array, eligible specs first.
            eligibleWorkSpecsForLimitedSlots.addAll(pendingAndRunningWork);

            eligibleWorkSpecsForUnlimitedSlots = workSpecDao.getScheduledWorkSpecs();

            workDatabase.setTransactionSuccessful();
        } finally {
            workDatabase.endTransaction();
        }

        // Enqueued workSpecs when scheduling limits are applicable.
        if (eligibleWorkSpecsForLimitedSlots.size() > 0) {
            common.WorkSpec[] eligibleWorkSpecsArray =
                    new common.WorkSpec[eligibleWorkSpecsForLimitedSlots.size()];
            // toArray fills the presized array, and every limited-slot scheduler receives this
            // same array instance.
            eligibleWorkSpecsArray =
                    eligibleWorkSpecsForLimitedSlots.toArray(eligibleWorkSpecsArray);

            // Delegate to the underlying schedulers.
            for (Scheduler scheduler : schedulers) {
                if (scheduler.hasLimitedSchedulingSlots()) {
                    scheduler.schedule(eligibleWorkSpecsArray);
                }
            }
        }

        if (eligibleWorkSpecsForUnlimitedSlots.size() > 0) {
            common.WorkSpec[] enqueuedWorkSpecsArray =
                    new common.WorkSpec[eligibleWorkSpecsForUnlimitedSlots.size()];
            enqueuedWorkSpecsArray =
                    eligibleWorkSpecsForUnlimitedSlots.toArray(enqueuedWorkSpecsArray);

            // Delegate to the underlying schedulers.
            for (Scheduler scheduler : schedulers) {
                // A scheduler that reports unlimited slots gets the scheduled specs instead; an
                // empty list skips this loop entirely.
                if (!scheduler.hasLimitedSchedulingSlots()) {
                    scheduler.schedule(enqueuedWorkSpecsArray);
                }
            }
        }
    }

    public static void setLastScheduledTime(
            common.WorkSpecDao workSpecDao,
            work.SystemClock clock,
            ArrayList<common.WorkSpec> eligibleWorkSpecs) {
        // One timestamp is taken for the whole batch, so every spec in the list is stamped with
        // the same millisecond value; an empty list writes nothing.
        if (eligibleWorkSpecs.size() > 0) {
            long now = System.currentTimeMillis();
            for (common.WorkSpec eligibleWorkSpec : eligibleWorkSpecs) {
                workSpecDao.setLastScheduledTime(eligibleWorkSpec.id, now);
            }
        }
    }
}
