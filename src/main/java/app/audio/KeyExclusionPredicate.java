package app.audio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import P.b_2;
import P.d_2;
import Z1.f_2;
import q5.c_2;
import s5.g_2;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;

/**
 * Answers true when the given set is the SetDefaults.EMPTY sentinel or when
 * any of its keys is missing from the stored key names.
 */
public final class KeyExclusionPredicate extends g_2 implements Function2 {
    public Object prefs;
    public final Set excludedKeys;

    public KeyExclusionPredicate(Set set, c_2 continuation) {
        super(2, continuation);
        this.excludedKeys = set;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((KeyExclusionPredicate) l((b_2) obj, (c_2) obj2)).n(Unit.INSTANCE);
    }

    @Override
    public final c_2 l(Object obj, c_2 continuation) {
        KeyExclusionPredicate keyExclusionPredicate = new KeyExclusionPredicate(this.excludedKeys, continuation);
        keyExclusionPredicate.prefs = obj;
        return keyExclusionPredicate;
    }

    @Override
    public final Object n(Object obj) {
        f_2.I(obj);
        Iterable keySet = ((b_2) this.prefs).a().keySet();
        ArrayList mutableList = new ArrayList(CollectionsKt.collectionSizeOrDefault(keySet, 10));
        for (d_2 key : (Iterable<d_2>) keySet) {
            mutableList.add(key.a);
        }
        boolean result = true;
        Set set = this.excludedKeys;
        if (set != SetDefaults.EMPTY) {
            anyMissing: {
                if (set == null || !set.isEmpty()) {
                    Iterator it = set.iterator();
                    do {
                        if (!it.hasNext()) {
                            break anyMissing;
                        }
                    } while (mutableList.contains((String) it.next()));
                    return Boolean.valueOf(result);
                }
            }
            result = false;
        }
        return Boolean.valueOf(result);
    }
}
