// Stand-in for the JSON encoder's encoding exception.
package F3;

import java.io.IOException;

public class b_2 extends IOException {
    public b_2(String message) {
        super(message);
    }
}
