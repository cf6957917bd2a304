// Stand-in for a library node.
package x0;

public class y_2 {
}
