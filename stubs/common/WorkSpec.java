// Stand-in for the work scheduler's work spec.
package common;

public class WorkSpec {
    public final String id;

    public WorkSpec(String id) {
        this.id = id;
    }
}
