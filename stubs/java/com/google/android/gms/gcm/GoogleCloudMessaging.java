// Stand-in for Google Cloud Messaging (GoogleCloudMessaging), which is not served: reads the
// message type of a received GCM intent (action com.google.android.c2dm.intent.RECEIVE, optional
// "message_type" extra; a plain message has none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleCloudMessaging();
        return sInstance;
    }

    /** The message type, or null when the intent is not a received GCM message. */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) return null;
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
