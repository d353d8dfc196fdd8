/*
 * Models one per-package announcement rule: tone, voice message, volume, contact filter, idle-only
 * flag and a do-not-disturb window. It converts rules from database cursor rows into this class
 * and into the cloud API model. Static helpers seed default rules for programmed announcements,
 * SMS, calls, calendar, emergency and WhatsApp, storing each through Database.CreateNotification.
 * pullNotificationsFromCloud fetches the account's rules on an I/O thread and keeps those whose
 * package is installed or contains "co.renvivex". It stores those, adds the defaults and announces
 * the change with a local broadcast. Tone ids stay -1 whenever the named default tone cannot be
 * found.
 */
package bralelix.renvivex.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.text.format.Time;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.renvivex.bralelix.R;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.NotificationApi;

import timber.log.Timber;

public class Notification
{
    /**
     * Used by initializeEmergencyNotification in place of Constants.DEFAULT_VOLUME.
     */
    public static final int EMERGENCY_VOLUME = 90;
    /**
     * Stored as its ordinal in the not_filter column and decoded with values()[n], so reordering
     * or inserting constants changes how existing rows read back.
     */
    public enum filter
    {
        ALL,
        FAVORITES_ONLY,
        MY_CONTACTS
    }

    private static final String TAG = "Notification";
    public static boolean syncDirty;
    //Unique notification id
    private long id;
    //Package name associated with notification
    private String pkgName;
    //Tone to be played
    private long toneId;
    //Voice message to be played
    private String voiceMsg;
    //Whether the tone is played
    private boolean toneEnabled;
    //Whether the voice message is played
    private boolean voiceEnabled;
    //Volume at which content is played
    private long volume;
    //Filter option
    private filter filterOption;
    //Active
    private boolean status = true;
    //If set to true only play when screen off
    private boolean idleOnly = false;
    /**
     * The do-not-disturb window is kept as RFC 3339 strings; the constructors default the start to
     * hour 22 and the end to hour 7.
     */
    private boolean doNotDisturbEnabled =false;
    private String startTimeDND;
    private String endTimeDND;

    //constructors
    public Notification(Notification notification)
    {
        // Field-by-field copy; status is read through isEnabled().
        this.id = notification.getId();
        this.pkgName = notification.getPkgName();
        this.status = notification.isEnabled();
        this.toneId = notification.getToneId();
        this.voiceMsg = notification.getVoiceMsg();
        this.toneEnabled = notification.isToneEnabled();
        this.voiceEnabled = notification.isVoiceEnabled();
        this.volume = notification.getVolume();
        this.idleOnly = notification.isIdleOnly();
        this.filterOption = notification.getFilterOption();
        this.doNotDisturbEnabled = notification.isDoNotDisturbEnabled();
        this.startTimeDND = notification.getStartTimeDND();
        this.endTimeDND = notification.getEndTimeDND();
    }

    /**
     * Defaults are active, tone on, voice off, no tone (-1), empty message, filter ALL,
     * Constants.DEFAULT_VOLUME, and do-not-disturb off with its window preset.
     */
    public Notification(Long noteId, String pkgName)
    {
        this.id = noteId;
        this.pkgName = pkgName;
        this.status = true;
        this.toneId = -1;
        this.voiceMsg = "";
        this.toneEnabled = true;
        this.voiceEnabled = false;
        this.idleOnly = false;
        this.filterOption = filter.ALL;
        this.volume = Constants.DEFAULT_VOLUME;
        this.doNotDisturbEnabled = false;

        Time mEndTime = new Time();
        Time mStartTime = new Time();

        // Time.set takes second, minute, hour, monthDay, month, year; only the hour is nonzero, so
        // the end is 7 and the start below is 22.
        mEndTime.set(0, 0, 7, 0, 0, 0);
        mStartTime.set(0, 0, 22, 0, 0, 0);

        this.startTimeDND = mStartTime.format3339(false);
        this.endTimeDND = mEndTime.format3339(false);
    }

