/*
 * Works out a throttle status for one SDK by asking a ThrottleStore, created once from the Context
 * in the constructor, whether that SDK and the global limit are throttled right now. component()
 * chains d_2 calls that name ThrottleChecker, Context and ThrottleCheckerFactory.getInstance().
 */
package com.google.firebase.e;

import android.content.Context;

import com.google.firebase.components.d_2;
import com.google.firebase.components.m;

/**
 * Implementation of {@link ThrottleChecker}.
 */
public class ThrottleCheckerImpl implements ThrottleChecker {

    ThrottleCheckerImpl(Context context) {
        store = ThrottleStore.create(context);
    }

    /**
     * Returns the {@link d_2} of the {@link ThrottleChecker}.
     */
    public static d_2<ThrottleChecker> component() {
        return d_2.a(ThrottleChecker.class)
                .a(m.b(Context.class))
                .a(ThrottleCheckerFactory.getInstance())
                .b();
    }

    private ThrottleStore store;

    @Override
    public ThrottleChecker.Status check(String sdk) {
        final long now = System.currentTimeMillis();

        boolean isSdkThrottled = store.isSdkThrottled(sdk, now);
        boolean isGlobalThrottled = store.isGlobalThrottled(now);

        // Both flags come from the same now, so they describe one instant. Both flags set gives
        // COMBINED, global alone gives GLOBAL, SDK alone gives SDK, and neither gives NONE.
        if (isSdkThrottled && isGlobalThrottled) {
            return Status.COMBINED;
        }

        if (isGlobalThrottled) {
            return Status.GLOBAL;
        }

        if (isSdkThrottled) {
            return Status.SDK;
        }
        return Status.NONE;
    }
}
