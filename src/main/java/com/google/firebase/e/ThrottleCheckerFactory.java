/*
 * Singleton factory implementing g: its a method builds a new ThrottleCheckerImpl from whatever
 * container.a(Context.class) returns. Each call yields a fresh checker, while getInstance always
 * hands back the same factory object.
 */
package com.google.firebase.e;

import android.content.Context;

import com.google.firebase.components.e_2;
import com.google.firebase.components.g;

/**
 * Factory for {@link ThrottleCheckerImpl}.
 */
final class ThrottleCheckerFactory implements g {
    private static final ThrottleCheckerFactory INSTANCE = new ThrottleCheckerFactory();

    private ThrottleCheckerFactory() {
    }

    public static g getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(e_2 container) {

        return new ThrottleCheckerImpl(container.a(Context.class));
    }
}
