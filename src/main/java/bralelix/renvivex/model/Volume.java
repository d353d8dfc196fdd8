/*
 * Stores a volume level for one speaker under one notification and network in the "volumes" table.
 * Static helpers insert or update a row, fetch by row id, notification, speaker or network, map
 * rows through cursorToVolume, and delete rows. deleteVolume checks a row exists by id before
 * deleting, and the bulk deletes go through it one row at a time. Helpers that return a Cursor
 * pass the open cursor to the caller.
 */
package bralelix.renvivex.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;

import timber.log.Timber;

public class Volume {

  private static final String TAG = "Volume";
  //Volume status/code
  public final static int NULLVOLUME = -99;

  public final static String HOME = "home";

  /**
   * A value of 0 marks a volume not yet stored; insertVolume then inserts without looking it up.
   */
  private long id;
  private long volume;
  private String speakerId;
  private long notificationId;
  private String network = HOME;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getVolume() {
    return volume;
  }

  public void setVolume(long volume) {
    this.volume = volume;
  }

  public String getSpeakerId() {
    return speakerId;
  }

  public void setSpeakerId(String speakerId) {
    this.speakerId = speakerId;
  }

  public long getNotificationId() {
    return notificationId;
  }

  public void setNotificationId(long id) {
    this.notificationId = id;
  }

  public String getNetwork() {
    return network;
  }

  public void setNetwork(String network) {
    this.network = network;
  }


  /* DATABASE HELPER METHODS */
  public static long insertVolume(Volume volume, boolean edit, Database smartDb)
  {
    //Make sure volume entry doesn't exist in the db before insert.
    if(volume.getId()==0 || fetchVolumeById(volume.getId(), smartDb) == null)
    {
      // A non-zero id that is not found also lands here, but _id is not put into the values, so
      // the database assigns a fresh row id; insert returns that new id, or -1 on failure, instead
      // of the one the object carried.
      ContentValues cv = new ContentValues();

      cv.put("volume", volume.getVolume());
      cv.put("not_id", volume.getNotificationId());
      cv.put("speaker_id", volume.getSpeakerId());
      cv.put("network", volume.getNetwork());

      return smartDb.getmDb().insert("volumes", null, cv);
    }
    else {

      // For an existing row, edit true overwrites all columns through updateVolume, edit false
      // only logs; both return the object's own id.
      if(edit)
      {
        updateVolume(volume, smartDb);
      }
      else
        Timber.e( "Trying to create volumes we already have");

      return volume.getId();
    }
  }

  public static Volume fetchVolumeByNotificationAndSpeaker(long notificationId, String speakerId, Database smartDb)
  {
    // The notification id is a long, so concatenating it yields only digits and a sign; network
    // and speaker are bound. For notificationId 7 and speaker "abc" the clause is "not_id = 7 AND
    // network=? AND speaker_id =?" with arguments "home" and "abc".
    String where = "not_id" + " = "+notificationId + " AND " +
          "network"+"=? AND " +  "speaker_id" + " =?";

    Cursor mCursor = smartDb.getmDb().query("volumes",
                                             Database.volumeStringArray,
                                             where,
                                             new String[]{HOME, speakerId}, null, null, null);
    // Only the first match is returned, and network is always HOME regardless of the volume's own
    // network.
    if(mCursor.getCount() > 0)
    {
      mCursor.moveToFirst();
      return cursorToVolume(mCursor);
    }
    return null;
  }

  public static Volume fetchVolumeById(long id, Database smartDb)
  {
    // For id 42 the clause becomes "_id = 42"; the cursor is closed on both the found and
    // not-found paths.
    String where = "_id" + " = "+id;

    Cursor mCursor = smartDb.getmDb().query("volumes",
                                             Database.volumeStringArray,
                                             where,
                                             null, null, null, null);
    if(mCursor.getCount() > 0)
    {
      mCursor.moveToFirst();
      Volume volume = cursorToVolume(mCursor);
      mCursor.close();
      return volume;
    }
    mCursor.close();
    return null;
  }


