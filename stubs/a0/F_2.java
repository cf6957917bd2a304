// Stand-in for a library node source.
package a0;

public class F_2 {
}
