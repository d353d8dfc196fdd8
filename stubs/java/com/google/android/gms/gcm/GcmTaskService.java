// Stand-in for Google Cloud Messaging (GcmTaskService), which is not served. Started with
// SERVICE_ACTION_EXECUTE_TASK and a tag (as GcmNetworkManager does), it runs onRunTask on a worker
// thread and stops itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    private static final String TAG = "GcmTaskService";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())
                || intent.getStringExtra(GcmNetworkManager.EXTRA_TAG) == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String tag = intent.getStringExtra(GcmNetworkManager.EXTRA_TAG);
        Thread worker = new Thread(() -> {
            try {
                onRunTask(new TaskParams(tag));
            } catch (RuntimeException e) {
                Log.e(TAG, "Task " + tag + " failed", e);
            } finally {
                stopSelf(startId);
            }
        }, "GcmTaskService-" + tag);
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
