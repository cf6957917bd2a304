// Stand-in for kotlin MapBuilder, the map behind the o5 views.
package o5;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** An insertion-ordered map on two arrays: keys s, values t, size A. */
public class f_2 extends AbstractMap {
    public static final f_2 F;

    static {
        F = new f_2();
        F.readOnly = true;
    }

    public Object[] s = new Object[8];
    public Object[] t = new Object[8];
    public int A;
    private boolean readOnly;

    /** Refuses changes to the shared empty map. */
    public void c() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Keys are found by a linear equals scan, while Kotlin's MapBuilder looks them up by hash, so
     * each lookup here takes time in proportion to the size.
     */
    public int h(Object key) {
        for (int i = 0; i < A; i++) {
            if (Objects.equals(s[i], key)) {
                return i;
            }
        }
        return -1;
    }

    public int i(Object value) {
        for (int i = 0; i < A; i++) {
            if (Objects.equals(t[i], value)) {
                return i;
            }
        }
        return -1;
    }

    public void m(int index) {
        System.arraycopy(s, index + 1, s, index, A - index - 1);
        System.arraycopy(t, index + 1, t, index, A - index - 1);
        A--;
        s[A] = null;
        t[A] = null;
    }

    /** Adds the key; the index of a new key, or -(index + 1) when it is there already. */
    public int a(Object key) {
        c();
        int index = h(key);
        if (index >= 0) {
            return -index - 1;
        }
        if (A == s.length) {
            s = Arrays.copyOf(s, A * 2);
            t = Arrays.copyOf(t, A * 2);
        }
        s[A] = key;
        return A++;
    }

    public boolean f(Map.Entry entry) {
        int index = h(entry.getKey());
        return index >= 0 && Objects.equals(t[index], entry.getValue());
    }

    public boolean e(Collection entries) {
        for (Object entry : entries) {
            if (!(entry instanceof Map.Entry) || !f((Map.Entry) entry)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object put(Object key, Object value) {
        int index = a(key);
        int at = index < 0 ? -index - 1 : index;
        Object old = t[at];
        t[at] = value;
        return old;
    }

    @Override
    public Object get(Object key) {
        int index = h(key);
        return index < 0 ? null : t[index];
    }

    @Override
    public boolean containsKey(Object key) {
        return h(key) >= 0;
    }

    @Override
    public boolean containsValue(Object value) {
        return i(value) >= 0;
    }

    @Override
    public Object remove(Object key) {
        c();
        int index = h(key);
        if (index < 0) {
            return null;
        }
        Object old = t[index];
        m(index);
        return old;
    }

    @Override
    public void clear() {
        c();
        Arrays.fill(s, null);
        Arrays.fill(t, null);
        A = 0;
    }

    @Override
    public int size() {
        return A;
    }

    @Override
    public Set entrySet() {
        return new g_2(this, 0);
    }

    @Override
    public Set keySet() {
        return new g_2(this, 1);
    }

    @Override
    public Collection values() {
        return new h_2(this);
    }
}
