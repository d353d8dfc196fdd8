// Stand-in for Firebase Storage (StorageReference), which is not served: a path in a bucket.
// Requests run off the calling thread and complete their Task from there.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final FirebaseStorage mStorage;
    // slash-separated, no leading or trailing slash; "" is the root
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder path = new StringBuilder(mPath);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (path.length() > 0) path.append('/');
            path.append(segment);
        }
        return new StorageReference(mStorage, path.toString());
    }

    /** Stores the stream's bytes at this path; the stream is read and closed off the calling thread. */
    public UploadTask putStream(InputStream stream) {
        if (mPath.isEmpty()) throw new IllegalArgumentException("Cannot upload to the bucket root");
        UploadTask task = new UploadTask();
        StorageHttp.run(() -> {
            try (InputStream in = stream) {
                StorageHttp.put(mStorage.baseUrl(), mPath, in);
                task.source.setResult(new UploadTask.TaskSnapshot());
            } catch (Exception e) {
                task.source.setException(e);
            }
        });
        return task;
    }

    /** The objects directly under this path. */
    public Task<ListResult> listAll() {
        TaskCompletionSource<ListResult> source = new TaskCompletionSource<>();
        StorageHttp.run(() -> {
            try {
                List<StorageReference> items = new ArrayList<>();
                for (String path : StorageHttp.list(mStorage.baseUrl(), mPath)) {
                    items.add(mStorage.getReference().child(path));
                }
                source.setResult(new ListResult(items));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        StorageHttp.run(() -> {
            try {
                StorageHttp.delete(mStorage.baseUrl(), mPath);
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StorageReference)) return false;
        StorageReference that = (StorageReference) other;
        return mStorage.bucket.equals(that.mStorage.bucket) && mPath.equals(that.mPath);
    }

    @Override
    public int hashCode() {
        return mStorage.bucket.hashCode() * 31 + mPath.hashCode();
    }

    @Override
    public String toString() {
        return "gs://" + mStorage.bucket + "/" + mPath;
    }
}
