// Stand-in for Firebase Storage (UploadTask), which is not served.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask() {
    }

    /** Handed to listeners of a finished upload. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