    /**
     * Same defaults as the two-argument constructor but with id -1 and pkgName left null until
     * setPkgName is called.
     */
    public Notification()
    {
        this.id = -1;
        this.status = true;
        this.toneId = -1;
        this.voiceMsg = "";
        this.toneEnabled = true;
        this.voiceEnabled = false;
        this.idleOnly = false;
        this.filterOption = filter.ALL;
        this.volume = Constants.DEFAULT_VOLUME;
        this.doNotDisturbEnabled = false;

        Time mEndTime = new Time();
        Time mStartTime = new Time();

        mEndTime.set(0, 0, 7, 0, 0, 0);
        mStartTime.set(0, 0, 22, 0, 0, 0);

        this.startTimeDND = mStartTime.format3339(false);
        this.endTimeDND = mEndTime.format3339(false);
    }

    public boolean isDoNotDisturbEnabled()
    {
        return doNotDisturbEnabled;
    }

    public void setDoNotDisturbEnabled(boolean doNotDisturbEnabled)
    {
        this.doNotDisturbEnabled = doNotDisturbEnabled;
    }

    public String getStartTimeDND()
    {
        return startTimeDND;
    }

    public void setStartTimeDND(String startTimeDND)
    {
        this.startTimeDND = startTimeDND;
    }

    public String getEndTimeDND()
    {
        return endTimeDND;
    }

    public void setEndTimeDND(String endTimeDND)
    {
        this.endTimeDND = endTimeDND;
    }

    //persistence
    public void persist(Context context)
    {
        // Passes true as the second argument to CreateNotification, whereas every default
        // initializer here passes false.
        Database.getInstance(context).CreateNotification(this, true);
    }

    //get set Methods
    public boolean isIdleOnly()
    {
        return idleOnly;
    }

