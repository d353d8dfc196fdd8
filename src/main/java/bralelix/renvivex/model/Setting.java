/*
 * Holds the app's single settings record: home Wi-Fi network, enabled flag, account name, profile
 * name and image URL, safe word and an unlimited-member flag. cursorToSetting builds one from the
 * first row of a settings query. initAndPersistSettingWithLoggedInAcct creates the stored row on
 * first sign-in and saves the Google account details into it. toString renders the instance fields
 * as JSON through Gson.
 */
package bralelix.renvivex.model;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;

public class Setting {

  private long id;
  private String homeWifiNetwork;
  private boolean isRegistered;
  private String accountName;
  private boolean isEnabled;
  private String profileName;
  private String profileImageUrl;
  private String safeWord;
  private boolean isUnlimitedMember;
  public static boolean isDirty;

  /**
   * Defaults for a fresh setting: network "None", safe word "911", empty profile strings, and
   * false for both flags; id stays 0.
   */
  public Setting() {
    this.homeWifiNetwork = "None";
    this.isRegistered = false;
    this.accountName = null;
    this.isEnabled = false;
    this.profileName = "";
    this.profileImageUrl = "";
    this.safeWord = "911";
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }

  /**
   * Leaves profileName, profileImageUrl and safeWord null and both flags false, which is why
   * cursorToSetting sets every remaining field after calling this.
   */
  public Setting(long id, String homeWifiNetwork) {
    this.id = id;
    this.homeWifiNetwork = homeWifiNetwork;
    this.accountName = null;
  }

  public String getHomeWifiNetwork() {
    return homeWifiNetwork;
  }

  public void setHomeWifiNetwork(String homeWifiNetwork) {
    this.homeWifiNetwork = homeWifiNetwork;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public boolean getIsRegistered() {
    return isRegistered;
  }

  public void setIsRegistered(boolean isRegistered) {
    this.isRegistered = isRegistered;
  }

  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  /**
   * Positions the cursor on its first row itself, so any later rows are ignored, and does not
   * close the cursor, leaving that to the caller.
   */
  public static Setting cursorToSetting(Cursor cursor) {
    cursor.moveToFirst();
    Setting setting = new Setting(MyTools.getLongByColumnName(cursor, "settings_id"), MyTools.getStringByColumnName(cursor, "home_network"));
    // The "registered" column fills isUnlimitedMember, not isRegistered; any value above 0 counts
    // as true, so 2 gives true and 0 gives false.
    setting.setUnlimitedMember(MyTools.getLongByColumnName(cursor, "registered") > 0);
    setting.setEnabled(MyTools.getLongByColumnName(cursor, "status") > 0);
    setting.setAccountName(MyTools.getStringByColumnName(cursor, "account"));
    setting.setSafeWord(MyTools.getStringByColumnName(cursor, "safe_word"));
    setting.setProfileName(MyTools.getStringByColumnName(cursor, "name"));
    setting.setProfileImageUrl(MyTools.getStringByColumnName(cursor, "image_url"));
    return setting;
  }

  public String getProfileName() {
    return profileName;
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public String getProfileImageUrl() {
    return profileImageUrl;
  }

  public void setProfileImageUrl(String profileImageUrl) {
    this.profileImageUrl = profileImageUrl;
  }

  public String getSafeWord() {
    return safeWord;
  }

  public void setSafeWord(String safeWord) {
    this.safeWord = safeWord;
  }

  /**
   * Acts only when db.getSetting() returns null, so a later sign-in with another account leaves
   * the stored setting and account untouched; the row is created first and the account's email,
   * name and photo URL are written to it afterwards.
   */
  public static void initAndPersistSettingWithLoggedInAcct(Context context, GoogleSignInAccount acct) {
    Database db = Database.getInstance(context);

    //Initialize a setting object if it is not set.
    if(db.getSetting() == null) {
      db.initializeSetting();
      //Persist account information..
      db.persistAccount(acct.getEmail(), acct.getDisplayName(), acct.getPhotoUrl());
    }
  }

  public boolean isUnlimitedMember() {
    return isUnlimitedMember;
  }

  public void setUnlimitedMember(boolean unlimitedMember) {
    isUnlimitedMember = unlimitedMember;
  }

  @NonNull
  @Override
  public String toString() {
    // Gson skips static fields by default, so isDirty never appears in this JSON.
    return new Gson().toJson(this);
  }
}
