// Stand-in for kotlin's mutable-collection marker.
package B5;

public interface a_2 {
}
