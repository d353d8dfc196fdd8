/*
 * Stores the app's settings, notification rules and downloaded tones in one local SQLite database.
 * Callers go through the single instance from getInstance, which opens a writable connection;
 * every query and write after that uses the shared mDb. The settings table is kept to one row:
 * CreateSetting updates when a row exists, and createSettingFromRegRecord empties the table before
 * inserting. A successful updateSetting also pushes the registration to the cloud on a background
 * executor. addNewTones downloads tones in parallel and records their local paths. The inner
 * helper builds the five tables and rebuilds them empty whenever the schema version changes.
 */
package bralelix.renvivex.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import bralelix.renvivex.MyApplication;
import bralelix.renvivex.MyGoogleAccountCredential;
import bralelix.renvivex.backend2.toneApi.model.Tone;
import bralelix.renvivex.backend2.userEndpointApi.model.RenvivexUser;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.RegistrationApi;

import timber.log.Timber;

/**
 * Simple SQL DB
 *
 * Logic for persistent data storage
 */
public class Database {

    /**
     * Autoincrement primary key of the settings row; updateSetting and deleteSetting match on it.
     */
    public static final String KEY_SETTINGS_ID = "settings_id";

    public static final String KEY_SETTINGS_HOME_WIFINETWORK = "home_network";

    /**
     * Holds 1 or 0, taken from Setting.isUnlimitedMember or the registration record's
     * getUnlimitedMember.
     */
    public static final String KEY_SETTINGS_REGISTERED = "registered";

    public static final String KEY_SETTINGS_ACCOUNT = "account";

    /**
     * Holds 1 or 0, taken from the enabled flag of the Setting or registration record.
     */
    public static final String KEY_SETTINGS_STATUS = "status";

    public static final String KEY_SETTINGS_PROFILE_NAME = "name";

    public static final String KEY_SETTINGS_PROFILE_IMAGE = "image_url";

    public static final String KEY_SETTINGS_SAFE_WORD = "safe_word";
    /**
     * onUpgrade and dropTables name this table by a literal string, so renaming it here means
     * changing those statements too.
     */
    public static final String DATABASE_TABLE_SETTINGS = "settings";

    /**
     * createTone writes tone.getId() into this key explicitly, so each stored row has the same id
     * as the Tone it came from. Because an integer primary key is the rowid in SQLite, insert
     * returns this same value.
     */
    public static final String KEY_TONE_ID = "_id";

    /**
     * Set from createTone's filepath argument or from the tone's own file name; downloadToneTask
     * checks whether it lies inside the tone directory.
     */
    public static final String KEY_TONE_FILEPATH = "tone_path";

    /**
     * getFilePathIfExists finds the local file of a tone by matching this key.
     */
    private static final String KEY_TONE_BLOBKEY = "blob_key";

    // ToneName
    public static final String KEY_TONE_NAME = "tone_name";

    /**
     * Stored as a real and read back with getDoubleByColumnName.
     */
    public static final String KEY_TONE_PRICE = "tone_price";

    public static final String DATABASE_TABLE_TONES = "tones";

    /**
     * Run by onCreate. Because the name is not null, inserting a tone without a name fails, and
     * SQLiteDatabase.insert then returns -1.
     */
    private static final String DATABASE_CREATE_TONES_TABLE = "Create table " + DATABASE_TABLE_TONES + " ("

            // renvivex
            // backend
            // id
            + KEY_TONE_ID + " integer primary key, " +

            // path on device
            KEY_TONE_FILEPATH + " text," +

            KEY_TONE_BLOBKEY + " text," +

            KEY_TONE_NAME + " text not null," +

            KEY_TONE_PRICE + " real" +

            "); ";

    /**
     * CreateNotification sets this key itself unless the id is -1; in that case SQLite picks the
     * next rowid.
     */
    public static final String KEY_NOTIFICATION_ID = "_id";

    /**
     * Used as a lookup key: CreateNotification returns an existing row with this package instead
     * of inserting a second one, and fetchAllNotifications leaves out the PA package.
     */
    public static final String KEY_NOTIFICATION_PKG_NAME = "note_pkg_name";

    // set if RENVIVEX will play notifications from this app
    public static final String KEY_NOTIFICATION_STATUS = "note_status";

    public static final String KEY_NOTIFICATION_TONEID = "not_tone_id";

    // text to speech msg
    public static final String KEY_NOTIFICATION_MSG = "not_voice_msg";

    public static final String KEY_NOTIFICATION_VOLUME = "not_volume";

    public static final String KEY_NOTIFICATION_TONE_ENABLE = "not_tone";

    public static final String KEY_NOTIFICATION_VOICE_ENABLE = "not_voice";

    public static final String KEY_NOTIFICATION_IDLE_ENABLE = "not_idleonly";

    /**
     * CreateNotification and updateNotification store the ordinal of the filter option enum.
     * Reordering that enum's constants therefore changes what existing rows mean. The cloud path
     * stores getFilter() as it is.
     */
    public static final String KEY_NOTIFICATION_FILTER = "not_filter";

    /**
     * 1 or 0 on the local write paths.
     */
    public static final String KEY_NOTIFICATION_DND_ENABLE = "not_dnd_enable";

    /**
     * Start and end of the do-not-disturb window, stored as text.
     */
    public static final String KEY_NOTIFICATION_START_DND = "not_start_dnd";

    public static final String KEY_NOTIFICATION_END_DND = "not_end_dnd";

    public static final String DATABASE_TABLE_NOTIFICATIONS = "notifications";

    /**
     * Run by onCreate; with autoincrement, rowids are never reused within this table.
     */
    private static final String DATABASE_CREATE_SETTINGS_TABLE = "Create table " + DATABASE_TABLE_SETTINGS + " ("

            + KEY_SETTINGS_ID + " integer primary key autoincrement, "

