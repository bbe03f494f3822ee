/*
 * Reads and writes the app's user settings through static methods over the default
 * SharedPreferences of the application context. Each setter writes one key and calls commit(),
 * which writes synchronously; its boolean result is ignored. Each getter supplies the default that
 * applies while the key is absent.
 */
package com.evmefen.etarab;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
    /**
     * These strings are the stored keys. Renaming one makes previously saved values unreachable,
     * and the getters then fall back to their defaults.
     */
    private static final String ENFORCE_AIRPLANE = "ENFORCE_AIRPLANE";
    private static final String MIGRATION_IS_DONE = "MIGRATION_IS_DONE";
    private static final String HIGH_QUALITY_MUSIC = "HIGH_QUALITY_MUSIC";
    private static final String REMEMBER_ME = "REMEMBER_ME";
    private static final String LANGUAGE = "LANGUAGE";
    private static final String PLAYER_REPEAT = "PLAYER_REPEAT";
    private static final String PLAYER_SHUFFLE = "PLAYER_SHUFFLE";
    private static final String SHARE_FACEBOOK = "SHARE_FACEBOOK";
    private static final String SORT_TYPE = "SORT_TYPE";
    private static final String SORT_ASCENDING = "SORT_ASCENDING";

    /**
     * Fetched anew on each call; other classes also use it directly, for example ShareUtils reads
     * USERNAME from it.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(UserApplication.getInstance());
    }

    public static void setShareFacebook(boolean share) {
        getPreferences().edit().putBoolean(SHARE_FACEBOOK, share).commit();
    }

    public static void setEnforceAirplane(boolean enforce) {
        getPreferences().edit().putBoolean(ENFORCE_AIRPLANE, enforce).commit();
    }

    /**
     * Defaults to true, so Facebook posting is on until the user turns it off; SpamUtils checks
     * this before every post.
     */
    public static boolean isShareFacebook() {
        return getPreferences().getBoolean(SHARE_FACEBOOK, true);
    }

    public static boolean isEnforceAirplane() {
        return getPreferences().getBoolean(ENFORCE_AIRPLANE, false);
    }

    /**
     * One-way flag: it is only ever stored as true here, and no method clears it.
     */
    public static void setMigrationDone() {
        getPreferences().edit().putBoolean(MIGRATION_IS_DONE, true).commit();
    }

    public static boolean isMigrationDone() {
        return getPreferences().getBoolean(MIGRATION_IS_DONE, false);
    }

    public static boolean isHighQualityMusic() {
        return getPreferences().getBoolean(HIGH_QUALITY_MUSIC, true);
    }

    public static void setHighQualityMusic(boolean isHighQualityMusic) {
        getPreferences().edit().putBoolean(HIGH_QUALITY_MUSIC, isHighQualityMusic).commit();
    }

    public static boolean isRememberMe() {
        return getPreferences().getBoolean(REMEMBER_ME, true);
    }

    public static void setRememberMe(boolean rememberMe) {
        getPreferences().edit().putBoolean(REMEMBER_ME, rememberMe).commit();
    }

    public static void setLanguage(String isoCode) {
        getPreferences().edit().putString(LANGUAGE, isoCode).commit();
    }

    /**
     * Falls back to the language of UserApplication.ARABIC when no language has been saved.
     */
    public static String getLanguage() {
        return getPreferences().getString(LANGUAGE, UserApplication.ARABIC.getLanguage());
    }

    public static void setPlayerRepeat(boolean isRepeat) {
        getPreferences().edit().putBoolean(PLAYER_REPEAT, isRepeat).commit();
    }

    public static boolean isPlayerRepeat() {
        return getPreferences().getBoolean(PLAYER_REPEAT, false);
    }

    public static void setPlayerShuffle(boolean isShuffle) {
        getPreferences().edit().putBoolean(PLAYER_SHUFFLE, isShuffle).commit();
    }

    public static boolean isPlayerShuffle() {
        return getPreferences().getBoolean(PLAYER_SHUFFLE, false);
    }

    /**
     * Returns -1 while no sort type has been saved.
     */
    public static int getSortType() {
        return getPreferences().getInt(SORT_TYPE, -1);
    }

    public static void setSortType(int sortType) {
        getPreferences().edit().putInt(SORT_TYPE, sortType).commit();
    }

    /**
     * Ascending order is the default.
     */
    public static boolean isSortAscending() {
        return getPreferences().getBoolean(SORT_ASCENDING, true);
    }

    public static void setSortAscending(boolean isAscending) {
        getPreferences().edit().putBoolean(SORT_ASCENDING, isAscending).commit();
    }
}
