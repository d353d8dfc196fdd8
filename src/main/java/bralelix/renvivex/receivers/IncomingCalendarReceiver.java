/*
 * Turns calendar event reminders into broadcasts. For a reminder, the setting for the default
 * calendar app must be enabled and calendar read permission granted. It then uses the last segment
 * of the intent's data URI to find the matching alert and checks that the alarm is due now.
 * Finally it broadcasts the event title, extended with how far ahead of the event the reminder was
 * set.
 */
package bralelix.renvivex.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import co.renvivex.bralelix.R;

import java.util.Date;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.model.Notification;

import timber.log.Timber;

public class IncomingCalendarReceiver extends BroadcastReceiver {

    private static final String TAG = "IncomingCalendar";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("android.intent.action.EVENT_REMINDER")) {

            // Null when no setting is stored for the default calendar package, which skips all
            // further work.
            Notification notification = Database.getInstance(context).fetchNotificationByPkgName(MyTools.getDefaultCalendarPackage(context));

            if (notification != null && notification.isEnabled()) {
                if (notification.isEnabled()) {
                    if (MyTools.checkPermission(context, Manifest.permission.READ_CALENDAR)) {
                            Uri uri = intent.getData();
                            String alarmTime = null;
                            String[] projection = new String[] { CalendarContract.CalendarAlerts._ID,
                                    CalendarContract.CalendarAlerts.EVENT_ID,
                                    CalendarContract.CalendarAlerts.STATE,
                                    CalendarContract.Instances.TITLE,
                                    CalendarContract.Instances.EVENT_LOCATION,
                                    CalendarContract.Instances.SELF_ATTENDEE_STATUS,
                                    CalendarContract.Instances.ALL_DAY,
                                    CalendarContract.CalendarAlerts.ALARM_TIME,
                                    CalendarContract.CalendarAlerts.MINUTES,
                                    CalendarContract.Instances.BEGIN,
                                    CalendarContract.Instances.END };


                            if (uri != null) {
                                // The last path segment is treated as the alarm time and matched
                                // against the ALARM_TIME column in the query below.
                                alarmTime = uri.getLastPathSegment();
                            }
                            String selection = CalendarContract.CalendarAlerts.ALARM_TIME + "=?";
                            // Alerts are queried by instance, so instance columns such as TITLE,
                            // BEGIN and END can be read next to the alert columns; when several
                            // alerts share an alarm time, only the first row is used.
                            Cursor cursor = context.getContentResolver()
                                    .query(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE,
                                            projection,
                                            selection,
                                            new String[]{alarmTime},
                                            null);

                            if (cursor != null && cursor.moveToFirst()) {
                                // Get data for the reminder from the first matching alert.
                                String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.TITLE));
                                int minutes = cursor.getInt(cursor.getColumnIndex(CalendarContract.CalendarAlerts.MINUTES));

                                long alarmTimeInMillis = cursor.getLong(cursor.getColumnIndex(CalendarContract.CalendarAlerts.ALARM_TIME));
                                long deviceClockInMillis = new Date().getTime();

                                // Check alert time against device time. Dismiss the alarm if it is
                                // more than one minute away from now. This is to weed out old events that should no
                                // longer be active.
                                if (!withinOneMinuteEachOther(alarmTimeInMillis, deviceClockInMillis)) {
                                    Timber.d("onReceive: Alarm time is not now!");

                                }else{
                                    // Minutes is how long before the event the reminder fires.
                                    // From 1 to 60, the minutes text is used, for example 45. From
                                    // 61 up, the value is split into hours and minutes: 120 gives
                                    // 2 hours, and 90 gives 1 hour and 30 minutes. Zero or
                                    // negative leaves the bare title.
                                    if(minutes < 61 && minutes > 0){
                                        title = context.getString(R.string.calendar_text_min, title, minutes);
                                    } else if (minutes >= 61){
                                        int remainingMinutes = minutes % 60;
                                        if(remainingMinutes == 0){
                                            title = context.getString(R.string.calendar_text_hours, title, (minutes / 60));
                                        }else{
                                            title = context.getString(R.string.calendar_text_hours_mins, title, (minutes / 60), (minutes % 60));
                                        }
                                    }
                                    // Broadcast the reminder.
                                    MyTools.broadcastMsg(notification.getPkgName(), title, context);
                                }
                            }

                            // Closed whether or not a row was found.
                            if (cursor != null){
                                cursor.close();
                            }
                        }
                }
            }

        }
    }


    /**
     * An inclusive window of 60,000 ms on both sides; for an alarm at 1,000,000 ms, clocks from
     * 940,000 to 1,060,000 pass and 1,060,001 fails.
     */
    private boolean withinOneMinuteEachOther(long alarmTime, long currentMilliseconds) {
        return (currentMilliseconds <= alarmTime + 60000) && (currentMilliseconds >= alarmTime - 60000);
    }
}
