/*
 * Models a discovered UPnP speaker by its device UID, room name, network tag and enabled flag, and
 * bundles the static helpers that move it between IUpnpDevice, Speaker objects and rows of the
 * "speakers" table. insertSpeaker checks for an existing row through fetchSpeakerById and then
 * either inserts or hands off to updateSpeaker, while every read goes through cursorToSpeaker.
 * Booleans are stored as 1 or 0. The shared static context must be set through setContext before a
 * disabled speaker is turned into text.
 */
package bralelix.renvivex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.renvivex.bralelix.R;

import java.util.ArrayList;

import org.evvizo.model.upnp.IUpnpDevice;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MyApplication;

import timber.log.Timber;

public class Speaker {

  private static final String TAG = "Speaker";
  /**
   * Default network tag for new speakers, and the only value fetchAllSpeakersByNetwork filters on.
   */
  public static final String HOME = "home";

  private String uuid;
  private String roomName;
  private String homeNetwork = HOME;
  private boolean isEnabled = true;

  /**
   * Shared by every Speaker; toString on a disabled speaker calls getString on it, so a null here
   * throws a NullPointerException.
   */
  private static Context sContext;

  public static void setContext(Context context)
  {
    sContext = context;
  }

  public String getRoomName() {
    return roomName;
  }

  public void setRoomName(String name) {
    roomName = name;
  }

  public String getId() {
    return uuid;
  }

  public void setId(String id) {
    uuid = id;

  }

  public String getHomeNetwork() {
    return homeNetwork;
  }

  public void setHomeNetwork(String network) {
    this.homeNetwork = network;
  }

  @Override
  public String toString() {
    // For a room "Kitchen", an enabled speaker prints "Kitchen" and a disabled one prints "Kitchen
    // (" plus the upper-cased Disabled string and ")", with two spaces before the parenthesis.
    if(isEnabled())
      return getRoomName();
    else
      return getRoomName() + "  (" + sContext.getString(R.string.Disabled).toUpperCase() + ")";
  }

  @Override
  public boolean equals(Object obj) {
    // Equality is by id alone; a null id or null argument gives false, and the unchecked cast
    // means a non-Speaker argument throws ClassCastException.
    if(getId()!=null && obj!=null)
      return getId().contentEquals( ((Speaker)obj).getId() );
    return false;
  }

  //Make Speaker object and insert into db
  public static void makeSpeakerFromDeviceAndInsertInDb(IUpnpDevice device) {

    // Uses the application-wide context rather than a caller's, so this can run from any
    // component.
    Database dbHelper = Database.getInstance(MyApplication.getContext());

    Speaker speaker = deviceToSpeaker(device);
    // With edit true an existing row is overwritten, so rediscovering a device resets its stored
    // room name, network to "home" and enabled to true.
    insertSpeaker(speaker, true, dbHelper);
  }
  public static Speaker deviceToSpeaker(IUpnpDevice device) {

    Speaker speaker = new Speaker();
    speaker.setRoomName(device.getRoomName());
    speaker.setId(device.getUID());
    speaker.setEnabled(true);
    return speaker;
  }
  /**
   * Takes name and UID fresh from the device but keeps the enabled flag of the given speaker; the
   * network falls back to the HOME default.
   */
  public static Speaker deviceToSpeaker(IUpnpDevice device, Speaker speaker) {

    Speaker newSpeaker = new Speaker();
    newSpeaker.setRoomName(device.getRoomName());
    newSpeaker.setId(device.getUID());
    newSpeaker.setEnabled(speaker.isEnabled);
    return newSpeaker;
  }

  //SQLite helper methods

  public static String insertSpeaker(Speaker entry, boolean edit, Database dbHelper) {
    // Returns the speaker's id on every path; when a row already exists and edit is false nothing
    // is written and only an error is logged.
    Speaker localEntry = fetchSpeakerById(entry.getId(), dbHelper);
    if (localEntry != null) {
      if (edit) {
        updateSpeaker(entry, dbHelper);
      } else {
        Timber.e( "Trying to create notifications we don't need");
      }
      return entry.getId();
    }

    ContentValues initialValues = new ContentValues();

    initialValues.put("_id", entry.getId());
    initialValues.put("room_name", entry.getRoomName());
    initialValues.put("network", entry.getHomeNetwork());
    // Stored as 1 or 0, matching cursorToSpeaker, which treats only 1 as enabled.
    initialValues.put("isEnabled", entry.isEnabled() ? 1 : 0);

    dbHelper.getmDb().insert("speakers", null, initialValues);
    return entry.getId();
  }