  public static boolean updateVolume(Volume volume, Database smartDb) {

    ContentValues args = new ContentValues();
    args.put("_id", volume.getId());
    args.put("volume", volume.getVolume());
    args.put("not_id", volume.getNotificationId());
    args.put("network", volume.getNetwork());
    args.put("speaker_id", volume.getSpeakerId());

    // Keyed on the volume's id, for example "_id=42"; returns true when at least one row changed.
    int num = smartDb.getmDb().update("volumes",
        args,
        "_id" + "=" + volume.getId(), null);

    return num > 0;
  }

  public static Volume cursorToVolume(Cursor cursor) {

    Volume volume = new Volume();
    volume.setId(MyTools.getLongByColumnName(cursor, "_id"));
    volume.setNotificationId(MyTools.getLongByColumnName(cursor, "not_id"));
    volume.setSpeakerId(MyTools.getStringByColumnName(cursor, "speaker_id"));
    volume.setVolume(MyTools.getLongByColumnName(cursor, "volume"));
    volume.setNetwork(MyTools.getStringByColumnName(cursor, "network"));

    return volume;
  }

  public static boolean deleteVolume(Volume volume, Database smartDb) {
    //Make sure volume entry exists in db before deleting.
    Volume localVolume = fetchVolumeById(volume.getId(), smartDb);
    if (localVolume != null)
    {
      int rtn = smartDb.getmDb().delete("volumes",
                          "_id" + "=" + localVolume.getId(),
                          null);
      return rtn>0;
    }
    return false;
  }


  /**
   * Returns all networks' volumes for the notification; the caller must close the cursor.
   */
  public static Cursor fetchVolumesByNotificationId(long notificationId, Database smartDb) {

    String where = "not_id" + " = "+notificationId;

    return smartDb.getmDb().query("volumes",
        Database.volumeStringArray,
        where,
        null, null, null, null);
  }

  public static Cursor fetchVolumesBySpeakerId(String speakerId, Database smartDb) {

    // The speaker id is bound as a parameter, unlike the numeric ids that are concatenated into
    // other clauses.
    String where = "speaker_id" + " =?";

    return smartDb.getmDb().query("volumes",
        Database.volumeStringArray,
        where,
        new String[]{speakerId}, null, null, null);
  }

  public static Cursor fetchVolumesByNotificationIdAndNetwork(long notificationId, Database smartDb) {
    // Same as fetchVolumesByNotificationId but limited to rows whose network is HOME.
    String where = "not_id" + " = "+notificationId + " AND " + "network"+"=?";

    return smartDb.getmDb().query("volumes",
                                             Database.volumeStringArray,
                                             where,
                                             new String[]{HOME}, null, null, null);
  }

  public static boolean deleteVolumesByNotificationId(long id, Database smartDb) {

    // Starts true and is ANDed with each deletion's result, so it turns false if any row fails to
    // delete, and stays true when the notification has no volumes.
    boolean rc = true;
    Cursor c = fetchVolumesByNotificationId(id, smartDb);
    c.moveToFirst();
    while(!c.isAfterLast())
    {
      Volume volume = cursorToVolume(c);
      rc &= deleteVolume(volume, smartDb);
      c.moveToNext();
    }

    return rc;
  }

  /**
   * Reads every row in table order; an empty table gives an empty list, and the cursor is closed
   * before returning.
   */
  public static ArrayList<Volume> fetchAll(Database smartDb) {
    ArrayList<Volume> volumelist = new ArrayList<Volume>();
    Cursor cursor = smartDb.getmDb().query("volumes",
        Database.volumeStringArray,
        null, null, null, null, null);

    while (cursor.moveToNext()) {
      Volume volume = cursorToVolume(cursor);
      volumelist.add(volume);
    }
    cursor.close();
    return volumelist;
  }


  /**
   * Deletes each volume row for the speaker through deleteVolume, ignoring individual results and
   * returning nothing.
   */
  public static void deleteVolumeBySpeaker(Speaker speaker, Database smartDb) {
    Cursor mCursor = fetchVolumesBySpeakerId(speaker.getId(), smartDb);
    while (mCursor.moveToNext()) {
      Volume volume = cursorToVolume(mCursor);
      Timber.d( "deleteVolumeBySpeaker: " + volume.getSpeakerId());
      deleteVolume(volume, smartDb);
    }
  }


}