            + KEY_SETTINGS_HOME_WIFINETWORK + " text," + KEY_SETTINGS_REGISTERED + " integer,"

            // user account associated with this setting
            + KEY_SETTINGS_ACCOUNT + " text," + KEY_SETTINGS_PROFILE_NAME + " text," + KEY_SETTINGS_PROFILE_IMAGE
            + " text," + KEY_SETTINGS_SAFE_WORD + " text," + KEY_SETTINGS_STATUS + " integer" + "); ";

    /**
     * Run by onCreate; the column list matches notificationStringArray.
     */
    private static final String DATABASE_CREATE_NOTIFICATIONS_TABLE = "Create table " + DATABASE_TABLE_NOTIFICATIONS
            + " ("

            + KEY_NOTIFICATION_ID + " integer primary key, "

            + KEY_NOTIFICATION_PKG_NAME + " text," + KEY_NOTIFICATION_STATUS + " integer," + KEY_NOTIFICATION_TONEID
            + " integer," + KEY_NOTIFICATION_MSG + " text," + KEY_NOTIFICATION_VOLUME + " integer," +
            KEY_NOTIFICATION_TONE_ENABLE + " integer," + KEY_NOTIFICATION_VOICE_ENABLE + " integer,"
            + KEY_NOTIFICATION_IDLE_ENABLE + " integer," + KEY_NOTIFICATION_FILTER + " integer," + 
            KEY_NOTIFICATION_DND_ENABLE + " integer," + KEY_NOTIFICATION_START_DND + " text," + KEY_NOTIFICATION_END_DND + " text" + "); ";


    public static final String DATABASE_TABLE_SPEAKERS = "speakers";

    public static final String KEY_SPEAKER_ID = "_id";

    public static final String KEY_SPEAKER_ROOMNAME = "room_name";

    public static final String KEY_SPEAKER_HOMENETWORK = "network";

    public static final String KEY_SPEAKER_ISENABLED = "isEnabled";

    /**
     * The only table keyed by text instead of integer.
     */
    private static final String DATABASE_CREATE_SPEAKERS_TABLE = "Create table " + DATABASE_TABLE_SPEAKERS + " ("

            + KEY_SPEAKER_ID + " text primary key, "

            // name of the room
            + KEY_SPEAKER_ROOMNAME + " text," + KEY_SPEAKER_HOMENETWORK + " text," + KEY_SPEAKER_ISENABLED
            + " integer" + "); ";

    /**
     * Public projection so code outside this class can query the speakers table with all its
     * columns.
     */
    public static String[] speakerStringArray = new String[] { KEY_SPEAKER_ID, KEY_SPEAKER_ROOMNAME,
            KEY_SPEAKER_HOMENETWORK, KEY_SPEAKER_ISENABLED };

    public static final String DATABASE_TABLE_VOLUMES = "volumes";

    public static final String KEY_VOLUME_ID = "_id";

    public static final String KEY_VOLUME_VOL = "volume";

    public static final String KEY_VOLUME_SPEAKER_ID = "speaker_id";

    public static final String KEY_VOLUME_NOTIFICATION_ID = "not_id";

    public static final String KEY_VOLUME_NETWORK = "network";

    /**
     * Links a speaker by its text id and a notification by its integer id, and records a network
     * with each volume.
     */
    private static final String DATABASE_CREATE_VOLUMES_TABLE = "Create table " + DATABASE_TABLE_VOLUMES + " ("

            + KEY_VOLUME_ID + " integer primary key, "

            + KEY_VOLUME_VOL + " integer," + KEY_VOLUME_SPEAKER_ID + " text," + KEY_VOLUME_NOTIFICATION_ID
            + " integer," + KEY_VOLUME_NETWORK + " text" + "); ";

    /**
     * Public projection covering every column of the volumes table.
     */
    public static String[] volumeStringArray = new String[] { KEY_VOLUME_ID, KEY_VOLUME_VOL, KEY_VOLUME_SPEAKER_ID,
            KEY_VOLUME_NOTIFICATION_ID, KEY_VOLUME_NETWORK };

    /**
     * File name passed to SQLiteOpenHelper.
     */
    private static final String DATABASE_NAME = "renvivex";

    private static final String TAG = "Sonofydb";

    /**
     * Raising this makes onUpgrade run on existing installs, which drops and recreates all five
     * tables, so every stored row is lost.
     */
    private static final int DATABASE_VERSION = 98;
    /**
     * The context from the first getInstance call. The singleton keeps it for its whole life and
     * uses it for the helper, the tone directory and the background cloud sync.
     */
    private final Context mCtx;

    /**
     * Replaced by a new helper on every open variant.
     */
    private DatabaseHelper mDbHelper;

    /**
     * The connection that every query here runs on; null until one of the open methods has run.
     */
    private SQLiteDatabase mDb;

    String[] settingStringArray = new String[] { KEY_SETTINGS_ID, KEY_SETTINGS_HOME_WIFINETWORK,
            KEY_SETTINGS_REGISTERED, KEY_SETTINGS_ACCOUNT, KEY_SETTINGS_STATUS, KEY_SETTINGS_PROFILE_NAME,
            KEY_SETTINGS_PROFILE_IMAGE, KEY_SETTINGS_SAFE_WORD };

    /**
     * cursorToTone reads columns by name, so the order in this projection does not affect it.
     */
    String[] toneStringArray = new String[] { KEY_TONE_ID, KEY_TONE_NAME, KEY_TONE_FILEPATH, KEY_TONE_BLOBKEY,
            KEY_TONE_PRICE };