    public void setIdleOnly(boolean idleOnly)
    {
        this.idleOnly = idleOnly;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getPkgName()
    {
        return pkgName;
    }

    public void setPkgName(String pkgName)
    {
        this.pkgName = pkgName;
    }

    //Builds a notification from a database cursor
    public static Notification cursorToNotification(Cursor cursor)
    {
        // Starts from the two-argument constructor so the DND defaults exist before the optional
        // columns are read; column names mix the "note_" and "not_" prefixes and must match the
        // schema exactly.
        Notification notification = new Notification(MyTools.getLongByColumnName(cursor, "_id"), MyTools.getStringByColumnName(cursor, "note_pkg_name"));
        notification.setStatus(MyTools.getLongByColumnName(cursor, "note_status") > 0);
        notification.setToneId(MyTools.getLongByColumnName(cursor, "not_tone_id"));
        notification.setToneEnabled(MyTools.getLongByColumnName(cursor, "not_tone") > 0);
        notification.setVoiceEnabled(MyTools.getLongByColumnName(cursor, "not_voice") > 0);
        notification.setIdleOnly(MyTools.getLongByColumnName(cursor, "not_idleonly") > 0);
        notification.setVoiceMsg(MyTools.getStringByColumnName(cursor, "not_voice_msg"));
        notification.setVolume(MyTools.getLongByColumnName(cursor, "not_volume"));
        // not_filter holds the enum ordinal; this line sits outside the try below, so a value
        // outside 0 to 2 throws out of the method.
        notification.setFilterOption(filter.values()[MyTools.getLongByColumnName(cursor, "not_filter").intValue()]);

        //Older schemas may lack the DND columns; fall back to defaults
        try
        {
            // getColumnIndex returns -1 when the column is absent from the cursor.
            if(cursor.getColumnIndex("not_dnd_enable") != -1)
            {
                notification.setDoNotDisturbEnabled( MyTools.getLongByColumnName(cursor, "not_dnd_enable") > 0L);
            }else
            {
                notification.setDoNotDisturbEnabled(false);
            }
            // A null or empty stored start time also falls back to hour 22, just like a missing
            // column.
            if(cursor.getColumnIndex("not_start_dnd") != -1 && !MyTools.isNullOrEmpty(MyTools.getStringByColumnName(cursor, "not_start_dnd")) )
            {
                notification.setStartTimeDND(MyTools.getStringByColumnName(cursor, "not_start_dnd"));
            }else
            {
                Time mStartTime = new Time();
                mStartTime.set(0, 0, 22, 0, 0, 0);
                notification.setStartTimeDND(mStartTime.format3339(false));
            }
            if(cursor.getColumnIndex("not_end_dnd")!=-1 && !MyTools.isNullOrEmpty(MyTools.getStringByColumnName(cursor, "not_end_dnd")))
            {
                notification.setEndTimeDND(MyTools.getStringByColumnName(cursor, "not_end_dnd"));
            }else
            {
                Time mEndTime = new Time();
                mEndTime.set(0, 0, 7, 0, 0, 0);
                notification.setEndTimeDND(mEndTime.format3339(false));
            }
        }catch(Exception e)
        {
            // The rule is still returned, keeping the fields set before the failure plus the
            // constructor's defaults for the rest.
            Timber.e("cursorToNotification: " + e.toString());
        }

        return notification;
    }

    /**
     * Maps the same row into the cloud model: _id becomes localId, the filter is passed as the raw
     * stored number, and the DND columns are read unconditionally.
     */
    public static bralelix.renvivex.backend2.v2.notificationApi.model.Notification cursorToCloudNotification(Cursor cursor)
    {
        bralelix.renvivex.backend2.v2.notificationApi.model.Notification notification = new
            bralelix.renvivex.backend2.v2.notificationApi.model.Notification();
        notification.setLocalId(MyTools.getLongByColumnName(cursor, "_id"));
        notification.setPkgName(MyTools.getStringByColumnName(cursor, "note_pkg_name"));
        notification.setStatus(MyTools.getLongByColumnName(cursor, "note_status") > 0);
        notification.setToneId(MyTools.getLongByColumnName(cursor, "not_tone_id"));
        notification.setToneEnabled(MyTools.getLongByColumnName(cursor, "not_tone") > 0);
        notification.setVoiceEnabled(MyTools.getLongByColumnName(cursor, "not_voice") > 0);
        notification.setIdleOnly(MyTools.getLongByColumnName(cursor, "not_idleonly") > 0);
        notification.setVoiceMsg(MyTools.getStringByColumnName(cursor, "not_voice_msg"));
        notification.setVolume(MyTools.getLongByColumnName(cursor, "not_volume"));
        notification.setDndEnabled( MyTools.getLongByColumnName(cursor, "not_dnd_enable") > 0);
        notification.setDndStartTime(MyTools.getStringByColumnName(cursor, "not_start_dnd"));
        notification.setDndEndtTime(MyTools.getStringByColumnName(cursor, "not_end_dnd"));
        notification.setFilter(MyTools.getLongByColumnName(cursor, "not_filter"));

        return notification;
    }

    public boolean isEnabled()
    {
        return status;
    }

    public void setStatus(boolean status)
    {
        this.status = status;
    }

    //Used to set up default notifications when application is installed
    public static void initializeDefaultNotifications(Database db, Context context)
    {
        //Listen for programmed announcements
        initializePANotification(context);
        //Register SMS notification if sms app exists
        if (MyTools.getDefaultSMSPackage(context) != null)
            initializeSMSNotification(db, context);

        //Register call notification if call app exists
        if (MyTools.getDefaultCallPackage(context) != null)
            initializeCallNotification(db, context);
        //Initialize calendar notification
        initializeCalendarNotification(context);
        //Initialize Emergency notification. If the user doesn't have SMS permission, set this to false; it won't work
        initializeEmergencyNotification(db, context);
        // Calendar, emergency, WhatsApp and PA rules are always attempted, while SMS and call
        // rules are created only when a default app for them is found.
        initializeWhatsAppNotification(context);
    }

    private static boolean supportedLanguage()
    {
        return (Locale.getDefault().getLanguage().equals((new Locale("en")).getLanguage()) ||
            Locale.getDefault().getLanguage().equals((new Locale("de")).getLanguage())   ||
            Locale.getDefault().getLanguage().equals((new Locale("es")).getLanguage())
            || Locale.getDefault().getLanguage().equals((new Locale("nl")).getLanguage())
            || Locale.getDefault().getLanguage().equals((new Locale("fr")).getLanguage())
            || Locale.getDefault().getLanguage().equals((new Locale("fr-rCA")).getLanguage())

        );
    }

    /**
     * Creates two rules named "<whatsapp_package>:<calls>" and "<whatsapp_package>:<messages>";
     * the text after ':' is what filterOutNotificationsNotOnDevice strips before checking
     * installation.
     */
    private static void initializeWhatsAppNotification(Context context)
    {
        if (deviceContainsWhatsApp(context))
        {
            Notification whatsAppCallNotification = new Notification();
            Notification whatsAppTextNotification = new Notification();

            String pkgNameBase = context.getString(R.string.whatsapp_package);
            whatsAppCallNotification.setPkgName(pkgNameBase + ":" + context.getString(R.string.calls));
            whatsAppCallNotification.setVoiceMsg(context.getString(R.string.default_call_voice));
            whatsAppTextNotification.setPkgName(pkgNameBase + ":" + context.getString(R.string.messages));
            whatsAppTextNotification.setVoiceMsg(context.getString(R.string.default_msg_voice));
            try
            {
                // When fetchToneByName finds nothing, the getId call throws, the exception is
                // swallowed, and toneId keeps its default -1.
                whatsAppTextNotification.setToneId(Database.getInstance(context).fetchToneByName(context.getString(R.string.SMS_tone)).getId());
            }
            catch (Exception e)
            {
                //Do nothing, the default is -1
            }
            try
            {
                whatsAppCallNotification.setToneId(Database.getInstance(context).fetchToneByName(context.getString(R.string.Call_tone)).getId());
            }
            catch (Exception e)
            {
                //Do nothing, the default is -1
            }
            Database.getInstance(context).CreateNotification(whatsAppCallNotification, false);
            Database.getInstance(context).CreateNotification(whatsAppTextNotification, false);
        }
    }

    /**
     * Scans every installed application and returns true on the first package name that,
     * lowercased, contains the whatsapp_package string as a substring.
     */
    private static boolean deviceContainsWhatsApp(Context context)
    {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages)
        {
            if (packageInfo.packageName.toLowerCase().contains(context.getString(R.string.whatsapp_package)))
                return true;
        }
        return false;
    }

