// Stand-in for kotlin KProperty.
package F5;

public interface c_2 {
}
