package com.talnemex.bstb;

import android.content.res.AssetManager;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The skin's read-only settings: each child element of the root of the settings file in the
 * assets is one key with its text as value. The optional developer file overrides single keys.
 */
public class Settings {
    private static final String TAG = "Settings";

    private final Map<String, String> mValues = new HashMap<String, String>();

    /**
     * The developer file is loaded second, so its keys overwrite those of the skin file. Either
     * file may be missing.
     */
    public Settings(AssetManager assets, String settingsPath, String devSettingsPath) {
        load(assets, settingsPath);
        load(assets, devSettingsPath);
    }

    /**
     * Returns null for a key that neither file holds.
     */
    public String getValue(String key) {
        return mValues.get(key);
    }

    private void load(AssetManager assets, String path) {
        // A missing or unparsable file is only logged, and the keys already loaded are kept. A
        // file that fails partway leaves the keys read before the failure.
        try (InputStream in = assets.open(path)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Only direct child elements count; whitespace text and comments are skipped. A
                // nested element contributes its text to its parent's value. A repeated key keeps
                // its last value.
                if (node instanceof Element) {
                    mValues.put(node.getNodeName(), node.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "No settings read from " + path + ": " + e);
        }
    }
}
