package bstb.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Test shadow of the box's AudioManager parameters: takes a "key=value" without the trailing ';'
 * that Robolectric's AudioManager insists on, and answers a key with the value last set for it
 * (Robolectric's answers null).
 */
@Implements(AudioManager.class)
public class ShadowLenientAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        // "a=1" becomes "a=1;", while "a=1;" is passed on unchanged.
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }

    @Implementation
    @Override
    protected String getParameters(String key) {
        // Answers from the values stored by setParameters instead of Robolectric's null.
        return getParameter(key);
    }
}
