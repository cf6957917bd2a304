// Stand-in for a library view predicate.
package k5;

import android.view.View;

public interface c_2 {
    boolean b(View view);
}
