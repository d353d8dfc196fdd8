package bralelix.renvivex.controller;

import android.content.Context;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

/**
 * Both system services are looked up on each call, so the answer reflects that moment. Reading
 * call state can require phone-state permission on newer Android.
 */
public class PhoneInteractiveState {
    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // interactive if the screen is on or a call is in progress
        return pm.isScreenOn() ||  TelephonyManager.CALL_STATE_OFFHOOK == ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
    }
}
