// Stand-in for a library task runner.
package F0;

public final class b_2 {
    /** Hands the value and scope to every task, in order. */
    public static void f(long value, d0.o_2 scope, K_2[] tasks) {
        for (K_2 task : tasks) {
            task.a(value, scope);
        }
    }
}
