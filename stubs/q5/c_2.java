// Stand-in for kotlin Continuation.
package q5;

public interface c_2 {
}
