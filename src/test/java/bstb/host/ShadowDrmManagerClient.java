package bstb.host;

import android.drm.DrmManagerClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plain stand-in for the host's DRM framework, which has no engines service under Robolectric
 * (the real getAvailableDrmEngines throws there): this host has no DRM engines.
 */
@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {
    /**
     * An empty array rather than null, so callers can loop over it and find no engines.
     */
    @Implementation
    protected String[] getAvailableDrmEngines() {
        return new String[0];
    }
}
