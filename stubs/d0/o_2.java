// Stand-in for a library scope.
package d0;

public class o_2 {
}
