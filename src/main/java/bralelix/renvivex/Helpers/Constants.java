/*
 * Holds app-wide constants: intent actions, intent extra keys, preference-style keys, package
 * names, permission request codes and backend addresses. NOTIFY_INTENT and the MSGINTENT_* keys
 * are what MyTools.broadcastMsg puts on the intents it starts the broadcast service with. The
 * backend address fields get their values once, at class load, by going through backendUrl, which
 * lets a system property redirect them. That property therefore has to be set before anything
 * first touches this class.
 */
package bralelix.renvivex.Helpers;

public class Constants {
    public static final String NOTIFY_INTENT = "sonos.notify.worthy.notification";
    public static final String BOOT_TYPE = "boot";
    public static final String GCMSYNC = "GCM";
    public static final String NETWORKCHANGE = "NETWORK";

    /**
     * Declared as CharSequence, so putExtra with these values picks Intent's CharSequence overload
     * rather than the String one; MyTools puts GENERAL_TYPE under MSGINTENT_TYPE this way.
     */
    public static final CharSequence CALL_TYPE = "call";
    public static final CharSequence SMS_TYPE = "sms";
    public static final CharSequence EMERGENCY_TYPE = "emer";
    public static final CharSequence GENERAL_TYPE = "general";

    public static final String NEW_NOTIFICATION_INTENT = "renvivex.new.notification";
    public static final String NEW_WIFI_INTENT = "renvivex.bralelix.newwifinetwork";
    public static final String VOLUME_UPDATE_INTENT = "renvivex.bralelix.volumeUpdate";
    public static final String MASTER_VOLUME_UPDATE_INTENT = "renvivex.bralelix.masterVolumeUpdate";
    public static final String NOTIFICATIONS_UPDATED_INTENT = "renvivex.bralelix.notificationsUpdated";
    public static final String PAUSE_INTENT = "renvivex.bralelix.pause";
    public static final String QUICK_BROADCAST_INTENT = "renvivex.bralelix.quickBroadcast";
    public static final String SHOW_WIFI_DIALOG_INTENT = "sonos.notify.showdialogwifi.notification";
    /**
     * Fallback package names that MyTools returns when no real default app is found; the dialer
     * one is returned unconditionally.
     */
    public static final String DEFAULT_RENVIVEX_SMS = "co.renvivex.sms";
    public static final String DEFAULT_RENVIVEX_CALENDAR = "co.renvivex.calendar";
    public static final String DEFAULT_RENVIVEX_EMERGENCY = "co.renvivex.emergency";
    public static final String DEFAULT_RENVIVEX_DIALER = "co.renvivex.dialer";
    public static final String TEST_NAME = "Sonify";
    public static final String ROOT_URL = backendUrl("https://api-server.example");
    public static final String ROOTAPI_URL = backendUrl("https://api-server.example/_ah/api/");
    /**
     * The bucket the recorded voice is uploaded to (NavDrawer) and played from (the speakers get
     * BroadcastMsgIntentService's URL): one address, so they meet.
     */
    public static final String VOICE_STORAGE_URL = System.getProperty("renvivex.storage.url", "https://storage.googleapis.com/your-project-id.appspot.com");
    /**
     * Where the intro slide pictures are preloaded by SplashActivity and read back from Glide's
     * cache by MaterialIntroActivity: one address, so the cache keys match.
     */
    public static final String INTRO_SLIDES_URL = backendUrl("https://storage.googleapis.com/YOUR_PROJECT_ID.appspot.com/intro_slides/");

    /**
     * Every outside address of the backend goes through here: the system property
     * renvivex.backend.url (e.g. "http://127.0.0.1:8080/") replaces the address's scheme and host,
     * keeping its path. Without the property the address is returned as given.
     */
    public static String backendUrl(String address) {
        // Read on every call, but the fields above call this only once, during class
        // initialization, so later changes to the property do not reach them.
        String root = System.getProperty("renvivex.backend.url");
        return root == null ? address : root.replaceFirst("/+$", "") + address.replaceFirst("^[a-z]+://[^/?]*", "");
    }

    /**
     * Extra keys of the intents MyTools.broadcastMsg sends: pkgName and name always, plus msg or
     * voice_file depending on the overload, with type fixed to GENERAL_TYPE.
     */
    public static final String MSGINTENT_MESSAGE = "msg";
    public static final String MSGINTENT_PKGNAME = "pkgName";
    public static final String MSGINTENT_TYPE = "type";
    public static final String MSGINTENT_GROUP = "grp";
    public static final String MSGINTENT_ID = "id";
    public static final String MSGINTENT_NAME = "name";
    public static final String MSGINTENT_VOICE_FILE = "voice_file";
    public static final String MSGINTENT_VOLUME = "vol";
    public static final String ARG_NOT_ID = "renvivex.newactivity.arg.not.id";

    public static final int SHOWDIAG = 1;
    // ID of the foreground notification service, used to update it
    public static final int FOREGROUND_NOTIFICATION_ID = 24;

    public static final String INTENT_EXTRA_PKGNAME = "co.renvivex.pkgname";
    public static final String INTENT_EXTRA_TEXT = "co.renvivex.text";
    public static final String INTENT_EXTRA_TITLE = "co.renvivex.title";

    public static final String SyncSetting = "SyncSetting";
    public static final String SyncNotifications = "SyncNotifications";

    /**
     * Package probed by MyTools.getDefaultCalendarPackage; when it is not installed,
     * DEFAULT_RENVIVEX_CALENDAR is returned instead.
     */
    public static final String ANDROID_CALENDAR_PKG_NAME = "com.google.android.calendar";
    public static final String NEW_VOLUME = "NewVolume";
    public static final String ROOM_NAME = "RoomName";
    public static final String SHOW_INTERCOM_DIALOG = "co.bralelix.renvivex.intercom";
    public static final String USE_YOUR_OWN_VOICE = "co.bralelix.renvivex.use_your_voice";
    public static final String NEW_MASTER_VOLUME = "NewMasterVolume";

    // permission request codes
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 2;
    /**
     * Request codes only serve to match a permission request to its result callback.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 20;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 10;
    public static final int MY_PERMISSIONS_REQUEST_RCV_SMS = 4;
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 5;
    public static final int NOTIFICATIONACCESSREQUEST = 23;
    public static final int MY_PERMISSIONS_REQUEST_SETUP_AUDIO_FILES = 33;
    public static final int DISABLE_NO_PERSIST = 2;
    public static final String PERSIST = "ShouldPersistBecauseStoppedTracking";
    public static final int ENABLE = 3;
    public static final String USERCLICK = "click";
    public static final String USERCLICKNEWWIFI = "click";
    public static final String HAS_USER_OPENED_NAV = "hasUserOpenedNav";
    public static final String HAS_USER_LEARNED = "hasUserLearned";
    public static final int EMERGENCY_VOLUME = 75;
    public static final int DEFAULT_VOLUME = 20;
    public static final String KEY_QUICK_REPLY_TEXT = "quick_reply";
    public static final CharSequence QUICK_ACTION = "co.bralelix.renvivex.QUICK_ACTION";
}
