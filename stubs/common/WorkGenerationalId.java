// Stand-in for the work scheduler's work id.
package common;

public class WorkGenerationalId {
    public final String workSpecId;

    public WorkGenerationalId(String workSpecId) {
        this.workSpecId = workSpecId;
    }
}
