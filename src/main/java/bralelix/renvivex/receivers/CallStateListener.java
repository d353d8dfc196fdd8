/*
 * Reacts to phone call states. When a call starts ringing, it looks up the notification setting
 * for the default call app and the caller's contact on a background thread. Then, on the main
 * thread, it broadcasts the contact name if the setting's filter lets the caller through. A static
 * ringing flag, shared by all instances, lets only the first ringing event after idle start this
 * work.
 */
package bralelix.renvivex.receivers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.model.Notification;

import timber.log.Timber;

public class CallStateListener extends PhoneStateListener {
	
	/**
	 * Static, so every listener instance reads and writes the same flag.
	 */
	private static int state; // 0=idle, 1=ringing

	private Context ctx;
	
	public CallStateListener(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * A caller's display name plus whether the caller is a favorite and a saved contact; both
	 * flags start false, and the SMS receiver uses this type too.
	 */
	public static class Contact {

		private String mName;
		private boolean mIsFavorite;
		private boolean mIsContact;

		public Contact(String name) {
			mName = name;
			mIsFavorite = false;
			mIsContact = false;
		}

		public String getName() {
			return mName;
		}

		public void setName(String mName) {
			this.mName = mName;
		}

		public boolean isFavorite() {
			return mIsFavorite;
		}

		public void setFavorite(boolean mIsFavorite) {
			this.mIsFavorite = mIsFavorite;
		}

		public boolean isContact() {
			return mIsContact;
		}

		public void setContact(boolean mIsContact) {
			this.mIsContact = mIsContact;
		}

	}

	public class NotificationAndContact{
		private Notification mNotification;
		private Contact mContact;

		public NotificationAndContact(Notification notification, Contact contact){
			mNotification = notification;
			mContact = contact;
		}

		public Notification getNotification() {
			return mNotification;
		}

		public void setNotification(Notification notification) {
			mNotification = notification;
		}

		public Contact getContact() {
			return mContact;
		}

		public void setContact(Contact contact) {
			mContact = contact;
		}
	}
	
	@Override
	public void onCallStateChanged(int callState, final String incomingNumber)
	{
		
		switch(callState)
		{
		case TelephonyManager.CALL_STATE_RINGING:
			// Repeated ringing events before an idle event are ignored; off-hook leaves the flag
			// at 1, so a ringing event after off-hook is also ignored until the line goes idle.
			if(state != 0){
				return;
			}
	        state = 1;
	        // A missing or disabled setting becomes an error, which the error handler only logs,
	        // so nothing is broadcast.
	        Single.fromCallable(this::getNotification).flatMap(notification -> {
	        	if(notification != null && notification.isEnabled()){
	        		return Single.fromCallable(() -> new NotificationAndContact(notification, getContact(incomingNumber)));
				}else{
	        		return Single.error(new Throwable("Notification is disabled"));
				}
	        })
					.subscribeOn(Schedulers.computation())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(notificationAndContact -> {
				        Notification notification = notificationAndContact.getNotification();
				        Contact contact = notificationAndContact.getContact();

						if(isIncludedInFilter(notification,contact)){
							MyTools.broadcastMsg(notification.getPkgName(), contact.getName(), ctx);
						}

					}, e -> Timber.d("accept: Notification is disabled, do nothing"));
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			state = 0;
			
			break;
		}
	}

	/**
	 * True when the filter is ALL, when it is FAVORITES_ONLY and the contact is a favorite, or
	 * when it is MY_CONTACTS and the contact is saved; for example, MY_CONTACTS with a favorite
	 * that is not a saved contact gives false.
	 */
	private boolean isIncludedInFilter(Notification notification, Contact contact){
		return (notification.getFilterOption() == Notification.filter.FAVORITES_ONLY && contact.isFavorite()) ||
				(notification.getFilterOption() == Notification.filter.MY_CONTACTS && contact.isContact()) ||
				notification.getFilterOption() == Notification.filter.ALL;
	}

	private Notification getNotification(){
		return Database.getInstance(ctx).fetchNotificationByPkgName(MyTools.getDefaultCallPackage(ctx));
	}

	private Contact getContact(String incomingNumber){
		return MyTools.findContact(incomingNumber, ctx);
	}

}
