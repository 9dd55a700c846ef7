// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.recall.RecallAccess).
package com.google.android.gms.games.recall;

public final class RecallAccess {
    private final String sessionId;

    public RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
