/*
 * Robolectric shadow of JNIJavaRequest's two result callbacks. Each call is recorded in CALLS with
 * its handle, so a test can match results to requests.
 */
package bstb.host;

import com.talnemex.bstb.JNIJavaRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of JNIJavaRequest's native callbacks to the engine.
 */
@Implements(JNIJavaRequest.class)
public class ShadowJNIJavaRequest {
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void callOnSuccess(long handle) {
        // E.g. handle 42 gives "success 42"; a failure is recorded as "fail 42".
        CALLS.add("success " + handle);
    }

    @Implementation
    protected void callOnFail(long handle) {
        CALLS.add("fail " + handle);
    }
}