    private static void initializeEmergencyNotification(Database db, Context context)
    {
        // The emergency rule is enabled only when RECEIVE_SMS has been granted at setup time.
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS);
        // The name contains "co.renvivex", so the cloud filter keeps this entry even though no app
        // has that package.
        Notification emergencyNotification = new Notification(-1L, Constants.DEFAULT_RENVIVEX_EMERGENCY);


        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            emergencyNotification.setStatus(false);
        }
        else
        {
            emergencyNotification.setStatus(true);
        }
        // Voice is on, unlike the constructor default.
        emergencyNotification.setVolume(EMERGENCY_VOLUME);
        emergencyNotification.setVoiceEnabled(true);
        try
        {
            emergencyNotification.setToneId(Database.getInstance(context).fetchToneByName(context.getString(R.string.emergency_tone)).getId());
        }
        catch (Exception e)
        {
            //if you don't have the tone, then no worries
            Timber.e("Caught exception because there is no default tone");
            Timber.e(new Exception("No default tones downloaded for some reason"));
        }
        db.CreateNotification(emergencyNotification, false);
    }

    private static void initializeCalendarNotification(Context context)
    {
        // The package comes from the device's default calendar app, and the voice message is the
        // event_keyword string.
        Notification calendarNotification = new Notification(-1L, MyTools.getDefaultCalendarPackage(context));
        calendarNotification.setStatus(true);
        calendarNotification.setVoiceMsg(context.getString(R.string.event_keyword));
        // Uses the calendar tone when present, otherwise the PA tone; with neither it stays -1.
        if(Database.getInstance(context).fetchToneByName(context.getString(R.string.Calendar_tone)) != null)
        {
            calendarNotification.setToneId(Database.getInstance(context).fetchToneByName(context.getString(R.string.Calendar_tone)).getId());
        }
        else if(Database.getInstance(context).fetchToneByName(context.getString(R.string.PA_tone)) != null)
        {
            calendarNotification.setToneId(Database.getInstance(context).fetchToneByName(context.getString(R.string.PA_tone)).getId());
        }
        Database.getInstance(context).CreateNotification(calendarNotification, false);
    }

    private static void initializeSMSNotification(Database db, Context context)
    {
        // Enabled only with RECEIVE_SMS granted; the tone is set only when SMS_tone exists, using
        // a null check rather than catching the exception.
        Notification smsNotification = new Notification(-1L, MyTools.getDefaultSMSPackage(context));
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            smsNotification.setStatus(false);
        }
        else
        {
            smsNotification.setStatus(true);
        }
        smsNotification.setVoiceMsg(context.getString(R.string.default_msg_voice));
        if(Database.getInstance(context).fetchToneByName(context.getString(R.string.SMS_tone)) != null)
        {
            smsNotification.setToneId(Database.getInstance(context).fetchToneByName(context.getString(R.string.SMS_tone)).getId());
        }
        db.CreateNotification(smsNotification, false);
    }

    private static void initializeCallNotification(Database db, Context context)
    {
        Notification callNotification = new Notification(-1L, MyTools.getDefaultCallPackage(context));
        // The call rule follows READ_PHONE_STATE rather than an SMS permission.
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            callNotification.setStatus(false);
        }
        else
        {
            callNotification.setStatus(true);
        }
        callNotification.setVoiceMsg(context.getString(R.string.default_call_voice));
        try
        {
            callNotification.setToneId(Database.getInstance(context).fetchToneByName(context.getString(R.string.Call_tone)).getId());

        }
        catch (Exception e)
        {
            //Do nothing,the default is -1
        }
        db.CreateNotification(callNotification, false);
    }

    public long getToneId()
    {
        return toneId;
    }

    public void setToneId(long toneId)
    {
        this.toneId = toneId;
    }

    public String getVoiceMsg()
    {
        return voiceMsg;
    }

    public void setVoiceMsg(String voiceMsg)
    {
        this.voiceMsg = voiceMsg;
    }

    public boolean isToneEnabled()
    {
        return toneEnabled;
    }

    public void setToneEnabled(boolean toneEnabled)
    {
        this.toneEnabled = toneEnabled;
    }

    public boolean isVoiceEnabled()
    {
        return voiceEnabled;
    }

    public void setVoiceEnabled(boolean voiceEnabled)
    {
        this.voiceEnabled = voiceEnabled;
    }

    public long getVolume()
    {
        return volume;
    }

    /**
     * Overload for boxed values such as the Long from the cursor helper; unboxing a null argument
     * throws NullPointerException.
     */
    public void setVolume(Long volume)
    {
        this.volume = volume;
    }

    public void setVolume(int volume)
    {
        this.volume = volume;
    }

    /**
     * Returns the same field as isEnabled.
     */
    public boolean getStatus()
    {
        return status;
    }

    public void setFilterOption(filter filterOption)
    {
        this.filterOption = filterOption;
    }

    public filter getFilterOption()
    {
        return filterOption;
    }

    //Pulls the user's notifications from the cloud, then adds the default notifications
    @SuppressLint("CheckResult")
    public static void pullNotificationsFromCloud(Context context)
    {
        // Runs the fetch on Schedulers.io() because it blocks on the credential and the network
        // call.
        Single.create((SingleOnSubscribe<List<bralelix.renvivex.backend2.v2.notificationApi.model.Notification>>) emitter -> {
            // One pull at a time: each tone sync can start one, and overlapping pulls would each
            // insert the same rules.
            synchronized (Notification.class)
            {
            try
            {
                // Looks up the account name from the stored Setting and requests that user's rules
                // with a credential obtained synchronously.
                List<bralelix.renvivex.backend2.v2.notificationApi.model.Notification> foundNotifications =
                    NotificationApi.getInstance(context, AuthManager.getInstance(context).getCredentialSynchronous()).getNotificationsByUser
                        (Database.getInstance(context).getSetting().getAccountName());
                // Only the filtered rules are stored; the emitter still receives the unfiltered
                // list.
                for (bralelix.renvivex.backend2.v2.notificationApi.model.Notification foundNotification : filterOutNotificationsNotOnDevice(foundNotifications, context))
                {
                    Database.getInstance(context).CreateNotificationFromCloud(foundNotification);
                }
                // Defaults are added after the cloud rules on every successful pull.
                initializeDefaultNotifications(Database.getInstance(context), context);
                emitter.onSuccess(foundNotifications);
            }
            catch (Exception e)
            {
                // Errors go to onError, and retry(2) resubscribes up to twice, so one call makes
                // up to three attempts, each rerunning the whole block from the start.
                emitter.onError(e);
            }
            }
        }).subscribeOn(Schedulers.io()).retry(2).observeOn(AndroidSchedulers.mainThread()).subscribe(foundNotifications -> {
            Timber.d("Retrieved notifications without error");
            broadcastNotificationsUpdated(context);
        }, throwable -> {
            Timber.e("pullNotificationsFromCloud: " + throwable.getLocalizedMessage());

            //Fall back to the default notifications when none exist
            if (Database.getInstance(context).fetchAllNotifications().getCount() == 0)
            {
                initializeDefaultNotifications(Database.getInstance(context), context);
                broadcastNotificationsUpdated(context);
            }
        });
    }

    /**
     * LocalBroadcastManager delivers only to receivers in this process registered for
     * NOTIFICATIONS_UPDATED_INTENT.
     */
    public static void broadcastNotificationsUpdated(Context context)
    {
        Intent updatedIntent = new Intent(Constants.NOTIFICATIONS_UPDATED_INTENT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatedIntent);
    }



    /**
     * Creates the PA rule lazily when no row has its package name, then reads it back; the result
     * is null if that second lookup also finds nothing.
     */
    public static Notification getPaNotification(Context context)
    {
        Notification paNotification = Database.getInstance(context).fetchNotificationByPkgName(getPANotificationPkgName());
        if(paNotification==null)
        {
            initializePANotification(context);
            paNotification = Database.getInstance(context).fetchNotificationByPkgName(getPANotificationPkgName());
        }
        return paNotification;
    }

    private static List<bralelix.renvivex.backend2.v2.notificationApi.model.Notification>
    filterOutNotificationsNotOnDevice(List<bralelix.renvivex.backend2.v2.notificationApi.model.Notification> notifications, Context context)
    {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<bralelix.renvivex.backend2.v2.notificationApi.model.Notification> foundNotifications = new ArrayList<>();
        // Indexing installed package names in a map makes each rule's check a single lookup
        // instead of a scan over all installed apps.
        Map<String, ApplicationInfo> packageMap = new HashMap<>();
        for (ApplicationInfo packageInfo : packages)
        {
            packageMap.put(packageInfo.packageName, packageInfo);
        }
        for (bralelix.renvivex.backend2.v2.notificationApi.model.Notification notification : notifications)
        {
            // Only the text before the first ':' is compared, e.g. "pkg:calls" becomes "pkg".
            // Entries containing "co.renvivex" are kept whether or not that package is installed.
            String packageName = notification.getPkgName().split(":")[0];
            if (packageMap.containsKey(packageName) || packageName.contains("co.renvivex"))
            {
                foundNotifications.add(notification);
            }
        }
        return foundNotifications;
    }

    /**
     * When access is missing, this returns false after opening the listener settings; the outcome
     * comes back to the activity under the request code NOTIFICATIONACCESSREQUEST.
     */
    public static boolean checkNotificationAccess(Context context, Activity activity)
    {
        // If don't have permission, redirect the user to grant the listener
        if (!Notification.haveNotificationAccess(context))
        {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            activity.startActivityForResult(intent, Constants.NOTIFICATIONACCESSREQUEST);
            return false;
        }
        return true;
    }

    // Is Notification Service Access granted?
    public static boolean haveNotificationAccess(Context context)
    {
        // Listener access is granted per package, so this checks whether this app's own package
        // name is among the enabled listeners.
        Set<String> enabledListenerPackages = NotificationManagerCompat.getEnabledListenerPackages(context);
        if (enabledListenerPackages.contains(context.getPackageName()))
            return true;
        return false;
    }

    public static String getPANotificationPkgName()
    {
        return PANotificationPkgName;
    }

    /**
     * Contains "co.renvivex", so filterOutNotificationsNotOnDevice always keeps it.
     */
    private static final String PANotificationPkgName = "co.renvivex.bralelix.PA";

    /**
     * Built from the no-argument constructor, so the id is -1; voice and tone are both on, unlike
     * the constructor's voice-off default.
     */
    public static void initializePANotification(Context context)
    {
        Notification PA = new Notification();
        PA.setPkgName(PANotificationPkgName);
        PA.setStatus(true);
        PA.setVoiceEnabled(true);
        PA.setToneEnabled(true);
        PA.setVolume(Constants.DEFAULT_VOLUME);
        PA.setIdleOnly(false);
        try
        {
            PA.setToneId(Database.getInstance(context).fetchToneByName(context.getString(R.string.PA_tone)).getId());
        }
        catch (Exception e)
        {
            Timber.e(new Exception("Caught exception because couldn't find default PA tone"));
            Timber.e("Caught exception because there is no PA tone");
            // Set explicitly to -1 when the PA tone lookup fails, matching the constructor's
            // default.
            PA.setToneId(-1);
        }
        Database.getInstance(context).CreateNotification(PA, false);
    }

}
