package f.d.a;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stand-in for the Kotlin runtime's obfuscated parameter check that IviStreamSource calls; it
 * hands on to kotlin-stdlib's Intrinsics.
 */
public class b_2 {
    public static void b(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }
}
