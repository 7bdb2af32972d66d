package bstb.host;

import com.talnemex.bstb.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Test shadow of the skin's settings: answers only the values a test puts in VALUES, as a
 * settings file holding just those keys would.
 */
@Implements(Settings.class)
public class ShadowSettings {
    /**
     * Static and shared across tests, so a test puts and clears its own keys.
     */
    public static final Map<String, String> VALUES = new HashMap<String, String>();

    @Implementation
    public String getValue(String key) {
        // A key not put answers null, as Settings.getValue does for a key no file holds.
        return VALUES.get(key);
    }
}
