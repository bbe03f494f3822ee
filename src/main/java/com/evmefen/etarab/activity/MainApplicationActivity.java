/*
 * Hosts the app's five tabs (home, music, playlist, player, more) and acts as the entry point that
 * other screens reach through a static instance. onCreate loads typefaces, resumes cached
 * downloads, builds the tabs, restores and persists the selected tab, registers a receiver that
 * turns ExceptionEvents into error dialogs, and starts AudioService. While resumed, a timer asks
 * AudioService for the audio state every 300 ms. openTab and goBack keep a stack of previously
 * shown tab tags.
 */
package com.evmefen.etarab.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.evmefen.etarab.R;
import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.core.CachingEngine;
import com.evmefen.etarab.event.ExceptionEvent;
import com.evmefen.etarab.event.GenericBroadcastReceiver;
import com.evmefen.etarab.event.GenericEvent;
import com.evmefen.etarab.service.AudioService;
import com.evmefen.etarab.util.DialogUtils;
import com.evmefen.etarab.util.FileUtils;
import com.evmefen.etarab.util.Logger;
import com.evmefen.etarab.util.arabic.ArabicTypeFace;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class MainApplicationActivity extends TabActivity {

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static MainApplicationActivity  _INSTANCE      = null;

    /**
     * Tags of tabs left through openTab, most recent on top; created in onCreate.
     */
    private Stack<String>                   stack          = null;
    private GenericBroadcastReceiver        receiver       = new GenericBroadcastReceiver();

    /**
     * The current poll timer; a timer whose task finds it no longer matches this field cancels
     * itself.
     */
    private static Timer                    audioStateTimer;

    public static final MainApplicationActivity getInstance() {
        return _INSTANCE;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        _INSTANCE = this;
        Logger.w(getClass(), "Media dir is exists " + FileUtils.getMediaRootDir().exists());

        ArabicTypeFace.init(getAssets(), true);

        CachingEngine.getInstance().resumeDownloads();
        stack = new Stack<String>();

        Logger.d(getClass(), "initializing...");

        TabHost tabs = getTabHost();
        tabs.setup();

        addTab(TabHomeActivity.TAG, R.string.tabHome,
                R.drawable.tab_home_selector, TabHomeActivity.class);
        addTab(TabMusicGroupActivity.TAG, R.string.tabMusic,
                R.drawable.tab_music_selector, TabMusicGroupActivity.class);
        addTab(PlaylistGroupActivity.TAG, R.string.tabPlaylist,
                R.drawable.tab_playlist_selecor, PlaylistGroupActivity.class);
        addTab(TabPlayerActivity.TAG, R.string.tabPlayer,
                R.drawable.tab_player_selector, TabPlayerActivity.class);
        addTab(TabMoreGroupActivity.TAG, R.string.tabMore,
                R.drawable.tab_more_selector, TabMoreGroupActivity.class);

        // The saved tab is restored before the change listener is attached, so the restore itself
        // is not written back.
        tabs.setCurrentTab(ETarabConfig.getActiveTabIndex(this));
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                ETarabConfig.setActiveTab(MainApplicationActivity.this, getTabHost()
                        .getCurrentTab());
            }
        });

        registerReceiver(receiver, GenericEvent.getDefaultIntentFilter());
        receiver.addEventListener("ExceptionEvent", new GenericEvent() {

            @Override
            public void execute() {
                handleError(new ExceptionEvent(this));
            }
        });

        // start application services
        startService(new Intent(this, AudioService.class));

        Logger.d(getClass(), "end of initialization...");
    }

    private void handleError(ExceptionEvent exceptionEvent) {
        Logger.w(getClass(), "Handle error " + exceptionEvent.getDataString());

        CharSequence msg;
        // With no message the error code's string is shown as is; otherwise that string is used as
        // a format with the message as its argument.
        if (exceptionEvent.getMessage() == null) {
            msg = getText(exceptionEvent.getErrorCode());
        } else {
            msg = getString(exceptionEvent.getErrorCode(), exceptionEvent.getMessage());
        }

        DialogUtils.buildErrorDialog(this, msg).show();
    }

    private void addTab(String tag, int textId, int iconId, Class<? extends Activity> clazz) {
        TabHost.TabSpec tabSpec = getTabHost().newTabSpec(tag);
        tabSpec.setIndicator(getText(textId), getResources().getDrawable(iconId));
        // Each tab's content is an intent that launches the given activity class inside the tab.
        tabSpec.setContent(new Intent().setClass(this, clazz));
        getTabHost().addTab(tabSpec);
    }

    @Override
    protected void onResume() {
        super.onResume();

        audioStateTimer = new Timer();
        // The first tick runs at once, then every 300 ms.
        audioStateTimer.schedule(new AudioStateTimerTask(audioStateTimer), 0, 300);
    }

    private class AudioStateTimerTask extends TimerTask {
        private Timer timer;

        public AudioStateTimerTask(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            // Example: after onPause sets the field to null, or onResume installs a newer timer,
            // the old task sees a mismatch on its next tick and cancels its own timer, so only the
            // current timer keeps polling.
            if (timer == audioStateTimer) {
                AudioService.requestAudioStateEvent(MainApplicationActivity.this);
            } else {
                timer.cancel();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        audioStateTimer = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.w(getClass(), "!!! onLowMemory   !!!");

        onDestroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CachingEngine.getInstance().shutdown();
        // Stops the AudioService started in onCreate.
        stopService(new Intent(this, AudioService.class));
        Logger.d(getClass(), "Application Closed");
        finish();
    }

    /**
     * Opens tab for given tag
     * */
    public void openTab(String tag) {
        // The tag being left is pushed so goBack can return to it.
        stack.push(getTabHost().getCurrentTabTag());
        getTabHost().setCurrentTabByTag(tag);
    }

    /**
     * Returns to previous tab
     * */
    public void goBack() {
        // With an empty stack goBack does nothing.
        if (!stack.isEmpty()) {
            getTabHost().setCurrentTabByTag(stack.pop());
        }
    }
}
