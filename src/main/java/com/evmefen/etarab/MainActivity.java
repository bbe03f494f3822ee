package com.evmefen.etarab;

import java.io.File;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Follow;
import com.evmefen.etarab.entities.PlaySong;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.BrowseFragment;
import com.evmefen.etarab.fragments.DownloadingNowFragment;
import com.evmefen.etarab.fragments.EtarabFragment;
import com.evmefen.etarab.fragments.MenuFragment;
import com.evmefen.etarab.fragments.MessageFragment;
import com.evmefen.etarab.fragments.PlayAdFragment;
import com.evmefen.etarab.fragments.PlayerFragment;
import com.evmefen.etarab.fragments.PlaylistFragment;
import com.evmefen.etarab.gcm.GCMUtil;
import com.evmefen.etarab.gcm.PushMessage;
import com.evmefen.etarab.migration.MigrationActivity;
import com.evmefen.etarab.services.DownloadService;
import com.evmefen.etarab.services.OnGetPlayer;
import com.evmefen.etarab.services.PlayerService;
import com.evmefen.etarab.views.PlayProgressButton;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class MainActivity extends FragmentActivity {
	/**
	 * Boolean intent extras checked by setupScreen and onNewIntent; PUSH marks an intent whose
	 * PushMessage sits under PUSH_MESSAGE.
	 */
	public static final String OPEN_PLAYER = "OPEN_PLAYER";
	public static final String OPEN_DOWNLOADING_NOW = "OPEN_DOWNLOADING_NOW";
	public static final String PUSH = "PUSH";
	public static final String PUSH_MESSAGE = "PUSH_MESSAGE";
	public static final String PUSH_ID = "PUSH_ID";
	private static final String TAG = MainActivity.class.getName();
	/**
	 * Delay in milliseconds between the progress refreshes that PlayerButtonUpdater posts to
	 * itself.
	 */
	private static final int PLAYER_UPDATE_FREQUENCY = 1000;
	/**
	 * Length in milliseconds of both content slide animations.
	 */
	public static final int DURATION_MENU_ANIMATION = 350;
	private View content;
	private View fragmentHolder;
	private RelativeLayout mTopView;
	private View padding;
	/**
	 * True while the content is slid right and the menu shows; only onAnimationEnd changes it, so
	 * it flips when a slide finishes, not when it starts.
	 */
	private boolean hidden;
	private Animation hideContent;
	private Animation showContent;
	/**
	 * Read from a dimension resource and used as the menu width, the slide distance and the left
	 * margin of the hidden content.
	 */
	private float menuWidth;
	private int screenWidth;
	private int screenHeight;
	private TextView titleView;
	private EtarabFragment menuFragment;
	private EtarabFragment contentFragment;
	/**
	 * Carried from showFragment to replaceCurrentFragment, which may run later at the end of the
	 * slide animation.
	 */
	private boolean addToBackStack;
	private ImageView toggleButton;
	private PlayProgressButton playButton;
	private PlayerService player;
	private PlayerButtonUpdater playerButtonUpdater;
	private GestureDetector gestureDetector;
	private Handler onHasSubscription;
	private TimerHandler timerHandler;
	private GetFollowHandler getFollowHandler;
	private Scroller mScroller;
	/**
	 * Last requested top bar state, so repeated hide or show calls start no new scroll.
	 */
	private boolean topVisible = true;
	
	/**
	 * One-shot reply handler for a song info request: it unsubscribes on its first message, and on
	 * success pops a PlayerFragment that is already showing so the new player takes its place
	 * instead of stacking on it.
	 */
	private Handler getSongInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			// unsubscribing from request
			Cloud.INSTANCE.unsubscribe(this);
			// checking result
			if (msg.what == Cloud.FAIL) {
				Log.d("Utils", "get Song failed");
			} else {
				if (contentFragment instanceof PlayerFragment) {
					UserApplication.getInstance().getFragmentManager().popBackStack();
				} 
				showFragment(new PlayerFragment<Song>((Song)msg.obj) ,R.string.etarab, true);
			}
		}
	};
	
	/**
	 * One-shot reply handler for the saved-password login; whatever the result, it starts the
	 * hourly follow-count timer.
	 */
	private Handler sign_in_handler = new Handler() {
		public void handleMessage(Message msg) {
			// unsubscribing from request
			Cloud.INSTANCE.unsubscribe(this);
			getFollowCount();
		}
	};
	
	/**
	 * msg.what carries the scroller's current Y offset in pixels (0 when shown, negative while
	 * hiding), applied as top margin to both the top bar and the padding view so the content below
	 * moves with the bar; computeScroll then posts the next step, looping until the scroll ends.
	 */
	private final Handler topSlideHandler = new Handler() {
		public void handleMessage(Message msg) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTopView
					.getLayoutParams();
			params.topMargin = msg.what;
			mTopView.setLayoutParams(params);

			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) padding
					.getLayoutParams();
			params1.topMargin = msg.what;
			padding.setLayoutParams(params1);

			computeScroll();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserApplication.getInstance().setActivity(this);

		if(UserApplication.getInstance().needToMigrate()){
			startActivity(new Intent(this, MigrationActivity.class));
			finish();
		}else{
			setContentView(R.layout.main);
			
			// The Scroller only computes offsets over time; topSlideHandler applies them to the
			// layout.
			mScroller = new Scroller(this);
	
			content = findViewById(R.id.content);
			content.setOnClickListener(new EmptyClickListener());
			mTopView = (RelativeLayout) findViewById(R.id.top_menu);
			padding = findViewById(R.id.padding);
			fragmentHolder = findViewById(R.id.fragment_content);
			View menu = findViewById(R.id.menu);
			titleView = (TextView) findViewById(R.id.window_title);
	
			// Width feeds the hidden-state layout width and height feeds the player-button zone in
			// SwipeListener; both are re-read on configuration change.
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = getWindowManager().getDefaultDisplay().getHeight();
			menuWidth = getResources().getDimension(R.dimen.menu_width);
	
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) menuWidth,
					FrameLayout.LayoutParams.MATCH_PARENT);
			menu.setLayoutParams(params);
	
			// Order matters: the animations need menuWidth and the screen size computed above, and
			// setupScreen may call showFragment before setupButtons has assigned playButton, which
			// is why showFragment checks it for null.
			setupAnimations();
			setupScreen();
			setupButtons();
	
			gestureDetector = new GestureDetector(this, new SwipeListener());
	
			menuFragment = (EtarabFragment) getSupportFragmentManager().findFragmentById(R.id.menu);
			
			// A null holder tag means no replacement is pending, so after a pop the fragment now
			// in the container becomes contentFragment and gives the title; while a showFragment
			// swap is pending, contentFragment already points at the new fragment and is left
			// alone.
			getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					Log.d(TAG, "Back stack changed. showingFragment: " + fragmentHolder.getTag());
					
					int backStackSize = getSupportFragmentManager().getBackStackEntryCount();
					if (fragmentHolder.getTag() == null) {
						contentFragment = (EtarabFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_content);
						if (contentFragment != null) {
							setNavigationTitle(contentFragment.getTitle());
						}
					}
					
					// The icon matches what the toggle click does: list icon when the stack is
					// empty (opens the menu), back arrow otherwise (pops).
					toggleButton.setImageResource(backStackSize == 0 ? R.drawable.homescreen_list_btn_selector
							: R.drawable.homescreen_back_button_arrows_selector);

					playButton.setToAngleZero(!(contentFragment instanceof PlayerFragment));
				}
			});
	
			// The reply object is either an Exception, which is only logged, or a Boolean
			// subscription flag deciding whether the ad is hidden.
			onHasSubscription = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.obj instanceof Exception) {
						Exception exc = (Exception) msg.obj;
						Log.e(TAG, "Error", exc);
					} else {
						Boolean has = (Boolean) msg.obj;
						hideAdIfValidSubscription(has);
					}
				}
			};
			
			getFollowHandler = new GetFollowHandler();
			
			timerHandler = new TimerHandler();
			
			//init GCM
			GCMUtil.handleGCM(getApplicationContext());
			
			// A push intent that launched the activity asks for its song, whose reply opens the
			// player.
			if (getIntent() != null && getIntent().getBooleanExtra(PUSH, false)){
				handleSong((PushMessage) getIntent().getSerializableExtra(PUSH_MESSAGE));
			}
			
		}
	}
	
	/**
	 * Assumes the fragment in the menu container is a MenuFragment.
	 */
	public void updateMenuFragment(){
		((MenuFragment) menuFragment).update();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The slide animations and their layout params depend on the screen width, so they are
		// rebuilt; setupAnimations reapplies the layout for the current hidden state.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		setupAnimations();
	}

	public void setNavigationTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * -1 means no title, leaving the current text in place.
	 */
	public void setNavigationTitle(int title) {
		if(title!=-1){
			titleView.setText(title);
		}
	}

	/**
	 * A true holder tag marks a pending swap; with the menu open the holder is hidden and the
	 * content slides back, and ContentAnimationListener.onAnimationEnd does the swap, otherwise it
	 * happens at once. The title and play button update right away either way.
	 */
	public void showFragment(EtarabFragment fragment, int title, boolean addToBackStack) {
		fragmentHolder.setTag(true);
			
		contentFragment = fragment;
		fragment.setTitle(title);
		this.addToBackStack = addToBackStack;
		
		setNavigationTitle(contentFragment.getTitle());
		if(playButton != null){
			playButton.setToAngleZero(!(contentFragment instanceof PlayerFragment));
		}
		
		if (hidden) {
			fragmentHolder.setVisibility(View.GONE);
			content.startAnimation(showContent);
		} else {
			replaceCurrentFragment();
		}
	}

	/**
	 * Without addToBackStack the whole back stack is popped first, so the new fragment becomes the
	 * root and the toggle shows the menu icon. Clearing the tag before committing lets the
	 * back-stack listener resync later pops, and commitAllowingStateLoss lets the commit go
	 * through even after state has been saved.
	 */
	private void replaceCurrentFragment() {
		if (!addToBackStack) {
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} 

		fragmentHolder.setTag(null);
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		trx.replace(R.id.fragment_content, contentFragment);
		
		if (addToBackStack) {
			Log.d(TAG, "Adding to back stact fragment with name: " + contentFragment.getClass().getName());
			trx.addToBackStack(contentFragment.getClass().getName());
		}	
		
		trx.commitAllowingStateLoss();
	}
	
	public void hideTopView() {
		toggleTopAnimations(false);
	}
	
	public void showTopView() {
		toggleTopAnimations(true);
	}

	@Override
	public void onBackPressed() {
		if (contentFragment != null && contentFragment instanceof PlayAdFragment){
			showTopView();
			super.onBackPressed();
		} else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			showExitDialog();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra(OPEN_PLAYER, false) && !(contentFragment instanceof PlayerFragment)) {
			showFragment(new PlayerFragment<Song>(), R.string.etarab, true);
		} else if (intent.getBooleanExtra(OPEN_DOWNLOADING_NOW, false) && !(contentFragment instanceof DownloadingNowFragment)) {
			showFragment(new DownloadingNowFragment(), R.string.downloading_now, true);
		} else if (intent.getBooleanExtra(PUSH, false)){
			handleSong((PushMessage) intent.getSerializableExtra(PUSH_MESSAGE));
		} else if(checkHttpFilter(intent)){
			handleHttpFilter(intent);
		}
	}
	
	/**
	 * Subscribes before sending the request so the reply cannot arrive unheard; getSongInfoHandler
	 * removes itself when it answers.
	 */
	private void handleSong(PushMessage message) {
		Cloud.INSTANCE.subscribe(RequestType.GET_SONG_INFO, getSongInfoHandler);
		Cloud.INSTANCE.getSongInfo(message.getId());
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerButtonUpdater = new PlayerButtonUpdater();
		UserApplication.getInstance().getPlayer(new OnGetPlayer() {
			@Override
			public void onGetPlayer(PlayerService player) {
				MainActivity.this.player = player;
				playerButtonUpdater.sendEmptyMessage(0);
				if(player.getState() != PlayerService.State.IDLE){
					playButton.setVisibility(View.VISIBLE);
				}
				player.addOnStateChangeListener(playerButtonUpdater);
			}
		});
		// These subscriptions last until onStop removes them.
		Cloud.INSTANCE.subscribe(RequestType.HAS_SUBSCRIPTION, onHasSubscription);
		Cloud.INSTANCE.subscribe(RequestType.GET_FOLLOW_COUNT, getFollowHandler);
		
		manageAds();
		manageAuthentication();
	}
	
	/**
	 * The timer fetches the count at once and then every hour until onStop clears its pending
	 * messages.
	 */
	public void getFollowCount(){
		//starting timer handler
		timerHandler.sendEmptyMessage(0);
	}

	/**
	 * Refreshes menu, title, activity label and content texts after a language switch;
	 * contentFragment must be non-null.
	 */
	public void onLanguageChange() {
		menuFragment.onLanguageChange();
		setNavigationTitle(contentFragment.getTitle());
		setTitle(R.string.etarab_music);
		contentFragment.onLanguageChange();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
	
	public AdView getAdView() {
		return (AdView) findViewById(R.id.adView);
	}

	/**
	 * Services are stopped and the session and request cache cleared before the activity finishes.
	 */
	public void exit() {
		Log.d(TAG, "Exiting application");
		
		stopServices();
		
		Cloud.INSTANCE.logout();
		Cloud.INSTANCE.clearRequestCache();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static list-position cache kept by BrowseFragment.
		BrowseFragment.clearListPositionsCache();
	}

	@Override
	protected void onStop() {
		// Nulling player also ends the PlayerButtonUpdater loop on its next tick, since
		// handleMessage only reposts while player is set.
		super.onStop();
		
		if (player != null) {
			player.removeOnStateChangeListener(playerButtonUpdater);
			player = null;
		}
		
		Cloud.INSTANCE.unsubscribe(onHasSubscription);
		Cloud.INSTANCE.unsubscribe(getFollowHandler);
		timerHandler.removeMessages(0);
		UserApplication.getInstance().unbindService();
		
		Log.d(TAG, "Activity onStop");
	}

	/**
	 * Ads are requested only when online.
	 */
	private void manageAds() {
		if (UserApplication.getInstance().isOnline()) {
			AdView adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}
	}
	
	/**
	 * Nothing happens offline. Otherwise: an existing session fetches the follow count; a
	 * remembered password logs in and fetches it from sign_in_handler; an active Facebook session
	 * logs in through it; with none of these the ad is shown.
	 */
	private void manageAuthentication() {
		if (UserApplication.getInstance().isOnline()) {
			if(Cloud.INSTANCE.isLoggedIn()){
				Utils.getFollowCount();
			}else if (Preferences.isRememberMe() && Preferences.getPreferences().contains("PASSWORD")) {
				//login with password needed
				Log.d(TAG, "Has password, login with password");
				SharedPreferences userPrefs = Preferences.getPreferences();
				Cloud.INSTANCE.subscribe(RequestType.SIGN_IN, sign_in_handler);
				Cloud.INSTANCE.login(userPrefs.getString("USERNAME", ""), userPrefs.getString("PASSWORD", ""));
			} else if (FacebookUtils.INSTANCE.isLoggedIn()) {
				Log.d(TAG, "Facebook is active, log in via facebook");
				FacebookUtils.INSTANCE.loginFacebookToEtarab();
				Utils.getFollowCount();
			} else{
				hideAdIfValidSubscription(false);
			}
		}
	}
	
	/**
	 * true hides the ad view, false shows it.
	 */
	public void hideAdIfValidSubscription(boolean valid) {
		//hiding ad view for a valid subscription
		findViewById(R.id.adView).setVisibility(valid ? View.GONE : View.VISIBLE);
	}

	/**
	 * contentFragment is non-null when the activity is recreated with its fragment restored. With
	 * none, a root fragment (Just Arrived, or a no-internet message when offline) is added without
	 * a back-stack entry before any song link is handled.
	 */
	private void setupScreen() {
		contentFragment = (EtarabFragment) 
									getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		
		if (getIntent().getBooleanExtra(OPEN_PLAYER, false)) {
			if(!(contentFragment instanceof PlayerFragment)){
				showFragment(new PlayerFragment<Song>(), R.string.etarab, true);
			}
		}else if (getIntent().getBooleanExtra(OPEN_DOWNLOADING_NOW, false)){
			if(!(contentFragment instanceof DownloadingNowFragment)){
				showFragment(new DownloadingNowFragment(), R.string.downloading_now, true);
			}
		}else if(contentFragment == null){
			contentFragment = UserApplication.getInstance().isOnline() ? 
																MenuItem.JUST_ARRIVED.getFragment()
															: MessageFragment.createNoInternetFragment();
			contentFragment.setTitle(MenuItem.JUST_ARRIVED.getTitle());
			
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.add(R.id.fragment_content, contentFragment).commit();
	
			setNavigationTitle(contentFragment.getTitle());
			
			if(checkHttpFilter(getIntent())){
				handleHttpFilter(getIntent());
			}
		}else if (getIntent().getBooleanExtra(PUSH, false)){
			handleSong((PushMessage) getIntent().getSerializableExtra(PUSH_MESSAGE));
		} else if(checkHttpFilter(getIntent())){
			handleHttpFilter(getIntent());
		} else {
			setNavigationTitle(contentFragment.getTitle());
		}
	}
	
	private boolean checkHttpFilter(Intent intent) {
		boolean http_filter = false;
		if (intent != null && (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW))) {
			Uri uri = intent.getData();
			String strUri = uri.toString();
			http_filter = strUri.contains("etarab://song/") ? true : false;
		}
		return http_filter;
	}

	private void handleHttpFilter(Intent intent) {
		String path = intent.getData().getPath();
		String id = path.substring(1);
		if (id != null && !id.trim().equals("")) {
			handleSong(PushMessage.createMessage(id));
		}
	}

	/**
	 * At the root the toggle opens or closes the menu; with back-stack entries it acts as back.
	 */
	private void setupButtons() {
		toggleButton = (ImageView) findViewById(R.id.toggle_menu);
		boolean stackIsEmpty = getSupportFragmentManager().getBackStackEntryCount() == 0;
		toggleButton.setImageResource(stackIsEmpty ? R.drawable.homescreen_list_btn_selector
				: R.drawable.homescreen_back_button_arrows_selector);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					toggleMenu();
				} else {
					getSupportFragmentManager().popBackStack();
				}
			}
		});
		playButton = (PlayProgressButton) findViewById(R.id.player);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the player or playlist showing, the play button goes back instead of
				// opening another player.
				if ((contentFragment instanceof PlayerFragment) || (contentFragment instanceof PlaylistFragment)){
					getSupportFragmentManager().popBackStack();
					} else {
					showFragment(new PlayerFragment<Song>() ,R.string.etarab, true);
				}
			}
		});
		
		playButton.setToAngleZero(!(contentFragment instanceof PlayerFragment));
	}

	/**
	 * hideContent moves the content right by menuWidth; showContent moves it left by menuWidth
	 * from the hidden margin. Neither keeps its end position, so onAnimationEnd applies it as
	 * layout params: with menuWidth 240, hiding slides 0 to 240 and then sets a 240 left margin.
	 */
	private void setupAnimations() {
		ContentAnimationListener alistener = new ContentAnimationListener();

		hideContent = new TranslateAnimation(0, menuWidth, 0, 0);
		hideContent.setDuration(DURATION_MENU_ANIMATION);
		hideContent.setAnimationListener(alistener);

		showContent = new TranslateAnimation(0, -menuWidth, 0, 0);
		showContent.setDuration(DURATION_MENU_ANIMATION);
		showContent.setAnimationListener(alistener);

		content.setLayoutParams(hidden ? alistener.hiddenState : alistener.visibleState);
	}

	private void computeScroll() {
		// While the scroller is still running, post the next offset to the handler a frame later
		if (mScroller.computeScrollOffset()) {
			topSlideHandler.sendEmptyMessageDelayed(mScroller.getCurrY(), 16);
		}
	}

	/**
	 * Hiding scrolls from the current Y to -50dp (with density 2, from 0 the distance is -100 px);
	 * showing scrolls back to 0, both over 500 ms. Starting from the current Y lets a reversal
	 * mid-slide continue from where the bar is.
	 */
	private void toggleTopAnimations(boolean show) {
		if (topVisible == show)
			return;

		topVisible = show;

		if (!show) {
			mScroller.startScroll(0, mScroller.getCurrY(), 0, -(int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
							getResources().getDisplayMetrics())
					- mScroller.getCurrY(), 500);
		} else {
			mScroller.startScroll(0, mScroller.getCurrY(), 0, -mScroller
					.getCurrY(), 500);
		}

		computeScroll();
	}
	
	/**
	 * The menu texts are refreshed each time it opens.
	 */
	private void toggleMenu() {
		content.startAnimation(hidden ? showContent : hideContent);

		if (!hidden) {
			menuFragment.onLanguageChange();
		}
	}

	private void showExitDialog() {
		Utils.showQuestionDialog(R.string.confirm_exit, R.string.yes, R.string.no, new ExitAction());
	}

	private void stopServices() {
		stopService(new Intent(this, PlayerService.class));
		stopService(new Intent(this, DownloadService.class));
	}
	
	/**
	 * Its layout params take screenWidth and menuWidth when constructed, so setupAnimations builds
	 * a new listener each time those change. The hidden state keeps the full screen width with a
	 * menuWidth left margin, pushing the content partly off screen.
	 */
	private class ContentAnimationListener implements Animation.AnimationListener {
		private FrameLayout.LayoutParams hiddenState = new FrameLayout.LayoutParams(
				screenWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);

		private FrameLayout.LayoutParams visibleState;
		{
			hiddenState.setMargins((int) menuWidth, 0, 0, 0);

			visibleState = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
			visibleState.setMargins(0, 0, 0, 0);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Performs the swap that showFragment left pending while the menu was open.
			if (fragmentHolder.getTag() != null) {
				replaceCurrentFragment();
			}

			content.clearAnimation();
			// The finished animation decides the new state: the hide animation means the menu is
			// now open.
			hidden = animation == hideContent;
			content.setLayoutParams(hidden ? hiddenState : visibleState);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Only flings toggle the menu; onScroll claims matching drags so children do not scroll
	 * meanwhile. With the menu closed a swipe must start within zoneWidth of the left edge and, on
	 * the player, above its bottom quarter (screenHeight 800 excludes starts below 600); with it
	 * open, any start right of the menu counts.
	 */
	private class SwipeListener implements GestureDetector.OnGestureListener {
		private float zoneWidth = getResources().getDimension(R.dimen.swipe_start_zone_width);

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float dx = Math.abs(e2.getX() - e1.getX());
			float dy = Math.abs(e2.getY() - e1.getY());

			boolean result = isToggleMenuSwipe(e1.getX(), e1.getY(), dx, dy);
			if (result) {
				toggleMenu();
			}

			return result;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return isToggleMenuSwipe(e1.getX(), e1.getY(), distanceX, distanceY);
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		private boolean isToggleMenuSwipe(float startx, float starty, float dx, float dy) {
			return isInsideDraggableZone(startx, starty) && isHorizontal(dx, dy);
		}

		/**
		 * Horizontal means dx more than twice dy, e.g. 90 against 30 gives 3; dy == 0 is checked
		 * first and counts as horizontal.
		 */
		private boolean isHorizontal(float dx, float dy) {
			return dy == 0 || (Math.abs(dx) / Math.abs(dy)) > 2;
		}

		private boolean isInsideDraggableZone(float startx, float starty) {
			boolean inPlayerButtonsZone = false;
			if(contentFragment instanceof PlayerFragment){
				inPlayerButtonsZone = starty > screenHeight * 0.75;
			}
			
			if (hidden) {
				return startx > menuWidth;
			} else {
				return startx < zoneWidth && !inPlayerButtonsZone;
			}
		}
	}

	/**
	 * Static, so the serializable action given to the dialog holds no reference to this activity
	 * and goes through the application instead.
	 */
	public static class ExitAction implements SerializableRunnable {
		@Override
		public void run() {
			UserApplication.getInstance().exit();
		}
	}

	/**
	 * Posts itself a message every second to refresh the progress ring, and on player state
	 * changes shows the button and marks whether the current song exists as a local file.
	 */
	private class PlayerButtonUpdater extends Handler implements PlayerService.OnStateChangedListener {
		public void handleMessage(Message msg) {
			if (player != null) {
				updateButton();
				sendEmptyMessageDelayed(0, PLAYER_UPDATE_FREQUENCY);
			}
		}

		@Override
		public void onStateChanged(PlayerService.State oldState, PlayerService.State newState) {
			if (oldState == PlayerService.State.IDLE || player == null) {
				playButton.setVisibility(View.VISIBLE);
			}
			
			if(newState == PlayerService.State.STARTED || newState == PlayerService.State.PREPARING){
				PlaySong playSong = player.getCurrentSong();
				
				if(playSong != null){
					File localSong = FileUtils.INSTANCE.getSong(playSong.getId());
					playButton.setLocalSong(localSong.exists());
					playButton.invalidate();
				}
			}
		}

		private void updateButton() {
			int[] info = player.getPositionInfo();
			if (info != null) {
				// Percent of position over length in integer math: 30000 of 120000 gives 25.
				int progress = info[0] * 100 / info[1];
				playButton.setProgress(progress);
			} else {
				playButton.setProgress(0);
			}
		}
	}
	
	/**
	 * Stays subscribed from onStart to onStop and stores each reported count in the application.
	 */
	private static class GetFollowHandler extends Handler {
		public void handleMessage(Message msg) {
			// checking result
			if (msg.what == Cloud.FAIL) {
				Log.d("Utils", "get followCount failed");
			} else {
				//save follow count to Application
				Follow follow = (Follow)msg.obj;
				UserApplication.getInstance().setArtistFollowCount(follow.getCount());
			}		
		}
	}
	
	/**
	 * Only what == 0 messages count, which are the ones onStop removes to stop the hourly loop.
	 */
	private static class TimerHandler extends Handler {
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				Utils.getFollowCount();

				// repeat every hour (3600000 ms)
				sendEmptyMessageDelayed(0, 3600000);
			}
		}
	}
}
