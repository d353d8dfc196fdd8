// Stand-in for Google Cloud Messaging (GcmNetworkManager), which is not served. A scheduled task
// becomes a timer on the main looper; when it is due, the task's GcmTaskService is started with
// GcmTaskService.SERVICE_ACTION_EXECUTE_TASK and the tag (EXTRA_TAG). A periodic task runs every
// period, whatever its run answers. Schedules live in memory only.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;

    static final String EXTRA_TAG = "tag";

    private static GcmNetworkManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // key(service, tag) -> the timer that will start the task
    private final Map<String, Scheduled> mScheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        mContext = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        // one per application: a new application (a new process, or a new test) starts empty
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GcmNetworkManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void schedule(Task task) {
        String key = Task.key(task.serviceName, task.tag);
        Scheduled existing = mScheduled.get(key);
        if (existing != null) {
            if (!task.updateCurrent) return;
            mHandler.removeCallbacks(existing);
        }
        post(new Scheduled(task), task.firstDelayMillis());
    }

    private void post(Scheduled scheduled, long delayMillis) {
        mScheduled.put(Task.key(scheduled.task.serviceName, scheduled.task.tag), scheduled);
        mHandler.postDelayed(scheduled, delayMillis);
    }

    private final class Scheduled implements Runnable {
        final Task task;

        Scheduled(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            synchronized (GcmNetworkManager.this) {
                String key = Task.key(task.serviceName, task.tag);
                if (mScheduled.get(key) != this) return;
                mHandler.postDelayed(this, ((PeriodicTask) task).periodSeconds * 1000L);
            }
            Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                    .setClassName(mContext, task.serviceName)
                    .putExtra(EXTRA_TAG, task.tag);
            mContext.startService(intent);
        }
    }
}
