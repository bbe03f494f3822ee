/*
 * Shows one of three kinds of tabbed list screens, chosen by which factory method filled the
 * argument bundle: top lists for a filter type, search results, or the user's downloads.
 * onViewCreated reads the arguments and builds one tab per item type, each backed by a paged list
 * adapter. The inner TabManager inflates a tab's pull-to-refresh list only when that tab is first
 * selected, then hides and shows lists on later switches. For top lists and downloads, scroll
 * positions and the selected tab go into static maps in onStop and are restored when the tabs are
 * rebuilt, so they outlive the fragment instance until clearListPositionsCache runs. For the
 * followed filter, onStart refreshes follow data through a chain of one-shot handlers before the
 * adapters start.
 */
package com.evmefen.etarab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.SearchParams;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.adapters.AlbumsAdapter;
import com.evmefen.etarab.adapters.ArtistsAdapter;
import com.evmefen.etarab.adapters.FeaturedItemsAdapter;
import com.evmefen.etarab.adapters.PageListAdapter;
import com.evmefen.etarab.adapters.SongsAdapter;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Follow;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.net.FilterType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A fragment lists top albums, songs, and artists, search results or downloads.
 */
public class BrowseFragment extends EtarabFragment {

    /**
     * Bundle keys for the factory arguments; VIEW_ALL is also the tag of the pseudo-tab that
     * carries the view-all checkbox.
     */
    private static final String VIEW_ALL = "VIEW_ALL";
    private static final String FILTER_TYPE = "FILTER_TYPE";
    private static final String SEARCH_TYPES = "SEARCH_TYPES";
    private static final String SEARCH_PARAMS = "SEARCH_PARAMS";
    private static final String IS_MY_DOWNLOADS = "IS_MY_DOWNLOADS";
    private static final String IS_REGISTRATION = "IS_REGISTRATION";

    private static final String TAG = BrowseFragment.class.getName();
    /**
     * Shared by every instance and kept only in memory. Keys come from getListKey, so the albums
     * list of the NEW top list is stored under "NEW ALBUM".
     */
    private static final Map<String, Integer> FIRST_VISIBLE_ITEM = new HashMap<String, Integer>();
    private static final Map<String, Integer> FIRST_VISIBLE_ITEM_OFFSET = new HashMap<String, Integer>();
    /**
     * Holds the last selected tab tag for each screen key from getScreenKey, for example
     * "MY_DOWNLOADS".
     */
    private static final Map<String, String> SELECTED_TAB = new HashMap<String, String>();
    private FilterType type;
    private TabHost tabHost;
    private TabManager tabManager;
    private CheckBox viewAll;
    private Set<ItemType> searchTypes;
    private SearchParams searchParams;
    private List<PageListAdapter<?>> adapters;
    private boolean isMyDownloads;

    /**
     * IS_REGISTRATION is not set here, so getBoolean reads it as false and requiresRegistration
     * returns false for these lists.
     */
    public static BrowseFragment createTopLists(FilterType type) {
        BrowseFragment browseFragment = new BrowseFragment();
        Bundle args = new Bundle();
        args.putSerializable(FILTER_TYPE, type);
        browseFragment.setArguments(args);
        return browseFragment;
    }

    public static BrowseFragment createTopLists(FilterType type, boolean isRegistration) {
        BrowseFragment browseFragment = new BrowseFragment();
        Bundle args = new Bundle();
        args.putSerializable(FILTER_TYPE, type);
        args.putBoolean(IS_REGISTRATION, isRegistration);
        browseFragment.setArguments(args);
        return browseFragment;
    }

    /**
     * No FILTER_TYPE is stored, so type stays null and search screens never save or restore list
     * positions.
     */
    public static BrowseFragment createSearchLists(SearchParams searchParams, EnumSet<ItemType> searchFilter) {
        BrowseFragment browseFragment = new BrowseFragment();
        Bundle args = new Bundle();
        args.putSerializable(SEARCH_PARAMS, searchParams);
        args.putSerializable(SEARCH_TYPES, searchFilter);
        browseFragment.setArguments(args);
        return browseFragment;
    }

