/*
 * Restarts the main service after connectivity returns, as a JobScheduler job.
 * scheduleEnableListenerJob records a timestamp and queues job JOB_ID to run at least five minutes
 * later, once any network is up. When the job runs on mobile data only, it hands waiting over to
 * the Wi-Fi network callback instead. On LAN or Wi-Fi with the stored setting enabled, it starts
 * MainService in the foreground. Both of these branches finish and cancel the job, while a missing
 * or disabled setting just returns false.
 */
package bralelix.renvivex.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.Date;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainService;
import bralelix.renvivex.receivers.ConnectivityNetworkCallback;

import timber.log.Timber;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ConnectivityAutoEnableService extends JobService {

    //region Static Fields
    public static final int BACKOFF_MULTIPLIER = 10;
    /**
     * All durations are in milliseconds; for example THIRTY_MINUTES is 30 × 60000 = 1,800,000.
     */
    public static final int ONE_MIN = 60000;
    public static final int THIRTY_MINUTES = 30 * ONE_MIN;
    private static final int FIVE_MIN = 5 * ONE_MIN;
    private static final int ONE_HOUR = 60 * ONE_MIN;
    private static final int JOB_ID = 23;
    private static final String TAG = "ConnectivityJob";
    /**
     * This is static, so it lives only as long as the process and goes back to 0 on restart. Then
     * the elapsed time is the full epoch time and lastJobIsAfter returns true.
     */
    private static long lastJobTimeStamp = 0;
    //endregion

    //region Methods (Public)
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Timber.d("onStartJob: Job running!");
        // If we're not connected, we continue listening
        if (!ConnectivityHelper.isConnectedViaLanOrWifi(getApplicationContext())) {
            // NETWORK_TYPE_ANY also lets the job run on mobile data, so this case leaves waiting
            // for Wi-Fi to the network callback.
            ConnectivityNetworkCallback.registerWifiListener(getApplicationContext());
            // Passing false to jobFinished asks the scheduler not to retry this run.
            jobFinished(jobParameters, false);
            stopEnableListenerJob(getApplicationContext());
            return true;
        }
        // If we are enabled, we should start the service to re-establish connection
        if (Database.getInstance(getApplicationContext())
                .getSetting() == null
                || !Database.getInstance(getApplicationContext()).getSetting().isEnabled())
            return false;
        // A null or disabled setting returns false above, so this point is reached only when
        // auto-enable is on.
        Intent mainServiceIntent = new Intent(getApplicationContext(),
                MainService.class);
        mainServiceIntent.setType("NETWORK");
        mainServiceIntent.setAction(String.valueOf(3));
        // On Android 8 and later, a service started this way must call startForeground soon or the
        // system stops it.
        ContextCompat.startForegroundService(getApplicationContext(), mainServiceIntent);
        jobFinished(jobParameters, false);
        stopEnableListenerJob(getApplicationContext());
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Timber.d("onStopJob: Job stopping!");
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleEnableListenerJob(Context context) {
        Timber.d("scheduleEnableListenerJob: Scheduled!");
        registerScheduleTimeStamp();
        JobScheduler jobScheduler =
                context.getSystemService(JobScheduler.class);
        ComponentName jobService =
                new ComponentName(context,
                        ConnectivityAutoEnableService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, jobService);
        // A persisted job survives a reboot, which needs the RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true);
        // 300000 / 1000 = 300 seconds; this value is only logged, and the latency below uses
        // milliseconds.
        int executionTimeInSeconds = FIVE_MIN / 1000;
        Timber.d("scheduleEnableListenerJob: %d", executionTimeInSeconds);
        builder.setMinimumLatency(FIVE_MIN);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Scheduling with the same JOB_ID replaces any pending job, so only one listener job is
        // ever queued.
        jobScheduler.schedule(builder.build());
    }

    private static boolean lastJobIsAfter(int executionTimeInMillis) {
        // For example, if the job was scheduled at t=0 and it is now 400,000 ms,
        // lastJobIsAfter(FIVE_MIN) is true and lastJobIsWithin(FIVE_MIN) is false.
        return new Date().getTime() - lastJobTimeStamp > executionTimeInMillis;
    }

    private static boolean lastJobIsWithin(int executionTimeInMillis) {
        return new Date().getTime() - lastJobTimeStamp < executionTimeInMillis;
    }

    private static void registerScheduleTimeStamp() {
        lastJobTimeStamp = new Date().getTime();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void stopEnableListenerJob(Context context) {
        Timber.d("scheduleEnableListenerJob: Cancelled!");
        JobScheduler jobScheduler =
                context.getSystemService(JobScheduler.class);
        // getSystemService can return null, and in that case there is nothing to cancel.
        if (jobScheduler == null) return;
        jobScheduler.cancel(JOB_ID);
    }
    //endregion

}
