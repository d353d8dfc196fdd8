package bralelix.renvivex.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import bralelix.renvivex.services.GcmIntentService;

import timber.log.Timber;

/**
 * This class handles the {@code GCM} messages.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

  private static final String TAG = "GcmReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
      // The received intent itself is forwarded, so its action and extras reach GcmIntentService
      // unchanged.
      Timber.d("Received broadcast");
      // Explicitly specify that GcmIntentService will handle the intent.
      context.startService(intent.setComponent(new ComponentName(context.getPackageName(),
        GcmIntentService.class.getName())));

      // Set the result code to Activity.RESULT_OK to tell the sender
      // that the broadcast has been successfully processed.
      setResultCode(Activity.RESULT_OK);
  }
}
