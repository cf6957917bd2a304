package app.work.scheduling;

/**
 * An interface for scheduling tasks with WorkManager.
 */
public interface Scheduler {
    /**
     * Schedules work for execution.
     *
     * @param workSpecs An array of {@link common.WorkSpec} for scheduling
     */
    void schedule(common.WorkSpec... workSpecs);

    /**
     * Cancels work with the given id.
     *
     * @param workSpecId The id of the work
     */
    void cancel(String workSpecId);

    /**
     * @return {@code true} if the scheduler can schedule with limited slots.
     */
    boolean hasLimitedSchedulingSlots();
}
