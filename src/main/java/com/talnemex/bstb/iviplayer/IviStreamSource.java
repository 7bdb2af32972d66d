/*
 * Immutable holder for seven values: an app version, key, k1, k2, a session id, a content id and a
 * trailer id. They are fixed at construction and only read back through getters.
 */
package com.talnemex.bstb.iviplayer;

import kotlin.jvm.internal.Intrinsics;

public final class IviStreamSource {

    private final int appVersion;
    private final String key;
    private final String k1;
    private final String k2;
    private final String sessionId;
    private final int contentId;
    private final int trailerId;

    /**
     * Each string argument is checked through Kotlin's Intrinsics, and a null one makes the
     * constructor throw before any field is set. The three int values are stored as given, with no
     * range check.
     */
    public IviStreamSource(int appVersion, String key, String k1, String k2, String sessionId, int contentId, int trailerId) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        this.appVersion = appVersion;
        this.key = key;
        this.k1 = k1;
        this.k2 = k2;
        this.sessionId = sessionId;
        this.contentId = contentId;
        this.trailerId = trailerId;
    }

    public final int getAppVersion() {
        return this.appVersion;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getK1() {
        return this.k1;
    }

    public final String getK2() {
        return this.k2;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final int getContentId() {
        return this.contentId;
    }

    public final int getTrailerId() {
        return this.trailerId;
    }
}
