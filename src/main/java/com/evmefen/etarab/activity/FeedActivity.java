/*
 * Lists the messages of the configured RSS feed in the More tab group and opens a chosen message
 * in NewsDetailsActivity. On each resume it checks connectivity, then starts a background load
 * only when no messages are held and no load is running. The task parses the feed off the UI
 * thread into the shared messages field and, back on the UI thread, wraps them in an
 * RssListAdapter. Failures are logged and broadcast as an ExceptionEvent, and back navigation in
 * either form goes through TabMoreGroupActivity.
 */
package com.evmefen.etarab.activity;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.adapter.RssListAdapter;
import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.core.Navigatable;
import com.evmefen.etarab.event.ExceptionEvent;
import com.evmefen.etarab.event.NewsDetailsAction;
import com.evmefen.etarab.util.Logger;
import com.evmefen.etarab.util.NetworkUtils;
import com.evmefen.etarab.xml.AndroidSaxFeedParser;
import com.evmefen.etarab.xml.FeedParser;
import com.evmefen.etarab.xml.Message;

import java.util.List;

public class FeedActivity extends ListActivity implements Navigatable {

    /**
     * The load of this instance. It is cleared when the parse ends, whether or not it succeeded;
     * while it is non-null, onResume starts no new load.
     */
    private LoadFeedAsyncTask loadFeedAsyncTask;

    /**
     * Parsed feed items; stays null until a parse succeeds, and list positions index directly into
     * it.
     */
    private List<Message> messages;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.tab_rss_feed);

        initGUI();

        setTitle(R.string.rss);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!NetworkUtils.isInternetConnected(getApplicationContext())) {
            sendBroadcast(new ExceptionEvent(R.string.msg_no_internet));
        } else {
            // Example: a failed parse leaves messages null and clears the task, so the next resume
            // retries; after a success messages is set and no reload happens for this instance.
            if (messages == null && loadFeedAsyncTask == null) {
                loadFeedAsyncTask = new LoadFeedAsyncTask();
                loadFeedAsyncTask.execute();
            }
        }
    }

    private void initGUI() {
        findViewById(R.id.nav_btn_back).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.nav_btn_back)).setText(R.string.tabMore);
        findViewById(R.id.nav_btn_sort_order).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.nav_title)).setText(getText(R.string.rss));
        findViewById(R.id.nav_btn_edit).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position maps straight to messages because the adapter was built from this same list.
        Message msg = messages.get(position);

        NewsDetailsAction viewMessage = new NewsDetailsAction(this, msg);
        // The NewsDetailsAction serves as the intent, carrying the message to the details screen,
        // which opens inside the More tab group with no return callback.
        TabMoreGroupActivity.getInstance().startActivity(NewsDetailsActivity.class.getName(), viewMessage, null);
    }

    @Override
    public void doEdit(View target) {
    }

    @Override
    public void onSortOrder(View target) {
    }

    @Override
    public void onFinish(View target) {
        TabMoreGroupActivity.getInstance().goBack();
    }

    /**
     * Overrides the default implementation for KeyEvent.KEYCODE_BACK so that when the back button is pressed, the
     * group returns to the previous activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here and routed through onFinish; other keys keep the default
            // handling.
            onFinish(null);
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    private class LoadFeedAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {
            try {
                Logger.i(getClass(), "Parser load: " + ETarabConfig.getRSSSource());
                FeedParser parser = new AndroidSaxFeedParser(ETarabConfig.getRSSSource());
                long startTime = System.currentTimeMillis();
                messages = parser.parse();
                // Elapsed parse time in milliseconds, logged for diagnosis.
                long duration = System.currentTimeMillis() - startTime;
                Logger.i(getClass(), "Parser duration=" + duration);
                loadFeedAsyncTask = null;
            } catch (Throwable t) {
                Logger.e(getClass(), t);
                sendBroadcast(new ExceptionEvent(R.string.msg_failed_to_rss));
                loadFeedAsyncTask = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Null here means the parse failed, so the list keeps whatever adapter it had.
                if (messages != null) {
                    RssListAdapter adapter = new RssListAdapter(FeedActivity.this, messages);
                    setListAdapter(adapter);
                }
            } catch (Throwable t) {
                Logger.e(getClass(), t);
            }
        }
    }
}
