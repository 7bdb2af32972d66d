/*
 * Robolectric shadow of NetworkSettingsHelper's callbacks to the engine. Scan results and
 * connection outcomes are recorded in CALLS as text instead of reaching native code.
 */
package bstb.host;

import android.net.wifi.ScanResult;

import com.talnemex.bstb.NetworkSettingsHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Recording shadow of NetworkSettingsHelper's native callbacks to the engine.
 */
@Implements(NetworkSettingsHelper.class)
public class ShadowNetworkSettingsHelper {
    /**
     * Static and kept across tests until cleared; copy-on-write so Wi-Fi callbacks can add entries
     * while a test reads them.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void handleNewScanResults(List<ScanResult> results) {
        // Only the number of results is recorded, e.g. "scanResults 3". A null list would throw
        // here.
        CALLS.add("scanResults " + results.size());
    }

    @Implementation
    protected void onConnectionSuccessful() {
        CALLS.add("connectionSuccessful");
    }

    @Implementation
    protected void onWifiAuthenticationFailed() {
        CALLS.add("authenticationFailed");
    }

    @Implementation
    protected void onConnectionFailed() {
        CALLS.add("connectionFailed");
    }
}
