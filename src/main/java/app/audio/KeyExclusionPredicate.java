/*
 * Checks a fixed set of key names against the keys of a preferences snapshot. invoke builds a
 * fresh instance through create, which binds the snapshot into prefs, and then runs invokeSuspend
 * with Unit. Each call therefore works on its own instance, and all instances share the captured
 * set. The body never suspends, so one call yields the Boolean directly.
 */
package app.audio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import P.b_2;
import P.d_2;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Answers true when the given set is the SetDefaults.EMPTY sentinel or when
 * any of its keys is missing from the stored key names.
 */
public final class KeyExclusionPredicate extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Snapshot bound by create for one invocation and cast to b_2 when read.
     */
    public Object prefs;
    /**
     * Captured set that create hands on to every copy.
     */
    public final Set excludedKeys;

    public KeyExclusionPredicate(Set set, Continuation continuation) {
        super(2, continuation);
        this.excludedKeys = set;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((KeyExclusionPredicate) create((b_2) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        KeyExclusionPredicate keyExclusionPredicate = new KeyExclusionPredicate(this.excludedKeys, continuation);
        keyExclusionPredicate.prefs = obj;
        return keyExclusionPredicate;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume result is rethrown before any work is done.
        ResultKt.throwOnFailure(obj);
        Iterable keySet = ((b_2) this.prefs).a().keySet();
        // Pre-sizes the list from the key set's size, or 10 when the iterable's size is unknown.
        ArrayList mutableList = new ArrayList(CollectionsKt.collectionSizeOrDefault(keySet, 10));
        for (d_2 key : (Iterable<d_2>) keySet) {
            // Only each key's name string is kept, so the names can be matched against the strings
            // in the set.
            mutableList.add(key.a);
        }
        boolean result = true;
        Set set = this.excludedKeys;
        // Identity comparison, so only the sentinel instance itself short-circuits to true, not an
        // equal set.
        if (set != SetDefaults.EMPTY) {
            anyMissing: {
                // A non-null empty set skips the loop and ends as false, because none of its keys
                // can be missing.
                if (set == null || !set.isEmpty()) {
                    Iterator it = set.iterator();
                    do {
                        if (!it.hasNext()) {
                            break anyMissing;
                        }
                    } while (mutableList.contains((String) it.next()));
                    // Reached on the first name not found. For example, set {"a","b"} against
                    // stored ["a"] stops at "b" and returns true.
                    return Boolean.valueOf(result);
                }
            }
            // Reached once every name was found. For example, {"a","b"} against ["a","b","c"]
            // gives false.
            result = false;
        }
        return Boolean.valueOf(result);
    }
}
