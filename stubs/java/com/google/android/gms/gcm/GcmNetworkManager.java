// Stand-in for Google Cloud Messaging (GcmNetworkManager), which is not served. A scheduled task
// becomes a timer on the main looper; when it is due, the task's GcmTaskService is started with
// GcmTaskService.SERVICE_ACTION_EXECUTE_TASK and the tag (EXTRA_TAG). A one-off task whose run
// answers RESULT_RESCHEDULE is started again after a back-off; a periodic task runs every period
// until cancelled. Schedules live in memory only.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    static final String EXTRA_TAG = "tag";
    private static final long RESCHEDULE_BACKOFF_MILLIS = 30_000L;

    private static GcmNetworkManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // key(service, tag) -> the timer that will start the task
    private final Map<String, Scheduled> mScheduled = new HashMap<>();
    // one-off tasks started and not yet answered, kept for RESULT_RESCHEDULE
    private final Map<String, Task> mRunning = new HashMap<>();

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

    public synchronized void cancelTask(String tag, Class<? extends Service> gcmTaskService) {
        Scheduled scheduled = mScheduled.remove(Task.key(gcmTaskService, tag));
        if (scheduled != null) mHandler.removeCallbacks(scheduled);
    }

    public synchronized void cancelAllTasks(Class<? extends Service> gcmTaskService) {
        String prefix = gcmTaskService.getName() + "/";
        for (Iterator<Map.Entry<String, Scheduled>> it = mScheduled.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Scheduled> entry = it.next();
            if (entry.getKey().startsWith(prefix)) {
                mHandler.removeCallbacks(entry.getValue());
                it.remove();
            }
        }
    }

    /** Called by GcmTaskService when onRunTask has answered. */
    synchronized void onTaskFinished(String serviceName, String tag, int result) {
        String key = Task.key(serviceName, tag);
        Task ran = mRunning.remove(key);
        if (result == RESULT_RESCHEDULE && ran instanceof OneoffTask && !mScheduled.containsKey(key)) {
            post(new Scheduled(ran), RESCHEDULE_BACKOFF_MILLIS);
        }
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
                if (task instanceof PeriodicTask) {
                    mHandler.postDelayed(this, ((PeriodicTask) task).periodSeconds * 1000L);
                } else {
                    mScheduled.remove(key);
                    mRunning.put(key, task);
                }
            }
            Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                    .setClassName(mContext, task.serviceName)
                    .putExtra(EXTRA_TAG, task.tag);
            mContext.startService(intent);
        }
    }
}