    /**
     * Projection for every notification query except the V95 one;
     * Notification.cursorToNotification decodes the rows.
     */
    String[] notificationStringArray = new String[]{
        KEY_NOTIFICATION_ID,
        KEY_NOTIFICATION_ID,
        KEY_NOTIFICATION_PKG_NAME,
        KEY_NOTIFICATION_STATUS,
        KEY_NOTIFICATION_TONEID,
        KEY_NOTIFICATION_MSG,
        KEY_NOTIFICATION_VOLUME,
        KEY_NOTIFICATION_TONE_ENABLE,
        KEY_NOTIFICATION_VOICE_ENABLE,
        KEY_NOTIFICATION_IDLE_ENABLE,
        KEY_NOTIFICATION_FILTER,
        KEY_NOTIFICATION_DND_ENABLE,
        KEY_NOTIFICATION_END_DND,
        KEY_NOTIFICATION_START_DND
    }; 

    /**
     * The earlier column set without the do-not-disturb columns; used only by
     * fetchAllNotificationsV95.
     */
    String[] notificationStringArrayv95 = new String[]{
            KEY_NOTIFICATION_ID,
            KEY_NOTIFICATION_PKG_NAME,
            KEY_NOTIFICATION_STATUS,
            KEY_NOTIFICATION_TONEID,
            KEY_NOTIFICATION_MSG,
            KEY_NOTIFICATION_VOLUME,
            KEY_NOTIFICATION_TONE_ENABLE,
            KEY_NOTIFICATION_VOICE_ENABLE,
            KEY_NOTIFICATION_IDLE_ENABLE,
            KEY_NOTIFICATION_FILTER
    };

    /**
     * Created on the first getInstance call and never cleared, so close() leaves a closed instance
     * in place.
     */
    private static Database _db;

    /**
     * Row id of the last insert by CreateSetting in this process; it stays 0 until then.
     * deleteSetting uses it in place of its argument once it is nonzero.
     */
    private long settings_id = 0;

    /**
     * Does not open anything; getInstance calls open right after construction.
     */
    private Database(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Returns the raw connection, which is null if no open method has run yet.
     */
    public SQLiteDatabase getmDb() {
        return mDb;
    }

    public Context getContext() {
        return mCtx;
    }

    /**
     * The id goes straight into the where clause. Returns true when at least one row was removed.
     */
    public boolean deleteNotificationById(long id) {
        return mDb.delete(DATABASE_TABLE_NOTIFICATIONS, KEY_NOTIFICATION_ID + "=" + id, null) > 0;
    }

    /**
     * The cursor is moved to the first row, or past the end when nothing matches. The caller must
     * close it.
     */
    public Cursor fetchNotificationCursorByPkgName(String packageName) {
        Cursor c = mDb.query(DATABASE_TABLE_NOTIFICATIONS, notificationStringArray, KEY_NOTIFICATION_PKG_NAME + "=?",
                new String[] { packageName }, null, null, null);
        c.moveToFirst();
        return c;
    }

    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument. open runs once, here.
     */
    public static Database getInstance(Context context) {
        if (_db == null) {
            _db = new Database(context);
            _db.open();
            return _db;
        } else {
            return _db;
        }
    }

    /**
     * Open the renvivex database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException
     *             if the database could be neither opened or created
     */
    public Database open() throws SQLException {
        // A new helper is built on each call. getWritableDatabase then runs onConfigure, onCreate
        // or onUpgrade as needed, and onOpen.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Passes on the helper's flag, which onCreate and onOpen set. After open(SQLiteDatabase) the
     * new helper has opened nothing, so the flag is still null and null is returned.
     */
    public Boolean isCreated() {

        if (mDbHelper != null)
            return mDbHelper.isCreated;
        else
            return false;
    }

    /**
     * Takes over a connection supplied by the caller. The helper is built only so that signout and
     * close have one; it does not open this connection.
     */
    public Database open(SQLiteDatabase db) throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = db;
        return this;
    }

    /**
     * Returns null on failure instead of throwing, and mDb then keeps whatever it held before.
     * SQLiteOpenHelper normally hands back the writable connection here anyway.
     */
    public Database open_readonly() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        try {
            mDb = mDbHelper.getReadableDatabase();
        } catch (Exception ex) {
            System.out.println("Caught exception opening database...");
            return null;
        }
        return this;
    }

    /**
     * Drops and recreates all five tables, so settings, tones, notifications, speakers and volumes
     * are all emptied. Needs an earlier open so that both the helper and mDb exist.
     */
    public void signout() {
        mDbHelper.dropTables(mDb);

    }

    /**
     * Closes the helper's connection. getInstance still returns this object afterwards, so open()
     * must be called again before the next query.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Makes sure a settings row exists by inserting a default Setting when the table is empty;
     * most settings methods depend on that row.
     */
    public void initializeSetting() {

        Setting setting = getSetting();
        if(setting == null){
            CreateSetting(new Setting());
        }
			
    }

    /**
     * Create a new setting using the parameters provided, or update the
     * existing one if a setting is already stored.
     * 
     * @return rowId or -1 if failed
     */
    public long CreateSetting(Setting setting) {
        // When a row already exists, the call becomes an update. The row is matched by
        // setting.getId(), and updateSetting may start a cloud sync. The stored row is then read
        // again to return its id.
        if (getSetting() != null) {
            updateSetting(setting);
            return getSetting().getId();
        }

        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_SETTINGS_HOME_WIFINETWORK, setting.getHomeWifiNetwork());
        initialValues.put(KEY_SETTINGS_REGISTERED, (setting.isUnlimitedMember() ? 1 : 0));
        initialValues.put(KEY_SETTINGS_ACCOUNT, setting.getAccountName());
        initialValues.put(KEY_SETTINGS_PROFILE_NAME, setting.getProfileName());
        initialValues.put(KEY_SETTINGS_PROFILE_IMAGE, setting.getProfileImageUrl());
        initialValues.put(KEY_SETTINGS_SAFE_WORD, setting.getSafeWord());
        initialValues.put(KEY_SETTINGS_STATUS, (setting.isEnabled() ? 1 : 0));

