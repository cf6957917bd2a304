package app.audio;

import android.content.Context;

import A5.h_2;
import A5.i_2;
import n5.n_2;
import z5.l_2;

public final class EmptyMigrationsProvider extends i_2 implements l_2 {

    public static final EmptyMigrationsProvider INSTANCE = new EmptyMigrationsProvider(1);

    @Override
    public Object a(Object obj) {
        h_2.e((Context) obj, "");
        return n_2.s;
    }

    public EmptyMigrationsProvider(int arity) {
        super(arity);
    }
}
