/*
 * Application-wide singleton that applies the saved language to the resource configuration at
 * startup and keeps it applied across configuration changes. It forwards navigation, title and
 * menu requests to the MainActivity last registered with setActivity. Fragments pass through
 * showFragment, which swaps in a message fragment when connectivity or login requirements are not
 * met. The player service is started and bound lazily by getPlayer, and the bound instance is
 * cached until unbindService or a disconnection clears it. Most forwarding methods need
 * setActivity to have been called with a non-null activity first.
 */
package com.evmefen.etarab;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.widget.AbsListView.OnScrollListener;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.entities.PlaySong;
import com.evmefen.etarab.fragments.EtarabFragment;
import com.evmefen.etarab.fragments.MessageFragment;
import com.evmefen.etarab.services.OnGetPlayer;
import com.evmefen.etarab.services.PlayerService;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.ads.AdView;

import java.util.List;
import java.util.Locale;

public class UserApplication extends Application {

	public static final String APP_SITE = "etarab://song/";
	public static final String SHARE_SITE = APP_SITE + "&music=%1$s";
	public static final Locale ARABIC = new Locale("ar");
	public static final Locale ENGLISH = new Locale("en");
	private static UserApplication INSTANCE;
	private PlayerService<? extends PlaySong> player;
	private ServiceConnection playerConnection;
	private MainActivity activity;
	private Locale currentLanguage;
	private boolean isTablet;
	private ConnectivityManager connectivityManager;
	private int artistFollowCount = 0;

	public static UserApplication getInstance() {
		return INSTANCE;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FiksuTrackingManager.initialize(this);
		INSTANCE = this;

		// The stored language code becomes the resource locale before any activity inflates views,
		// so strings load in the chosen language from the start.
		Locale savedLocale = new Locale(Preferences.getLanguage());
		currentLanguage = savedLocale;
		Configuration config = getBaseContext().getResources().getConfiguration();
		config.locale = savedLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		isTablet = getResources().getBoolean(R.bool.is_tablet);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's own language because the incoming configuration carries the device
		// locale; for example, rotating an English device with Arabic selected keeps Arabic.
		newConfig.locale = currentLanguage;
		getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());

	}

	public PlaySong getCurrentSong() {
		return player != null ? player.getCurrentSong() : null;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public void showFragment(EtarabFragment fragment, int title, boolean addToBackStack) {
		// Connectivity is checked before registration, so an offline user opening a
		// registration-only fragment sees the no-internet message rather than the registration
		// one.
		if (fragment.requiresInternet() && !isOnline()) {
			fragment = MessageFragment.createNoInternetFragment();
		} else if (fragment.requiresRegistration()) {
			// Either login source is enough; the fragment is replaced only when both report logged
			// out.
			if (!Cloud.INSTANCE.isLoggedIn() && !FacebookUtils.INSTANCE.isLoggedIn()) {
				fragment = MessageFragment.createRequireRegistrationFragment();
			}
		}
		activity.showTopView();
		activity.showFragment(fragment, title, addToBackStack);
	}

	public void getFollowCount() {
		activity.getFollowCount();
	}

	public void updateMenuFragment() {
		activity.updateMenuFragment();
	}

	/**
	 * Messages posted here run on the thread that created the application, and every message
	 * restores the top view whatever its what value is.
	 */
	private Handler animationHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			activity.showTopView();
		}
	};

	public void changeTitleView(int scrollState) {
		// Touch scrolling cancels any pending re-show and hides the top view. When scrolling turns
		// idle, the view returns after 2000 ms unless another touch scroll removes message 100
		// first. The fling state changes nothing.
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			animationHandler.removeMessages(100);
			activity.hideTopView();

		} else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			Message message = Message.obtain();
			message.what = 100;
			animationHandler.sendMessageDelayed(message, 2000);
		}
	}

	public void changeLanguage() {
		// English switches to Arabic, and any other current language switches to English.
		currentLanguage = isEnglish() ? ARABIC : ENGLISH;
		Preferences.setLanguage(currentLanguage.getLanguage());
		Configuration config = getBaseContext().getResources().getConfiguration();
		config.locale = currentLanguage;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		// The preference and configuration are updated before the activity is notified, so it
		// reloads with the new locale's resources.
		activity.onLanguageChange();
	}

	public String getLanguage() {
		return currentLanguage.getLanguage();
	}

	public Locale getLocale() {
		return currentLanguage;
	}

	public void getPlayer(final OnGetPlayer handler) {
		// With no player cached, the service is both started and bound, and the handler is called
		// later, only once the connection delivers the binder.
		if (player == null) {
			Intent intent = new Intent(this, PlayerService.class);
			startService(intent);
			playerConnection = new ServiceConnection() {
				@SuppressWarnings("unchecked")
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					player = ((PlayerService.PlayerBinder<PlaySong>) service).getPlayer();
					handler.onGetPlayer(player);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					player = null;
					playerConnection = null;
				}
			};
			// Flags of 0 mean binding does not create the service itself; it relies on the
			// startService call above.
			bindService(intent, playerConnection, 0);
		} else {
			// A cached player is handed back synchronously.
			handler.onGetPlayer(player);
		}
	}

	public PlayerService<?> getPlayerService() {
		return player;
	}

	public void unbindService() {
		// Both fields must be set, so a call before the connection completes, or a second call,
		// does nothing.
		if (player != null && playerConnection != null) {
			unbindService(playerConnection);
			player = null;
			playerConnection = null;
		}
	}

	public FragmentManager getFragmentManager() {
		return activity.getSupportFragmentManager();
	}

	public boolean isEnglish() {
		return currentLanguage.equals(ENGLISH);
	}

	public Activity getActivity() {
		return activity;
	}

	public void setCurrentScreenTitle(String title) {
		activity.setNavigationTitle(title);
	}

	public List<?> getSongs() {
		// Requires a bound player, which stays null until the connection from getPlayer completes.
		return player.getSongs();
	}

	public boolean isTablet() {
		return isTablet;
	}

	public boolean needToMigrate() {
		// Migration is needed only when a database named media.db exists and the migration flag
		// has not been recorded.
		return !Preferences.isMigrationDone() && updatedFromOldApp();
	}

	/**
	 * The null check must come first because isNetworkUsable reads the active network without
	 * checking it.
	 */
	public boolean isOnline() {
		return connectivityManager.getActiveNetworkInfo() != null && isNetworkUsable();
	}

	private boolean isNetworkUsable() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Non-mobile networks always count as usable; a mobile network counts only while the
		// airplane enforcement preference is off.
		return info.getType() != ConnectivityManager.TYPE_MOBILE || !Preferences.isEnforceAirplane();
	}

	public AdView getAdView() {
		return activity.getAdView();
	}

	public void exit() {
		activity.exit();
	}

	private boolean updatedFromOldApp() {
		return getInstance().getDatabasePath("media.db").exists();
	}

	public int getArtistFollowCount() {
		return artistFollowCount;
	}

	public void setArtistFollowCount(int artistFollowCount) {
		// Storing the count refreshes the menu fragment so it can show the new value.
		this.artistFollowCount = artistFollowCount;
		updateMenuFragment();
	}

}
