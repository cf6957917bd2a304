// Stand-in for the JSON encoder's writer.
package H3;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;

/** Writes an upload body as JSON through the writer. */
public class e_2 {
    public final Writer b;

    public e_2(Writer b, Object objectEncoders, Object valueEncoders, Object fallbackEncoder, boolean ignoreNullValues) {
        this.b = b;
    }

    public e_2 f(Object body) throws IOException {
        Object json = JSONObject.wrap(((o2.i_2) body).a);
        if (json == null) {
            throw new F3.b_2("Couldn't find encoder for type " + ((o2.i_2) body).a.getClass().getName());
        }
        b.write(json.toString());
        return this;
    }

    public void h() throws IOException {
        b.flush();
    }
}
