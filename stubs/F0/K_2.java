// Stand-in for a library task.
package F0;

public interface K_2 {
    void a(long value, d0.o_2 scope);
}
