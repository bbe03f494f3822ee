/*
 * Plays a landscape video ad that stands between the user and a download, and can first ask for
 * gender and birth date. Build it with newFragment, because onCreate reads the ad mode, download
 * id and item type from its arguments. startPlay pauses the player service and stops queued
 * downloads, then adds the VideoView. A countdown shows the seconds left until the skip button
 * appears at 10 s. Skip, cancel or the natural end all go through onVideoFinish(boolean), which
 * restores the player and downloads, continues the download only for skip or end, returns to
 * portrait and pops the back stack.
 */
package com.evmefen.etarab.fragments;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evmefen.etarab.Download;
import com.evmefen.etarab.MainActivity;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.ViewUtils;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.SongDownloadDao;
import com.evmefen.etarab.entities.AdMode;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.PlaySong;
import com.evmefen.etarab.entities.SongDownload;
import com.evmefen.etarab.services.OnGetPlayer;
import com.evmefen.etarab.services.PlayerService;
import com.evmefen.etarab.views.VideoView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("NewApi")
public class PlayAdFragment  extends EtarabFragment implements MediaPlayer.OnBufferingUpdateListener, View.OnClickListener, DatePicker.OnDateChangedListener, RadioGroup.OnCheckedChangeListener, VideoView.OnFinishListener, VideoView.OnRotateListener{
	private ViewGroup ad;
	private AdMode  mode;
	private VideoView videoView;
	/**
	 * This is set later by the getPlayer callback, so it may still be null when stopDownload runs;
	 * then the player is simply not paused.
	 */
	private PlayerService<PlaySong> service;
	/**
	 * This is true only if this fragment paused the player, so resumeDownload never resumes
	 * playback it did not stop.
	 */
	private boolean pausedPlayer;
	private boolean pausedDownloads;
	private Button	skip;
	private String downloadId;
	private SongDownloadDao downloadDao;
	private DatabaseHelper databaseHelper;
	private Button cancel;
	private Button submit;
	private RadioGroup gender;
	private DatePicker picker;
	/**
	 * This stays false until a radio button is checked, so a form submitted without a choice sends
	 * "M".
	 */
	private boolean female;
	private String url;
	private View updateGender;
	private TextView tips;
	private ItemType type;
	@SuppressLint("HandlerLeak")
	private Handler addVideoView = new Handler(){
		public void handleMessage(Message msg) {
			videoView = new VideoView(UserApplication.getInstance().getActivity());
			videoView.setOnBufferingUpdateListener(PlayAdFragment.this);
			videoView.setOnFinishListener(PlayAdFragment.this);
			videoView.setMode(mode);
			videoView.setVideo(Uri.parse(mode.getUrl()));
			videoView.setZOrderMediaOverlay(true);
			LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			ad.addView(videoView, params);
			
		};
	};
	@SuppressLint("HandlerLeak")
	private Handler updateGenderHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Unsubscribing first means later UPDATE_GENDER replies no longer reach this handler.
			Cloud.INSTANCE.unsubscribe(this);
			ViewUtils.INSTANCE.closeProgressDialog();
			// msg.obj must be a Boolean. On failure the form stays visible, so the user can submit
			// again.
			boolean success = (Boolean) msg.obj;
			if(success){
				startPlay();
						
			}
		}

	};
	/**
	 * Downloads and playback are stopped before the video view is queued, so the ad does not
	 * compete with them.
	 */
	private void startPlay(){
		stopDownload();
		updateGender.setVisibility(View.GONE);
		addVideoView.sendEmptyMessage(0);
	}
	public PlayAdFragment() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments bring the ad and the download back when the fragment is recreated.
		this.mode = (AdMode) getArguments().getSerializable("mode");
		this.downloadId = getArguments().getString("downloadId");
		this.type = (ItemType) getArguments().getSerializable("type");
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view =(ViewGroup) inflater.inflate(R.layout.play_ad_layout, container, false);
		// The landscape lock is undone in onVideoFinish, which sets portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		ad = (ViewGroup) view.findViewById(R.id.ad);
		skip = (Button) view.findViewById(R.id.skip);
		skip.setOnClickListener(this);
		tips = (TextView) view.findViewById(R.id.tips);
		
		updateGender = view.findViewById(R.id.update);
		gender =  ((RadioGroup) view.findViewById(R.id.gender));
		gender.setOnCheckedChangeListener(this);
		picker =(DatePicker) view.findViewById(R.id.date);
		Calendar calendar = Calendar.getInstance();
		// The picker opens on today, and this fragment receives every change in onDateChanged.
		picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			picker.setCalendarViewShown(false);
			// On API 11 and later, the max date blocks future dates. Older versions are handled in
			// onDateChanged.
			picker.setMaxDate(calendar.getTimeInMillis());
		}
		
		cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		submit = (Button) view.findViewById(R.id.submit);
		submit.setOnClickListener(this);
		UserApplication.getInstance().getPlayer(new OnGetPlayer() {
			
			@Override
			public void onGetPlayer(PlayerService player) {
				service=player;
				
			}
		});
		((MainActivity)UserApplication.getInstance().getActivity()).hideAdIfValidSubscription(true);	
		// With isGetMoreInfo the video waits for the form, and updateGenderHandler starts it after a
		// successful submit.
		if(mode.isGetMoreInfo()){
			updateGender.setVisibility(View.VISIBLE);
		}else{
			startPlay();
		}
		return view;
		
	}
	@Override
	public void rotate(boolean isVertical) {
		
	}
	private void stopDownload(){
		// This pauses only a player that is actually playing, and it records that fact so the
		// player can be resumed afterwards.
		if(service!=null && service.isPlaying()){
			pausedPlayer = true;
			service.pause();
		}
		((MainActivity)UserApplication.getInstance().getActivity()).hideTopView();
		((MainActivity)UserApplication.getInstance().getActivity()).hideAdIfValidSubscription(true);
		databaseHelper = OpenHelperManager.getHelper(getActivity(),
				DatabaseHelper.class);
		downloadDao = databaseHelper.getSongDownloadDao();
		List<SongDownload> waiting = downloadDao.queryForState(SongDownload.State.WAITING);
		List<SongDownload> downloading = downloadDao.queryForState(SongDownload.State.DOWNLOADING);
		// WAITING and DOWNLOADING entries both become STOPPED, and pausedDownloads marks that
		// they must be requeued.
		if(waiting.size()>0 || downloading.size()>0){
			pausedDownloads=true;
			downloadDao.changeState(SongDownload.State.WAITING, SongDownload.State.STOPPED);
			downloadDao.changeState(SongDownload.State.DOWNLOADING, SongDownload.State.STOPPED);
			Download.INSTANCE.notifyDownloadsChanged();
		}
	}
	
	private void resumeDownload(){
		if(service!=null && pausedPlayer){
			service.resume();
		}
		((MainActivity)UserApplication.getInstance().getActivity()).showTopView();
		((MainActivity)UserApplication.getInstance().getActivity()).hideAdIfValidSubscription(false);
		// Downloads are requeued only when stopDownload actually stopped some, so a run that found
		// nothing to stop leaves the queue untouched.
		if(pausedDownloads){
			databaseHelper = OpenHelperManager.getHelper(getActivity(),
					DatabaseHelper.class);
			downloadDao = databaseHelper.getSongDownloadDao();
			
			downloadDao.changeState(SongDownload.State.STOPPED, SongDownload.State.WAITING);
			Download.INSTANCE.notifyDownloadsChanged();
		}
	}
	@Override
	public void onClick(View v) {
		// Skip counts as a normal finish and continues the download. Cancel does not.
		if(R.id.skip ==v.getId()){
			onVideoFinish(true);
		}else if(R.id.cancel ==v.getId()){
			onVideoFinish(false);
		}else if(R.id.submit ==v.getId()){
			submitUpdate();
		}

	}
	private void submitUpdate(){
		String gender ;
		if(female){
			gender = "F";
		}else{
			gender = "M";
		}
		String date ;
		// The month is zero-based in DatePicker, hence the +1, and nothing is zero-padded: year
		// 2000, month 0, day 5 gives "2000-1-5".
		date = picker.getYear()+"-"+(picker.getMonth()+1)+"-"+picker.getDayOfMonth();
		// The handler subscribes before the request is sent, so the reply cannot arrive unheard.
		Cloud.INSTANCE.subscribe(RequestType.UPDATE_GENDER, updateGenderHandler);
		Cloud.INSTANCE.updateGender(gender, date);
		ViewUtils.INSTANCE.createProgressDialog("submit .....");
	}
	
	/**
	 * Every PlayAdFragment should come from here, since onCreate expects all three arguments to be
	 * present.
	 */
	public static PlayAdFragment newFragment(AdMode mode, ItemType type, String id){
		Bundle args = new Bundle();
		args.putSerializable("mode", mode);
		args.putString("downloadId", id);
		args.putSerializable("type", type);
		PlayAdFragment fragment = new PlayAdFragment();
		fragment.setArguments(args);
		return fragment;
	}
	public void onVideoFinish(boolean isNormal) {
		// Pending countdown messages are removed before videoView is nulled, because the countdown
		// handler reads videoView.
		countdownHandler.removeMessages(1);
		resumeDownload();
		videoView = null;
		if(isNormal){
			Toast.makeText(getActivity(), R.string.downloading_ad, 3000).show();
			// The paused download resumes only after a normal finish, using the type and id from
			// the arguments.
			Download.INSTANCE.continueDownloadAfterPurchasing(type, downloadId);
		}
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Two pops are made: popBackStack(0,0) and then a plain popBackStack().
		UserApplication.getInstance().getFragmentManager().popBackStack(0,0);
		UserApplication.getInstance().getFragmentManager().popBackStack();
		
	}
	@Override
	public void onStart() {
		super.onStart();
		
	}
	@Override
	public void onLanguageChange() {
		((TextView)getView().findViewById(R.id.enter_date)).setText(R.string.enter_date);
		((TextView)getView().findViewById(R.id.enter_gender)).setText(R.string.enter_gender);
		((TextView)getView().findViewById(R.id.female)).setText(R.string.female);
		((TextView)getView().findViewById(R.id.male)).setText(R.string.male);
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.female){
			female = true;
		}else{
			
			female = false;
		}
	
		
	}
	@Override
	public void onVideoFinish() {
		// The video playing to its end is treated like a skip, so the download continues.
		onVideoFinish(true);
		
	}
	@Override
	public void onVideoStart() {
		ViewUtils.INSTANCE.closeProgressDialog();
		// The first countdown tick runs at once, and each tick schedules the next.
		countdownHandler.sendEmptyMessage(1);
		
	}
	/**
	 * Each tick shows the whole seconds left, using integer division: at 3400 ms, 10-3 gives "7s".
	 * Once the position reaches 10000 ms, the skip button appears and the ticks stop. Otherwise
	 * the handler posts itself again one second later.
	 */
	private Handler countdownHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			int time = videoView.getCurrentPosition();
			tips.setVisibility(View.VISIBLE);
			tips.setText(10-time/1000+"s");
			if(time >= 10000){
				
				skip.setVisibility(View.VISIBLE);
				tips.setVisibility(View.GONE);
				removeMessages(1);
			}else{
				sendEmptyMessageDelayed(1, 1000);
			}
		};
	};
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.YEAR, year);
		now.set(Calendar.MONTH, monthOfYear);
		now.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		Calendar today = Calendar.getInstance();
		// Below API 11 there is no max date, so a future pick is reset to today and the February
		// checks are skipped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (now.after(today)) {
				int currentYear = today.get(Calendar.YEAR);
				int currentMonth = today.get(Calendar.MONTH);
				int currentDay = today.get(Calendar.DAY_OF_MONTH);
				view.init(currentYear, currentMonth, currentDay, this);
				return;
			}
		}

		// Leap-year test uses the picked year. today only supplies a GregorianCalendar to ask.
		boolean isLeapYear = ((GregorianCalendar) today).isLeapYear(year);
		// In a leap year, a February day above 29 is clamped to 29. Month 1 here means February,
		// since months are zero-based.
		if (isLeapYear && monthOfYear == 1 && dayOfMonth > 29 ) {
			dayOfMonth = 29;
			view.init(year, monthOfYear, dayOfMonth, this);
		}
		else if (isLeapYear && monthOfYear == 1) {
			view.init(year, monthOfYear, dayOfMonth, this);
		}
		// 2、非闰年且是2月时，不论日是29、30、还是31，都将月份置为2月28
		else if (!isLeapYear && monthOfYear == 1 && dayOfMonth > 28) {
			dayOfMonth = 28;
			view.init(year, monthOfYear, dayOfMonth, this);
		}
		else if (!isLeapYear && monthOfYear != 1
				&& (monthOfYear + 1) % 2 == 0 && dayOfMonth > 30) {
			if (monthOfYear != 7 && monthOfYear != 6) {
				dayOfMonth = 30;
				view.init(year, monthOfYear, dayOfMonth, this);
			}
		}
		else if (monthOfYear != 1 && (monthOfYear + 1) % 2 == 0
				&& dayOfMonth > 30) {
			if (monthOfYear != 7 && monthOfYear != 6) {
				dayOfMonth = 30;
				view.init(year, monthOfYear, dayOfMonth, this);
			}
		}
	}
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Buffering progress is shown only while the video is not playing. At 100% the tips text
		// is hidden again.
		if(!mp.isPlaying()){
			tips.setVisibility(View.VISIBLE);
			tips.setText("Loading"+percent+"%");
			if(percent==100){
				tips.setVisibility(View.GONE);
			}
		}
	}

}
