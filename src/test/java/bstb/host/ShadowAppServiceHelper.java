/*
 * Robolectric shadow of AppServiceHelper.onDeleteResult. Each call is recorded in CALLS as
 * "deleteResult true" or "deleteResult false" and reaches no native code.
 */
package bstb.host;

import com.talnemex.bstb.AppServiceHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of AppServiceHelper's native callback to the engine.
 */
@Implements(AppServiceHelper.class)
public class ShadowAppServiceHelper {
    /**
     * Static, so entries stay across tests until cleared. Copy-on-write lets a test read it while
     * other threads add entries.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void onDeleteResult(long handler, boolean result) {
        CALLS.add("deleteResult " + result);
    }
}
