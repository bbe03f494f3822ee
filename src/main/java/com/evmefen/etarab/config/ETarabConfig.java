package com.evmefen.etarab.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.evmefen.etarab.activity.AboutActivity;
import com.evmefen.etarab.activity.FeedActivity;
import com.evmefen.etarab.activity.MainApplicationActivity;
import com.evmefen.etarab.activity.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Config file with all available setting, use it for change default setting
 * 
 * 
 */
public class ETarabConfig {

	/**
	 * 
	 * Flag of the development. Switch On/OFF log messages
	 */
	public static final boolean IS_DEVELOPMENT_MODE = false;

	// Relative URL
	private static final String BASE_SECURED_URL = "https://secure.example/";
	/**
	 * Preview file names are appended to this base, so it must keep its trailing slash.
	 */
	private static final String BASE_PREVIEW_URL = "http://music.example/studio/mp3/";

	public static String getHomeURL() {
		return "http://music.example/iphone";
	}

	public static String getBasePreviewURL() {
		return BASE_PREVIEW_URL;
	}

	public static String getBaseSecuredURL() {
		return BASE_SECURED_URL;
	}

	/**
	 * Server authorization
	 */
	public static char[] getBasicAuthorization() {
		return "YOUR_USERNAME:YOUR_PASSWORD".toCharArray();
	}

	public static String getMp3Quality(Context context) {
		// Empty suffix for high quality, "_LowBPS" otherwise; high quality is the default.
		return isHighQuality(context) ? "" : "_LowBPS";
	}

	public static String getRSSSource() {
		return "http://www.alraynews.com/RSS-Fashion.xml";
	}

	/**
	 * 
	 * @return path to media
	 */
	public static String getMediaPath() {
		// Uses external storage only when mounted, otherwise the app cache dir; the result always
		// ends with a separator.
		if (Environment.getExternalStorageState() != null
				&& Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().getPath()
					+ File.separator + "eTarabMusic" + File.separator;
		}
		return MainApplicationActivity.getInstance().getCacheDir().getPath()
				+ File.separator + "eTarabMusic" + File.separator;

	}

	/**
	 * 
	 * @return path to the file where all log message stroing
	 */
	public static String getLogFilePath() {
		// Relies on getMediaPath ending with a separator.
		return getMediaPath() + "eTarab.log";
	}

	private static SharedPreferences getPreferences(Context context) {
		// One private preferences file named after the package holds every setting here.
		return context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
	}
	
	
	/**
	 * 
	 * Set as active tab index.
	 * 
	 * @param currentTab
	 * @return true if setting success
	 */
	public static boolean setActiveTab(Context ctx, int currentTab){
		// commit writes synchronously and returns whether the write succeeded.
		return getPreferences(ctx).edit()
				.putInt(KEY_ACTIVE_TAB_INDEX, currentTab).commit();
	}
	
	/**
	 * 
	 * @return index of the active tab, start from 0
	 */
	public static int getActiveTabIndex(Context ctx) {
		return getPreferences(ctx).getInt(KEY_ACTIVE_TAB_INDEX, 0);
	}

	/**
	 * 
	 * @return list<?> with class of the additional activity (tab)
	 */
	public static List<Class<? extends Activity>> getAdditionalTabList() {
		// A new list on every call; tabs are added in this order.
		List<Class<? extends Activity>> list = new ArrayList<Class<? extends Activity>>();
		list.add(FeedActivity.class);
		// add more tab here
		list.add(SettingsActivity.class);
		list.add(AboutActivity.class);
		return list;
	}

	
	
	// Setting for format view
	/**
	 * Default data format
	 * @return date format
	 */
	public static String getDateFormat(){
		return "MM/dd/yy";
	}
	
	/**
	 * Default time format
	 * @return time format
	 */
	public static String getTimeFormat(){
		// Minutes and seconds, so 185000 ms formats as "03:05".
		return "mm:ss";
	}
	
	/**
	 * Default format of the date and time
	 */
	public static String getDateTimeFormat(){
		return "h:mmaa";
	}
	

	// Setting keys
	private static final String KEY_ACTIVE_TAB_INDEX = "ACTIVE_TAB_INDEX";
	/**
	 * Changing a key string leaves earlier saved values unread and falls back to the default.
	 */
	private static final String KEY_IS_HIGHTQUALITY="IS_HIGHTQUALITY";
	private static final String KEY_IS_LOOPING = "IS_LOOPING";
	private static final String KEY_IS_SHUFFLE = "IS_SHUFFLE";
	private static final String KEY_VOLUME = "VOLUME";
	
	/**
	 * Change qualitiy using in download
	 */
	public static void setQuality(Context context, boolean isHighQuality) {
	
		getPreferences(context).edit().putBoolean(KEY_IS_HIGHTQUALITY, isHighQuality).commit();
	}
	
	/**
	 * Return flag
	 */
	public static boolean isHighQuality(Context context) {
		return getPreferences(context).getBoolean(KEY_IS_HIGHTQUALITY, true);
	}
	
	/**
	 * @return true if current loooping
	 */
	public static boolean isLooping(Context context) {
		return getPreferences(context).getBoolean(KEY_IS_LOOPING, false);
	}
	
	/**
	 * Change flag IS_LOOPING
	 * 
	 * @param isLooping
	 */
	public static void setLooping(Context context, boolean isLooping) {
		getPreferences(context).edit().putBoolean(KEY_IS_LOOPING, isLooping).commit();
	}
	
	/**
	 * @return true if current shuffle
	 */
	public static boolean isShuffle(Context context) {
		return getPreferences(context).getBoolean(KEY_IS_SHUFFLE, false);
	}
	
	/**
	 * Change flag IS_SHUFFLE
	 * 
	 * @param isShuffle
	 */
	public static void setShuffle(Context context, boolean isShuffle) {
		getPreferences(context).edit().putBoolean(KEY_IS_SHUFFLE, isShuffle).commit();
	}
	
	/**
	 * 
	 * @return float value of the volume
	 */
	public static float getVolume(Context context) {
		// Defaults to 1f when no volume has been saved.
		return getPreferences(context).getFloat(KEY_VOLUME, 1f); 
	}
	
	/**
	 * Set volume changed
	 * @param vol
	 */
	public static void setVolume(Context context, float vol) {
		getPreferences(context).edit().putFloat(KEY_VOLUME, vol).commit();
	}
}
