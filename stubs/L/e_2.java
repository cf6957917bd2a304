// Stand-in for the preferences store's migration initializer.
package L;

import java.util.List;

public class e_2 {
    public final List migrations;
    public final Object continuation;

    public e_2(List migrations, Object continuation) {
        this.migrations = migrations;
        this.continuation = continuation;
    }
}
