/*
 * Reacts to finished work by posting a deferred task to the stored executor; that task cancels the
 * work on each scheduler and then reschedules eligible work from the database.
 */
package app.work.scheduling;

import androidx.work.impl.WorkDatabase;

import java.util.List;
import java.util.concurrent.Executor;

public final class ExecutionNotifier implements ExecutionListener {
    public final Executor executor;
    public final List schedulers;
    public final work.Configuration configuration;
    public final WorkDatabase database;

    public ExecutionNotifier(Executor executor, List list, work.Configuration configuration, WorkDatabase workDatabase) {
        this.executor = executor;
        this.schedulers = list;
        this.configuration = configuration;
        this.database = workDatabase;
    }

    @Override
    public final void onExecuted(common.WorkGenerationalId workGenerationalId, boolean needsReschedule) {
        // Type 0 makes the runnable read these four values as the scheduler list, the id, the
        // configuration and the database, in this order.
        TaskRunnable2 runnable = new TaskRunnable2(this.schedulers, workGenerationalId, this.configuration, this.database, 0);
        
        this.executor.execute(runnable);
    }
}
