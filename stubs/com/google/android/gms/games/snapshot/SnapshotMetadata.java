// Stand-in for Play Games' SnapshotMetadata (the real library is unavailable here): only the name.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String uniqueName;

    public SnapshotMetadata(String uniqueName) { this.uniqueName = uniqueName; }

    public String getUniqueName() { return uniqueName; }
}
