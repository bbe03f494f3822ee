/*
 * Checks push registration and push messages end to end against the music server replacement. Each
 * test starts the main activity and waits for the device's registration id to reach the server.
 * Messages go straight to GCMIntentService through push(), which escapes non-ASCII title
 * characters as the sender does. Notifications are read back through notifications(), and their
 * content intents are fired to check that the player opens on the pushed song.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.PlayerFragment;
import com.evmefen.etarab.server.MusicServer;
import com.evmefen.etarab.services.PlayerService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Push registration, push message, notification and player. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends TestSupport {

	@Test
	public void startingOnlineRegistersTheDeviceAndUnregisteringRemovesIt() throws Exception {
		startMain();
		// Registration runs in the background, so the test polls until the server's device set
		// holds the id that GCMRegistrar stored on the device.
		waitUntil("the registration", () -> MusicServer.get().getRegisteredDevices().contains(GCMRegistrar.getRegistrationId(app)));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		GCMRegistrar.unregister(app);
		waitUntil("the unregistration", () -> !GCMRegistrar.isRegisteredOnServer(app));
		// Only one device registered in this test, so after unregistering the whole set must be
		// empty, not just missing this id.
		assertTrue(MusicServer.get().getRegisteredDevices().isEmpty());
	}

	@Test
	public void theRetryAlarmRegistersADeviceTheServerLost() throws Exception {
		startMain();
		waitUntil("the registration", () -> MusicServer.get().getRegisteredDevices().contains(GCMRegistrar.getRegistrationId(app)));
		// The next scheduled alarm is the registration retry set up during start.
		ScheduledAlarm retry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The trigger time is compared with the clock that matches the alarm's type: wall time for
		// RTC_WAKEUP, else elapsed time since boot. Within a minute means the alarm is due now,
		// and it repeats every 1,800,000 ms.
		long now = retry.getType() == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
		assertTrue(Math.abs(retry.getTriggerAtMs() - now) < 60000);
		assertEquals(30 * 60 * 1000, retry.getIntervalMs());

		// Resetting the server drops the device, as if the server lost it. Firing the alarm's
		// PendingIntent by hand must then register it again.
		MusicServer.get().reset();
		retry.operation.send();
		waitUntil("the registration again", () -> MusicServer.get().getRegisteredDevices().contains(GCMRegistrar.getRegistrationId(app)));
	}

	@Test
	public void aPushMessageShowsTheSongAndOpensThePlayerOnIt() throws Exception {
		// Every media source reports a 200,000 ms duration, so the player can prepare the pushed
		// song without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		MainActivity activity = startMain();
		push("ليالي الصحراء - نور حسن", "http://127.0.0.1/music/101/10101.mp3");
		waitUntil("the notification", () -> notifications().size() == 1);
		Notification shown = notifications().get(0);
		List<String> texts = texts(shown.contentView.apply(app, null));
		// The first line is the title's part before " - ", trimmed, and the second line is the
		// whole title.
		assertEquals("ليالي الصحراء", texts.get(0).trim());
		assertEquals("ليالي الصحراء - نور حسن", texts.get(1));

		shown.contentIntent.send();
		// Sending the content intent only records the started activity, so it is handed to the
		// running activity as a new intent.
		controller.newIntent(shadowOf(app).getNextStartedActivity());
		waitUntil("the player", () -> screen(activity) instanceof PlayerFragment);
		// A null intent returns the PlayerService controller that TestSupport already created for
		// binding, so this is the instance that plays.
		PlayerService<?> player = service(PlayerService.class, null).get();
		waitUntil("the song playing", () -> player.getCurrentSong() != null);
		assertEquals("10101", player.getCurrentSong().getId());
		assertEquals("ليالي الصحراء\nنور حسن", ((TextView) activity.findViewById(R.id.window_title)).getText().toString());
	}

	@Test
	public void eachValidMessageKeepsItsOwnNotificationAndInvalidOnesShowNone() throws Exception {
		startMain();
		push("ليالي الصحراء - نور حسن", "http://127.0.0.1/music/101/10101.mp3");
		push("ليلة صيف - كريم صالح", "http://127.0.0.1/music/20/20001.mp3");
		// A null link and, next, a malformed escape make invalid messages.
		push("ليلة صيف - كريم صالح", null);
		push("\\u06 - x", "http://127.0.0.1/music/20/20002.mp3");
		// A title with no artist part is still a valid message.
		push("يا حبيبي", "http://127.0.0.1/music/20/20003.mp3");
		// The push service's thread may still be adding broadcasts while they are counted.
		waitUntil("five messages", () -> {
			try {
				// Counts the broadcasts the app sent with the PUSH flag, one for each of the five
				// messages, valid or not.
				return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getBooleanExtra("PUSH", false)).count() == 5;
			} catch (ConcurrentModificationException e) {
				// A list changed during the count is treated as not yet, so the wait tries again.
				return false;
			}
		});
		// One more idle runs the work the broadcasts queued before the notifications are read.
		idle();
		Set<String> songs = new HashSet<String>();
		for (Notification shown : notifications()) {
			// Each notification's content intent carries the Song under PUSH_MESSAGE. Collecting
			// the ids in a set makes the check independent of order.
			songs.add(((Song) shadowOf(shown.contentIntent).getSavedIntent().getSerializableExtra(MainActivity.PUSH_MESSAGE)).getId());
		}
		// Three ids: the null-link message and the bad-escape message left no notification.
		assertEquals(new HashSet<String>(Arrays.asList("10101", "20001", "20003")), songs);
	}

	/** Delivers a push message to the app's GCMIntentService as the push service would, escaped as the sender does. */
	private void push(String title, String link) {
		StringBuilder escaped = new StringBuilder();
		for (char c : title.toCharArray()) {
			escaped.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		// The explicit class makes the intent reach the app's own service. idle() then creates
		// that service and runs the command through TestSupport.service().
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class);
		app.startService(intent.putExtra("data.title", escaped.toString()).putExtra("data.link", link));
		idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