  /**
   * Returns the first row whose _id matches or null, closing the cursor on both paths; the id is
   * bound as a parameter rather than spliced into the SQL.
   */
  public static Speaker fetchSpeakerById(String uuid, Database dbHelper) {
    Cursor mCursor = dbHelper.getmDb().query("speakers",
        Database.speakerStringArray,
        "_id =?",
        new String[]{uuid}, null, null, null);
    if (mCursor.getCount() > 0) {
      mCursor.moveToFirst();
      Speaker speaker = cursorToSpeaker(mCursor);
      mCursor.close();
      return speaker;
    }
    mCursor.close();
    return null;
  }

  /**
   * When several speakers share a room name, only the first returned row is used.
   */
  public static Speaker fetchSpeakerByRoomName(String name, Database dbHelper) {
    Cursor mCursor = dbHelper.getmDb().query("speakers",
        Database.speakerStringArray,
        "room_name =?",
        new String[]{name}, null, null, null);
    if (mCursor.getCount() > 0) {
      mCursor.moveToFirst();
      return cursorToSpeaker(mCursor);
    }
    return null;
  }

  /**
   * Always filters on HOME; the caller receives the open cursor and is responsible for closing it.
   */
  public static Cursor fetchAllSpeakersByNetwork(Database dbHelper) {
    return dbHelper.getmDb().query("speakers",
        Database.speakerStringArray,
        "network =?",
        new String[]{HOME}, null, null, null);
  }

  public static ArrayList<Speaker> fetchAllSpeakers(Database dbHelper) {
    ArrayList<Speaker> speakerlist = new ArrayList<Speaker>();
    Cursor mCursor = dbHelper.getmDb().query("speakers",
        Database.speakerStringArray,
        null, null, null, null, null);

    // A fresh cursor starts before the first row, so moveToNext visits every row; an empty table
    // yields an empty list.
    while (mCursor.moveToNext()) {
      Speaker speaker = cursorToSpeaker(mCursor);
      speakerlist.add(speaker);
    }
    mCursor.close();
    return speakerlist;
  }


  /**
   * Rewrites every column of the row keyed by the speaker's id, including _id with its same value;
   * returns true when at least one row changed.
   */
  public static boolean updateSpeaker(Speaker speaker, Database dbHelper) {
    ContentValues args = new ContentValues();
    args.put("_id", speaker.getId());
    args.put("room_name", speaker.getRoomName());
    args.put("network", speaker.getHomeNetwork());
    args.put("isEnabled", speaker.isEnabled()?1:0);

    return dbHelper.getmDb().update("speakers", args, "_id" +
        "=?", new String[]{speaker.getId()}) > 0;

  }

  public static Speaker cursorToSpeaker(Cursor cursor) {

    Speaker speaker = new Speaker();

    speaker.setId(MyTools.getStringByColumnName(cursor, "_id"));
    speaker.setRoomName(MyTools.getStringByColumnName(cursor, "room_name"));
    speaker.setHomeNetwork(MyTools.getStringByColumnName(cursor, "network"));
    speaker.setEnabled(MyTools.getLongByColumnName(cursor, "isEnabled") == 1);

    return speaker;
  }

  /**
   * Removes only the speakers row; Volume.deleteVolumeBySpeaker is the helper for that speaker's
   * volume rows.
   */
  public static boolean deleteSpeaker(Speaker speaker, Database dbHelper) {
    //Make sure speaker entry exists in db before deleting.
    Speaker localSpeaker = fetchSpeakerById(speaker.getId(), dbHelper);
    // Returns false without touching the table when no row has this id.
    if (localSpeaker != null) {
      return (dbHelper.getmDb().delete("speakers", "_id" +
          "=?", new String[]{localSpeaker.getId()}) > 0);
    }
    return false;
  }
  public boolean isEnabled() {
    return isEnabled;
  }

  public void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }

}
