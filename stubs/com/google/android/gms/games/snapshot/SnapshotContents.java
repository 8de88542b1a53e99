// Stand-in for Play Games' SnapshotContents (the real library is unavailable here).
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] data;

    public SnapshotContents(byte[] data) { this.data = data; }

    public byte[] readFully() throws IOException { return data.clone(); }

    public void writeBytes(byte[] content) { data = content.clone(); }
}
