/*
 * Callback for a finished work item and whether it needs rescheduling.
 */
package app.work.scheduling;

public interface ExecutionListener {
    void onExecuted(common.WorkGenerationalId workGenerationalId, boolean needsReschedule);
}
