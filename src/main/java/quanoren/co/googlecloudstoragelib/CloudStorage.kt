/*
 * Wraps a Firebase Storage bucket that holds per-account files under directory/accountName.
 * Uploads report through a caller's listener. The name check and the delete block the calling
 * thread, polling their listing task every 100 ms.
 */
package quanoren.co.googlecloudstoragelib

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import timber.log.Timber
import java.io.File
import java.io.FileInputStream

private const val BUCKET = "gs://sample-project.example"

/**
 * bucket is the storage URL passed to FirebaseStorage.getInstance. directory is the top-level
 * prefix for the account-based methods; uploads do not use it and take a full path instead.
 */
class CloudStorage(bucket: String, var directory: String) {
    private var firebaseStorage: FirebaseStorage

    init {
        firebaseStorage = FirebaseStorage.getInstance(bucket)
    }

    @Throws(java.io.FileNotFoundException::class)
    fun uploadFileToCloud(audioFile: File, tonePath: String, listener: OnCompleteListener<UploadTask.TaskSnapshot>) {
        val storageRef = firebaseStorage.reference
        val toneRef = storageRef.child(tonePath)
        // If the file is missing, opening the stream throws FileNotFoundException before any
        // upload starts. The listener hears of both success and failure, and failures are also
        // logged.
        val uploadTask = toneRef.putStream(FileInputStream(audioFile))
        uploadTask.addOnCompleteListener(listener)
                .addOnFailureListener { e ->
                    Timber.e(e, "uploadFileToCloud: Failed!")
                }
    }

    fun isFileNameAlreadyUsed(accountName: String, toneName: String): Boolean {
        val storageRef = firebaseStorage.reference
        val directoryPath = String.format("$directory/%s", accountName)
        val userToneDirectoryRef = storageRef.child(directoryPath)
        // For directory tones, account a and name x.mp3, this gives tones/a/x.mp3, which is
        // checked against the items listed under tones/a.
        val fullTonePath = String.format("$directoryPath/%s", toneName)
        val fullToneRef = storageRef.child(fullTonePath)
        val task = userToneDirectoryRef.listAll()
        // block until the task is complete.
        while (!task.isComplete) {
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        // A null result or a null item list is treated as the name being free.
        val result = task.result ?: return false
        val items = result.items ?: return false
        return items.contains(fullToneRef)
    }

    fun deleteVoice(accountName: String) {
        val directoryPath = String.format("$directory/%s", accountName)
        val userToneDirectoryRef = firebaseStorage.reference.child(directoryPath)

        // Runs asynchronously and deletes items one by one. Nested prefixes under the account
        // folder are left in place, and a failed listing deletes nothing.
        val listing = userToneDirectoryRef.listAll()
        listing.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) for (reference in task.result!!.items) {
                reference.delete()
            }
        }
        // The listing is awaited, so a file uploaded after this call is not among those deleted.
        while (!listing.isComplete) {
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
