// Stand-in for a library consumer.
package e0;

public interface p_2 {
    void a(Object value);
}
