/*
 * Base class for the Robolectric tests. Before each test, startServer starts and resets the server
 * replacement, clears the singletons that outlive one app, and makes PlayerService bindable;
 * stopApp tears down the activity and every service afterwards. Tests drive the app with
 * startMain, recreate, clickMenu and idle, which also runs the commands the app sent to its
 * services. waitUntil polls a condition while idling, for work that finishes on other threads, and
 * views and texts walk the visible views that most assertions read.
 */
package com.evmefen.etarab;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.server.MusicServer;
import com.evmefen.etarab.services.PlayerService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared steps of the tests. The music server's replacement runs (stubs/server), each test starts
 * from a clean server and a fresh app, and the tests play the device's part: they create the
 * services the app starts or binds, as Android would, and wait for the app's background requests.
 */
public abstract class TestSupport {

	protected UserApplication app;
	protected ActivityController<MainActivity> controller;
	/**
	 * One controller per service class, reused so a service keeps its state across commands and
	 * binding; stopApp destroys them all.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();

	@Before
	public void startServer() throws Exception {
		MusicServer.start();
		// Reset at the start of every test, so no test sees what an earlier one recorded.
		MusicServer.get().reset();
		// Cloud and OrmLite's helper manager are singletons that outlive one test's app.
		Cloud.INSTANCE.logout();
		Cloud.INSTANCE.clearRequestCache();
		// Handlers of the app's singletons (Download) subscribe once, for the life of the process.
		for (Object typed : (List<?>) field(Cloud.class, "handlers").get(Cloud.INSTANCE)) {
			Object handler = field(typed.getClass(), "handler").get(typed);
			// Handlers declared inside an enum, such as Download's, are kept, since they subscribe
			// only once per process. All others are unsubscribed, so the previous test's screens
			// get no events.
			if (!handler.getClass().getEnclosingClass().isEnum()) {
				Cloud.INSTANCE.unsubscribe((Handler) handler);
			}
		}
		// Clearing appDir makes FileUtils set up its directory again for this test's app.
		field(FileUtils.class, "appDir").set(FileUtils.INSTANCE, null);
		field(OpenHelperManager.class, "helper").set(null, null);
		// Clearing the static helper and its count makes the next getHelper build a helper for
		// this app. Without it, a count left by an earlier test would keep the old helper.
		field(OpenHelperManager.class, "instanceCount").set(null, 0);

		app = UserApplication.getInstance();
		// The phone's storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Binding to the player creates it, as Android does.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
				service(PlayerService.class, null).get().onBind(null));
	}

	@After
	public void stopApp() {
		if (controller != null) {
			// Ends the activity in lifecycle order.
			controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	/** Starts the launcher activity as Android would and waits for its first screen. */
	protected MainActivity startMain() {
		// setup() runs create, start, resume and makes the activity visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	/** Recreates the activity as a rotation does, with its screens and dialogs, and gives the new one. */
	protected MainActivity recreate() {
		controller.recreate();
		idle();
		return controller.get();
	}

	/** Opens the side menu with the title bar's button and taps the item's row. */
	protected void clickMenu(MainActivity activity, MenuItem item) {
		// A left edge of 0 means the menu is closed, so it is opened first, and 1000 ms lets the
		// slide finish.
		if (activity.findViewById(R.id.content).getLeft() == 0) {
			activity.findViewById(R.id.toggle_menu).performClick();
			idleFor(1000);
		}
		ListView menu = (ListView) activity.findViewById(R.id.menu).findViewById(R.id.list);
		// Both position and id are the ordinal, since the menu rows follow MenuItem's order.
		menu.performItemClick(null, item.ordinal(), item.ordinal());
		idleFor(1000);
	}

	/** The screen shown under the title bar. */
	protected static Fragment screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
	}

	/** The dialog shown last, if it is still showing, else null. */
	protected static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that has been dismissed counts as none, so checks such as dialog() != null only
		// react to a dialog that is showing.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Runs what is due on the main looper, and the commands the app sent its started services. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication shadowApp = shadowOf(app);
		// Each intent for a started service goes to the service of its class, created on first
		// use, with flags 0 and start id 1. The looper is idled after each command, and any
		// services it starts are picked up by the same loop.
		for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
			service(classOf(intent), intent).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Advances the main looper's clock, e.g. past an animation. */
	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		idle();
	}

	protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// Waits 15 s at most and fails with the given description. Between checks it sleeps 20 ms
		// and idles, so main-looper work posted by background threads can run.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** The shown views of a type under root, in layout order. */
	protected static <V extends View> List<V> views(View root, Class<V> type) {
		List<V> found = new ArrayList<V>();
		// A view that is not VISIBLE is skipped together with all of its descendants.
		if (root.getVisibility() == View.VISIBLE) {
			if (type.isInstance(root)) {
				found.add(type.cast(root));
			}
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					found.addAll(views(((ViewGroup) root).getChildAt(i), type));
				}
			}
		}
		return found;
	}

	/** The texts shown under root, in layout order. */
	protected static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(root, TextView.class)) {
			// Empty texts are dropped, so an index such as texts.get(0) refers to the first
			// non-empty text.
			if (view.getText().length() > 0) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	@SuppressWarnings("unchecked")
	protected <S extends Service> ServiceController<S> service(Class<S> type, Intent intent) {
		ServiceController<S> service = (ServiceController<S>) services.get(type);
		if (service == null) {
			// The first call builds and creates the service with the given intent. Later calls
			// only swap the intent, so onCreate runs once per class per test.
			service = Robolectric.buildService(type, intent).create();
			services.put(type, service);
		} else if (intent != null) {
			service.withIntent(intent);
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> classOf(Intent intent) {
		try {
			// The intent must name an explicit component; getComponent() on an implicit intent
			// gives null.
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// Only fields declared on that exact class are found, not inherited ones. setAccessible
		// lets private and static fields be read and set.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Creates the account through the app's sign-up request and, if asked, signs the app in to it. */
	protected void register(final String email, final String password, boolean signIn) throws Exception {
		// The account is made through the app's own request, and the test polls until the server
		// accepts the password.
		Cloud.INSTANCE.register(email, password);
		waitUntil("the account", new Callable<Boolean>() {
			public Boolean call() {
				return MusicServer.get().checkPassword(email, password);
			}
		});
		if (signIn) {
			// Signing in also goes through the cloud, and the test waits until it reports being
			// logged in.
			Cloud.INSTANCE.login(email, password);
			waitUntil("the sign-in", new Callable<Boolean>() {
				public Boolean call() {
					return Cloud.INSTANCE.isLoggedIn();
				}
			});
		}
	}

	/** Stores a song of the catalogue's first album in the library, as a finished download leaves it. */
	protected Song downloaded(String id, String arabicName, String time) {
		Artist artist = new Artist();
		artist.setId("1");
		artist.setArabicName("نور حسن");
		Album album = new Album();
		// The album id 101 is the same album the push tests' links use.
		album.setId("101");
		album.setArabicName("ليالي الصحراء");
		album.setArtist(artist);
		Song song = new Song();
		song.setId(id);
		song.setArabicName(arabicName);
		song.setTime(time);
		song.setArtist(artist);
		song.setAlbum(album);
		// The downloaded flag makes the library treat the song as stored, without any file being
		// fetched.
		song.setDownloaded(true);
		OpenHelperManager.getHelper(app, DatabaseHelper.class).getSongDao().createOrUpdate(song);
		return song;
	}
}