    public static BrowseFragment createMyDownloadsList() {
        BrowseFragment browseFragment = new BrowseFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_MY_DOWNLOADS, true);
        browseFragment.setArguments(args);
        return browseFragment;
    }

    @Override
    public boolean requiresInternet() {
        return true;
    }

    @Override
    public boolean requiresRegistration() {
        // getBoolean returns false for absent keys, so only the downloads list and the
        // registration variant of the top lists require registration.
        return getArguments().getBoolean(IS_MY_DOWNLOADS) || getArguments().getBoolean(IS_REGISTRATION);
    }

    public static void clearListPositionsCache() {
        FIRST_VISIBLE_ITEM.clear();
        FIRST_VISIBLE_ITEM_OFFSET.clear();
        SELECTED_TAB.clear();
    }

    @Override
    public void onLanguageChange() {
        // Re-applies translated labels. A list that has been opened reloads from its first visible
        // row so the scroll point is kept, and a tab that was never opened reloads from 0. The
        // VIEW_ALL entry exists only when viewAll was assigned, so it is never null here.
        for (TabManager.TabInfo tab : tabManager.mTabs.values()) {
            if (tab.tag.equals(VIEW_ALL)) {
                viewAll.setText(R.string.view_all);
            } else {
                tab.indicator.setText(tab.title);
                if (tab.view != null) {
                    PullToRefreshListView listView = (PullToRefreshListView) tab.view.findViewById(R.id.list);
                    listView.setReleaseLabel(getResources().getString(R.string.release_to_refresh));
                    int topItem = listView.getRefreshableView().getFirstVisiblePosition();
                    tab.adapter.reloadData(topItem);
                } else {
                    tab.adapter.reloadData(0);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        type = (FilterType) getArguments().getSerializable(FILTER_TYPE);
        // These stay null when the fragment was made by another factory; which one is set later
        // decides the screen kind.
        searchTypes = (Set<ItemType>) getArguments().getSerializable(SEARCH_TYPES);
        searchParams = (SearchParams) getArguments().getSerializable(SEARCH_PARAMS);
        isMyDownloads = getArguments().getBoolean(IS_MY_DOWNLOADS, false);

        initializeTabHost();
    }

    @Override
    public void onStart() {
        super.onStart();
        // For FOLLOWED the adapters are not started here; GetFollowHandler starts them once the
        // follow-count reply arrives.
        if (type == FilterType.FOLLOWED) {
            Cloud.INSTANCE.subscribe(RequestType.UPDATE_FOLLOW, new UpdateFollow());
            Cloud.INSTANCE.updateFollowLastAccessed();
        } else {
            for (PageListAdapter<?> adapter : adapters) {
                adapter.onStart();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops every adapter whatever the screen kind, including the FOLLOWED case that started
        // them through the handler chain.
        for (PageListAdapter<?> adapter : adapters) {
            adapter.onStop();
        }
        if (needToRememberListPosition()) {
            SELECTED_TAB.put(getScreenKey(), tabHost.getCurrentTabTag());
        }

        if (needToRememberListPosition()) {
            saveListPositions();
        }
    }

    /**
     * Only lists that were actually inflated are saved, so tabs never opened keep whatever
     * position an earlier instance stored.
     */
    private void saveListPositions() {
        for (TabManager.TabInfo tab : tabManager.mTabs.values()) {
            if (!tab.tag.equals(VIEW_ALL) && tab.view != null) {
                String key = getListKey(tab.tag);
                ListView list = ((PullToRefreshListView) tab.view.findViewById(R.id.list)).getRefreshableView();

                Log.d(TAG, "Saving position for " + key);
                FIRST_VISIBLE_ITEM.put(key, list.getFirstVisiblePosition());
                View firstChild = list.getChildAt(0);
                // The offset is the first child's top in pixels, negative when that row is partly
                // scrolled off. An empty list stores 0 so restorePositionIfExist can always read
                // both maps.
                FIRST_VISIBLE_ITEM_OFFSET.put(key, firstChild == null ? 0 : firstChild.getTop());
            }
        }
    }

    private boolean needToRememberListPosition() {
        // True for top lists and downloads; search screens, where only searchParams is set, return
        // false.
        return type != null || isMyDownloads;
    }

    private String getScreenKey() {
        if (!needToRememberListPosition()) {
            // Callers guard with needToRememberListPosition, so this throws only if a search
            // screen reaches it.
            throw new IllegalArgumentException("Storing position used only for top lists and 'My Downloads' list");
        }
        return isMyDownloads ? "MY_DOWNLOADS" : type.name();
    }

    private String getListKey(String itemType) {
        return getScreenKey() + " " + itemType;
    }

    private void initializeTabHost() {
        tabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
        // setup must run before any tab is added, because the tab host is not hosted by a
        // TabActivity. clearAllTabs makes sure the tabs built below are the only ones present.
        tabHost.setup();
        tabHost.clearAllTabs();

        ViewGroup tabContent = (ViewGroup) getView().findViewById(R.id.realcontent);
        // Pull-to-refresh is enabled only for top lists. The listener is set in the constructor
        // before any tab is added, so every selection change, including the tab host's own first
        // one, reaches onTabChanged.
        tabManager = new TabManager(getActivity(), tabHost, tabContent, type != null);

        Context context = getActivity().getBaseContext();
        adapters = new ArrayList<PageListAdapter<?>>();

        // Precedence is filter type, then search, then downloads. With none of the three
        // arguments, no tabs are built.
        if (type != null) {
            addTopLists(context);
        } else if (searchParams != null) {
            addSearchLists(context);
        } else if (isMyDownloads) {
            addMyDownloadsLists(context);
        }

        // Selecting the saved tab goes through onTabChanged, which inflates that list and restores
        // its scroll offset.
        if (needToRememberListPosition() && SELECTED_TAB.containsKey(getScreenKey())) {
            tabHost.setCurrentTabByTag(SELECTED_TAB.get(getScreenKey()));
        }
    }

    /**
     * Traced cases: NEW gives Featured, Albums and a song tab titled Singles; RECENTLY_PLAYED
     * gives only Songs; FOLLOWED gives Albums and Songs; any other type gives Albums, Artists and
     * Songs.
     */
    private void addTopLists(Context context) {
        int songsTitle = R.string.songs;
        if (type == FilterType.FOLLOWED) {
            addTab(ItemType.ALBUM, R.string.albums, new AlbumsAdapter(context, type));
            addTab(ItemType.SONG, R.string.songs, new SongsAdapter(context, type));
        } else {
            if (type == FilterType.NEW) {
                addTab(ItemType.FEATURED_ITEM, R.string.featured, new FeaturedItemsAdapter(context));
            }
            if (type != FilterType.RECENTLY_PLAYED) {
                addTab(ItemType.ALBUM, R.string.albums, new AlbumsAdapter(context, type));
            }
            if (type != FilterType.NEW && type != FilterType.RECENTLY_PLAYED) {
                addTab(ItemType.ARTIST, R.string.artists, new ArtistsAdapter(context, type));
            }
            if (type == FilterType.NEW) {
                songsTitle = R.string.singles;
            }
            addTab(ItemType.SONG, songsTitle, new SongsAdapter(context, type));
        }
    }

    private void addMyDownloadsLists(Context context) {
        addTab(ItemType.ALBUM, R.string.albums, new AlbumsAdapter(context, true));
        addTab(ItemType.SONG, R.string.singles, new SongsAdapter(context, true));
    }

    private void addSearchLists(Context context) {
        // Tab order is always artists, albums, songs, whatever order the search set iterates in.
        if (searchTypes.contains(ItemType.ARTIST)) {
            addTab(ItemType.ARTIST, R.string.artists, new ArtistsAdapter(context, searchParams));
        }

        if (searchTypes.contains(ItemType.ALBUM)) {
            addTab(ItemType.ALBUM, R.string.albums, new AlbumsAdapter(context, searchParams));
        }

        if (searchTypes.contains(ItemType.SONG)) {
            addTab(ItemType.SONG, R.string.songs, new SongsAdapter(context, searchParams));
        }

        // Toggling the checkbox changes the shared searchParams and then clears and reloads every
        // adapter, so all tabs refetch with the new view-all setting.
        if (!searchParams.isByPrefix()) {
            viewAll = tabManager.addViewAllCheckbox(searchParams.isViewAll(), new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    searchParams.setViewAll(isChecked);
                    for (PageListAdapter<?> adapter : adapters) {
                        adapter.clearAndReloadData();
                    }
                }
            });
        }
    }

    private void addTab(ItemType item, int stringId, PageListAdapter<?> adapter) {
        View tab = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab, null);
        ((TextView) tab.findViewById(R.id.text)).setText(stringId);
        // The item type name becomes the tab tag, which is the key in mTabs and in the position
        // maps. Adding the same item type twice would replace its mTabs entry.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(item.name()).setIndicator(tab);

        tabManager.addTab(tabSpec, adapter, (TextView) tab.findViewById(R.id.text), stringId);
        adapters.add(adapter);

        if (needToRememberListPosition()) {
            String key = getListKey(tabSpec.getTag());
            if (FIRST_VISIBLE_ITEM.containsKey(key)) {
                // Only the row index goes to the adapter here; the pixel offset is applied in
                // restorePositionIfExist once the list view exists.
                adapter.setInitialPosition(FIRST_VISIBLE_ITEM.get(key));
            }
        }
    }

    /**
     * Manages the tabs of a tab host. The tab host itself only gets dummy
     * content views; the list view of the selected tab is shown in a separate
     * content area and swapped whenever the selected tab changes.
     */
    private class TabManager implements TabHost.OnTabChangeListener {

        private final Context context;
        private final TabHost mTabHost;
        private final ViewGroup tabContent;
        /**
         * A HashMap, so iterating it does not follow the order in which tabs were added.
         */
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        /**
         * The tab whose list is currently visible; it is null until the first selection.
         */
        TabInfo mLastTab;
        private boolean refreshable;

        /**
         * @param refreshableContent
         *            flag enables pull-to-refresh for the lists
         */
        public TabManager(Context context, TabHost tabHost, ViewGroup tabContent, boolean refreshableContent) {
            this.context = context;
            mTabHost = tabHost;
            this.tabContent = tabContent;
            mTabHost.setOnTabChangedListener(this);
            refreshable = refreshableContent;
        }

        public void addTab(TabHost.TabSpec tabSpec, PageListAdapter<?> adapter, TextView indicator, int tabTitle) {
            // The tab host only gets a zero-size placeholder; the real list is added to tabContent
            // in onTabChanged.
            tabSpec.setContent(new DummyTabFactory(context));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(adapter, indicator, tabTitle, tag);
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }

        public CheckBox addViewAllCheckbox(boolean checked, CompoundButton.OnCheckedChangeListener listener) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_all_checkbox, null);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(listener);

            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(VIEW_ALL).setIndicator(view);
            tabSpec.setContent(new DummyTabFactory(context));

            // The pseudo-tab has no adapter, indicator or view. Code that loops over mTabs skips
            // it by its VIEW_ALL tag.
            TabInfo info = new TabInfo(null, null, 0, VIEW_ALL);
            mTabs.put(VIEW_ALL, info);
            mTabHost.addTab(tabSpec);
            return checkBox;
        }

        @Override
        public void onTabChanged(String tabId) {
            // Tapping the checkbox tab jumps straight back to the last real tab, so the checkbox
            // never becomes the shown content.
            if (tabId.equals(VIEW_ALL)) {
                mTabHost.setCurrentTabByTag(mLastTab.tag);
            } else {
                TabInfo newTab = mTabs.get(tabId);
                // Reselecting the current tab does nothing.
                if (mLastTab != newTab) {
                    if (mLastTab != null) {
                        // The old list is hidden, not removed, so its adapter and scroll state
                        // survive the switch.
                        mLastTab.view.setVisibility(View.GONE);
                    }

                    if (newTab != null) {
                        // First selection of this tab: inflate its list, wire the adapter and
                        // restore any saved position before it is added to the content area.
                        if (newTab.view == null) {
                            newTab.view = LayoutInflater.from(context).inflate(R.layout.browse_list_view, null);
                            PullToRefreshListView list = (PullToRefreshListView) newTab.view.findViewById(R.id.list);
                            list.setReleaseLabel(context.getResources().getString(R.string.release_to_refresh));
                            list.setMode(refreshable ? PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH : PullToRefreshBase.Mode.DISABLED);
                            if (refreshable) {
                                // The adapter itself handles the pull-down refresh.
                                list.setOnRefreshListener(newTab.adapter);
                            }
                            list.setAdapter(newTab.adapter);

                            restorePositionIfExist(newTab, list.getRefreshableView());

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);

                            // One scroll listener instance is shared by every tab's list.
                            list.setOnScrollListener(mScrollListener);
                            tabContent.addView(newTab.view, params);
                        } else {
                            newTab.view.setVisibility(View.VISIBLE);
                        }
                    }

                    mLastTab = newTab;
                }
            }
        }

        private void restorePositionIfExist(TabInfo tab, ListView listView) {
            if (needToRememberListPosition()) {
                String key = getListKey(tab.tag);
                if (FIRST_VISIBLE_ITEM.containsKey(key)) {
                    Log.d(TAG, "Has position for " + key);
                    int item = FIRST_VISIBLE_ITEM.get(key);
                    int offset = FIRST_VISIBLE_ITEM_OFFSET.get(key);
                    listView.setSelectionFromTop(item, offset);
                    Log.d(TAG, "Setting position " + item + " offset " + offset);
                } else {
                    Log.d(TAG, "No position for " + key);
                }
            }
        }

        /**
         * Only scroll-state changes are forwarded, to the application's title view; per-frame
         * onScroll calls are ignored.
         */
        private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

            private boolean scrollDown;
            private int currentFirstItem;
            private int previousFirstItem;
            private boolean oldStatus;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                UserApplication.getInstance().changeTitleView(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };

        /**
         * Per-tab state; view stays null until the tab is first selected.
         */
        private class TabInfo {
            private PageListAdapter<?> adapter;
            private TextView indicator;
            private int title;
            private String tag;
            private View view;

            TabInfo(PageListAdapter<?> adapter, TextView indicator, int title, String tag) {
                this.adapter = adapter;
                this.title = title;
                this.indicator = indicator;
                this.tag = tag;
            }
        }

        private class DummyTabFactory implements TabHost.TabContentFactory {

            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }
    }

    /**
     * One-shot step of the FOLLOWED refresh. It unsubscribes on the first reply, then subscribes
     * for the follow count before requesting it, so that reply is not missed.
     */
    private class UpdateFollow extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Cloud.INSTANCE.unsubscribe(this);
            Cloud.INSTANCE.subscribe(RequestType.GET_FOLLOW_COUNT, new GetFollowHandler());
            Utils.getFollowCount();

        }
    }

    private class GetFollowHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Cloud.INSTANCE.unsubscribe(this);
            // Adapters start whether or not the count request succeeded; only the stored artist
            // follow count depends on the outcome.
            for (PageListAdapter<?> adapter : adapters) {
                adapter.onStart();
            }
            if (msg.what == Cloud.FAIL) {
                Log.d("Utils", "get followCount failed");
            } else {
                // Any result other than FAIL is expected to carry a Follow in obj.
                Follow follow = (Follow) msg.obj;
                UserApplication.getInstance().setArtistFollowCount(follow.getCount());
            }
        }
    }
}
