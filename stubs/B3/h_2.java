// Stand-in for a preferences store corruption handler.
package B3;

public class h_2 implements L.c_2 {
}
