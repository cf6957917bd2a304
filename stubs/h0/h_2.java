// Stand-in for a library offset pair (g horizontal, e vertical).
package h0;

public class h_2 {
    public float g;
    public float e;
}