        // Remembered for deleteSetting; it is -1 if the insert failed.
        settings_id = mDb.insert(DATABASE_TABLE_SETTINGS, null, initialValues);

        return settings_id;
    }

    /**
     * Return a Cursor over all notifications in the database except the
     * PA notification
     * 
     * @return Cursor over the notifications
     */
    public Cursor fetchAllNotifications() {

        // Sorted by id in ascending order. The cursor is not positioned and the caller must close
        // it.
        return mDb.query(DATABASE_TABLE_NOTIFICATIONS, notificationStringArray, KEY_NOTIFICATION_PKG_NAME + "!=?",
                new String[] { Notification.getPANotificationPkgName() }, null, null, KEY_NOTIFICATION_ID);
    }

    /**
     * Return a Cursor over all notifications in the database except the
     * PA notification, using the version 95 columns
     * 
     * @return Cursor over the notifications
     */
    public Cursor fetchAllNotificationsV95() {

        // Same filter and order as fetchAllNotifications, but with the shorter V95 column set.
        return mDb.query(DATABASE_TABLE_NOTIFICATIONS, notificationStringArrayv95, KEY_NOTIFICATION_PKG_NAME + "!=?",
                new String[] { Notification.getPANotificationPkgName() }, null, null, KEY_NOTIFICATION_ID);
    }

    /**
     * Returns the first row with this package, or null when there is none. The cursor is closed on
     * both paths.
     */
    public Notification fetchNotificationByPkgName(String pkgName) {

        Notification notification = null;
        Cursor mCursor = mDb.query(DATABASE_TABLE_NOTIFICATIONS, notificationStringArray, KEY_NOTIFICATION_PKG_NAME + "=?", 
                                    new String[]{pkgName}, null, null, null);

        mCursor.moveToFirst();
        if (mCursor.getCount() != 0) {
            notification = Notification.cursorToNotification(mCursor);

        } else {
            mCursor.close();
            return null;
        }
        mCursor.close();

        return notification;

    }

    /**
     * Exact name match. Returns the first matching row as a Tone, or null when none matches.
     */
    public Tone fetchToneByName(String toneName) {

        Tone theTone;

        Cursor mCursor = mDb.query(DATABASE_TABLE_TONES, toneStringArray, KEY_TONE_NAME + "=?", new String[] { toneName },
                null, null, null);
        if(mCursor.getCount() != 0)
        {
            mCursor.moveToFirst();
            theTone = cursorToTone(mCursor);
            mCursor.close();

            return theTone;
        }
        else
        {
            mCursor.close();
            return null;
        }
    }

    /**
     * Reads the cursor's current row by column name, so the caller must have placed it on a row.
     * The cursor is neither moved nor closed.
     */
    public Tone cursorToTone(Cursor mCursor) {

        Tone theTone = new Tone();

        theTone.setFileName(MyTools.getStringByColumnName(mCursor, KEY_TONE_FILEPATH));

        String name = MyTools.getStringByColumnName(mCursor, KEY_TONE_NAME);

        theTone.setName(name);
        theTone.setId(MyTools.getLongByColumnName(mCursor, KEY_TONE_ID));

        theTone.setPrice(MyTools.getDoubleByColumnName(mCursor, KEY_TONE_PRICE));
        theTone.setBlobKey(	MyTools.getStringByColumnName(mCursor, KEY_TONE_BLOBKEY));
        return theTone;

    }

    /**
     * Replace all stored settings with one built from the registration record
     *
     * @return rowId or -1 if failed
     */
    public long createSettingFromRegRecord(RenvivexUser renvivexUserRecord) {
        // The values are built before the delete so that only a single row is left afterwards.
        // Unlike CreateSetting, this leaves settings_id as it was, and the new row receives a
        // fresh autoincrement id.
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_SETTINGS_HOME_WIFINETWORK, renvivexUserRecord.getHomeWifiNetwork());
        initialValues.put(KEY_SETTINGS_ACCOUNT, renvivexUserRecord.getEmailAddress());
        initialValues.put(KEY_SETTINGS_PROFILE_NAME, renvivexUserRecord.getProfileName());
        initialValues.put(KEY_SETTINGS_PROFILE_IMAGE, renvivexUserRecord.getProfileImageUrl());
        initialValues.put(KEY_SETTINGS_SAFE_WORD, renvivexUserRecord.getSafeWord());
        initialValues.put(KEY_SETTINGS_REGISTERED, (renvivexUserRecord.getUnlimitedMember() ? 1 : 0));
        initialValues.put(KEY_SETTINGS_STATUS, (renvivexUserRecord.getEnabled() ? 1 : 0));

        // Empties the whole table, whatever ids its rows had.
        deleteAllSettings();

        // Returns the new row id, or -1 on failure.
        return mDb.insert(DATABASE_TABLE_SETTINGS, null, initialValues);

    }

    /**
     * Checks run in this order. First, if a row has the same id, it is updated when
     * overwriteDuplicate is set and otherwise only logged; either way the notification's own id is
     * returned. Second, if another row has the same package, that row's id is returned and nothing
     * is written. Only after both checks is a new row inserted. Example: id 7 is not stored but
     * package "com.x" is stored under id 3, so the result is 3.
     */
    public long CreateNotification(final Notification notification, boolean overwriteDuplicate) {

        Cursor cursor = fetchNotificationById(notification.getId());
        boolean exists = cursor.getCount() != 0;
        cursor.close();

        if (exists) {
            if(overwriteDuplicate) {

                updateNotification(notification);
            }else{
                Timber.e("Trying to create notifications we don't need");
            }
            return notification.getId();
        }

        // When a match exists, the package query runs twice: once to test and once to read the id.
        if (fetchNotificationByPkgName(notification.getPkgName()) != null){
            return fetchNotificationByPkgName(notification.getPkgName()).getId();
        }


        ContentValues initialValues = new ContentValues();
        // An id of -1 means no id was chosen, so the column is left out and SQLite assigns one.
        if (notification.getId() != -1) {
            initialValues.put(KEY_NOTIFICATION_ID, notification.getId());

        }
        initialValues.put(KEY_NOTIFICATION_STATUS, notification.isEnabled() ? 1 : 0);
        initialValues.put(KEY_NOTIFICATION_VOLUME, notification.getVolume());
        initialValues.put(KEY_NOTIFICATION_PKG_NAME, notification.getPkgName());
        initialValues.put(KEY_NOTIFICATION_TONEID, notification.getToneId());
        initialValues.put(KEY_NOTIFICATION_MSG, notification.getVoiceMsg());
        initialValues.put(KEY_NOTIFICATION_TONE_ENABLE, notification.isToneEnabled() ? 1 : 0);
        initialValues.put(KEY_NOTIFICATION_VOICE_ENABLE, notification.isVoiceEnabled() ? 1 : 0);
        initialValues.put(KEY_NOTIFICATION_IDLE_ENABLE, notification.isIdleOnly() ? 1 : 0);
        initialValues.put(KEY_NOTIFICATION_FILTER, notification.getFilterOption().ordinal());
        initialValues.put(KEY_NOTIFICATION_DND_ENABLE, notification.isDoNotDisturbEnabled() ? 1 : 0);
        initialValues.put(KEY_NOTIFICATION_START_DND, notification.getStartTimeDND());
        initialValues.put(KEY_NOTIFICATION_END_DND, notification.getEndTimeDND());

        // Returns the rowid, which equals the explicit id when one was given, or -1 on failure.
        return mDb.insert(DATABASE_TABLE_NOTIFICATIONS, null, initialValues);

    }


    /**
     * When a row with the cloud model's local id exists, this returns the model's getId() without
     * writing anything. Otherwise it follows the same package check and insert as
     * CreateNotification.
     */
    public long CreateNotificationFromCloud(bralelix.renvivex.backend2.v2.notificationApi.model.Notification notification) {

        Cursor cursor = fetchNotificationById(notification.getLocalId());

        if (cursor.getCount() != 0) {
            return notification.getId();
        }

        if (fetchNotificationByPkgName(notification.getPkgName()) != null){
            return fetchNotificationByPkgName(notification.getPkgName()).getId();
        }


        ContentValues initialValues = new ContentValues();

        // The explicit key written is the local id, and it is written only when the cloud id is
        // not -1.
        if (notification.getId() != -1) {
            initialValues.put(KEY_NOTIFICATION_ID, notification.getLocalId());

        }

        initialValues.put(KEY_NOTIFICATION_STATUS, notification.getStatus() ? 1 : 0);
        initialValues.put(KEY_NOTIFICATION_VOLUME, notification.getVolume());
        initialValues.put(KEY_NOTIFICATION_PKG_NAME, notification.getPkgName());
        initialValues.put(KEY_NOTIFICATION_TONEID, notification.getToneId());
        initialValues.put(KEY_NOTIFICATION_MSG, notification.getVoiceMsg());
        initialValues.put(KEY_NOTIFICATION_TONE_ENABLE, notification.getToneEnabled() ? 1 : 0);
        initialValues.put(KEY_NOTIFICATION_VOICE_ENABLE, notification.getVoiceEnabled() ? 1 : 0);
        initialValues.put(KEY_NOTIFICATION_IDLE_ENABLE, notification.getIdleOnly() ? 1 : 0);
        // The filter and DND-enabled values are stored exactly as the cloud model returns them,
        // with no ordinal or 1/0 conversion.
        initialValues.put(KEY_NOTIFICATION_FILTER, notification.getFilter());
        initialValues.put(KEY_NOTIFICATION_DND_ENABLE, notification.getDndEnabled());
        initialValues.put(KEY_NOTIFICATION_END_DND, notification.getDndEndtTime());
        initialValues.put(KEY_NOTIFICATION_START_DND, notification.getDndStartTime());

        return mDb.insert(DATABASE_TABLE_NOTIFICATIONS, null, initialValues);

    }

    /**
     * The row is matched by setting.getId(). The cloud sync is only scheduled after a row actually
     * changed, and the method returns without waiting for it.
     */
    public boolean updateSetting(Setting setting) {
        ContentValues args = new ContentValues();
        args.put(KEY_SETTINGS_HOME_WIFINETWORK, setting.getHomeWifiNetwork());
        args.put(KEY_SETTINGS_ACCOUNT, setting.getAccountName());
        args.put(KEY_SETTINGS_PROFILE_NAME, setting.getProfileName());
        args.put(KEY_SETTINGS_PROFILE_IMAGE, setting.getProfileImageUrl());
        args.put(KEY_SETTINGS_SAFE_WORD, setting.getSafeWord());
        args.put(KEY_SETTINGS_REGISTERED, (setting.isUnlimitedMember() ? 1 : 0));
        args.put(KEY_SETTINGS_STATUS, (setting.isEnabled() ? 1 : 0));

        boolean update = mDb.update(DATABASE_TABLE_SETTINGS, args, KEY_SETTINGS_ID + "=" + setting.getId(), null) > 0;

        if(update){
            // Runs on the app's global executor so that the credential lookup and network call
            // stay off the calling thread. The sync is skipped when no credential is returned, and
            // an IOException is only printed.
            MyApplication.getGlobalExecutorThread().submit(() -> {
                try {
                    MyGoogleAccountCredential cred = AuthManager.getInstance(mCtx).getCredentialSynchronous();
                    if(cred != null){
                        RegistrationApi registrationApi = RegistrationApi.getInstance(mCtx, cred);
                        registrationApi.updateRegistrationToCloud();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            });

        }

        return update;
    }

    /**
     * Update the Notification
     * 
     * @param notification
     *            Notification to update
     * @return true if the notification was successfully updated, false otherwise
     */
    public boolean updateNotification(Notification notification) {
        // Rewrites every column except the id, matched by the notification's id. Returns false,
        // and does not insert, when no row has that id.
        ContentValues args = new ContentValues();
        args.put(KEY_NOTIFICATION_PKG_NAME, notification.getPkgName());
        args.put(KEY_NOTIFICATION_STATUS, notification.isEnabled() ? 1 : 0);
        args.put(KEY_NOTIFICATION_PKG_NAME, notification.getPkgName());
        args.put(KEY_NOTIFICATION_TONEID, notification.getToneId());
        args.put(KEY_NOTIFICATION_MSG, notification.getVoiceMsg());
        args.put(KEY_NOTIFICATION_TONE_ENABLE, notification.isToneEnabled() ? 1 : 0);
        args.put(KEY_NOTIFICATION_VOICE_ENABLE, notification.isVoiceEnabled() ? 1 : 0);
        args.put(KEY_NOTIFICATION_IDLE_ENABLE, notification.isIdleOnly() ? 1 : 0);
        args.put(KEY_NOTIFICATION_VOLUME, notification.getVolume());
        args.put(KEY_NOTIFICATION_FILTER, notification.getFilterOption().ordinal());
        args.put(KEY_NOTIFICATION_DND_ENABLE, notification.isDoNotDisturbEnabled()? 1 : 0);
        args.put(KEY_NOTIFICATION_START_DND, notification.getStartTimeDND());
        args.put(KEY_NOTIFICATION_END_DND, notification.getEndTimeDND());

        return mDb.update(DATABASE_TABLE_NOTIFICATIONS, args, KEY_NOTIFICATION_ID + "=" + notification.getId(), null) > 0;
    }

    /**
     * Create a new tone using the parameters provided, or update it if it
     * already exists.
     *
     * @return rowId or -1 if failed
     */

    private long createTone(Tone tone, String filepath) {

        // Inserts when no row has the tone's id. Otherwise it sets the given path on the passed
        // Tone object and updates that row. Returns the rowid (equal to the tone id), the tone id
        // after an update, or -1.
        if (containsTone(tone) == false) {
            ContentValues initialValues = new ContentValues();

            initialValues.put(KEY_TONE_ID, tone.getId());
            initialValues.put(KEY_TONE_FILEPATH, filepath);
            initialValues.put(KEY_TONE_BLOBKEY, tone.getBlobKey());
            initialValues.put(KEY_TONE_NAME, tone.getName());
            initialValues.put(KEY_TONE_PRICE, tone.getPrice());

            return mDb.insert(DATABASE_TABLE_TONES, null, initialValues);
        } else {
            tone.setFileName(filepath);
            if (updateTone(tone)) {
                return tone.getId();
            } else {
                return -1;
            }
        }
    }

    /**
     * Same insert-or-update as the overload above, but keeps the tone's own file name.
     */
    private long createTone(Tone tone) {

        if (containsTone(tone) == false) {
            ContentValues initialValues = new ContentValues();

            initialValues.put(KEY_TONE_ID, tone.getId());
            initialValues.put(KEY_TONE_FILEPATH, tone.getFileName());
            initialValues.put(KEY_TONE_BLOBKEY, tone.getBlobKey());
            initialValues.put(KEY_TONE_NAME, tone.getName());
            initialValues.put(KEY_TONE_PRICE, tone.getPrice());

            return mDb.insert(DATABASE_TABLE_TONES, null, initialValues);
        } else {
            tone.setFileName(tone.getFileName());
            if (updateTone(tone)) {
                return tone.getId();
            } else {
                return -1;
            }
        }
    }

    /**
     * Update the tone
     *
     * @return true if the tone was successfully updated, false otherwise
     */
    private boolean updateTone(Tone tone) {
        // Overwrites path, blob key, name and price of the row with the tone's id.
        ContentValues args = new ContentValues();
        args.put(KEY_TONE_FILEPATH, tone.getFileName());
        args.put(KEY_TONE_BLOBKEY, tone.getBlobKey());
        args.put(KEY_TONE_NAME, tone.getName());
        args.put(KEY_TONE_PRICE, tone.getPrice());

        return mDb.update(DATABASE_TABLE_TONES, args, KEY_TONE_ID + "=" + tone.getId(), null) > 0;
    }

    /**
     * Checks existence by id only; name and blob key are not compared.
     */
    private boolean containsTone(Tone tone) {

        Cursor mCursor = fetchToneById(tone.getId());
        boolean doesExist = mCursor.getCount() != 0;
        mCursor.close();
        return doesExist;
    }

    public void persistAccount(String accountName, String profileName, Uri profileImg)
    {
        // Needs a stored settings row, since getSetting returns null when the table is empty.
        // Calling initializeSetting first provides it.
        Setting setting = getSetting();
        setting.setAccountName(accountName);
        setting.setProfileName(profileName);
        if(profileImg != null){

            // A null Uri clears the stored image URL.
            setting.setProfileImageUrl(profileImg.toString());
        }
        else {
            setting.setProfileImageUrl(null);
        }
        // Also schedules the cloud sync when the row changes.
        updateSetting(setting);
    }

    /**
     * Return a Cursor over the list of all Settings in the database
     * 
     * @return Cursor over all Settings
     */
    public Cursor fetchAllSettings() {
        // Opens lazily, so settings can be read before anything else has opened the database.
        if (mDb == null) {
            this.open();
        }
        // Returns every settings row. The cursor is not positioned and the caller must close it.
        return mDb.query(DATABASE_TABLE_SETTINGS, settingStringArray, null, null, null, null, null);
    }
    public Setting getSetting(){
        // The unpositioned cursor is handed to Setting.cursorToSetting. Returns null when the
        // table is empty; the cursor is closed on both paths.
        Cursor mCursor = fetchAllSettings();
        if (mCursor.getCount() != 0) {
            Setting setting = Setting.cursorToSetting(mCursor);
            mCursor.close();
            return setting;
        } else {
            Timber.d("No setting in DB, how did this not get initialized");
            mCursor.close();
            return null;
        }
    }
    public String getHomeWifiNetwork() {

        // Reads the settings table twice when a row exists.
        if(getSetting() != null) {
            return getSetting().getHomeWifiNetwork();
        }
        else {
            return null;
        }
    }

    /**
     * Delete the Setting with the given rowId
     * 
     * @param id
     *            id of Setting to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteSetting(long id) {
        // Once CreateSetting has inserted in this process, the argument is ignored. Example: if
        // the insert returned 1, deleteSetting(5) deletes row 1.
        if (settings_id == 0) {
         return mDb.delete(DATABASE_TABLE_SETTINGS, KEY_SETTINGS_ID + "=" + id, null) > 0;
        } else {
         return mDb.delete(DATABASE_TABLE_SETTINGS, KEY_SETTINGS_ID + "=" + settings_id, null) > 0;
        }
    }

    public boolean deleteAllSettings() {
        // Returns false when the table was already empty.
        return mDb.delete(DATABASE_TABLE_SETTINGS, null, null) > 0;
    }

    /**
     * Fetch all the tones
     * 
     * @return Cursor over all tones
     */
    public Cursor fetchAllTones() {
        // The cursor is not positioned; the caller closes it.
        return mDb.query(DATABASE_TABLE_TONES, toneStringArray, null, null, null, null, null);
    }

    public Cursor fetchToneById(Long toneId) {
        
        // The id is put into the text, so a null id becomes "_id = null", which matches no row.
        return mDb.query(DATABASE_TABLE_TONES, toneStringArray, KEY_TONE_ID + " = " + toneId, null, null, null, null);
    }

    public Tone getToneById(Long toneId) {

        // Same query as fetchToneById. The first row is turned into a Tone, or null is returned
        // when there is no row; the cursor is closed either way.
        Cursor c = mDb.query(DATABASE_TABLE_TONES, toneStringArray, KEY_TONE_ID + " = " + toneId, null, null, null, null);

        if(c.getCount()>0){
            c.moveToFirst();
            Tone tone = cursorToTone(c);
            c.close();
            return tone;
        }else{
            c.close();
            return null;
        }

    }

    public Notification getNotificationById(Long notId){
        // Returns the first matching row as a Notification, or null, and closes the cursor in both
        // cases.
        Cursor cursor = fetchNotificationById(notId);

        if(cursor.getCount() == 0){
           cursor.close();
           return null;
        }
        else {
            cursor.moveToFirst();
            Notification notification = Notification.cursorToNotification(cursor);
            cursor.close();
            return notification;

        }
    }

    public Cursor fetchNotificationById(Long notificationId) {
        // The cursor is not positioned; the caller must close it.
        return mDb.query(DATABASE_TABLE_NOTIFICATIONS, notificationStringArray, KEY_NOTIFICATION_ID + " = " + notificationId, null, null, null, null);
    }

    private Cursor fetchToneByBlob(String blobKey) {
        // a null key matches no row
        String selection = blobKey == null ? KEY_TONE_BLOBKEY + " = NULL" : KEY_TONE_BLOBKEY + " = ?";
        // A non-null key is bound as an argument instead of being placed in the text.
        String[] selectionArgs = blobKey == null ? null : new String[] { blobKey };
        return mDb.query(DATABASE_TABLE_TONES, toneStringArray, selection, selectionArgs, null, null, null);
    }

    public void addNewTones(List<Tone> newTones) {
        // Starts one task per tone on a cached pool, so all downloads run at the same time on the
        // shared connection.
        ExecutorService pool = Executors.newCachedThreadPool();

                ArrayList<Future<?>> futures = new ArrayList<>();
                for (int x = 0; x < newTones.size(); x++) {

                    int finalX = x;
                    // The loop index is copied into a final local because the lambda can only
                    // capture effectively final variables.
                    futures.add(pool.submit(() -> downloadToneTask(newTones.get(finalX))));
                }
                // Waits for each task in submission order, so the calling thread blocks until
                // every download has ended. A failed task is logged and does not stop the others.
                for (Future future: futures
                     ) {
                    try {
                        future.get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        Timber.e(new Throwable(e));
                    }
                }

    }

    private void downloadToneTask(Tone tone) {
        // tones hosted on googleapis are stored as they are, without a download
        if(tone.getFileName().contains("googleapis"))
        {
            // Inserted or updated by id with the tone's own file name. The tone must have a
            // non-null file name, since contains is called on it.
            createTone(tone);
            return;

        }
        String filename;
        Cursor cursor = fetchToneById(tone.getId());
        if (cursor.getCount() == 0) {
            // The first attempt plus at most five retries while the result is null, so the path is
            // fetched no more than six times.
            int retryCounter = 5;
            filename = MyTools.getFilePathNoCheck(tone, MyTools.getToneFileDirectory(getContext()), getContext());
            while (filename == null && retryCounter > 0) {
                filename = MyTools.getFilePathNoCheck(tone, MyTools.getToneFileDirectory(getContext()), getContext());
                retryCounter--;
            }
            Timber.d("Creating new tone");
            if (filename != null)
            {
                // Stored with the resolved local path. If all attempts fail, nothing is stored.
                long createId = createTone(tone, filename);
                Timber.d("New tone id= %s", createId);
            } else{
                Timber.e("Audio file did not download after 5 retries");
            }
        } else {
            // The tone is already stored. If its file already lies in the tone directory nothing
            // changes, even when the name or price differ.
            Tone local = getToneById(tone.getId());

            // re-download when the stored file is outside the tone directory
            if(!local.getFileName().contains(MyTools.getToneFileDirectory(getContext()).getAbsolutePath())) {
                int retryCounter = 5;
                filename = MyTools.getFilePathNoCheck(tone, MyTools.getToneFileDirectory(getContext()), getContext());
                while (filename == null && retryCounter > 0) {
                    filename = MyTools.getFilePathNoCheck(tone, MyTools.getToneFileDirectory(getContext()), getContext());
                    retryCounter--;
                }
                Timber.d("Creating new tone because path was old");
                if (filename != null) {
                    // The row exists, so createTone takes its update branch and writes the new
                    // path.
                    Timber.d("New tone id= " + createTone(tone, filename));
                }
                else{
                    Timber.e("Audio file did not download");
                }
            }
        }
        // On the googleapis branch the method returns before any cursor is opened.
        cursor.close();
        Timber.d("downloadToneTask: done");
    }

    public void updateTones(List<Tone> tones) {
    }

	/**
	 * Walks every stored tone and deletes those whose id is not in the list. Example: stored ids
	 * 1, 2 and 3 with a valid list of [1, 3] delete tone 2. contains compares Long values with
	 * equals.
	 */
	public void deleteTonesNoLongerValid(List<Long> validToneIds) {
        Cursor c = fetchAllTones();
        Tone t;
        c.moveToFirst();
        while (!c.isAfterLast()) {
        	Long tId = MyTools.getLongByColumnName(c, KEY_TONE_ID);
            if (validToneIds.contains(tId)==false) {
            	t = cursorToTone(c);
            	deleteTone(t.getId());
            	Timber.d("Tone deleted");
            }
            c.moveToNext();
         }
        c.close();
    }

    public boolean deleteTone(long id) {
        // Returns true when a row was removed.
        return mDb.delete(DATABASE_TABLE_TONES, KEY_TONE_ID + "=" + id, null) > 0;
    }

    public String getFilePathIfExists(Tone tone) {
        String filePath = null;
        // Uses the first row whose blob key matches; filePath stays null when no row matches.
        Cursor cursor = fetchToneByBlob(tone.getBlobKey());
        if(cursor.moveToFirst()) {
            filePath = MyTools.getStringByColumnName(cursor, KEY_TONE_FILEPATH);
        }
        cursor.close();

        // A path that is stored but has no file on disk gives null, the same as having no row.
        if(!MyTools.doesFileExist(filePath)) {
            return null;
        }
        return filePath;
    }

    /**
     * Owns the schema: it creates the five tables, configures the connection, and rebuilds
     * everything on a version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept so putToneCursorInList can reach the singleton's cursorToTone.
         */
        private final Context mContext;

        /**
         * Null until onCreate or onOpen runs, and true after either of them.
         */
        private Boolean isCreated;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The framework calls this when the file has no schema yet; onUpgrade and dropTables
            // call it after dropping the tables.
            db.execSQL(DATABASE_CREATE_SETTINGS_TABLE);
            db.execSQL(DATABASE_CREATE_TONES_TABLE);
            db.execSQL(DATABASE_CREATE_NOTIFICATIONS_TABLE);
            db.execSQL(DATABASE_CREATE_SPEAKERS_TABLE);
            db.execSQL(DATABASE_CREATE_VOLUMES_TABLE);
            isCreated = true;

        }

        @Override
        public void onOpen(SQLiteDatabase db) {

            // onOpen runs on every opening, so the flag turns true after any successful open, not
            // only when the database file is new.
            isCreated = true;

        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // Runs before create, upgrade and open; turning off write-ahead logging leaves SQLite
            // on its rollback journal.
            db.disableWriteAheadLogging();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Runs for any increase in DATABASE_VERSION, whatever the old version was. A lower
            // version is handled by SQLiteOpenHelper's default onDowngrade, which this class does
            // not override.
            Timber.w("Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS settings");
            db.execSQL("DROP TABLE IF EXISTS tones");
            db.execSQL("DROP TABLE IF EXISTS notifications");
            db.execSQL("DROP TABLE IF EXISTS speakers");
            db.execSQL("DROP TABLE IF EXISTS volumes");

            onCreate(db);

        }

        /**
         * Appends a Notification for each row, skipping rows that fail to convert. The cursor is
         * closed even when an exception occurs.
         */
        private void putNotificationCursorInList(List<Notification> notifications, Cursor mCursor) {
            try {
                if (mCursor.moveToFirst()) {
                    do {
                        try {
                            notifications.add(Notification.cursorToNotification(mCursor));
                        } catch (Exception ex) {
                            Timber.e("onUpgrade: " + ex.toString());
                        }
                    } while (mCursor.moveToNext());
                }
            } finally {
                mCursor.close();
            }
        }

        /**
         * Same as the notification variant, but converts rows with the singleton's cursorToTone.
         */
        private void putToneCursorInList(List<Tone> tones, Cursor mCursor) {
            try {
                if (mCursor.moveToFirst()) {
                    do {
                        try {
                            tones.add(Database.getInstance(mContext).cursorToTone(mCursor));
                        } catch (Exception ex) {
                            Timber.e("onUpgrade: " + ex.toString());
                        }
                    } while (mCursor.moveToNext());
                }
            } finally {
                mCursor.close();
            }
        }

        /**
         * Performs the same drop and rebuild as onUpgrade, but on request; signout uses it.
         */
        public void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS settings");
            db.execSQL("DROP TABLE IF EXISTS tones");
            db.execSQL("DROP TABLE IF EXISTS notifications");
            db.execSQL("DROP TABLE IF EXISTS speakers");
            db.execSQL("DROP TABLE IF EXISTS volumes");

            onCreate(db);
        }

    }

}
