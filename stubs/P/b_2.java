// Stand-in for the preferences store's preferences.
package P;

import java.util.Map;

public abstract class b_2 {
    public abstract Map<d_2, Object> a();
}
