/*
 * Sets up GCM push for the app and turns incoming push messages into notifications. handleGCM
 * needs a connection. It checks the device and manifest, then hands work to
 * Cloud.INSTANCE.execute: either it re-sends the stored registration id through ServerUtilities,
 * or it requests a new GCM registration. It then schedules a repeating alarm whose broadcast
 * reaches AlarmBroadcast, which registers again. showNotification builds a notification for a
 * valid PushMessage that opens MainActivity with the message attached, and its text comes from
 * getNotificationsView.
 */
package com.evmefen.etarab.gcm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.evmefen.etarab.MainActivity;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.data.Cloud;
import com.google.android.gcm.GCMRegistrar;

public class GCMUtil {

	public final static String DISPLAY_MESSAGE_ACTION = "DISPLAY_MESSAGE_ACTION";
	public final static String REGISTER_ALARM_ACTION = "REGISTER_ALARM_ACTION";

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String RECEIVER_MESSAGE = "message";

	private static final String TAG = "GCMUtil";

	/**
	 * When offline it only logs, so neither registration nor the alarm is set up on that call.
	 */
	public static void handleGCM(final Context context) {
		if (!UserApplication.getInstance().isOnline()) {
			Log.i("Could", "no internet");
		} else {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(context);
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(context);
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				Log.e(TAG, "registered by server, it can receive data.");
				Cloud.INSTANCE.execute(new Runnable() {

					@Override
					public void run() {
						ServerUtilities.register(context, GCMRegistrar.getRegistrationId(context));
					}

				});
			} else {
				Log.e(TAG, "registered. save registerID, and send to pair by server.");
				Cloud.INSTANCE.execute(new Runnable() {

					@Override
					public void run() {
						GCMRegistrar.register(context, SENDER_ID);
					}

				});
			}
			// Runs on both branches, right after the registration work has been queued rather than
			// after it finishes.
			setAlarmNotification(context);
		}
	}

	/**
	 * The first alarm fires now and then every half hour. Because the PendingIntent is built from
	 * the same action, class and request code each time, a later call replaces the earlier alarm
	 * rather than adding a second one.
	 */
	private static void setAlarmNotification(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction(REGISTER_ALARM_ACTION);
		intent.setClass(context, AlarmBroadcast.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HALF_HOUR, pi);
	}

	public static void handleCancelGCM(Context context) {
		GCMRegistrar.onDestroy(context);
	}

	/**
	 * A null or invalid message produces no notification at all.
	 */
	public static void showNotification(PushMessage message, Context context) {
		if (message != null && message.isValid()) {
			Intent notificationIntent = new Intent(context, MainActivity.class);
			// Setting the message id as data makes intents for different messages differ, so their
			// PendingIntents are not merged into one.
			notificationIntent.setData(Uri.parse(message.getId()));
			notificationIntent.putExtra("PUSH_MESSAGE", message);
			notificationIntent.putExtra("PUSH", true);
			// These flags bring an existing MainActivity to the front instead of stacking a new
			// copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Math.random() is in [0, 1), so ids fall in 0..9999; for example 0.12345 gives 1234.
			int notificationId = (int) (Math.random() * 10000);
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					134217728, notificationIntent, 0);
			String text = String.format("%s - %s", message.getName(), message
					.getArtist().getName());
			Notification notification = new NotificationCompat.Builder(context)
					.setOngoing(false).setSmallIcon(R.drawable.app_icon)
					.setContentIntent(contentIntent).setContentText(text)
					.getNotification();
			// The custom layout replaces the builder's view, so the song and album/artist lines
			// are what appear.
			notification.contentView = getNotificationsView(context, message);
			// Plain assignment drops any flags the builder set; auto-cancel removes the
			// notification once it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND;

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(notificationId, notification);
		}
	}

	/**
	 * Fills the push layout with the song name and an album/artist line. For a non-single with
	 * album "A" and artist "B" that line reads "A - B", and for a single it reads just "B". A null
	 * message yields the layout with no text set.
	 */
	private static RemoteViews getNotificationsView(Context context,
			PushMessage message) {
		RemoteViews res = new RemoteViews(context.getPackageName(),
				R.layout.push_notification);
		if (message != null) {
			res.setTextViewText(R.id.song_name, message.getName());

			String albumArtist;
			if (!message.isSingle()) {
				albumArtist = String.format("%s - %s", message.getAlbum()
						.getName(), message.getArtist().getName());
			} else {
				albumArtist = message.getArtist().getName();
			}
			res.setTextViewText(R.id.album_artist, albumArtist);
		}
		return res;
	}
}
