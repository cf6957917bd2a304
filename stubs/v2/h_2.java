// Stand-in for the logging transport's uploader, holding its store i.
package v2;

public class h_2 {
    public final Object i;

    public h_2(Object i) {
        this.i = i;
    }
}
