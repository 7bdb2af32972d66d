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
        // Declares ThrottleChecker with a required Context dependency and builds it through
        // ThrottleCheckerFactory.
        return d_2.a(ThrottleChecker.class)
                .a(m.b(Context.class))
                .a(ThrottleCheckerFactory.getInstance())
                .b();
    }

    private ThrottleStore store;

    @Override
    public ThrottleChecker.Status check(String sdk) {
        // One timestamp feeds both checks so the SDK and global results refer to the same moment.
        final long last = System.currentTimeMillis();

        boolean isSDKThrottles = store.isSdkThrottled(sdk, last);
        boolean isGlobalThrottled = store.isGlobalThrottled(last);

        // The combined case must be tested first; otherwise the single-flag branches below would
        // return before it.
        if (isSDKThrottles && isGlobalThrottled) {
            return Status.COMBINED;
        }

        if (isGlobalThrottled) {
            return Status.GLOBAL;
        }

        if (isSDKThrottles) {
            return Status.SDK;
        }
        return Status.NONE;
    }
}
