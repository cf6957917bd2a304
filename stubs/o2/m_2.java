// Stand-in for the logging transport's upload response body.
package o2;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class m_2 {
    public final long a;

    public m_2(long a) {
        this.a = a;
    }

    /** Reads nextRequestWaitMillis from the response body. */
    public static m_2 a(BufferedReader reader) throws IOException {
        try {
            return new m_2(new JSONObject(reader.lines().collect(Collectors.joining())).optLong("nextRequestWaitMillis", 0L));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
