/*
 * Robolectric shadow of EditNetworkSettingsHelper's two result callbacks. They record "saved" or
 * "failed" in CALLS instead of calling into the engine.
 */
package bstb.host;

import com.talnemex.bstb.connectivity.EditNetworkSettingsHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of EditNetworkSettingsHelper's native callbacks to the engine.
 */
@Implements(EditNetworkSettingsHelper.class)
public class ShadowEditNetworkSettingsHelper {
    /**
     * Static, so results from earlier tests remain until the list is cleared; copy-on-write allows
     * reads while callbacks add.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void onSaveIpSettingsSuccess() {
        CALLS.add("saved");
    }

    @Implementation
    protected void onSaveIpSettingsFailed() {
        CALLS.add("failed");
    }
}
