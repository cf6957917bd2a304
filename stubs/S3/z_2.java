// Stand-in for the logging transport's metrics builder.
package S3;

import java.util.ArrayList;

public class z_2 {
    public Object t;
    public ArrayList<Object> u;
    public Object v;
    public String s;
}
