/*
 * Turns incoming messages into broadcasts and stops early unless at least one of its two settings
 * is enabled. For an MMS push, only the sender is read, and it must pass the default app's contact
 * filter. For SMS, each message is checked against the stored safe word first, which sends an
 * emergency alert. Otherwise the message goes through the same filter, and the broadcast carries
 * the message body.
 */
package bralelix.renvivex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.model.Notification;

import timber.log.Timber;

/**
 * Handles both MMS WAP pushes and SMS. It checks two notification settings: the default SMS app's
 * and "co.renvivex.emergency".
 */
public class IncomingSmsReceiver extends BroadcastReceiver 
{
	private static final String TAG = "IncomingSmsReceiver";
	// Get the object of SmsManager
	final SmsManager sms = SmsManager.getDefault();

	/**
	 * Set on each onReceive so getSender can look up contacts without a context parameter.
	 */
	private Context _context;


    @Override
    public void onReceive(Context context, Intent intent) {
		_context = context;
        Notification notification = Database.getInstance(context).fetchNotificationByPkgName(MyTools.getDefaultSMSPackage(context));
        Notification emergencyNotification = Database.getInstance(context).fetchNotificationByPkgName("co.renvivex.emergency");

        // && binds tighter than ||, so this reads as either setting being present and enabled.
        if(notification != null && notification.isEnabled() || emergencyNotification != null && emergencyNotification.isEnabled()){

            // If the received sms is mms
            if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
                if(notification != null && notification.isEnabled()){
                    CallStateListener.Contact contact = getSender(intent);

                    if((notification.getFilterOption() == Notification.filter.FAVORITES_ONLY && contact.isFavorite()) ||
                            (notification.getFilterOption() == Notification.filter.MY_CONTACTS && contact.isContact()) ||
                            notification.getFilterOption() == Notification.filter.ALL){
                        MyTools.broadcastMsg(notification.getPkgName(), contact.getName(), context);
                    }
                }

            }else{
                //code for SMS...
                // Retrieves a map of extended data from the intent.
                final Bundle bundle = intent.getExtras();

                // Any exception inside is logged and ends the loop, so the remaining parts are
                // skipped.
                try {

                    if (bundle != null) {

                        // Each PDU is one message part, and parts are handled one by one, so a
                        // message split over several parts can produce one broadcast per part.
                        final Object[] pdusObj = (Object[]) bundle.get("pdus");

                        for (int i = 0; i < pdusObj.length; i++) {

                            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                            String phoneNumber = currentMessage.getDisplayOriginatingAddress();

                            // Stays "Unknown number" only when findContact throws; otherwise its
                            // result replaces it.
                            CallStateListener.Contact contact = new CallStateListener.Contact("Unknown number");
                            try {
                                contact = MyTools.findContact(phoneNumber, context);
                            } catch (Exception e) {
                                Timber.e(e);
                            }

                            String message = currentMessage.getDisplayMessageBody();
                            // The emergency check comes first, so a message with the safe word is
                            // not also sent through the regular filter.
                            if (message.contains(Database.getInstance(context).getSetting().getSafeWord())
                                    && emergencyNotification != null && emergencyNotification.isEnabled()) {
                                Timber.d("Received emergency message!");
                                MyTools.broadcastMsg("co.renvivex.emergency", generate911SMSMsg(contact.getName()), context);

                            } else if (notification != null && notification.isEnabled()) {
                                if ((notification.getFilterOption() == Notification.filter.FAVORITES_ONLY && contact.isFavorite()) ||
                                        (notification.getFilterOption() == Notification.filter.MY_CONTACTS && contact.isContact()) ||
                                        notification.getFilterOption() == Notification.filter.ALL) {
                                    MyTools.broadcastMsg(notification.getPkgName(), contact.getName(), message, context);

                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }


    }

    /**
     * Reads the sender from the raw WAP push data. It takes the 15 characters before "/TYPE" and
     * keeps them from the first "+". Example: "xxxxx+123456789/TYPE" gives "+123456789". Without
     * a "+" the contact name stays empty.
     */
    private CallStateListener.Contact getSender(Intent intent){
		Bundle bundle = intent.getExtras();
		Timber.d("bundle " + bundle);
		CallStateListener.Contact contact = new CallStateListener.Contact("");
		if (bundle != null) {
			byte[] buffer = bundle.getByteArray("data");
			Timber.d("buffer " + buffer);
			String incomingNumber = new String(buffer);
			int indx = incomingNumber.indexOf("/TYPE");
			// Requires "/TYPE" to start at index 16 or later, so at least 16 characters must come
			// before it.
			if (indx>0 && (indx-15)>0) {
                String number = incomingNumber.substring(indx - 15, indx);
                int start = number.indexOf("+");
                if (start >= 0) {
                        number = number.substring(start);
						contact = MyTools.findContact(number, _context);
                }
            }
		}
		return contact;
	}

    /**
     * Builds an emergency alert that names the sender when the name starts with a letter and says
     * "unknown number" otherwise. For "Ann" it returns "Alert! Emergency Message from Ann.  "
     * twice in a row. The name must be non-empty, because its first character is read without a
     * check.
     */
    public static String generate911SMSMsg(String senderName) {

        char firstchar = senderName.toCharArray()[0];
        String text = "";
        // judge the first char
        if (Character.isLetter(firstchar)) {
            Timber.d( "Got sms from known contact");
            String from = " from ";
            text += "Alert! Emergency Message".concat(from + senderName + ".  ");

        } else {
            Timber.d("Unknown number");
            String from = " from unknown number.  ";
            text += "Alert! Emergency Message".concat(from);
        }
        // Appends the text to itself, so the alert appears twice.
        text += text;
        return text;
    }
}
