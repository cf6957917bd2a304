// Stand-in for the logging transport's upload response (code a, redirect b, next-request wait c).
package n2;

import java.net.URL;

public class b_2 {
    public final int a;
    public final URL b;
    public final long c;

    public b_2(int a, URL b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
