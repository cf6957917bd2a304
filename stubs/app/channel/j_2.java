// Stand-in for a library layout node that CallHandler.a updates.
package app.channel;

public class j_2 {
    public float x;
    public float y;
    public Object n;
    public int v;
}
