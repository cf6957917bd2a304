// Stand-in for a library callback interface.
package d0;

public interface h_2 {
    void f(long value, o_2 scope);
}
