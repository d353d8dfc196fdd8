/*
 * Static helpers with no instance state, used across the app. They cover user feedback (toasts,
 * snackbars, a notification posted under id 0), bitmap downsampling, Cursor column reads that map
 * SQL NULL to sentinel values, and downloading a tone from the backend into a Tones directory
 * under app storage. They also look up contacts by phone number and start
 * BroadcastMsgIntentService with intents keyed by the MSGINTENT_* constants. The only shared state
 * is the static ReuseBitmap, which links one ShrinkBitmapReuse call to the next. The permission
 * helpers only check and never request.
 */
package bralelix.renvivex.Helpers;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import co.renvivex.bralelix.R;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import bralelix.renvivex.MainActivity;
import bralelix.renvivex.backend2.toneApi.model.Tone;
import bralelix.renvivex.backend2.userEndpointApi.model.RenvivexUser;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.receivers.CallStateListener;
import bralelix.renvivex.services.BroadcastMsgIntentService;

import timber.log.Timber;

public class MyTools {
    private static final String TAG = "MyTools";
    /**
     * Written only by ShrinkBitmapReuse and offered as the decode target on its next call; being
     * static, it is shared by every caller in the process, and a bitmap returned earlier can have
     * its pixels replaced when the decoder reuses it.
     */
    static Bitmap ReuseBitmap;
   public static void displayToastMessage(Context context,String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showSnack(View view, String message){
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public static void showSnackWithAction(View view, String message, View.OnClickListener onClickListener, String actionMessage){
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(actionMessage, onClickListener)
                .setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.gold));
        snackbar.show();
    }

