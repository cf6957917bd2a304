package app.audio;

import android.content.Context;

import A5.i_2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyMigrationsProvider extends i_2 implements Function1 {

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
