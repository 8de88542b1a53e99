// Stand-in for Play Games' SnapshotsClient (the real library is unavailable here): saved games are files in the app's files dir.
package com.google.android.gms.games;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// One device means no conflicts, so the conflict policy is unused; metadata changes are not kept.
public class SnapshotsClient {
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;

    /**
     * This stub's DataOrConflict only ever holds data. Play Games' version can instead hold a
     * conflict, reported through isConflict() and getConflict().
     */
    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) { this.data = data; }

        public T getData() { return data; }
    }

    private final Context context;
    private final GoogleSignInAccount account;

    SnapshotsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    private File file(String name) {
        return new File(new File(context.getFilesDir(), "gms_snapshots"), Uri.encode(account.getId() + "/" + name));
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfMissing, int conflictPolicy) {
        if (account == null) return Games.signInRequired();
        File file = file(name);
        if (!file.exists() && !createIfMissing) return Tasks.forException(new ApiException(STATUS_SNAPSHOT_NOT_FOUND));
        try {
            byte[] data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(name), new SnapshotContents(data))));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    // An opened snapshot holds nothing here, so discarding it only completes.
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        if (account == null) return Games.signInRequired();
        File file = file(snapshot.getMetadata().getUniqueName());
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(snapshot.getMetadata());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
