/*
 * Base list adapter that shows items either from a fixed list or loaded page by page from Cloud.
 * In cloud mode, onStart subscribes the handlers and requests the first page. Each row drawn
 * through getView calls itemViewed, which requests the next page. GetItemsHandler writes each
 * reply into items at its page offset and backfills earlier pages when loading began mid-list.
 * Rows are real items, loading rows (null placeholders or a trailing row), or a no-match row once
 * loading ends. The adapter also routes downloaded images to ImageViews by URL tag and animates
 * one per-item action bar at a time.
 */
package com.evmefen.etarab.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.views.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PageListAdapter<T> extends ArrayAdapter<T> implements
        PullToRefreshBase.OnRefreshListener<ListView> {

    private static final String TAG = PageListAdapter.class.getName();

    private static final int ITEM = 0;

    private static final int LOADING_ITEM = 1;

    private static final int NO_MATCH_FOUND = 2;

    /**
     * Handler() with no Looper binds to the thread that builds the adapter. A what of 0 ends the
     * pull-to-refresh spinner of the view carried in obj.
     */
    public Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    PullToRefreshBase<ListView> refreshView = (PullToRefreshBase<ListView>) msg.obj;
                    refreshView.onRefreshComplete();
                    break;
            }
        }
    };

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // clearCache must be overridden: the base version throws, so on an adapter that does not
        // override it the refresh fails here, before any reload.
        clearCache();
        clearAndReloadData();
        // The spinner ends in a later message on the handler's thread rather than inside this
        // callback, after the reload request has been issued.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = refreshView;
        refreshHandler.sendMessage(msg);
    }

    /**
     * Subclasses issue the Cloud request for one page. Pages are numbered from 1, and
     * GetItemsHandler reads the page number of each reply from arg1.
     */
    protected abstract void requestPage(int page);

    private List<T> items;

    private LayoutInflater inflater;

    /**
     * Pages already asked for, so drawing the same rows again does not repeat requests.
     */
    private Set<Integer> requestedPages;

    private boolean loadItemsFromCloud;

    private boolean finishedLoading;

    private int initialPage;

    private RequestType requestType;

    private GetItemsHandler getItemsHandler;

    private ImageDownloadedHandler imageDownloadedHandler;

    /**
     * Maps each URL to the ImageViews waiting for it; a view is kept only under its latest URL.
     */
    private Map<String, Set<ImageView>> urlToView;

    /**
     * Two colours alternated by position parity for row backgrounds.
     */
    private int[] backgroundColors;

    private Animation showBar;

    private Animation hideBar;

    /**
     * barShowing and barHiding are non-null only while their animation runs. activeBar is the
     * fully shown bar, and activeItem is the item it belongs to.
     */
    private View barShowing;

    private View barHiding;

    private View activeBar;

    private T activeItem;

    private IconClickListener iconClickListener;

    private View.OnClickListener itemClickListener;

    public PageListAdapter(Context context, RequestType requestType) {
        // Cloud mode starts with an empty list and loads from page 1, unless setInitialPosition
        // changes the start page.
        this(context, new ArrayList<T>());
        this.requestType = requestType;
        loadItemsFromCloud = true;
        finishedLoading = false;
        initialPage = 1;
    }

    public PageListAdapter(Context context, List<T> items) {
        super(context, -1, items);
        loadItemsFromCloud = false;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        urlToView = new HashMap<String, Set<ImageView>>();
        showBar = AnimationUtils.loadAnimation(context, R.anim.show_action_bar);
        hideBar = AnimationUtils.loadAnimation(context, R.anim.hide_action_bar);
        // One listener serves both animations and tells them apart in onAnimationEnd.
        AnimationListener listener = new AnimationListener();
        showBar.setAnimationListener(listener);
        hideBar.setAnimationListener(listener);

        Resources resources = context.getResources();
        backgroundColors = new int[]{resources.getColor(R.color.browser_item_background_1),
                resources.getColor(R.color.browser_item_background_2)};

        getItemsHandler = new GetItemsHandler();
        imageDownloadedHandler = new ImageDownloadedHandler();
        requestedPages = new HashSet<Integer>();
        iconClickListener = new IconClickListener();
    }

    public void setInitialPosition(int position) {
        // Must run before onStart issues its first request.
        if (!requestedPages.isEmpty())
            throw new IllegalStateException(
                    "Can't set initial position for adapter that already loaded some data");
        // With 10 items per page, position 25 gives initial page 3. Thirty null placeholders are
        // added, so the rows before it show as loading and the reply for page 3 lands at indices
        // 20 to 29.
        initialPage = position / Cloud.ITEMS_ON_PAGE + 1;
        for (int i = 0; i < initialPage * Cloud.ITEMS_ON_PAGE; ++i)
            items.add(null);
    }

    public void clearCache() {
        throw new IllegalArgumentException("Must be implemented in subclasses");
    }

    public void reloadData(int startPosition) {
        if (!loadItemsFromCloud)
            throw new RuntimeException("Can reload only cloud based adapters");
        // The start page is recorded before it is requested, which keeps itemViewed and the
        // backfill in GetItemsHandler from asking for it again. Existing items stay in place until
        // replies overwrite them.
        requestedPages.clear();
        initialPage = startPosition / Cloud.ITEMS_ON_PAGE + 1;
        requestedPages.add(initialPage);
        activeItem = null;
        activeBar = null;
        finishedLoading = false;
        requestPage(initialPage);
    }

    /**
     * Does nothing here, so reloadDataBySort only loads anything in subclasses that override this.
     */
    protected void requestPageBySort(int page, String sort) {
    }

    public void reloadDataBySort(int startPosition, String sort) {
        if (!loadItemsFromCloud)
            throw new RuntimeException("Can reload only cloud based adapters");
        requestedPages.clear();
        initialPage = startPosition / Cloud.ITEMS_ON_PAGE + 1;
        requestedPages.add(initialPage);
        activeItem = null;
        activeBar = null;
        finishedLoading = false;
        requestPageBySort(initialPage, sort);
    }

    public void clearAndReloadData() {
        if (!loadItemsFromCloud)
            throw new RuntimeException("Can reload only cloud based adapters");
        // Items are cleared first, so reloadData starts from page 1 over an empty list.
        items.clear();
        reloadData(0);
        notifyDataSetChanged();
    }

    public void setItems(List<T> items) {
        if (loadItemsFromCloud)
            throw new RuntimeException(
                    "Cannot set items because this adapter loads them from cloud.");
        this.items.clear();
        this.items.addAll(items);
        // A new list may drop the item whose action bar is open, so the bar is hidden without
        // animation and the selection is cleared.
        if (activeBar != null) {
            activeBar.setVisibility(View.GONE);
            activeBar = null;
            activeItem = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = null;
        if (type == ITEM) {
            if (convertView != null) {
                // Each row remembers the language it was built in. A recycled row built in another
                // language is dropped, so the subclass inflates a fresh one.
                if (!UserApplication.getInstance().getLanguage()
                        .equals(convertView.getTag(R.id.lang))) {
                    convertView = null;
                }
            }
            view = getView(getItem(position), convertView, parent);
            view.setTag(R.id.lang, UserApplication.getInstance().getLanguage());
        } else if (type == LOADING_ITEM) {
            if (convertView == null)
                view = inflater.inflate(R.layout.item_loading, parent, false);
            else
                view = convertView;
        } else if (type == NO_MATCH_FOUND) {
            if (convertView == null)
                view = inflater.inflate(R.layout.no_match_found, parent, false);
            else
                view = convertView;
            ((TextView) view).setText(R.string.no_match_found);
        }
        // Every drawn row, loading rows included, may trigger the next page request.
        itemViewed(position);
        view.setBackgroundColor(isSelectPosition(position) ? getContext().getResources().getColor(
                R.color.select_color) : backgroundColors[position % 2]);
        return view;
    }

    public abstract View getView(T item, View convertView, ViewGroup parent);

    public boolean isSelectPosition(int position) {
        return false;
    }

    @Override
    public int getCount() {
        // Fixed lists show exactly their items. Cloud lists add a trailing loading row while pages
        // may still come. Once loading has finished, an empty list still shows one row, which
        // getItemViewType turns into the no-match row.
        return !loadItemsFromCloud ? super.getCount() : finishedLoading ? Math.max(1,
                super.getCount()) : super.getCount() + 1;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void downloadImage(String url, ImageView view) {
        if (url == null || url.length() == 0)
            return;
        // Detaching the view from its previous URL keeps a late download for that URL from
        // reaching a view that now shows something else.
        if (urlToView.containsKey(view.getTag()))
            urlToView.get(view.getTag()).remove(view);
        view.setTag(url);
        if (!urlToView.containsKey(url))
            urlToView.put(url, new HashSet<ImageView>());
        urlToView.get(url).add(view);
        // The bitmap comes back through ImageDownloadedHandler.
        Cloud.INSTANCE.downloadImage(url);
    }

    public void onStart() {
        if (loadItemsFromCloud)
            Cloud.INSTANCE.subscribe(requestType, getItemsHandler);
        // The handlers are subscribed before the first page is requested, so the reply has a
        // receiver.
        Cloud.INSTANCE.subscribe(RequestType.DOWNLOAD_IMAGE, imageDownloadedHandler);
        if (loadItemsFromCloud) {
            requestPage(initialPage);
            requestedPages.add(initialPage);
        }
    }

    public void onStop() {
        if (loadItemsFromCloud)
            Cloud.INSTANCE.unsubscribe(getItemsHandler);
        Cloud.INSTANCE.unsubscribe(imageDownloadedHandler);
    }

    /**
     * A non-null barHiding means a hide animation is running, so repeated calls are ignored. The
     * bar goes GONE when the animation ends.
     */
    public void hideActiveActionBar() {
        if (activeBar != null && barHiding == null) {
            barHiding = activeBar;
            activeBar.startAnimation(hideBar);
            activeBar = null;
        }
    }

    public void showActionBar(View view) {
        // Ignored while another show animation runs. Any open bar starts hiding first, and the
        // item is read from the bar's item tag, which setupActionBar sets.
        if (barShowing == null) {
            hideActiveActionBar();
            activeItem = (T) view.getTag(R.id.item);
            barShowing = view;
            view.setVisibility(View.VISIBLE);
            view.startAnimation(showBar);
        }
    }

    public View.OnClickListener getItemClickListener() {
        // When no listener has been set, each call returns a new listener that only hides the open
        // bar.
        return itemClickListener == null ? new ItemClickListener() : itemClickListener;
    }

    public View.OnClickListener getIconClickListener() {
        return iconClickListener;
    }

    public T getActiveItem() {
        return activeItem;
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setupActionBar(ActionBar actionBar, T item) {
        // Action bars are recycled with their rows. A bar that was active for another item is
        // hidden, and a bar bound to the active item is shown, so the open bar follows its item
        // rather than its view.
        if (actionBar == activeBar) {
            activeBar = null;
            actionBar.setVisibility(View.GONE);
        }
        if (item == activeItem) {
            activeBar = actionBar;
            actionBar.setVisibility(View.VISIBLE);
        }
        actionBar.setTag(R.id.item, item);
        actionBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideActiveActionBar();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Inside the list, a null is a placeholder shown as loading. Past the end, the row is the
        // no-match row once loading has finished, and the trailing loading row otherwise.
        return position < items.size() ? getItem(position) == null ? LOADING_ITEM : ITEM
                : finishedLoading ? NO_MATCH_FOUND : LOADING_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    public List<T> getItems() {
        return items;
    }

    private void itemViewed(int position) {
        // This requests the page after the one holding position. Position 15 lies on page 2, so
        // page 3 is requested. The trailing loading row counts as the last item, so it asks for
        // the page after the last loaded one, not one further. An empty list requests nothing.
        int nextPage = Math.min(position, items.size() - 1) / Cloud.ITEMS_ON_PAGE + 2;
        if (!requestedPages.contains(nextPage) && loadItemsFromCloud && items.size() > 0) {
            requestedPages.add(nextPage);
            requestPage(nextPage);
        }
    }

    private class ImageDownloadedHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Failures are only logged. On success, the bitmap goes to each waiting view whose tag
            // still equals this URL.
            String url = msg.getData().getString(Cloud.URL);
            if (msg.obj instanceof Exception) {
                Log.e("Exception", "Image failed", (Exception) msg.obj);
            } else {
                Bitmap bitmap = (Bitmap) msg.obj;
                if (urlToView.containsKey(url)) {
                    for (ImageView view : urlToView.get(url)) {
                        if (view != null && url.equals(view.getTag()))
                            view.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    private class GetItemsHandler extends Handler {

        public GetItemsHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // FAIL marks a failed request carrying the exception
            if (msg.what == Cloud.FAIL) {
                Log.e(TAG, "Error", (Exception) msg.obj);
                // A failed page stops further loading. The trailing loading row disappears, or
                // becomes the no-match row if the list is empty.
                finishedLoading = true;
                notifyDataSetChanged();
            } else {
                @SuppressWarnings("unchecked")
                List<T> receivedItems = (List<T>) msg.obj;
                // An empty page marks the end of the data; the copy loop below then adds nothing.
                if (receivedItems.isEmpty()) {
                    finishedLoading = true;
                }

                // arg1 is the page number. With 10 items per page, page 3 starts at index 20 and
                // overwrites placeholders where they exist; otherwise the items are appended.
                int startPosition = (msg.arg1 - 1) * Cloud.ITEMS_ON_PAGE;
                for (int i = 0; i < receivedItems.size(); ++i) {
                    if (i + startPosition < items.size())
                        items.set(i + startPosition, receivedItems.get(i));
                    else
                        items.add(receivedItems.get(i));
                }
                notifyDataSetChanged();
                // When a page after the first arrives, the page before it is requested if nobody
                // has asked for it yet. A list opened mid-way therefore fills back toward page 1,
                // one page at a time.
                if (msg.arg1 > 1 && !requestedPages.contains(msg.arg1 - 1)) {
                    requestedPages.add(msg.arg1 - 1);
                    requestPage(msg.arg1 - 1);
                }
            }
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideActiveActionBar();
        }
    }

    private class IconClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The clicked icon carries its row's action bar in its action_bar tag.
            showActionBar((View) v.getTag(R.id.action_bar));
        }
    }

    private class AnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == showBar) {
                // When the show animation ends, the bar becomes the active one.
                activeBar = barShowing;
                barShowing = null;
            } else if (animation == hideBar) {
                // When the hide animation ends, the bar goes GONE. The active item is cleared only
                // if no other bar is open or opening.
                barHiding.setVisibility(View.GONE);
                barHiding = null;
                if (activeBar == null && barShowing == null)
                    activeItem = null;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
