// Stand-in for Play Games' SnapshotMetadataChange (the real library is unavailable here): changes are not kept.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange {
    private SnapshotMetadataChange() {}

    public static final class Builder {
        public Builder setCoverImage(Bitmap coverImage) { return this; }

        public Builder setDescription(String description) { return this; }

        public SnapshotMetadataChange build() { return new SnapshotMetadataChange(); }
    }
}
