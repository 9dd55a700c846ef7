// Stand-in for Google Play Games Services v2 (com.google.android.gms.games.snapshot.SnapshotContents):
// the bytes of an open saved game; closed once the game is committed or discarded.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] bytes;
    private boolean closed;

    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public synchronized boolean writeBytes(byte[] content) {
        if (closed || content == null) {
            return false;
        }
        bytes = content.clone();
        return true;
    }

    public synchronized byte[] readFully() throws IOException {
        if (closed) {
            throw new IOException("snapshot contents are closed");
        }
        return bytes.clone();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        closed = true;
    }
}
