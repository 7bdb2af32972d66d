package bstb.host;

import com.talnemex.bstb.webview.BSTBWebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of the engine's URL filter: allows the URLs that start with ALLOWED_PREFIX.
 */
@Implements(BSTBWebViewClient.class)
public class ShadowBSTBWebViewClient {
    public static final String ALLOWED_PREFIX = "https://portal.example/";

    @Implementation
    protected boolean CheckUrl(String url) {
        // The prefix match is case-sensitive. A null url throws.
        return url.startsWith(ALLOWED_PREFIX);
    }
}
