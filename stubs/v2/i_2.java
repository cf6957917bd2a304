// Stand-in for the logging transport's work initializer (store b, scheduler c).
package v2;

public class i_2 {
    public interface WorkScheduler {
        void a(p2.i_2 event, int attempt, boolean force);
    }

    public final Object b;
    public final WorkScheduler c;

    public i_2(Object b, WorkScheduler c) {
        this.b = b;
        this.c = c;
    }
}
