/*
 * Robolectric shadow of BSTBIntentService.onData. Each key/value pair it receives is recorded as
 * "key=value" in CALLS, and the handler is ignored.
 */
package bstb.host;

import com.talnemex.bstb.BSTBIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of BSTBIntentService's native callback to the engine.
 */
@Implements(BSTBIntentService.class)
public class ShadowBSTBIntentService {
    /**
     * Static and shared across tests until cleared. Safe to read while callbacks on other threads
     * add entries.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void onData(long handler, String key, String value) {
        CALLS.add(key + "=" + value);
    }
}