    /**
     * Two-pass decode: the first pass with inJustDecodeBounds fills only outWidth and outHeight,
     * the second decodes pixels at a subsampling factor; width and height must be positive, since
     * 0 turns a ratio into Infinity, which casts to Integer.MAX_VALUE.
     */
    public static Bitmap ShrinkBitmap(String file, int width, int height){
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        bmpFactoryOptions.inMutable = true;

        BitmapFactory.decodeFile(file, bmpFactoryOptions);

        // Example: a 4000x3000 file with a target of 800x500 gives heightRatio ceil(6.0)=6 and
        // widthRatio ceil(5.0)=5, so inSampleSize becomes 6; a file no larger than the target
        // leaves both at 1 and inSampleSize unset, so it decodes at full size.
        int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) height);
        int widthRatio  = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) width);

        if (heightRatio > 1 || widthRatio > 1)
        {
            if (heightRatio > widthRatio)
            {
                // Height ratio is larger, scale according to it
                bmpFactoryOptions.inSampleSize = heightRatio;
            }
            else
            {
                // Width ratio is larger, scale according to it
                bmpFactoryOptions.inSampleSize = widthRatio;
            }


        }

        // Must be reset before the second pass, or decodeFile would again fill only the bounds and
        // return no bitmap.
        bmpFactoryOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, bmpFactoryOptions);
    }

    public static void displayShortToastMessage(Context context,String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Decodes at reduced size, with inSampleSize the larger of the two ceiling ratios as in
     * ShrinkBitmap. The result is kept in the static ReuseBitmap and offered to the next call's
     * decode as inBitmap.
     */
    public static Bitmap ShrinkBitmapReuse(String file, int width, int height){
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        // Set already for the bounds pass and left in place, so the pixel pass decodes into the
        // previous result.
        if(ReuseBitmap != null)
        {
            bmpFactoryOptions.inBitmap = ReuseBitmap;
        }

        BitmapFactory.decodeFile(file, bmpFactoryOptions);

        int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) height);
        int widthRatio  = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) width);
        // Unlike ShrinkBitmap this is always assigned; a file smaller than the target gives ratios
        // of 1 (e.g. ceil(0.5)), so it still decodes at full size.
        bmpFactoryOptions.inSampleSize = Math.max(heightRatio, widthRatio);

        bmpFactoryOptions.inJustDecodeBounds = false;
        ReuseBitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
        return ReuseBitmap;
    }

    /**
     * Whitespace-only text counts as empty: "  " trims to "" and returns true.
     */
    public static boolean isNullOrEmpty(String text)
    {
        if(text == null)
        {
            return true;
        }
        else if(text.trim().equalsIgnoreCase(""))
        {
            return true;
        }

        return false;
    }

    /**
     * Null and an empty list both give false; only a list with at least one Tone gives true.
     */
    public static boolean isNotNullOrEmpty(List<Tone> tones)
    {
        if(tones != null && tones.size() != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /*
     * This checks to make sure that a file exists
     */
    public static boolean doesFileExist(String filePath)
    {
        // A null or blank path returns false without touching the file system.
        if(!isNullOrEmpty(filePath))
        {
            File f = new File(filePath);
            return f.exists();
        }
        return false;
    }

    public static String getStringByColumnIndex(Cursor cursor, int columnIndex)
    {
        // SQL NULL becomes "", so callers cannot tell NULL from a stored empty string.
        if(cursor.isNull(columnIndex))
        {
            return "";
        }
        return cursor.getString(columnIndex);
    }

    public static Long getLongByColumnIndex(Cursor cursor, int columnIndex)
    {
        // NULL maps to -1, the same sentinel the Double and Float readers use, so a stored -1
        // looks exactly like NULL.
        if(cursor.isNull(columnIndex))
        {
            return -1L;
        }
        return cursor.getLong(columnIndex);
    }

    public static Double getDoubleByColumnIndex(Cursor cursor, int columnIndex)
    {
        if(cursor.isNull(columnIndex))
        {
            return -1d;
        }
        return cursor.getDouble(columnIndex);
    }

    public static Float getFloatByColumnIndex(Cursor cursor, int columnIndex)
    {
        if(cursor.isNull(columnIndex))
        {
            return -1f;
        }
        return cursor.getFloat(columnIndex);
    }

    /**
     * Opens the URL and hands back its live stream, which the caller must close; any IOException,
     * including a malformed URL, is logged and turned into null.
     */
    private static InputStream getAudioStream(String audioUrl){
        try
        {
            URL url = new URL(audioUrl);
            URLConnection conn = url.openConnection();
            return conn.getInputStream();
        }catch(IOException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes getColumnIndex's result straight through; only getLongByColumnName checks for the -1
     * that a missing column gives.
     */
    public static String getStringByColumnName(Cursor cursor, String columnName) {
        return getStringByColumnIndex(cursor, cursor.getColumnIndex(columnName));
    }

    public static Long getLongByColumnName(Cursor cursor, String columnName) throws RuntimeException {
        // A missing column makes getColumnIndex return -1; throwing a bare RuntimeException here
        // keeps that -1 from reaching the index-based reader.
        if(cursor.getColumnIndex(columnName) == -1)
        {
            throw new RuntimeException();
        }
        return getLongByColumnIndex(cursor, cursor.getColumnIndex(columnName));
    }

    public static Double getDoubleByColumnName(Cursor cursor, String columnName) {
        return getDoubleByColumnIndex(cursor, cursor.getColumnIndex(columnName));
    }

    public static Float getFloatByColumnName(Cursor cursor, String columnName) {
        return getFloatByColumnIndex(cursor, cursor.getColumnIndex(columnName));
    }

    public static boolean isNotNullAndShowing(Dialog dialog) {
        if(dialog != null)
        {
            if(dialog.isShowing())
            {
                return true;
            }else
                {
                return false;
            }
        }
        return false;
    }

    /**
     * Downloads a tone blob into filePath under the tone's file name, asks the media scanner to
     * index it and returns its path. Returns null when the stream could not be opened, file
     * creation threw or the download broke off. Does network I/O, so it must not run on the main
     * thread.
     */
    public static String getFilePathNoCheck(Tone tone, File filePath, Context context){
        try
        {
            String entireUrl = Constants.ROOT_URL  + "/serve?blob-key=" + tone.getBlobKey();
            File destination = new File(filePath, tone.getFileName());
            // Runs before the stream is opened, so the file exists from here on even when a later
            // step returns null; an existing file of that name is truncated by the
            // FileOutputStream below.
            destination.createNewFile();
            InputStream inputStream = getAudioStream(entireUrl);
            if(inputStream != null) {

                try{
                    OutputStream outputstream = new BufferedOutputStream(new FileOutputStream(destination));

                    byte data[] = new byte[1024];

                    int count;

		            // Copies in 1024-byte chunks, writing only the count actually read, until read
		            // reports end of stream with -1.
		            while ((count = inputStream.read(data)) != -1) {
		                outputstream.write(data, 0, count);
                    }
                    outputstream.close();
                    inputStream.close();
                }catch(IOException e)
                {
                    Timber.e("run: File download failed!");
                    e.printStackTrace();
                    return null;
                }
                Timber.d("Tone downloaded");
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(new File(destination.getPath())));
                context.sendBroadcast(scanIntent);
                return destination.getPath();
            }
        }catch(IOException e) {
            e.printStackTrace();
            Timber.e(new Throwable("Exception caught trying to download tone file and put it into file system"));
        }
        return null;
    }

    public static String getExternalDir(Context context){
        String path = null;
        // Prefers the app-specific external Ringtones directory, and falls back to internal files
        // when storage is not mounted or getExternalFilesDir returns null.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File file = context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);

            if(file != null){
                path = file.getAbsolutePath();
            } else {
                path = context.getFilesDir().getAbsolutePath();
            }
        } else {
            path = context.getFilesDir().getAbsolutePath();
        }
        return path;
    }

    public static File getToneFileDirectory(Context context) {
        File filePath = new File(MyTools.getExternalDir(context));
        filePath = new File(filePath, "Tones");

        Timber.d( "File path = " + filePath.getAbsolutePath());

        // mkdirs also returns false when the directory already exists, and both branches return
        // the same File, so the caller learns nothing about whether creation worked.
        if(!filePath.mkdirs()){
            return filePath;
        }

        return filePath;
    }

    public static CallStateListener.Contact findContact(String phoneNumber, Context context) {
        // Uri.encode keeps characters such as '+' and '#' in the number from breaking the appended
        // path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.PhoneLookup.STARRED},
                null,
                null,
                null);

        // The result when no row matches: named with the unknown_number string and left marked as
        // not a contact.
        CallStateListener.Contact contact = new CallStateListener.Contact(context.getString(R.string.unknown_number));

        try {
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is read.
                cursor.moveToNext();

                contact.setContact(true);
                contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
                String favorite = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.STARRED));
                // STARRED holds "1" for starred contacts; any other value means not a favorite.
                boolean isFavorite = favorite.contentEquals("1");
                contact.setFavorite(isFavorite);
            }
        } catch (Throwable e) {
            // Closes the cursor before rethrowing so that a failed read does not leak it; the
            // normal path closes it below.
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }
        if (cursor != null) {
            cursor.close();
        }
        return contact;
    }

    public static void broadcastMsg(String id, String text, Context context) {
        // Does nothing unless on LAN or Wi-Fi; the explicit component means only
        // BroadcastMsgIntentService gets the intent, and type is always GENERAL_TYPE.
        if(!ConnectivityHelper.isConnectedViaLanOrWifi(context)) return;
        Intent msgIntent = new Intent(Constants.NOTIFY_INTENT);
        msgIntent.putExtra(Constants.MSGINTENT_PKGNAME, id);
        msgIntent.putExtra(Constants.MSGINTENT_NAME, text);
        msgIntent.putExtra(Constants.MSGINTENT_TYPE, Constants.GENERAL_TYPE);
        context.startService(msgIntent.setComponent(new ComponentName(context.getPackageName(), BroadcastMsgIntentService.class.getName())));
    }

    /**
     * Same as the two-string overload, plus the voice file location under MSGINTENT_VOICE_FILE.
     */
    public static void broadcastMsg(String pkgName, String notificationText, Context context, String voiceUri)
    {
        if(!ConnectivityHelper.isConnectedViaLanOrWifi(context)) return;
        Intent msgIntent = new Intent(Constants.NOTIFY_INTENT);
        msgIntent.putExtra(Constants.MSGINTENT_PKGNAME, pkgName);
        msgIntent.putExtra(Constants.MSGINTENT_NAME, notificationText);
        msgIntent.putExtra(Constants.MSGINTENT_VOICE_FILE, voiceUri);
        msgIntent.putExtra(Constants.MSGINTENT_TYPE, Constants.GENERAL_TYPE);
        context.startService(msgIntent.setComponent(new ComponentName(context.getPackageName(), BroadcastMsgIntentService.class.getName())));
    }

    /**
     * Overloads are told apart by argument order: a String third argument selects this variant,
     * which adds the text under MSGINTENT_MESSAGE, while a Context third argument selects one of
     * the others.
     */
    public static void broadcastMsg(String id, String text,String message, Context context) {
        if(!ConnectivityHelper.isConnectedViaLanOrWifi(context)) return;
        Intent msgIntent = new Intent(Constants.NOTIFY_INTENT);
        msgIntent.putExtra(Constants.MSGINTENT_MESSAGE, message);
        msgIntent.putExtra(Constants.MSGINTENT_PKGNAME, id);
        msgIntent.putExtra(Constants.MSGINTENT_NAME, text);
        msgIntent.putExtra(Constants.MSGINTENT_TYPE, Constants.GENERAL_TYPE);
        context.startService(msgIntent.setComponent(new ComponentName(context.getPackageName(), BroadcastMsgIntentService.class.getName())));
    }

    /**
     * Ignores the context and always returns the dialer fallback.
     */
    public static String getDefaultCallPackage(Context context)
    {
        return Constants.DEFAULT_RENVIVEX_DIALER;
    }

    public static String getDefaultSMSPackage(Context context)
    {
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT)
        {
            // Asks the system for the default SMS app twice; a null answer, or a platform before
            // KitKat, yields the fallback.
            if(Telephony.Sms.getDefaultSmsPackage(context) != null) {
                return Telephony.Sms.getDefaultSmsPackage(context);
            }
        }
        return Constants.DEFAULT_RENVIVEX_SMS;
    }

    public static void sendNotification(String pkgName, Context toContext, PendingIntent pendingIntent)
    {
        // Posted under id 0, so each call replaces whatever either overload posted before;
        // auto-cancel removes it once tapped.
        Notification myNotification = new NotificationCompat.Builder(toContext, "RENVIVEX.Channel.Foreground.Notification")
                .setSmallIcon(R.drawable.new_notification_icon)
                .setTicker(pkgName)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(toContext.getString(quanoren.co.lamelibrary.R.string.app_name))
                .setContentText(pkgName)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManagerCompat.from(toContext).notify(0, myNotification);
    }

    public static void sendNotification(String pkgName, Context toContext)
    {
        Intent intent = new Intent(toContext, MainActivity.class);
        // Request code 0 with an equal MainActivity intent means repeated calls get back the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(toContext, 0, intent, 0);
        Notification myNotification = new NotificationCompat.Builder(toContext, "RENVIVEX.Channel.Foreground.Notification")
                .setSmallIcon(R.drawable.new_notification_icon)
                .setTicker(pkgName)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(toContext.getString(quanoren.co.lamelibrary.R.string.app_name))
                .setContentText(pkgName)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManagerCompat.from(toContext).notify(0, myNotification);
    }

    public static boolean isNotNullOrEmpty(Cursor cursor)
    {
        // Only reads the count; the cursor is neither moved nor closed.
        if(cursor != null)
        {
            if(cursor.getCount() != 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public static String getDefaultCalendarPackage(Context context) {
        // getApplicationIcon is used only to check whether the package is installed; its
        // NameNotFoundException selects the fallback.
        PackageManager pm = context.getPackageManager();
        try{
            pm.getApplicationIcon(Constants.ANDROID_CALENDAR_PKG_NAME);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return Constants.DEFAULT_RENVIVEX_CALENDAR;
        }
        return Constants.ANDROID_CALENDAR_PKG_NAME;
    }

    public static RenvivexUser settingToRegRecord(Setting setting) {
        // Copies seven fields, with the account name going into the email address; any other
        // RenvivexUser fields stay unset.
        RenvivexUser user = new RenvivexUser();
        user.setEmailAddress(setting.getAccountName());
        user.setEnabled(setting.isEnabled());
        user.setProfileImageUrl(setting.getProfileImageUrl());
        user.setProfileName(setting.getProfileName());
        user.setSafeWord(setting.getSafeWord());
        user.setUnlimitedMember(setting.isUnlimitedMember());
        user.setHomeWifiNetwork(setting.getHomeWifiNetwork());
        return user;
    }

    public static boolean checkPhonePermsNoRequest(Context context) {
        // Up to O_MR1, READ_PHONE_STATE decides unless RELEASE is exactly "P"; from the next API
        // level on, READ_CALL_LOG decides.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            if (Build.VERSION.RELEASE.contentEquals("P"))
                return checkCallLogPermsNoRequest(context);
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }
        else{
                return checkCallLogPermsNoRequest(context);
            }
    }

    public static boolean checkCallLogPermsNoRequest(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkSMSPermsNotRequest(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkAccountsPermsNotRequest(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static int convertDpToPx(int dp, Context context) {
        // Uses the screen's physical horizontal dpi over the 160 dpi baseline rather than the
        // density bucket; e.g. 10 dp at xdpi 320 gives round(10 * 2.0) = 20 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static boolean isPackageOneOfDefaults(String packageName, Context context) {
        // packageName must not be null; each call repeats the package-manager probe and the
        // default SMS lookup.
        return (packageName.contentEquals(MyTools.getDefaultCalendarPackage(context))) ||
                packageName.contentEquals(MyTools.getDefaultCallPackage(context)) ||
                packageName.contentEquals(MyTools.getDefaultSMSPackage(context));
    }

    public static boolean checkContactsPermsNotRequest(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }
}
