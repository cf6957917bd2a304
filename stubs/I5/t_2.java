// Stand-in for kotlinx-coroutines CoroutineScope.
package I5;

public interface t_2 {
}
