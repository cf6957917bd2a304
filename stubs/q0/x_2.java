// Stand-in for a library matcher.
package q0;

public interface x_2 {
    int c(Object value);
}
