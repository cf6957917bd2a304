/*
 * Supplies a singleton one-argument function that rejects a null argument through a Context cast
 * and not-null check, then returns an empty list, fitting a migrations-producer slot.
 */
package app.audio;

import android.content.Context;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EmptyMigrationsProvider extends Lambda implements Function1 {

    /**
     * Arity 1 matches the single argument that invoke takes.
     */
    public static final EmptyMigrationsProvider INSTANCE = new EmptyMigrationsProvider(1);

    @Override
    public Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((Context) obj, "");
        return CollectionsKt.emptyList();
    }

    public EmptyMigrationsProvider(int arity) {
        super(arity);
    }
}
