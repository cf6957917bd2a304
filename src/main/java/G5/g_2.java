package G5;

import kotlin.jvm.functions.Function1;

/** Kind 9 formats a byte as two lowercase hex digits. */
public final class g_2 implements Function1<Object, Object> {
    public final int kind;

    public g_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        return String.format("%02x", (Byte) value);
    }
}
